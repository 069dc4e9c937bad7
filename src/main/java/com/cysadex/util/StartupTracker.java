package com.cysadex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

/**
 * Tracks app start-ups to detect whether the app is being restarted in the background too often.
 */
public class StartupTracker
{
  private static final Logger sLog = new Logger(StartupTracker.class);

  private static final String PREF_STARTUP_TIMES = "com.cysadex.cp.centraloffice.StartupTimes";
  private static final int MAX_STARTS = 3;
  private static final long WINDOW = 60 * 60 * 1000L;
  private static final long PAUSE = 24 * 60 * 60 * 1000L;

  /**
   * Counted once per process: whether this process's start has been recorded.
   */
  private static boolean sRecorded;

  /**
   * Records this process's start and, when the app has started MAX_STARTS times within an hour
   * (the system keeps killing it in the background), tells the user, at most once a day.
   */
  public static synchronized void checkBackgroundStability(Context context)
  {
    if (sRecorded)
    {
      return;
    }
    sRecorded = true;

    long now = System.currentTimeMillis();
    StringBuilder recent = new StringBuilder().append(now);
    int starts = 1;
    for (String time : Constants.getString(context, PREF_STARTUP_TIMES, "").split(","))
    {
      if (!time.isEmpty() && now - Long.parseLong(time) < WINDOW)
      {
        recent.append(',').append(time);
        starts++;
      }
    }
    Constants.putString(context, PREF_STARTUP_TIMES, recent.toString());

    if (starts >= MAX_STARTS &&
        now >= Constants.getLong(context, Constants.PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL, 0) &&
        context instanceof Activity)
    {
      sLog.warn("App started ", starts, " times in the last hour");
      Constants.putLong(context, Constants.PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL, now + PAUSE);
      new AlertDialog.Builder(context)
        .setTitle(R.string.repeated_kills_title)
        .setMessage(R.string.repeated_kills_message)
        .setPositiveButton(R.string.global_OK, null)
        .show();
    }
  }
}
