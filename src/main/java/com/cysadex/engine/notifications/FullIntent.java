package com.cysadex.engine.notifications;

/**
 * Sticky dispatch for a mailbox whose storage is full.
 */
public class FullIntent extends MailboxSticky
{
  private static FullIntent sInstance;

  public static synchronized FullIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new FullIntent();
    }
    return sInstance;
  }
}
