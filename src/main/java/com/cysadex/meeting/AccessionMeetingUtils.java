package com.cysadex.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cysadex.engine.AccountManagementInterface;

/**
 * Helpers for meeting links: finds the meeting id in an intent and opens the meeting.
 */
public class AccessionMeetingUtils
{
  public static void handleMeetingUrl(Activity activity,
                                      Intent intent,
                                      AccessionMeetingInterface meetingInterface,
                                      boolean loggedIn,
                                      long mailboxId,
                                      AccountManagementInterface accountInterface,
                                      boolean fromSplashScreen)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static boolean hasValidMeetingIdFromIntent(Intent intent, Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
