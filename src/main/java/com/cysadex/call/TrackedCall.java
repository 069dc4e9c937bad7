package com.cysadex.call;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;

import com.cysadex.call.frontend.PostDialDialogActivity;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.notifications.MissedCallIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one SIP call that CallManager tracks: call state, hold status, waiting, ringing,
 * media, mute, merge, transfer, post-dial digits and call events.
 */
public class TrackedCall
{
  private static final Logger sLog = new Logger(TrackedCall.class);

  /** How long a post-dial pause (',') waits, in ms. */
  private static final int POST_DIAL_PAUSE_MS = 2000;

  /** Whether the error tone has been played for this call. */
  boolean mHavePlayedErrorTone;

  private final EngineContextInterface mContext;
  /**
   * The call manager tracking this call, kept here: the engine context drops its SipManager before
   * the SipManager's onDestroy ends the calls.
   */
  private final CallManager mCallManager;
  private final Handler mHandler;
  private final ToneGenerator mToneGenerator;
  private final int mCallId;
  private final String mUri;
  private final boolean mIncoming;
  private final String mSipCallId;
  private final boolean mRetryCallOnNative;
  private String mExtraIdentityUri;

  private int mCallState;
  private HoldStatus mHoldStatus = HoldStatus.ACTIVE;
  private boolean mWaiting;
  private boolean mIncomingMedia;
  private int mMediaState;
  private boolean mMute;
  private boolean mLocalVideo;
  private boolean mRemoteVideo;
  private boolean mErrorNoted;
  /** Whether the call was turned away here (declined, rejected), so it is not a missed call. */
  private boolean mRejected;
  /** The other leg of the three-way call this call is merged into, or null. */
  private TrackedCall mMergedWith;
  private String mDelayedDigits;
  /** SystemClock.elapsedRealtime() when the call was confirmed, 0 until then. */
  private long mConnectTime;
  private long mEndTime;
  private long mLastNetworkOutage;
  private final List<CallEvent> mCallEvents = new ArrayList<CallEvent>();

  private final Runnable mPostDialRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      processPostDial();
    }
  };

  public TrackedCall(EngineContextInterface context, Handler handler,
                     ToneGenerator toneGenerator, int callId, String uri, boolean incoming,
                     String sipCallId)
  {
    this(context, handler, toneGenerator, callId, uri, incoming, sipCallId, null, false);
  }

  public TrackedCall(EngineContextInterface context, Handler handler,
                     ToneGenerator toneGenerator, int callId, String uri, boolean incoming,
                     String sipCallId, String extraIdentityUri)
  {
    this(context, handler, toneGenerator, callId, uri, incoming, sipCallId, extraIdentityUri,
         false);
  }

  /**
   * @param retryCallOnNative whether an outgoing call that fails is dialled again as a mobile
   * call
   * @param locationRequestedForCall whether the location went with the call (it was sent with
   * the INVITE; nothing more is done with it here)
   */
  public TrackedCall(EngineContextInterface context, Handler handler,
                     ToneGenerator toneGenerator, int callId, String uri, boolean incoming,
                     String sipCallId, boolean retryCallOnNative,
                     boolean locationRequestedForCall)
  {
    this(context, handler, toneGenerator, callId, uri, incoming, sipCallId, null,
         retryCallOnNative);
  }

  private TrackedCall(EngineContextInterface context, Handler handler,
                      ToneGenerator toneGenerator, int callId, String uri, boolean incoming,
                      String sipCallId, String extraIdentityUri, boolean retryCallOnNative)
  {
    mContext = context;
    mCallManager = context.getSipManager().getCallManager();
    mHandler = handler;
    mToneGenerator = toneGenerator;
    mCallId = callId;
    mUri = uri;
    mIncoming = incoming;
    mSipCallId = sipCallId;
    if (sipCallId != null)
    {
      // The latest call's Call-ID, which AnalyticsUtils.getLatestSipCallId reads
      Constants.putString(context, Constants.PREF_SIP_CALL_ID, sipCallId);
    }
    mExtraIdentityUri = extraIdentityUri;
    mRetryCallOnNative = retryCallOnNative;
    mCallState = incoming ? Constants.CALL_STATE_INCOMING : Constants.CALL_STATE_CALLING;
  }

  /**
   * Answers the call.
   *
   * @return whether answering succeeded
   */
  public boolean answer()
  {
    int err = mContext.getPJSUA().answerCall(mCallId, null);
    sLog.info("Answer call ", mCallId, " result ", err);
    return err == 0;
  }

  /**
   * Transfers the far end of this call to the far end of the target call; both calls then end.
   */
  public void attendedCallTransfer(TrackedCall target)
  {
    int err = mContext.getPJSUA().transferCall(mCallId, target.getCallId());
    if (err != 0)
    {
      sLog.error("Transfer of call ", mCallId, " to ", target.getCallId(), " failed: ", err);
    }
  }

  public int getCallId()
  {
    return mCallId;
  }

  /**
   * @return the PJSIP call state (6 = disconnected, 100 = local hangup)
   */
  public int getCallState()
  {
    return mCallState;
  }

  /**
   * @return the connect time in the SystemClock.elapsedRealtime() timebase (ms)
   */
  public long getConnectTime()
  {
    return mConnectTime;
  }

  /**
   * @return how long the call has been (or was) connected, in ms; 0 before it connects
   */
  public long getDurationMs()
  {
    if (mConnectTime == 0)
    {
      return 0;
    }
    return ((mEndTime != 0) ? mEndTime : SystemClock.elapsedRealtime()) - mConnectTime;
  }

  public String getExtraIdentityUri()
  {
    return mExtraIdentityUri;
  }

  public HoldStatus getHoldStatus()
  {
    return mHoldStatus;
  }

  public long getLastNetworkOutage()
  {
    return mLastNetworkOutage;
  }

  /**
   * @return the remote party's photo, or null: none is looked up
   */
  public Bitmap getPhotoBitmap()
  {
    return null;
  }

  /**
   * @return the remote party's display name, else its number
   */
  public String getRemoteName()
  {
    SIPURIParser parser = new SIPURIParser(mContext, mUri);
    return (parser.getDisplayName() != null) ? parser.getDisplayName() : parser.getNumber();
  }

  /**
   * Hangs up; an incoming call not yet answered is declined instead.
   */
  public void hangup()
  {
    if (isUnanswered())
    {
      reject();
    }
    else
    {
      mCallState = Constants.CALL_STATE_LOCAL_HANGUP;
      mContext.getPJSUA().hangupCall(mCallId);
    }
  }

  public boolean hasHoldStatus(HoldStatus status)
  {
    return mHoldStatus == status;
  }

  /**
   * @return whether the call is neither ending (local hangup) nor ended
   */
  public boolean isActive()
  {
    return mCallState != Constants.CALL_STATE_DISCONNECTED &&
           mCallState != Constants.CALL_STATE_LOCAL_HANGUP;
  }

  public boolean isConnected()
  {
    return mConnectTime != 0 && isActive();
  }

  public boolean isErrorNoted()
  {
    return mErrorNoted;
  }

  public boolean isHeld()
  {
    return mHoldStatus.isHeld();
  }

  public boolean isMediaIncoming()
  {
    return mIncomingMedia;
  }

  public boolean isMuted()
  {
    return mMute;
  }

  public boolean isOutgoingUnanswered()
  {
    return !mIncoming && mConnectTime == 0 && isActive();
  }

  /**
   * @return whether the far end sends video, as the last call state reported
   */
  public boolean isRemoteVideo()
  {
    return mRemoteVideo;
  }

  /**
   * @return whether this is an incoming call ringing here (not waiting behind another call)
   */
  public boolean isRinging()
  {
    return isUnanswered() && !mWaiting;
  }

  public boolean isUnanswered()
  {
    return mIncoming && mConnectTime == 0 && isActive();
  }

  public boolean isVideo()
  {
    return mLocalVideo || isRemoteVideo();
  }

  public boolean isWaiting()
  {
    return mWaiting && isUnanswered();
  }

  /**
   * Joins this call and the other into a three-way call.
   */
  public void merge(TrackedCall other)
  {
    setHeld(HoldStatus.ACTIVE_THREE_WAY);
    other.setHeld(HoldStatus.ACTIVE_THREE_WAY);
    mMergedWith = other;
    other.mMergedWith = this;
    mContext.getPJSUA().conferenceCalls(mCallId, other.getCallId());
  }

  public void onMediaState(int state)
  {
    sLog.debug("Call ", mCallId, " media state ", state);
    mMediaState = state;
  }

  /**
   * Sends the post-dial digits: up to a pause (',', then on after a while) or a wait (';', then
   * on when the user agrees in PostDialDialogActivity).
   */
  public void processPostDial()
  {
    while (mDelayedDigits != null && mDelayedDigits.length() > 0 && isConnected())
    {
      char c = mDelayedDigits.charAt(0);
      mDelayedDigits = mDelayedDigits.substring(1);
      if (c == PhoneNumberUtils.PAUSE)
      {
        mHandler.postDelayed(mPostDialRunnable, POST_DIAL_PAUSE_MS);
        return;
      }
      if (c == PhoneNumberUtils.WAIT)
      {
        if (mDelayedDigits.length() > 0)
        {
          mContext.startActivity(new Intent(mContext, PostDialDialogActivity.class)
                                   .putExtra(PostDialDialogActivity.EXTRA_DIAL_STRING, mDelayedDigits)
                                   .putExtra(Constants.EXTRA_CALL_ID, mCallId)
                                   .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return;
      }
      mContext.getPJSUA().dialDtmf(mCallId, String.valueOf(c));
      if (mToneGenerator != null)
      {
        int tone = (c == '*') ? ToneGenerator.TONE_DTMF_S :
                   (c == '#') ? ToneGenerator.TONE_DTMF_P : ToneGenerator.TONE_DTMF_0 + (c - '0');
        mToneGenerator.startTone(tone, 150);
      }
    }
  }

  /**
   * Turns the incoming call away (declined).
   */
  public void reject()
  {
    sLog.info("Reject call ", mCallId);
    mRejected = true;
    mContext.getPJSUA().hangupCall(mCallId);
    // A call that CallManager does not track hears no more of it, so it is told as missed now.
    if (mCallManager.getCall(mCallId) != this)
    {
      notifyMissedCall();
    }
  }

  /**
   * Turns the incoming call away as busy, as a mobile call is in progress.
   */
  public void rejectForCellCall()
  {
    sLog.info("Reject call ", mCallId, " for a mobile call");
    mRejected = true;
    mContext.getPJSUA().rejectCallAsBusy(mCallId);
    notifyMissedCall();
  }

  public void setCallEvent(CallEvent callEvent)
  {
    mCallEvents.add(callEvent);
  }

  /**
   * @return whether the call is ending
   */
  public boolean setCallState(int state, int sipStatus, int errorCode, Bundle rtpStats,
                              boolean isOnlyCall)
  {
    sLog.info("Call ", mCallId, " state ", mCallState, " -> ", state, " status ", sipStatus);
    mRemoteVideo = rtpStats != null && rtpStats.getBoolean(Constants.EXTRA_REMOTE_VIDEO);
    if (state == Constants.CALL_STATE_DISCONNECTED)
    {
      if (mCallState == Constants.CALL_STATE_DISCONNECTED)
      {
        return true;
      }
      mCallState = state;
      mEndTime = SystemClock.elapsedRealtime();
      mHandler.removeCallbacks(mPostDialRunnable);
      sLog.info("Call ", mCallId, " ended after ", getDurationMs(), " ms, error ", errorCode,
                " events ", mCallEvents, " only call ", isOnlyCall);
      if (mMergedWith != null)
      {
        // The other leg goes on as a plain call.
        mMergedWith.mMergedWith = null;
        mMergedWith.mHoldStatus = HoldStatus.ACTIVE;
        mMergedWith = null;
      }
      if (mConnectTime != 0)
      {
        mCallManager.onCallDisconnected();
      }
      else if (mIncoming && !mRejected)
      {
        notifyMissedCall();
      }
      else if (!mIncoming && mRetryCallOnNative && sipStatus >= 400 && sipStatus != 486 &&
               sipStatus != 487)
      {
        retryOnNative();
      }
      return true;
    }

    // A local hangup stands until the call is disconnected.
    if (mCallState != Constants.CALL_STATE_LOCAL_HANGUP)
    {
      mCallState = state;
    }
    if (state == Constants.CALL_STATE_CONFIRMED && mConnectTime == 0)
    {
      mConnectTime = SystemClock.elapsedRealtime();
      mCallManager.onCallConnected();
      // A call held before it was answered (put in the background) is held now.
      if (mHoldStatus.isHeld())
      {
        mContext.getPJSUA().setHold(mCallId, true);
      }
      if (!mIncoming && mDelayedDigits != null && mDelayedDigits.length() > 0)
      {
        mHandler.post(mPostDialRunnable);
      }
    }
    return false;
  }

  public void setDelayedDigits(String digits)
  {
    mDelayedDigits = digits;
  }

  public void setErrorNoted()
  {
    mErrorNoted = true;
  }

  public void setExtraIdentityUri(String uri)
  {
    mExtraIdentityUri = uri;
  }

  /**
   * Sets the hold status; the far end is put on hold or taken off when that changes.
   */
  public void setHeld(HoldStatus status)
  {
    boolean wasHeld = mHoldStatus.isHeld();
    mHoldStatus = status;
    if (wasHeld != status.isHeld() && isConnected())
    {
      mContext.getPJSUA().setHold(mCallId, status.isHeld());
    }
  }

  public void setIncomingMedia(boolean incoming)
  {
    mIncomingMedia = incoming;
  }

  public void setIsLocalVideo(boolean isVideo)
  {
    mLocalVideo = isVideo;
    mContext.getPJSUA().setSendVideo(mCallId, isVideo);
  }

  public void setLastNetworkOutage(long durationMs)
  {
    mLastNetworkOutage = durationMs;
  }

  public void setMute(boolean mute)
  {
    mMute = mute;
    mContext.getPJSUA().setMute(mCallId, mute);
  }

  public void setWaiting(boolean waiting)
  {
    mWaiting = waiting;
  }

  @Override
  public String toString()
  {
    return "TrackedCall[" + mCallId + " state " + mCallState + " " + mHoldStatus +
           (mIncoming ? " incoming" : " outgoing") + (mWaiting ? " waiting" : "") +
           (mMute ? " muted" : "") + " media " + mMediaState + "]";
  }

  /**
   * Dials the number again as a mobile call.
   */
  private void retryOnNative()
  {
    String number = new SIPURIParser(mContext, mUri).getNumber();
    sLog.info("Retry call ", mCallId, " as a mobile call");
    mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
                             .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  private void notifyMissedCall()
  {
    sLog.info("Missed call ", mCallId, " from ", mUri);
    MissedCallIntent.get().send(mContext, Utils.getMailboxIdInSharedPrefs(mContext),
                                mContext.getSipStore().getCPUsername(), getRemoteName());
  }
}
