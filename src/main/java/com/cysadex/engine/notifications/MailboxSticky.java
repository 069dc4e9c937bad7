package com.cysadex.engine.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A kind of sticky notification: keeps the triggered entry of each mailbox and announces changes
 * with NOTIF_BROADCAST.
 */
public abstract class MailboxSticky
{
  private static final Logger sLog = new Logger(MailboxSticky.class);

  /** The triggered entries, by mailbox id. */
  private final Map<Long, Entry> mEntries = new LinkedHashMap<>();

  /**
   * The triggered state of one mailbox, turned into its notification by toNotification.
   */
  public static abstract class Entry
  {
    protected long mailboxId;
    protected final String mailboxNumber;

    protected Entry(long mailboxId, String mailboxNumber)
    {
      this.mailboxId = mailboxId;
      this.mailboxNumber = mailboxNumber;
    }

    protected abstract Notification toNotification(EngineContext context);

    /**
     * The intent that opens the app for the mailbox; the two unused arguments are always null.
     */
    protected Intent buildIntent(EngineContext context, Object arg2, Object arg3, long mailboxId)
    {
      return MailboxSticky.buildIntent(context, mailboxId);
    }

    protected Notification buildNotification(EngineContext context,
                                             String body,
                                             String title,
                                             String ticker,
                                             int icon,
                                             boolean ongoing,
                                             Intent intent,
                                             Intent deleteIntent,
                                             long mailboxId)
    {
      return MailboxSticky.buildNotification(context, NotificationChannelManager.PERSISTENT_CHANNEL, body, title, ticker, icon,
                                             ongoing, intent, deleteIntent, mailboxId);
    }

    /**
     * Adds the mailbox number to the title when there is more than one mailbox.
     */
    protected String qualifyTitle(EngineContext context, String title, String mailboxNumber)
    {
      Cursor cursor = null;
      try
      {
        cursor = context.getDb().getAllMailboxes();
        if (cursor.getCount() > 1)
        {
          title = context.getString(R.string.notification_title_mailbox, title, mailboxNumber);
        }
      }
      finally
      {
        CloseableUtils.safeClose(cursor);
      }
      return title;
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + " mailbox " + mailboxId;
    }
  }

  static Intent buildIntent(Context context, long mailboxId)
  {
    Intent intent = new Intent(context, SplashScreenActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(Constants.EXTRA_MAILBOX_ID, mailboxId);
    return intent;
  }

  /**
   * Builds a notification on a channel. The intent is started when the notification is tapped,
   * the delete intent (if any) is broadcast when it is dismissed.
   */
  static Notification buildNotification(Context context,
                                        String channelId,
                                        String body,
                                        String title,
                                        String ticker,
                                        int icon,
                                        boolean ongoing,
                                        Intent intent,
                                        Intent deleteIntent,
                                        long mailboxId)
  {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
      .setSmallIcon(icon)
      .setContentTitle(title)
      .setContentText(body)
      .setTicker(ticker)
      .setOngoing(ongoing)
      .setContentIntent(PendingIntent.getActivity(context, (int) mailboxId, intent, flags));
    if (null != deleteIntent)
    {
      deleteIntent.setPackage(context.getPackageName());
      builder.setDeleteIntent(PendingIntent.getBroadcast(context, (int) mailboxId, deleteIntent, flags));
    }
    sLog.logShowNotification(intent, body, title);
    return builder.build();
  }

  /**
   * @return the first triggered entry of any mailbox, or null
   */
  public synchronized Entry triggered(Context context)
  {
    return mEntries.isEmpty() ? null : mEntries.values().iterator().next();
  }

  /**
   * @return the triggered entry of the mailbox, or null
   */
  public synchronized Entry triggered(Context context, long mailboxId)
  {
    return mEntries.get(mailboxId);
  }

  /**
   * @return every triggered entry
   */
  synchronized List<Entry> getEntries()
  {
    return new ArrayList<>(mEntries.values());
  }

  /**
   * Moves the entry of a mailbox whose id has changed to its new id.
   */
  synchronized void updateMailboxId(long oldMailboxId, long mailboxId)
  {
    Entry entry = mEntries.remove(oldMailboxId);
    if (null != entry)
    {
      entry.mailboxId = mailboxId;
      mEntries.put(mailboxId, entry);
    }
  }

  public synchronized void clear(Context context, long mailboxId)
  {
    if (null != mEntries.remove(mailboxId))
    {
      sLog.debug("Cleared ", this, " for mailbox ", mailboxId);
      announce(context, mailboxId);
    }
  }

  public synchronized void clearAll(Context context)
  {
    if (!mEntries.isEmpty())
    {
      mEntries.clear();
      announce(context, -1);
    }
  }

  /**
   * Triggers the entry for its mailbox (replacing any earlier one) and announces it.
   */
  protected synchronized void sendSticky(Context context, Entry entry)
  {
    sLog.debug("Send sticky ", entry);
    mEntries.put(entry.mailboxId, entry);
    announce(context, entry.mailboxId);
  }

  /**
   * Broadcasts NOTIF_BROADCAST so that the notifications are evaluated again.
   */
  protected void announce(Context context, long mailboxId)
  {
    Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST_ACTION);
    intent.putExtra(Constants.EXTRA_MAILBOX_ID, mailboxId);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
