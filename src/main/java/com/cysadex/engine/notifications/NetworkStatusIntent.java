/*
 * Gives out the lazily created single NetworkStatusIntent, a MailboxSticky with nothing of its
 * own, whose entries OngoingNotificationTracker reads.
 */
package com.cysadex.engine.notifications;

/**
 * Sticky dispatch for the network status.
 */
public class NetworkStatusIntent extends MailboxSticky
{
  private static NetworkStatusIntent sInstance;

  public static synchronized NetworkStatusIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new NetworkStatusIntent();
    }
    return sInstance;
  }
}
