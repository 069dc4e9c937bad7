package com.cysadex.engine.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.cysadex.cp.centraloffice.R;

/**
 * Creates the notification channels the app posts on.
 */
public class NotificationChannelManager
{
  /**
   * The ongoing status of the engine (AccessionService's foreground notification).
   */
  public static final String PERSISTENT_CHANNEL = "persistent_channel";

  /**
   * Calls and call state (SipStatusNotify).
   */
  public static final String CALL_CHANNEL = "call_channel";

  /**
   * Creates the channels; creating one that exists again changes nothing. Android O and later.
   */
  public static void createDefaultChannels(Context context)
  {
    NotificationManager manager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(
      new NotificationChannel(PERSISTENT_CHANNEL,
                              context.getString(R.string.notification_channel_persistent),
                              NotificationManager.IMPORTANCE_LOW));
    manager.createNotificationChannel(
      new NotificationChannel(CALL_CHANNEL,
                              context.getString(R.string.notification_channel_call),
                              NotificationManager.IMPORTANCE_HIGH));
  }
}
