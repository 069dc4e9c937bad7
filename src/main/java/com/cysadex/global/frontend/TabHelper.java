package com.cysadex.global.frontend;

import android.app.Activity;
import android.os.Bundle;

import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;

/**
 * Base of the helpers that hold the main activity's tab logic; gives them the activity, the
 * account interface, the mailbox, the engine binder and the message list.
 */
public class TabHelper
{
  protected final Activity mActivity;
  protected AccountManagementInterface mAccountInterface;
  protected long mMailboxId;
  protected LocalBinderInterface mBinder;
  protected MessageListInterface mMessageListInterface;

  public TabHelper(Activity activity)
  {
    mActivity = activity;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onTabsDetermined(int numTabsToDisplay)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onResume(TabEnum tabToReturnTo)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onDestroy()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
