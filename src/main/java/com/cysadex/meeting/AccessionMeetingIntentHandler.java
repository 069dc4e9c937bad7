package com.cysadex.meeting;

import android.content.Intent;

import com.cysadex.common.IntentHandler;
import com.cysadex.engine.EngineContext;

/**
 * Handles the meeting actions sent to AccessionService and broadcasts the meeting state
 * (MEETING_STATE_CHANGE, MEETING_WAITING).
 */
public class AccessionMeetingIntentHandler extends IntentHandler
{
  public AccessionMeetingIntentHandler(EngineContext context)
  {
    super(context.getMainLooper(), context);
  }

  @Override
  protected void onHandleIntent(Intent intent, int messageId)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
