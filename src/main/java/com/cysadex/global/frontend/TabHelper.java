package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;

/**
 * Base of the helpers that hold the main activity's tab logic; gives them the activity, the
 * account interface, the mailbox, the engine binder and the message list.
 */
public class TabHelper
{
  private static final Logger sLog = new Logger(TabHelper.class);

  protected final Activity mActivity;
  protected AccountManagementInterface mAccountInterface;
  protected long mMailboxId;
  protected LocalBinderInterface mBinder;
  protected MessageListInterface mMessageListInterface;

  /**
   * Fills the engine's interfaces once AccessionService is bound, then tells the activity when it
   * is itself a ServiceConnection.
   */
  private final ServiceConnection mConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      sLog.debug("Service connected: ", name);
      mBinder = (LocalBinderInterface) binder;
      mAccountInterface = mBinder.getAccountInterface();
      if (mActivity instanceof MessageListInterface)
      {
        mMessageListInterface = (MessageListInterface) mActivity;
      }
      if (mActivity instanceof ServiceConnection)
      {
        ((ServiceConnection) mActivity).onServiceConnected(name, binder);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      sLog.debug("Service disconnected: ", name);
      mBinder = null;
      mAccountInterface = null;
      mMessageListInterface = null;
    }
  };
  private boolean mBound;

  public TabHelper(Activity activity)
  {
    mActivity = activity;
  }

  /**
   * Takes the mailbox of the intent (the logged-in one when it names none) and binds the engine.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    mMailboxId = mActivity.getIntent().getLongExtra(Constants.EXTRA_MAILBOX_ID,
                                                    Constants.MAILBOX_ID_LOGGED_OUT);
    if (mMailboxId == Constants.MAILBOX_ID_LOGGED_OUT)
    {
      mMailboxId = Utils.getMailboxIdInSharedPrefs(mActivity);
    }
    mBound = mActivity.bindService(new Intent(mActivity, AccessionService.class), mConnection,
                                   Context.BIND_AUTO_CREATE);
  }

  public void onTabsDetermined(int numTabsToDisplay)
  {
  }

  public void onResume(TabEnum tabToReturnTo)
  {
  }

  public void onDestroy()
  {
    if (mBound)
    {
      mActivity.unbindService(mConnection);
      mBound = false;
    }
  }
}
