package com.cysadex.common.frontend;

import android.app.Activity;

import com.cysadex.common.Logger;
import com.cysadex.engine.AccountManagementInterface;

/**
 * Shared logged-in behaviour of an activity for one mailbox: once the engine is connected, an
 * activity whose mailbox no longer exists (logged out) is closed.
 */
public class LoggedInHelper
{
  private static final Logger sLog = new Logger(LoggedInHelper.class);

  private final long mMailboxId;

  public LoggedInHelper(Activity activity, long mailboxId)
  {
    mMailboxId = mailboxId;
  }

  /**
   * Receives the account interface as soon as the engine service connects.
   */
  public void onServiceConnected(Activity activity, AccountManagementInterface accountInterface)
  {
    if (accountInterface.getMailboxData(mMailboxId) == null)
    {
      sLog.info("Mailbox ", mMailboxId, " is logged out, closing ", activity);
      activity.finish();
    }
  }

  public void onDestroy()
  {
    sLog.debug("Done with mailbox ", mMailboxId);
  }
}
