package com.cysadex.engine.notifications;

import android.content.Context;

import com.cysadex.call.NetworkCallQuality;

/**
 * Sticky dispatch for the call manager's status, such as the pre-call network test result.
 */
public class CallManagerStatusIntent extends MailboxSticky
{
  private static CallManagerStatusIntent sInstance;

  /** The last pre-call test result, so that only a change is announced. */
  private NetworkCallQuality mLastPreCallTestResult = NetworkCallQuality.OK;

  public static synchronized CallManagerStatusIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new CallManagerStatusIntent();
    }
    return sInstance;
  }

  /**
   * Stores the new pre-call test result and, when it has changed, announces it so that the
   * notifications are evaluated again.
   */
  public synchronized void preCallTestResultChanged(Context context, NetworkCallQuality testResult)
  {
    if (mLastPreCallTestResult != testResult)
    {
      mLastPreCallTestResult = testResult;
      announce(context, -1);
    }
  }
}
