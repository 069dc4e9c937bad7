package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;

import com.cysadex.engine.EngineContext;

/**
 * Sticky dispatch for missed calls: the entry of a mailbox counts its missed calls, and the
 * MissedCallNotificationTracker shows them.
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

  /**
   * Records an incoming call that ended unanswered.
   * @param caller the number (or name) of the caller
   */
  public synchronized void send(Context context, long mailboxId, String mailboxNumber, String caller)
  {
    MissedCalls calls = (MissedCalls) triggered(context, mailboxId);
    if (null == calls)
    {
      calls = new MissedCalls(mailboxId, mailboxNumber);
    }
    calls.mCount++;
    calls.mLastCaller = caller;
    sendSticky(context, calls);
  }

  /**
   * The missed calls of a mailbox since they were last cleared.
   */
  public static class MissedCalls extends Entry
  {
    int mCount;
    String mLastCaller;

    MissedCalls(long mailboxId, String mailboxNumber)
    {
      super(mailboxId, mailboxNumber);
    }

    /**
     * Missed calls are shown by the missed calls tracker, not as a sticky of their own.
     */
    @Override
    protected Notification toNotification(EngineContext context)
    {
      return null;
    }
  }
}
