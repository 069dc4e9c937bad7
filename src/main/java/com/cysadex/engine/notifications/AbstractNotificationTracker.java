package com.cysadex.engine.notifications;

import android.app.Notification;

/**
 * Base of the notification trackers (new messages, missed calls, ongoing status); each builds one
 * notification, under its NotificationID, when NotificationController evaluates it.
 */
public abstract class AbstractNotificationTracker
{
  public NotificationID getId()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public Notification getNotification()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setEvaluationTask(EvaluateNotificationTask task)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void updateMailboxId(long oldMailboxId, long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
