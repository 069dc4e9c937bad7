package com.cysadex.common.frontend;

import android.app.Activity;

import com.cysadex.engine.AccountManagementInterface;

/**
 * Shared logged-in behaviour of an activity for one mailbox.
 */
public class LoggedInHelper
{
  public LoggedInHelper(Activity activity, long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Receives the account interface as soon as the engine service connects.
   */
  public void onServiceConnected(Activity activity, AccountManagementInterface accountInterface)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onDestroy()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
