/*
 * Runs the meeting actions sent to AccessionService on the main looper. Each intent first
 * initialises the process-wide meeting SDK, which does nothing after the first call, and then
 * joins, starts, ends or rebroadcasts a meeting. When a join or start fails, the current state is
 * broadcast anyway, so listeners get an answer.
 */
package com.cysadex.meeting;

import android.content.Intent;

import com.cysadex.common.Constants;
import com.cysadex.common.IntentHandler;
import com.cysadex.common.Logger;
import com.cysadex.engine.EngineContext;

/**
 * Handles the meeting actions sent to AccessionService and broadcasts the meeting state
 * (MEETING_STATE_CHANGE, MEETING_WAITING).
 */
public class AccessionMeetingIntentHandler extends IntentHandler
{
  private static final Logger sLog = new Logger(AccessionMeetingIntentHandler.class);

  public AccessionMeetingIntentHandler(EngineContext context)
  {
    // Passing the main looper runs onHandleIntent on the main thread.
    super(context.getMainLooper(), context);
  }

  @Override
  protected void onHandleIntent(Intent intent, int messageId)
  {
    String action = intent.getAction();
    sLog.info("Meeting action ", action);
    AccessionMeetingSdk sdk = AccessionMeetingSdk.getInstance();
    // This must come before any action, because every SDK call below uses the meeting service
    // created here.
    sdk.initialize(mContext);

    if (Constants.ACTION_JOIN_EXISTING_MEETING.equals(action))
    {
      String meetingId = intent.getStringExtra(Constants.EXTRA_MEETING_ID);
      // The id from the extra is passed on as given, even when it is null.
      if (!sdk.joinMeeting(meetingId))
      {
        sLog.warn("Could not join meeting ", meetingId);
        sdk.broadcastCurrentValues();
      }
    }
    else if (Constants.ACTION_JOIN_NEW_MEETING.equals(action))
    {
      String meetingId = sdk.startMeeting();
      sLog.info("Started meeting ", meetingId);
      // A null id means the start failed.
      if (meetingId == null)
      {
        sdk.broadcastCurrentValues();
      }
    }
    else if (Constants.ACTION_END_CURRENT_MEETING.equals(action))
    {
      sdk.endMeeting();
    }
    else if (Constants.ACTION_RETURN_TO_MEETING.equals(action) ||
             Constants.ACTION_GET_MEETING_VALUES.equals(action))
    {
      // The meeting has no screen of its own to return to: the state is broadcast again.
      sdk.broadcastCurrentValues();
    }
    else
    {
      sLog.warn("Unhandled meeting action ", action);
    }
  }
}
