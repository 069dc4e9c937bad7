package com.cysadex.engine.notifications;

/**
 * Sticky dispatch for missed calls.
 */
public class MissedCallIntent extends MailboxSticky
{
  private static MissedCallIntent sInstance;

  public static synchronized MissedCallIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new MissedCallIntent();
    }
    return sInstance;
  }
}
