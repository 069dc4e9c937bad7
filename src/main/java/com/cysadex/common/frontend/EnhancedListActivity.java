package com.cysadex.common.frontend;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Base class of the app's list activities; it is told when the engine service connects.
 */
public class EnhancedListActivity extends ListActivity implements ServiceConnection
{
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
