package com.cysadex.common.frontend;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.AccountManagementInterface;

/**
 * An activity that needs the user to be logged in: it binds to the engine service and gets the
 * account and contacts interfaces for the mailbox.
 */
public class LoggedInActivity extends AppCompatActivity implements ServiceConnection
{
  protected AccountManagementInterface mAccountInterface;
  protected ContactsInterface mContactsInterface;
  protected long mMailboxId;

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
