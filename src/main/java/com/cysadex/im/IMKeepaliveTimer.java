package com.cysadex.im;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cysadex.call.SipStore;
import com.cysadex.common.Logger;
import com.cysadex.engine.AccessionService;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.CloseableUtils;

import java.util.Formatter;

/**
 * Maintains a one-shot timer that wakes up the messaging client occationally
 * to deal with moments of inactivity.
 *
 * The timer is armed only while connected. Each tick fires a WAKE intent, which the intent
 * handler turns into a ping.
 */
public class IMKeepaliveTimer {

  private static final Logger sLog = new Logger(IMKeepaliveTimer.class);
  /**
   * The IMProcessor's connection status.
   */
  private boolean mConnected;

  /**
   * The application's context, used to get services and build the PendingIntent.
   */
  private final Context mContext;

  /**
   * The AlarmManager that manages the one-shot timer.
   */
  private final AlarmManager mAlarmManager;

  /**
   * The operation to be scheduled on every tick of the one-shot timer.
   * This sends a WAKE Intent to the AccessionService.
   */
  private final PendingIntent mOperation;

  /**
   * Creates a new IMKeepaliveTimer object. The one-shot timer is not scheduled until
   * the onConnected() method is called with connected == true.
   */
  public IMKeepaliveTimer(Context context) {
    mContext = context;
    mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    // The fixed request code and intent mean scheduleTimer and clearTimer always refer to the same
    // PendingIntent. Rescheduling replaces the pending alarm, and cancel removes it.
    mOperation = PendingIntent.getService(
        mContext,
        0 /* request code */,
        new Intent(mContext, AccessionService.class).setAction("com.cysadex.cp.centraloffice.im.action.WAKE"),
        0);
  }

  /**
   * Perform clean-up work. Currently this consists of clearing the timer.
   */
  public void onDestroy() {
    clearTimer();
  }

  /**
   * Saves the new connectivity value and starts or clears the timer in
   * response to the connectivity change as required.
   */
  public void onConnected(boolean connected) {

    // Repeated calls with an unchanged state neither reschedule nor cancel.
    if (connected != mConnected) {
      mConnected = connected;

      if (mConnected) {
        scheduleTimer();
      } else {
        clearTimer();
      }
    }
  }

  /**
   * Schedule an alarm to send a wake Intent to the AccessionService.
   */
  public void scheduleTimer() {
    // The interval is in seconds, derived from the SIP register timeout. A timeout of 3600 gives
    // 3540, firing 60 seconds early; a timeout of 60 or less is used as is.
    long interval = 0;
    PPSData pps = SipStore.getInstance(mContext).getPPSData();
    if (pps != null) {
      if (pps.mRegisterTimeout > 60) {
        interval = pps.mRegisterTimeout - 60;
      } else {
        interval = pps.mRegisterTimeout;
      }
    }
    // If there is no PPS data or the timeout is 0, the interval falls back to 600 seconds.
    if (interval == 0) {
      interval = 600;
    }
    interval = interval * 1000;  // Seconds to milliseconds.
    // The alarm runs on elapsed realtime, so wall-clock changes don't move it. The wall-clock time
    // is computed only for the log line.
    long elapsedRealtimeToWakeUp = SystemClock.elapsedRealtime() + interval;
    long currentTimeToWakeUp = System.currentTimeMillis() + interval;

    // Format the wake-up time (date, time and milliseconds) for logging
    Formatter formatter = new Formatter();
    String currentTimeStampStr = formatter.format("%tF %tT.%tL", 
        currentTimeToWakeUp, currentTimeToWakeUp, currentTimeToWakeUp).toString();
    // Closes the Formatter once the timestamp string has been produced.
    CloseableUtils.safeClose(formatter);

    sLog.info("Scheduling IM Keep Alive in: ", interval,
            " at: ", currentTimeStampStr);
    // One-shot, exact and waking the device. Nothing repeats unless scheduleTimer is called again.
    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                           elapsedRealtimeToWakeUp, mOperation);
  }

  /**
   * Clears the one-shot timer.
   */

  private void clearTimer() {
    // Cancelling when no alarm is pending has no effect.
    sLog.info("Cancel keep alive timer");
    mAlarmManager.cancel(mOperation);
  }
}
