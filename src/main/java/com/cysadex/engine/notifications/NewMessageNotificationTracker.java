package com.cysadex.engine.notifications;

import android.app.Notification;

import com.cysadex.engine.EngineContext;

/**
 * Tracks the new messages in the mailbox database: those newer than their mailbox's visible time.
 * Dismissing the notification marks the mailbox seen (DESTROY_VM_NOTIFICATION).
 */
public class NewMessageNotificationTracker extends AbstractNotificationTracker
{
  public NewMessageNotificationTracker(EngineContext context)
  {
    super(context, NotificationID.NEW_MESSAGES);
  }

  @Override
  protected Notification buildNotification()
  {
    // Filled once the database query for unseen messages exists (engine branch)
    return null;
  }
}
