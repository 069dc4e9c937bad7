package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.cysadex.engine.EngineContext;

/**
 * A kind of sticky notification: keeps the triggered entry of each mailbox and announces changes
 * with NOTIF_BROADCAST.
 */
public abstract class MailboxSticky
{
  /**
   * The triggered state of one mailbox, turned into its notification by toNotification.
   */
  public static abstract class Entry
  {
    protected final long mailboxId;
    protected final String mailboxNumber;

    protected Entry(long mailboxId, String mailboxNumber)
    {
      this.mailboxId = mailboxId;
      this.mailboxNumber = mailboxNumber;
    }

    protected abstract Notification toNotification(EngineContext context);

    protected Intent buildIntent(EngineContext context, Object arg2, Object arg3, long mailboxId)
    {
      throw new UnsupportedOperationException("GAP");
    }

    protected Notification buildNotification(EngineContext context,
                                             String body,
                                             String title,
                                             String ticker,
                                             int icon,
                                             boolean flag,
                                             Intent intent,
                                             Object arg8,
                                             long mailboxId)
    {
      throw new UnsupportedOperationException("GAP");
    }

    protected String qualifyTitle(EngineContext context, String title, String mailboxNumber)
    {
      throw new UnsupportedOperationException("GAP");
    }
  }

  public Entry triggered(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public Entry triggered(Context context, long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void clear(Context context, long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void clearAll(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  protected void sendSticky(Context context, Entry entry)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
