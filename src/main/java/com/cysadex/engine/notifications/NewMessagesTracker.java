package com.cysadex.engine.notifications;

import com.cysadex.engine.EngineContext;

/**
 * The tracker of new messages (the mailboxes' unseen messages in MailboxDBAdapter), made by EngineContext.createNotifications.
 */
public class NewMessagesTracker extends AbstractNotificationTracker
{
  public NewMessagesTracker(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
