// Stand-in for the native PJSIP engine (pjsua): the JNI library is not to be had, so this class
// takes its place in the app. It keeps a record per call, hands out call IDs and reports what the
// engine reports as the pjsip intents (REG_STATE, CALL_STATE, MEDIA_STATE, INCOMING_CALL,
// TRANS_CONNECTED, and ON_SIP_RESPONSE for an SMS), each sent to AccessionService and as a local
// broadcast. The far end is played by the remote*() methods at the bottom, which send those same
// intents.
package com.cysadex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.engine.AccessionService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SIP engine: registration, calls and tones.
 */
public class PJSUA
{
  private static final Logger sLog = new Logger(PJSUA.class);

  private static final String[] CALL_STATE_NAMES =
  {
    "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED"
  };

  /** PJ_EINVAL: no such call, or not in a state for this request. */
  private static final int PJ_EINVAL = 70004;
  /** PJ_ETOOMANY: no call slot is free. */
  private static final int PJ_ETOOMANY = 70010;
  /** PJSIP_ENOTREG-like refusal: no account is registered. */
  private static final int PJSIP_EAUTHNOTREG = 171001;
  private static final int MAX_CALLS = 4;

  private static PJSUA sInstance;

  /** One call as the engine sees it. */
  private static class Call
  {
    String mRemoteUri;
    String mSipCallId;
    boolean mIncoming;
    int mState;
    boolean mHeld;
    boolean mMuted;
    /** Whether the call carries video: the far end then sends video too. */
    boolean mVideoAllowed;
    boolean mSendingVideo;
    /** The camera our video is taken from: 0 the front one, 1 the back one. */
    int mCamera;
    long mConfirmedAt;
    int mConferencedWith = -1;
    StringBuilder mDtmf = new StringBuilder();
  }

  private final Context mContext;
  private final Map<Integer, Call> mCalls = new HashMap<Integer, Call>();
  private int mNextCallId;
  private PPSData mAccount;

  public PJSUA(Context context)
  {
    mContext = context;
    sInstance = this;
  }

  /**
   * @return the PJSIP name of a call state, e.g. 6 gives "DISCONNECTED"
   */
  public static String callStateToString(int state)
  {
    if (state >= 0 && state < CALL_STATE_NAMES.length)
    {
      return CALL_STATE_NAMES[state];
    }
    return "UNKNOWN(" + state + ")";
  }

  /**
   * @return whether a VoIP call is in progress
   */
  public static boolean isActiveCall()
  {
    PJSUA pjsua = sInstance;
    if (pjsua == null)
    {
      return false;
    }
    synchronized (pjsua)
    {
      return !pjsua.mCalls.isEmpty();
    }
  }

  /**
   * Re-reads the configuration (SMS over SIP); a re-register follows.
   */
  public synchronized void configure()
  {
    // This engine carries no SMS over SIP, so there is nothing to re-read.
    sLog.info("configure");
  }

  /**
   * Registers the account: the transport connects, then REG_STATE reports the result.
   */
  public synchronized void register(PPSData account)
  {
    if (account == null || isEmpty(account.mUserName) || isEmpty(account.mPassword) ||
        isEmpty(account.mDomain))
    {
      mAccount = null;
      send(new Intent(Constants.ACTION_BROADCAST_REG_STATE)
             .putExtra(Constants.EXTRA_REG_STATE, 403)
             .putExtra(Constants.EXTRA_REG_IS_REG, false));
      return;
    }
    mAccount = account;
    send(new Intent(Constants.ACTION_BROADCAST_TRANS_CONNECTED)
           .putExtra(Constants.EXTRA_LOCAL_ADDRESS, "127.0.0.1"));
    send(new Intent(Constants.ACTION_BROADCAST_REG_STATE)
           .putExtra(Constants.EXTRA_REG_STATE, 200)
           .putExtra(Constants.EXTRA_REG_IS_REG, true));
  }

  /**
   * Removes the registration; REG_STATE reports it gone.
   */
  public synchronized void unregister()
  {
    if (mAccount == null)
    {
      return;
    }
    mAccount = null;
    send(new Intent(Constants.ACTION_BROADCAST_REG_STATE)
           .putExtra(Constants.EXTRA_REG_STATE, 200)
           .putExtra(Constants.EXTRA_REG_IS_REG, false));
  }

  /**
   * Starts an outgoing call.
   *
   * @param callIdOut receives the call ID
   * @param idUriOut receives the SIP call ID
   * @return 0 on success, 70010 when no call slot is free
   */
  public synchronized int makeCall(String uri, Object options, int[] callIdOut, String[] idUriOut,
                                   Location location)
  {
    if (mAccount == null)
    {
      return PJSIP_EAUTHNOTREG;
    }
    if (mCalls.size() >= MAX_CALLS)
    {
      return PJ_ETOOMANY;
    }
    Call call = new Call();
    call.mRemoteUri = uri;
    call.mIncoming = false;
    int callId = newCall(call);
    callIdOut[0] = callId;
    idUriOut[0] = call.mSipCallId;
    setState(callId, call, Constants.CALL_STATE_CALLING, 0);
    return 0;
  }

  /**
   * @return 0 on success
   */
  public synchronized int answerCall(int callId, Object options)
  {
    Call call = mCalls.get(callId);
    if (call == null || !call.mIncoming || call.mState >= Constants.CALL_STATE_CONNECTING)
    {
      return PJ_EINVAL;
    }
    connect(callId, call);
    return 0;
  }

  /**
   * Sends a response with the given SIP status (e.g. 180) without answering.
   */
  public synchronized void answerCallWrapper(int callId, int sipStatus, Object options)
  {
    Call call = mCalls.get(callId);
    if (call == null || !call.mIncoming)
    {
      return;
    }
    if (sipStatus >= 200)
    {
      connect(callId, call);
    }
    else if (call.mState < Constants.CALL_STATE_EARLY)
    {
      setState(callId, call, Constants.CALL_STATE_EARLY, sipStatus);
    }
  }

  public synchronized String getRemoteUri(int callId)
  {
    Call call = mCalls.get(callId);
    return (call == null) ? null : call.mRemoteUri;
  }

  /**
   * Ends the call: an unanswered incoming call is declined (603), any other is hung up.
   */
  public synchronized void hangupCall(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      boolean unanswered = call.mIncoming && call.mState < Constants.CALL_STATE_CONNECTING;
      disconnect(callId, call, unanswered ? 603 : 200);
    }
  }

  /**
   * Renews the call's media (a re-INVITE after the network changed).
   */
  public synchronized void patchCall(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null && call.mState == Constants.CALL_STATE_CONFIRMED)
    {
      sendMedia(callId, call);
    }
  }

  public synchronized void rejectCallAsBusy(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      disconnect(callId, call, 486);
    }
  }

  public synchronized void rejectCallNotAcceptable(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      disconnect(callId, call, 488);
    }
  }

  public synchronized void setVideoAllowed(int callId, boolean allowed)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      call.mVideoAllowed = allowed;
    }
  }

  /**
   * Starts or stops sending our video on the call, if the call carries video.
   */
  public synchronized void setSendVideo(int callId, boolean send)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      call.mSendingVideo = send && call.mVideoAllowed;
    }
  }

  /**
   * Takes the call's video from the other camera.
   */
  public synchronized void changeCamera(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      call.mCamera = 1 - call.mCamera;
    }
  }

  /**
   * Puts the call on hold (re-INVITE sendonly) or takes it off; MEDIA_STATE reports the result.
   */
  public synchronized void setHold(int callId, boolean hold)
  {
    Call call = mCalls.get(callId);
    if (call != null && call.mHeld != hold)
    {
      call.mHeld = hold;
      if (call.mState == Constants.CALL_STATE_CONFIRMED)
      {
        sendMedia(callId, call);
      }
    }
  }

  /**
   * Stops or restarts sending the microphone on the call.
   */
  public synchronized void setMute(int callId, boolean mute)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      call.mMuted = mute;
    }
  }

  /**
   * Joins the media of two calls into a three-way call.
   */
  public synchronized void conferenceCalls(int callId, int otherCallId)
  {
    Call call = mCalls.get(callId);
    Call other = mCalls.get(otherCallId);
    if (call != null && other != null)
    {
      call.mConferencedWith = otherCallId;
      other.mConferencedWith = callId;
      call.mHeld = false;
      other.mHeld = false;
      sendMedia(callId, call);
      sendMedia(otherCallId, other);
    }
  }

  /**
   * Attended transfer: the far end of the call is referred to the far end of the target call,
   * which it replaces; both calls then end here.
   *
   * @return 0 on success
   */
  public synchronized int transferCall(int callId, int targetCallId)
  {
    Call call = mCalls.get(callId);
    Call target = mCalls.get(targetCallId);
    if (call == null || target == null || call.mState != Constants.CALL_STATE_CONFIRMED ||
        target.mState != Constants.CALL_STATE_CONFIRMED)
    {
      return PJ_EINVAL;
    }
    disconnect(callId, call, 200);
    disconnect(targetCallId, target, 200);
    return 0;
  }

  /**
   * Sends DTMF digits on the call.
   */
  public synchronized void dialDtmf(int callId, String digits)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      call.mDtmf.append(digits);
    }
  }

  /**
   * Sends an SMS as a SIP MESSAGE; the answer comes back as ON_SIP_RESPONSE (202 when registered,
   * else 503).
   */
  public synchronized void sendSms(String number, String text, String messageId)
  {
    boolean registered = mAccount != null;
    send(new Intent(Constants.ACTION_ON_SIP_RESPONSE)
           .putExtra(Constants.EXTRA_SMS_FROM, number)
           .putExtra(Constants.EXTRA_MESSAGE_ID, messageId)
           .putExtra(Constants.EXTRA_SMS_STATUS_CODE, registered ? 202 : 503)
           .putExtra(Constants.EXTRA_SMS_STATUS_REASON, registered ? "Accepted" : "Service Unavailable"));
  }

  // ----- The far end: the other party's actions, reported as the engine reports them. -----

  /**
   * A call arrives from remoteUri; INCOMING_CALL reports it.
   *
   * @return its call ID, or -1 when no slot is free
   */
  public synchronized int remoteCalls(String remoteUri, String... alertInfo)
  {
    if (mCalls.size() >= MAX_CALLS)
    {
      return -1;
    }
    Call call = new Call();
    call.mRemoteUri = remoteUri;
    call.mIncoming = true;
    call.mState = Constants.CALL_STATE_INCOMING;
    int callId = newCall(call);
    Intent intent = new Intent(Constants.ACTION_BROADCAST_INCOMING_CALL)
                      .putExtra(Constants.EXTRA_CALL_ID, callId)
                      .putExtra(Constants.EXTRA_SIP_CALL_ID, call.mSipCallId);
    if (alertInfo.length > 0)
    {
      intent.putExtra(Constants.EXTRA_ALERT_INFO, alertInfo);
    }
    send(intent);
    return callId;
  }

  /** The called party's phone rings (180). */
  public synchronized void remoteRinging(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null && !call.mIncoming && call.mState < Constants.CALL_STATE_EARLY)
    {
      setState(callId, call, Constants.CALL_STATE_EARLY, 180);
    }
  }

  /** The called party answers (200). */
  public synchronized void remoteAnswers(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null && !call.mIncoming && call.mState < Constants.CALL_STATE_CONNECTING)
    {
      connect(callId, call);
    }
  }

  /** The other party hangs up (BYE), or cancels a call not yet answered (487). */
  public synchronized void remoteHangsUp(int callId)
  {
    Call call = mCalls.get(callId);
    if (call != null)
    {
      disconnect(callId, call, call.mState == Constants.CALL_STATE_CONFIRMED ? 200 : 487);
    }
  }

  /** @return the DTMF digits sent on the call so far, or null for no such call */
  public synchronized String remoteHeardDtmf(int callId)
  {
    Call call = mCalls.get(callId);
    return (call == null) ? null : call.mDtmf.toString();
  }

  /** @return whether the far end of the call hears us on hold, or false for no such call */
  public synchronized boolean remoteIsHeld(int callId)
  {
    Call call = mCalls.get(callId);
    return call != null && call.mHeld;
  }

  /** @return the camera whose video the far end sees (0 front, 1 back), or -1 for none */
  public synchronized int remoteSeesCamera(int callId)
  {
    Call call = mCalls.get(callId);
    return (call == null || !call.mSendingVideo) ? -1 : call.mCamera;
  }

  /** @return whether our microphone is muted on the call, or false for no such call */
  public synchronized boolean remoteHearsMuted(int callId)
  {
    Call call = mCalls.get(callId);
    return call != null && call.mMuted;
  }

  // ----- Records and reports. -----

  private int newCall(Call call)
  {
    int callId = mNextCallId;
    while (mCalls.containsKey(callId))
    {
      callId = (callId + 1) % MAX_CALLS;
    }
    mNextCallId = (callId + 1) % MAX_CALLS;
    call.mSipCallId = UUID.randomUUID().toString();
    mCalls.put(callId, call);
    return callId;
  }

  private void connect(int callId, Call call)
  {
    setState(callId, call, Constants.CALL_STATE_CONNECTING, 200);
    call.mConfirmedAt = SystemClock.elapsedRealtime();
    setState(callId, call, Constants.CALL_STATE_CONFIRMED, 200);
    sendMedia(callId, call);
  }

  private void disconnect(int callId, Call call, int sipStatus)
  {
    mCalls.remove(callId);
    Call other = mCalls.get(call.mConferencedWith);
    if (other != null)
    {
      other.mConferencedWith = -1;
    }
    setState(callId, call, Constants.CALL_STATE_DISCONNECTED, sipStatus);
  }

  private void setState(int callId, Call call, int state, int sipStatus)
  {
    call.mState = state;
    long durationS = (call.mConfirmedAt == 0) ? 0 :
                     (SystemClock.elapsedRealtime() - call.mConfirmedAt) / 1000;
    send(new Intent(Constants.ACTION_BROADCAST_CALL_STATE)
           .putExtra(Constants.EXTRA_CALL_ID, callId)
           .putExtra(Constants.EXTRA_CALL_STATE, state)
           .putExtra(Constants.EXTRA_LAST_STATUS, sipStatus)
           .putExtra(Constants.EXTRA_SIP_CALL_ID, call.mSipCallId)
           .putExtra(Constants.EXTRA_CALL_DURATION, (int) durationS)
           .putExtra(Constants.EXTRA_REMOTE_VIDEO, call.mVideoAllowed));
  }

  private void sendMedia(int callId, Call call)
  {
    send(new Intent(Constants.ACTION_BROADCAST_MEDIA_STATE)
           .putExtra(Constants.EXTRA_CALL_ID, callId)
           .putExtra(Constants.EXTRA_MEDIA_STATE, call.mHeld ? Constants.MEDIA_STATUS_LOCAL_HOLD :
                                                                Constants.MEDIA_STATUS_ACTIVE)
           .putExtra(Constants.EXTRA_MEDIA_DIR, call.mHeld ? Constants.MEDIA_DIR_TX :
                                                              Constants.MEDIA_DIR_BOTH)
           .putExtra(Constants.EXTRA_REMOTE_VIDEO, call.mVideoAllowed));
  }

  /**
   * Reports an event as the engine does: to AccessionService and as a local broadcast.
   */
  private void send(Intent intent)
  {
    sLog.info("Report ", intent.getAction(), " ", intent.getExtras());
    mContext.startService(new Intent(intent).setClass(mContext, AccessionService.class));
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  private static boolean isEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  /**
   * Generator of the country's ringback tone.
   */
  public static class PjsTonegen
  {
    /**
     * @return a generator for the country calling code, or null when none can be made
     */
    public static PjsTonegen createPjsTonegen(int countryCode)
    {
      return (countryCode > 0) ? new PjsTonegen() : null;
    }

    // No sound device here: the tones are not played.
    public void startTone(int tone)
    {
    }

    public void stopTone()
    {
    }

    public void destroy()
    {
    }
  }

}
