package com.cysadex.meeting;

import android.content.Context;

/**
 * Process-wide entry point to the video-meeting SDK.
 */
public class AccessionMeetingSdk implements AccessionMeetingInterface
{
  public static AccessionMeetingSdk getInstance()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void initialize(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public boolean isCurrentMeeting()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
