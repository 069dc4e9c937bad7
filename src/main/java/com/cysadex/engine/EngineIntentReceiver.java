package com.cysadex.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Hands the broadcasts that AccessionService routes (media button, connectivity change, the MMS
 * library's MMS_SENT; SMS and MMS deliveries through the two subclasses) to the service.
 */
public class EngineIntentReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    ContextCompat.startForegroundService(context,
                                         new Intent(intent).setClass(context, AccessionService.class));
  }

  /**
   * SMS_DELIVER, which only the system may send (BROADCAST_SMS).
   */
  public static class Sms extends EngineIntentReceiver
  {
  }

  /**
   * WAP_PUSH_DELIVER (MMS), which only the system may send (BROADCAST_WAP_PUSH).
   */
  public static class Mms extends EngineIntentReceiver
  {
  }
}
