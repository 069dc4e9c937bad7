package com.cysadex.engine.notifications;

import android.content.Context;

import com.cysadex.call.NetworkCallQuality;

/**
 * Sticky dispatch for the call manager's status, such as the pre-call network test result.
 */
public class CallManagerStatusIntent extends MailboxSticky
{
  private static CallManagerStatusIntent sInstance;

  public static synchronized CallManagerStatusIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new CallManagerStatusIntent();
    }
    return sInstance;
  }

  public void preCallTestResultChanged(Context context, NetworkCallQuality testResult)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
