/*
 * Builds the one missed-calls notification from the per-mailbox entries that MissedCallIntent
 * keeps. It adds up their counts and takes the entry last in list order as the one whose caller,
 * tap intent and mailbox id are shown. Its dismissal intent carries the DESTROY_CALL_NOTIFICATION
 * action. Mailbox id changes are passed to MissedCallIntent so its entries follow the new id.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Intent;

import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;

import java.util.List;

/**
 * Tracks the missed calls triggered on MissedCallIntent. Dismissing the notification clears them
 * (DESTROY_CALL_NOTIFICATION).
 */
public class MissedCallNotificationTracker extends AbstractNotificationTracker
{
  public MissedCallNotificationTracker(EngineContext context)
  {
    // MISSED_CALLS fixes the notification id this tracker posts under, since the enum's ordinal is
    // the id.
    super(context, NotificationID.MISSED_CALLS);
  }

  @Override
  protected Notification buildNotification()
  {
    List<MailboxSticky.Entry> entries = MissedCallIntent.get().getEntries();
    if (entries.isEmpty())
    {
      // With no missed calls in any mailbox, no notification is built.
      return null;
    }

    int count = 0;
    MissedCallIntent.MissedCalls last = null;
    for (MailboxSticky.Entry entry : entries)
    {
      // The cast holds because MissedCallIntent.send only ever stores MissedCalls entries. For
      // example, entries with counts 2 and 3 give count 5, and the second entry stays in last for
      // the caller and mailbox.
      last = (MissedCallIntent.MissedCalls) entry;
      count += last.mCount;
    }

    // The dismissal names the mailbox only when there is just one
    long mailboxId = (1 == entries.size()) ? last.mailboxId : -1;
    Intent deleteIntent = new Intent(Constants.DESTROY_CALL_NOTIFICATION_ACTION);
    deleteIntent.putExtra(Constants.EXTRA_MAILBOX_ID, mailboxId);

    // The count picks the plural form and is also the format argument, so 5 missed calls gives the
    // plural title with 5 filled in.
    String title = mContext.getResources().getQuantityString(R.plurals.notification_missed_calls, count, count);
    String body = mContext.getString(R.string.notification_missed_call_last, last.mLastCaller);
    return MailboxSticky.buildNotification(mContext, NotificationChannelManager.CALL_CHANNEL, body, title, title,
                                           R.drawable.notify_icon_issue, false,
                                           MailboxSticky.buildIntent(mContext, last.mailboxId),
                                           deleteIntent, last.mailboxId);
  }

  @Override
  public void updateMailboxId(long oldMailboxId, long mailboxId)
  {
    MissedCallIntent.get().updateMailboxId(oldMailboxId, mailboxId);
  }
}
