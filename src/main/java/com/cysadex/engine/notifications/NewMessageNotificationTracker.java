/*
 * Builds the new-messages notification by walking every mailbox in the database and reading its
 * unseen messages. It adds up their number, counts how many mailboxes have any, and keeps the
 * caller and mailbox of the newest message seen. No notification is built when nothing is unseen.
 * The tap intent opens the mailbox of that newest message.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;

import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.util.CloseableUtils;

/**
 * The tracker of new messages (the mailboxes' unseen messages in MailboxDBAdapter), made by
 * EngineContext.createNotifications. Dismissing the notification marks the mailbox seen
 * (DESTROY_VM_NOTIFICATION).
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
    MailboxDBAdapter db = mContext.getDb();
    int count = 0;
    int mailboxes = 0;
    // -1 and null stay only when no mailbox has unseen messages, and then the method returns
    // before using them.
    long mailboxId = -1;
    String caller = null;
    long newest = 0;

    Cursor mailboxCursor = null;
    try
    {
      mailboxCursor = db.getAllMailboxes();
      while (mailboxCursor.moveToNext())
      {
        long id = mailboxCursor.getLong(mailboxCursor.getColumnIndexOrThrow("_id"));
        Cursor messages = null;
        try
        {
          // Newest first
          messages = db.getUnseenMessages(id);
          // Only the first row's time and caller are read, so each mailbox competes with its
          // newest message, while getCount still adds all of its unseen rows.
          if (messages.moveToFirst())
          {
            count += messages.getCount();
            mailboxes++;
            long time = messages.getLong(messages.getColumnIndexOrThrow("time"));
            // The >= comparison lets a later mailbox in cursor order win a tie. Because newest
            // starts at 0, the first mailbox with messages is always taken.
            if (time >= newest)
            {
              newest = time;
              mailboxId = id;
              caller = messages.getString(messages.getColumnIndexOrThrow("caller"));
            }
          }
        }
        finally
        {
          // Each mailbox's message cursor is closed before the next one is opened, even when a
          // column lookup throws.
          CloseableUtils.safeClose(messages);
        }
      }
    }
    finally
    {
      CloseableUtils.safeClose(mailboxCursor);
    }

    if (0 == count)
    {
      return null;
    }

    // The dismissal names the mailbox only when it is the only one with new messages
    Intent deleteIntent = new Intent(Constants.DESTROY_VM_NOTIFICATION_ACTION);
    // For example, two mailboxes with new messages give -1, and one mailbox gives its own id.
    deleteIntent.putExtra(Constants.EXTRA_MAILBOX_ID, 1 == mailboxes ? mailboxId : -1);

    String title = mContext.getResources().getQuantityString(R.plurals.notification_new_messages, count, count);
    String body = mContext.getString(R.string.notification_new_message_last, caller);
    return MailboxSticky.buildNotification(mContext, NotificationChannelManager.PERSISTENT_CHANNEL,
                                           body, title, title, R.drawable.notify_icon_mailbox_issue,
                                           false, MailboxSticky.buildIntent(mContext, mailboxId),
                                           deleteIntent, mailboxId);
  }
}
