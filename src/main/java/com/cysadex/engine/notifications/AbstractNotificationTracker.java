package com.cysadex.engine.notifications;

import android.app.Notification;

import com.cysadex.engine.EngineContext;

/**
 * Base of the notification trackers (new messages, missed calls, ongoing status); each builds one
 * notification, under its NotificationID, when NotificationController evaluates it.
 */
public abstract class AbstractNotificationTracker
{
  protected final EngineContext mContext;
  private final NotificationID mId;

  /** The notification last built, or null when there is none to show. */
  private volatile Notification mNotification;

  /** The latest evaluation; an older one finishing later posts nothing. */
  private EvaluateNotificationTask mTask;

  protected AbstractNotificationTracker(EngineContext context, NotificationID id)
  {
    mContext = context;
    mId = id;
  }

  public NotificationID getId()
  {
    return mId;
  }

  public Notification getNotification()
  {
    return mNotification;
  }

  public synchronized void setEvaluationTask(EvaluateNotificationTask task)
  {
    mTask = task;
  }

  synchronized boolean isEvaluationTask(EvaluateNotificationTask task)
  {
    return mTask == task;
  }

  /**
   * Builds the notification from the tracked data (in the background) and keeps it.
   * @return the notification, or null when there is nothing to show
   */
  Notification evaluate()
  {
    mNotification = buildNotification();
    return mNotification;
  }

  protected abstract Notification buildNotification();

  /**
   * A mailbox's id has changed: data the tracker keeps under the old id moves to the new one.
   */
  public void updateMailboxId(long oldMailboxId, long mailboxId)
  {
  }
}
