package com.cysadex.call;

import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;

import com.cysadex.engine.EngineContextInterface;

/**
 * The state of one SIP call that CallManager tracks: call state, hold status, waiting, ringing,
 * media, mute, merge, transfer, post-dial digits and call events.
 */
public class TrackedCall
{
  /** Whether the error tone has been played for this call. */
  boolean mHavePlayedErrorTone;

  public TrackedCall(EngineContextInterface context, Handler handler,
                     ToneGenerator toneGenerator, int callId, String uri, boolean incoming,
                     String sipCallId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public TrackedCall(EngineContextInterface context, Handler handler,
                     ToneGenerator toneGenerator, int callId, String uri, boolean incoming,
                     String sipCallId, String extraIdentityUri)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public TrackedCall(EngineContextInterface context, Handler handler,
                     ToneGenerator toneGenerator, int callId, String uri, boolean incoming,
                     String sipCallId, boolean retryCallOnNative,
                     boolean locationRequestedForCall)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Answers the call.
   *
   * @return whether answering succeeded
   */
  public boolean answer()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void attendedCallTransfer(TrackedCall target)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public int getCallId()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return the PJSIP call state (6 = disconnected, 100 = local hangup)
   */
  public int getCallState()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return the connect time in the SystemClock.elapsedRealtime() timebase (ms)
   */
  public long getConnectTime()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public long getDurationMs()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getExtraIdentityUri()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public HoldStatus getHoldStatus()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public long getLastNetworkOutage()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return the remote party's photo, or null
   */
  public Bitmap getPhotoBitmap()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getRemoteName()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void hangup()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean hasHoldStatus(HoldStatus status)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isActive()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isConnected()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isErrorNoted()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isHeld()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isMediaIncoming()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isOutgoingUnanswered()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isRemoteVideo()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isRinging()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isUnanswered()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isVideo()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isWaiting()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void merge(TrackedCall other)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onMediaState(int state)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void processPostDial()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void reject()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void rejectForCellCall()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setCallEvent(CallEvent callEvent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return whether the call is ending
   */
  public boolean setCallState(int state, int sipStatus, int errorCode, Bundle rtpStats,
                              boolean isOnlyCall)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setDelayedDigits(String digits)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setErrorNoted()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setExtaIdentityUri(String uri)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setHeld(HoldStatus status)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setIncomingMedia(boolean incoming)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setIsLocalVideo(boolean isVideo)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setLastNetworkOutage(long durationMs)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setMute(boolean mute)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setWaiting(boolean waiting)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
