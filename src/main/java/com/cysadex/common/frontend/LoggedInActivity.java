package com.cysadex.common.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;

/**
 * An activity that needs the user to be logged in: it binds to the engine service and gets the
 * account and contacts interfaces for the mailbox.
 */
public class LoggedInActivity extends AppCompatActivity implements ServiceConnection
{
  private static final Logger sLog = new Logger(LoggedInActivity.class);

  protected AccountManagementInterface mAccountInterface;
  protected ContactsInterface mContactsInterface;
  protected long mMailboxId;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Screens opened from other apps carry no mailbox id: they use the logged-in mailbox.
    mMailboxId = getIntent().getLongExtra("com.cysadex.cp.centraloffice.MailboxId",
                                          Utils.getMailboxIdInSharedPrefs(this));
    bindService(new Intent(this, AccessionService.class), this, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    sLog.debug("Service connected: ", name);
    LocalBinderInterface localBinder = (LocalBinderInterface) binder;
    mAccountInterface = localBinder.getAccountInterface();
    mContactsInterface = localBinder.getContactsInterface();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    sLog.debug("Service disconnected: ", name);
    mAccountInterface = null;
    mContactsInterface = null;
  }

  @Override
  protected void onDestroy()
  {
    unbindService(this);
    super.onDestroy();
  }
}
