/*
 * Builds and posts the single ongoing in-call notification and broadcasts registration state for
 * the stored CommPortal user. notifyCalls picks a layout from the list of tracked calls: one call,
 * a merged three-way pair, or several calls. It posts the result under one fixed id, so each post
 * replaces the previous one. The last notification posted is kept so that updateNotification can
 * repost it without rebuilding. resetLastNotification drops that copy, and clearNotification only
 * cancels what is on screen.
 */
package com.cysadex.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;

import java.util.List;

/**
 * Wrapper for implementing the global notifications.
 */
public class SipStatusNotify
{
  private static final Logger   sLog = new Logger(SipStatusNotify.class);
  private final NotificationManager   mNotificationManager;
  private final SipStore              mStore;
  private final Context               mContext;
  /**
   * This is the copy that updateNotification reposts. It is set only by notifyCalls and cleared
   * only by resetLastNotification.
   */
  private Notification mLastInCallNotification;


  /**
   * All call notifications share this id, so posting or cancelling always acts on the same single
   * notification.
   */
  private static final int NOTIFY_ID_CALL = 101;

  public SipStatusNotify(Context context)
  {
    mContext = context;
    mNotificationManager = (NotificationManager)
      mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    mStore = SipStore.getInstance(mContext);
  }

  /**
   * Broadcast the current registration state for the stored mailbox.
   */
  public void registerNotify(RegistrationStateListener.RegistrationState regState)
  {
    // This overload reads the mailbox id from shared preferences. The overload below lets the
    // caller supply it instead.
    long mailboxId = Utils.getMailboxIdInSharedPrefs(mContext);
    String cpUsername = mStore.getCPUsername();
    SoftphoneStatusIntent.get().send(mContext, mailboxId, cpUsername, regState);
  }

  public void registerNotify(RegistrationStateListener.RegistrationState regState, long mailboxId)
  {
    String cpUsername = mStore.getCPUsername();
    SoftphoneStatusIntent.get().send(mContext, mailboxId, cpUsername, regState);
  }

  /**
   * This returns null for an empty list, and notifyCalls then cancels the notification. For
   * example, with calls [A marked ACTIVE_THREE_WAY, B, C], the merged branch is taken and the
   * notification names only A and B. With [A, B, C] and no three-way mark, the multi-call view
   * counts 3 calls and names A and B.
   */
  private Notification buildCallNotification(List<TrackedCall> calls)
  {
    Intent returnToCallIntent = new Intent("com.cysadex.cp.centraloffice.call.action.RETURN_TO_CALL").
                                        setClass(mContext, AccessionService.class);
    RemoteViews contentView = null;
    if (calls.isEmpty())
    {
      sLog.error("Expected to find a call! ", calls);
    }
    else if (calls.size() == 1)
    {
      TrackedCall call = calls.get(0);
      contentView = buildSingleCallNotification(returnToCallIntent,
                                                call);
    }
    else if (calls.get(0).hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY))
    {
      // The first call is an active three-way call merged with the second.
      TrackedCall foregroundCall = calls.get(0);
      TrackedCall secondCall = calls.get(1);
      contentView = buildMergedCallNotification(returnToCallIntent,
                                                foregroundCall,
                                                secondCall);
    }
    else
    {
      contentView = buildMultiCallNotification(returnToCallIntent, calls);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "call_channel")
                                                                .setGroup("call_group");

    // The notification is built before it is known whether there is a view. The fields below are
    // then set directly on it, overriding the builder.
    Notification n = builder.build();

    if (contentView != null)
    {
      // Tapping the notification sends RETURN_TO_CALL to AccessionService. FLAG_UPDATE_CURRENT
      // refreshes the extras of an existing PendingIntent instead of creating a second one.
      n.contentIntent = PendingIntent.getService(mContext, 0, returnToCallIntent,
                                                 PendingIntent.FLAG_UPDATE_CURRENT);
      n.icon = R.drawable.notify_icon_in_call_network_ok;
      n.tickerText = null;
      // The ongoing flag keeps the notification from being swiped away while calls exist.
      n.flags |= Notification.FLAG_ONGOING_EVENT;
      n.contentView = contentView;
    }
    else
    {
      // No call, so no notification.
      n = null;
    }

    return n;
  }

  private RemoteViews buildSingleCallNotification(Intent intent,
                                                  TrackedCall call)
  {
    RemoteViews contentView;
    String contentText = null, contentTitle = null;

    // An unanswered call uses the incoming layout with the bare remote name and no timer. An
    // answered call gets the formatted title and a duration timer.
    if (call.isUnanswered())
    {
      contentTitle = call.getRemoteName();
      contentText = "";
      contentView = new RemoteViews(mContext.getPackageName(),
                                          R.layout.incoming_call_status_notification);
      contentView.setTextViewText(R.id.contactName, contentTitle);
    }
    else
    {
      contentView = new RemoteViews(mContext.getPackageName(),
                                          R.layout.call_status_notification);
      CharSequence name = call.getRemoteName();
      contentTitle = mContext.getString(R.string.notify_call_title, name);
      contentView.setTextViewText(R.id.contactName, contentTitle);

      if (call.isConnected())
      {
        // A connected call counts up from its connect time. Otherwise the timer is based at now
        // and stopped, so it shows zero until the call connects.
        contentView.setChronometer(R.id.duration, call.getConnectTime(), null, true);
      }
      else
      {
        contentView.setChronometer(R.id.duration,
                                   SystemClock.elapsedRealtime(),
                                   null, false);
      }
    }

    sLog.logShowNotification(intent, contentText, contentTitle);

    // TODO proper contact picture
    Bitmap b = call.getPhotoBitmap();
    // When the call has no photo, the unknown-contact image is shown instead.
    if (b != null)
    {
      contentView.setImageViewBitmap(R.id.contactPicture, b);
    }
    else
    {
      contentView.setImageViewResource(R.id.contactPicture,
					                             R.drawable.contact_unknown_small);
    }

    return contentView;
  }

  private RemoteViews buildMergedCallNotification(Intent intent,
                                                  TrackedCall foregroundCall,
                                                  TrackedCall secondCall)
  {
    RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                                              R.layout.call_status_notification);
    CharSequence name = foregroundCall.getRemoteName();
    CharSequence otherName = secondCall.getRemoteName();
    String contentTitle = mContext.getString(R.string.notify_call_merged_title,
                                             name, otherName);
    contentView.setTextViewText(R.id.contactName, contentTitle);

    // The timer follows the first of the two calls that is connected. It is stopped at zero only
    // when neither call is connected.
    if (foregroundCall.isConnected())
    {
      contentView.setChronometer(R.id.duration, foregroundCall.getConnectTime(), null, true);
    }
    else if (secondCall.isConnected())
    {
      contentView.setChronometer(R.id.duration, secondCall.getConnectTime(), null, true);
    }
    else
    {
      contentView.setChronometer(R.id.duration,
                                 SystemClock.elapsedRealtime(),
                                 null, false);
    }

    sLog.logShowNotification(intent, null, contentTitle);
    return contentView;
  }

  private RemoteViews buildMultiCallNotification(Intent intent,
                                                 List<TrackedCall> calls)
  {
    // This view reuses the incoming layout but fills its title field with the call count. The
    // branches in buildCallNotification make sure at least two calls reach this point.
    RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                                              R.layout.incoming_call_status_notification);
    String contentTitle = mContext.getString(R.string.notify_call_calls_title,
                                             calls.size());
    contentView.setTextViewText(R.id.title, contentTitle);

    // Only the first two calls are named. Any further calls appear only in the count.
    CharSequence firstName = calls.get(0).getRemoteName();
    CharSequence nextName = calls.get(1).getRemoteName();
    String contentText = mContext.getString(R.string.notify_call_calls_contact_names,
                                            firstName, nextName);
    contentView.setTextViewText(R.id.contactName, contentText);

    sLog.logShowNotification(intent, contentText, contentTitle);
    return contentView;
  }

  public void clearNotification()
  {
    // This cancels only the on-screen notification. mLastInCallNotification is kept, so
    // updateNotification would post it again unless resetLastNotification is called.
    mNotificationManager.cancel(NOTIFY_ID_CALL);
  }

  public void notifyCalls(List<TrackedCall> calls)
  {
    Notification n = buildCallNotification(calls);

    if (n != null)
    {
      mLastInCallNotification = n;
      // The built notification is stored before it is posted, so a later updateNotification
      // reposts exactly this one.
      mNotificationManager.notify(NOTIFY_ID_CALL, mLastInCallNotification);
    }
    else
    {
      clearNotification();
    }
  }

  public void updateNotification()
  {
    // When no notification has been cached, or the cache was reset, this does nothing.
    if (mLastInCallNotification != null)
    {
      mNotificationManager.notify(NOTIFY_ID_CALL, mLastInCallNotification);
    }
  }

  public void resetLastNotification()
  {
    mLastInCallNotification = null;
  }
}
