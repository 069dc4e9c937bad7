package com.cysadex.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;

import java.util.List;

/**
 * Helpers for meeting links: finds the meeting id in an intent and opens the meeting. A meeting
 * link is http(s)://host/j/MEETINGID, the id being 9 to 11 digits.
 */
public class AccessionMeetingUtils
{
  private static final Logger sLog = new Logger(AccessionMeetingUtils.class);

  /**
   * Joins the linked meeting through AccessionService, or returns to it when it is already the
   * current meeting. The splash screen that handed the link on is finished.
   */
  public static void handleMeetingUrl(Activity activity,
                                      Intent intent,
                                      AccessionMeetingInterface meetingInterface,
                                      boolean loggedIn,
                                      long mailboxId,
                                      AccountManagementInterface accountInterface,
                                      boolean fromSplashScreen)
  {
    String meetingId = getMeetingId(intent);
    sLog.info("Meeting link for ", meetingId, " logged in ", loggedIn);
    String action = meetingInterface.isCurrentMeeting() ? Constants.ACTION_RETURN_TO_MEETING
                                                        : Constants.ACTION_JOIN_EXISTING_MEETING;
    activity.startService(new Intent(activity, AccessionService.class)
                              .setAction(action)
                              .putExtra(Constants.EXTRA_MEETING_ID, meetingId));
    if (fromSplashScreen)
    {
      activity.finish();
    }
  }

  public static boolean hasValidMeetingIdFromIntent(Intent intent, Context context)
  {
    return getMeetingId(intent) != null;
  }

  private static String getMeetingId(Intent intent)
  {
    Uri uri = intent.getData();
    if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction()))
    {
      return null;
    }
    List<String> segments = uri.getPathSegments();
    if (segments.size() == 2 && "j".equals(segments.get(0)) &&
        segments.get(1).matches("[0-9]{9,11}"))
    {
      return segments.get(1);
    }
    return null;
  }
}
