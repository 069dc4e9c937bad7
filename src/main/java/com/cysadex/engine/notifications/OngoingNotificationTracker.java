/*
 * Picks the ongoing notification of the engine service from the sticky dispatchers in a fixed
 * priority order. The first entry whose toNotification returns non-null wins, so a shown entry in
 * an earlier dispatcher hides every later one. Mailbox id changes are forwarded to each dispatcher
 * in the same list.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;

import com.cysadex.engine.EngineContext;

/**
 * Tracks the triggered stickies: the first one that has a notification is shown as the ongoing
 * notification of the engine service.
 */
public class OngoingNotificationTracker extends AbstractNotificationTracker
{
  public OngoingNotificationTracker(EngineContext context)
  {
    super(context, NotificationID.ONGOING);
  }

  private static MailboxSticky[] stickies()
  {
    // The array is rebuilt on each call from the singletons, and its order is the display
    // priority, so a password entry outranks a network status entry.
    return new MailboxSticky[] { PasswordIntent.get(),
                                 SecurityEmailIntent.get(),
                                 ErrorsIntent.get(),
                                 FullIntent.get(),
                                 InitIntent.get(),
                                 NetworkStatusIntent.get(),
                                 CallManagerStatusIntent.get(),
                                 SoftphoneStatusIntent.get() };
  }

  @Override
  protected Notification buildNotification()
  {
    for (MailboxSticky sticky : stickies())
    {
      for (MailboxSticky.Entry entry : sticky.getEntries())
      {
        // Entries may return null from toNotification, as MissedCalls does, and those are passed
        // over.
        Notification note = entry.toNotification(mContext);
        if (null != note)
        {
          return note;
        }
      }
    }
    // With no entry producing a notification, none is built.
    return null;
  }

  @Override
  public void updateMailboxId(long oldMailboxId, long mailboxId)
  {
    for (MailboxSticky sticky : stickies())
    {
      sticky.updateMailboxId(oldMailboxId, mailboxId);
    }
  }
}
