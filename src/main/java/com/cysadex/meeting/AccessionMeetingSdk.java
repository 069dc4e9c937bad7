package com.cysadex.meeting;

import android.content.Context;
import android.content.Intent;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;

import videomeeting.MeetingService;

/**
 * Process-wide entry point to the video-meeting SDK. It keeps the SDK's meeting service and
 * broadcasts each change of the meeting's state (MEETING_STATE_CHANGE, MEETING_WAITING). It is
 * also the meeting interface that the local binder hands out.
 */
public class AccessionMeetingSdk implements AccessionMeetingInterface,
                                            MeetingService.MeetingServiceListener
{
  private static final Logger sLog = new Logger(AccessionMeetingSdk.class);

  private static AccessionMeetingSdk sInstance;

  private Context mContext;
  private MeetingService mMeetingService;

  public static synchronized AccessionMeetingSdk getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new AccessionMeetingSdk();
    }
    return sInstance;
  }

  /**
   * Starts the SDK once per process; later calls do nothing.
   */
  public synchronized void initialize(Context context)
  {
    if (mMeetingService == null)
    {
      sLog.info("Initialising meeting SDK");
      mContext = context.getApplicationContext();
      mMeetingService = new MeetingService();
      mMeetingService.addListener(this);
    }
  }

  @Override
  public boolean isCurrentMeeting()
  {
    return getMeetingState() != Constants.MEETING_DISCONNECTED;
  }

  /**
   * @return MEETING_DISCONNECTED, MEETING_JOINING or MEETING_JOINED.
   */
  int getMeetingState()
  {
    return (mMeetingService == null) ? Constants.MEETING_DISCONNECTED
                                     : mMeetingService.getMeetingStatus();
  }

  boolean joinMeeting(String meetingId)
  {
    return mMeetingService.joinMeeting(meetingId, getDisplayName());
  }

  String startMeeting()
  {
    return mMeetingService.startInstantMeeting(getDisplayName());
  }

  void endMeeting()
  {
    mMeetingService.leaveCurrentMeeting(true);
  }

  private String getDisplayName()
  {
    return Constants.getString(mContext, Constants.PREF_AMEET_DISPLAY_NAME, "");
  }

  @Override
  public void onMeetingStatusChanged(int status, String meetingId)
  {
    sLog.info("Meeting ", meetingId, " status ", status);
    broadcastCurrentValues();
  }

  /**
   * Broadcasts the meeting state, and whether a meeting is waiting (still joining), as CallManager
   * reads them.
   */
  void broadcastCurrentValues()
  {
    int state = getMeetingState();
    String meetingId = (mMeetingService == null) ? null : mMeetingService.getCurrentMeetingId();
    mContext.sendBroadcast(new Intent(Constants.ACTION_MEETING_STATE_CHANGE)
                               .setPackage(mContext.getPackageName())
                               .putExtra(Constants.EXTRA_MEETING_STATE, state)
                               .putExtra(Constants.EXTRA_MEETING_ID, meetingId));
    mContext.sendBroadcast(new Intent(Constants.ACTION_MEETING_WAITING)
                               .setPackage(mContext.getPackageName())
                               .putExtra(Constants.EXTRA_IS_WAITING_MEETING,
                                         state == Constants.MEETING_JOINING));
  }
}
