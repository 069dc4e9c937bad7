package com.cysadex.engine.notifications;

import android.content.Context;

/**
 * Creates the notification channels the app posts on.
 */
public class NotificationChannelManager
{
  public static void createDefaultChannels(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
