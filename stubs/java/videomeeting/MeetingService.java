// Stand-in for the meeting service of the video-meeting SDK, which no package registry serves.
// Plain: it keeps one meeting (its id and status), accepts a join, a start or an end, and reports
// each status change to its listeners on the main looper. No audio, no video.
package videomeeting;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One device's meeting: idle, connecting or in a meeting.
 */
public class MeetingService
{
  public static final int STATUS_IDLE = 0;
  public static final int STATUS_CONNECTING = 1;
  public static final int STATUS_INMEETING = 2;

  public interface MeetingServiceListener
  {
    void onMeetingStatusChanged(int status, String meetingId);
  }

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final List<MeetingServiceListener> mListeners = new ArrayList<MeetingServiceListener>();
  private final Random mRandom = new Random();
  private int mStatus = STATUS_IDLE;
  private String mMeetingId;

  public void addListener(MeetingServiceListener listener)
  {
    mListeners.add(listener);
  }

  /**
   * Joins the meeting with this id (digits only): connecting now, in the meeting once the
   * connection completes. Refused (false) while another meeting is current.
   */
  public boolean joinMeeting(final String meetingId, String displayName)
  {
    if (mStatus != STATUS_IDLE || meetingId == null || !meetingId.matches("[0-9]+"))
    {
      return false;
    }
    setStatus(STATUS_CONNECTING, meetingId);
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (mStatus == STATUS_CONNECTING && meetingId.equals(mMeetingId))
        {
          setStatus(STATUS_INMEETING, meetingId);
        }
      }
    });
    return true;
  }

  /**
   * Starts a new meeting under a new id and joins it.
   * @return the new meeting's id, or null while another meeting is current.
   */
  public String startInstantMeeting(String displayName)
  {
    String meetingId = String.valueOf(1000000000L + (long) (mRandom.nextDouble() * 8999999999L));
    return joinMeeting(meetingId, displayName) ? meetingId : null;
  }

  /**
   * Leaves (or, as host, ends) the current meeting.
   */
  public void leaveCurrentMeeting(boolean end)
  {
    if (mStatus != STATUS_IDLE)
    {
      setStatus(STATUS_IDLE, mMeetingId);
      mMeetingId = null;
    }
  }

  public int getMeetingStatus()
  {
    return mStatus;
  }

  public String getCurrentMeetingId()
  {
    return mMeetingId;
  }

  private void setStatus(int status, String meetingId)
  {
    mStatus = status;
    mMeetingId = meetingId;
    for (MeetingServiceListener listener : new ArrayList<MeetingServiceListener>(mListeners))
    {
      listener.onMeetingStatusChanged(status, meetingId);
    }
  }
}
