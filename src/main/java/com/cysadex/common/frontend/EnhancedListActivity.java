package com.cysadex.common.frontend;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cysadex.common.Logger;

/**
 * Base class of the app's list activities; it is told when the engine service connects.
 */
public class EnhancedListActivity extends ListActivity implements ServiceConnection
{
  private static final Logger sLog = new Logger(EnhancedListActivity.class);

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    sLog.debug("Service connected: ", name);
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    sLog.debug("Service disconnected: ", name);
  }
}
