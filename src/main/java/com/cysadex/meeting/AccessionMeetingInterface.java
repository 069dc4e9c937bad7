package com.cysadex.meeting;

/**
 * What the rest of the app may ask about meetings.
 */
public interface AccessionMeetingInterface
{
  /**
   * Whether a meeting is in progress.
   */
  boolean isCurrentMeeting();
}
