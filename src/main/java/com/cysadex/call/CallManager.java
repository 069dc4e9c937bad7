package com.cysadex.call;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.frontend.CallWaitingAnswerLockScreen;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.ForegroundTracker;
import com.cysadex.engine.Network;
import com.cysadex.engine.notifications.CallManagerStatusIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.global.App;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.udpsender.NetworkTestThread;
import com.cysadex.udpsender.NetworkTester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks SIP calls by PJSUA call ID and decides which call screen to show, which tone to play, and
 * when calls are rejected, held or backgrounded. The call map and the held-back queue are guarded
 * by the mCalls monitor.
 */
public class CallManager implements NetworkTester, ForegroundTracker.ForegroundListener, CallManagerInterface {
    private static final Logger sLog = new Logger(CallManager.class);

    /**
     * Used as a sentinel value meaning "there is no call associated with this request".
     */
    public static final int NO_CALL = -1;

    /**
     * The TrackedCall objects registered with this object. Protected by 'mCalls' monitor.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, TrackedCall> mCalls = new HashMap<Integer, TrackedCall>(2);

    /**
     * Incoming calls held back while a meeting is waiting; guarded by the mCalls monitor.
     */
    private final LinkedList<TrackedCall> mPendingCalls = new LinkedList<TrackedCall>();

    private final EngineContextInterface mContext;

    private final Handler mHandler;

    private final ToastDisplayer mToaster;

    /** The ID of the call being transferred, or NO_CALL if there is no such call. */
    private int mCallInTransfer = NO_CALL;

    /**
     * Track local video on calls.
     */
    private class LocalVideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("video_enabled".equals(action)) {
                // A missing ID defaults to NO_CALL; getCall returns null for any ID not tracked,
                // and the broadcast is then ignored.
                int callId = intent.getIntExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", NO_CALL);
                TrackedCall call = getCall(callId);

                if (call != null) {
                    boolean isVideo = intent.getBooleanExtra("is_video_enabled", false);
                    sLog.info("Received broadcast that local video have been ",
                              isVideo ? "started " : "stopped ",
                              "on call with ID ", callId);
                    call.setIsLocalVideo(isVideo);
                }
            }
        }
    }

    /**
     * Marks all calls as CPU bound when a CPU bound broadcast arrives, unless a video call is in
     * progress.
     */
    class CpuBoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls are not marked while any call has video.
            if (isVideo()) {
                sLog.info("CPU bound broadcast while video call is in progress");
                return;
            }

            String action = intent.getAction();
            if ("com.cysadex.cp.centraloffice.call.action.CPU_BOUND".equals(action)) {
                sLog.info("CPU bound broadcast received - marking call as CPU bound");

                markAllCallsEventHit(CallEvent.CPU_BOUND, "Call CPU bound");
            }
        }
    }

    /** Instance of CpuBoundReceiver used by LocalBroadcastManager. */
    private CpuBoundReceiver mCpuBoundReceiver;

    /** Instance of LocalVideoReceiver used by LocalBroadcastManager. */
    private LocalVideoReceiver mLocalVideoReceiver;

    /**
     * Whether a meeting is currently in progress - that is, whether we should deny VoIP calls.
     */
    private boolean mMeetingInProgress;

    /**
     * Whether a meeting is currently waiting. While set, incoming calls are held back.
     */
    private boolean mMeetingWaiting;

    /**
     * Receiver for any "Meeting state changed" broadcasts, which will update our internal record of
     * whether there's a meeting in progress on this handset.
     */
    private final BroadcastReceiver mMeetingStateReceiver;

    /**
     * Receiver for any "meeting waiting" broadcasts, which will update our internal record of
     * whether a meeting is waiting on this handset.
     */
    private final BroadcastReceiver mMeetingWaitingReceiver;

    /** A Tone Generator to play the correct tones for call state. */
    private ToneGenerator mToneGenerator;

    /** A Tone Generator to play ringback. */
    private PJSUA.PjsTonegen mRingbackGenerator;

    /** The last state that the tone generator was set to. */
    private boolean mToneGeneratorPlaying;

    /** Whether the error tone should be played on the next tone update. */
    private boolean mPlayErrorTone;

    private final SipStore mStore;

    /**
     * Null unless outgoing call network testing is configured, and again after onDestroy.
     */
    private NetworkTestThread mNetworkTestThread;

    /** Manager for in call audio mode. */
    private final AudioRouteManager mAudioRouteManager;

    /** The number of currently connected calls. */
    private int mNumConnectedCalls;

    private final TelephonyManager mTelephonyManager;

    /** The running call manager: the call screens it starts look up their calls here. */
    private static CallManager sInstance;

    public static CallManager getInstance() {
        return sInstance;
    }

    /** Whether video may be offered on calls, for the call screens. */
    public boolean isVideoAllowed() {
        return mContext.getSipManager().isVideoAllowed();
    }

    /** The remote party's SIP URI, for the call screens. */
    public String getRemoteUri(int callID) {
        return mContext.getPJSUA().getRemoteUri(callID);
    }

    public CallManager(EngineContextInterface context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mToaster = mContext.newToastDisplayer();
        mStore = mContext.getSipStore();
        mTelephonyManager = (TelephonyManager) mContext.getApplicationContext().
            getSystemService(Context.TELEPHONY_SERVICE);
        mAudioRouteManager = AudioRouteManager.getAudioRouteManager(mContext);

        try {
            // If construction throws, mToneGenerator stays null: playCorrectTone returns early and
            // each TrackedCall gets a null generator.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                                               ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException exc) {
            sLog.exception("Caught runtime exception initialising ToneGenerator.  " +
                           "Probably failed to release() MediaPlayer resources during " +
                           "a previous crash.  Tones will not work.",
                           exc);
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);

        mCpuBoundReceiver = new CpuBoundReceiver();
        broadcastManager.registerReceiver(mCpuBoundReceiver,
                         new IntentFilter("com.cysadex.cp.centraloffice.call.action.CPU_BOUND"));

        mLocalVideoReceiver = new LocalVideoReceiver();
        broadcastManager.registerReceiver(mLocalVideoReceiver,
                new IntentFilter("video_enabled"));

        mMeetingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("meeting state", Constants.MEETING_DISCONNECTED);
                // Only joining and joined count as a meeting in progress; any other value,
                // including a missing extra, clears it.
                mMeetingInProgress = (state == Constants.MEETING_JOINING
                                      || state == Constants.MEETING_JOINED);
                sLog.info("Meeting state changed, new state ",
                            state,
                            " meeting in progress? ",
                            mMeetingInProgress);
            }
        };
        mContext.registerReceiver(mMeetingStateReceiver,
                                  new IntentFilter("com.cysadex.cp.centraloffice.meetingaction.MEETING_STATE_CHANGE"));

        // When the meeting stops waiting, ring for any calls held back in the meantime.
        mMeetingWaitingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isWaiting =
                    intent.getBooleanExtra("com.cysadex.cp.centralofficemeeting is waiting", false);
                sLog.info("Meeting waiting, new flag ", isWaiting, " old flag ", mMeetingWaiting);

                if (isWaiting != mMeetingWaiting) {
                    // mMeetingWaiting is changed under the mCalls monitor, the same lock
                    // onIncomingCall holds while it checks the flag and queues a call. So no call
                    // can be queued after this drain has run while the flag still reads true.
                    synchronized (mCalls) {
                        mMeetingWaiting = isWaiting;
                        if (!isWaiting) {
                            TrackedCall pending;
                            while ((pending = mPendingCalls.poll()) != null) {
                                ringForCall(pending);
                            }
                        }
                    }

                    // This runs outside the lock because the tone depends on mMeetingWaiting: an
                    // active call plays the waiting tone while a meeting is waiting, so it must be
                    // re-evaluated whenever the flag flips.
                    playCorrectTone();
                    if (!isWaiting) {
                        // Only when waiting stops: the calls just rung need their answer screen
                        // shown.
                        updateCurrentCall(NO_CALL, false);
                    }
                }
            }
        };
        mContext.registerReceiver(mMeetingWaitingReceiver,
                                  new IntentFilter("com.cysadex.cp.centraloffice.meeting.action.MEETING_WAITING"));

        // Only start the test thread if outgoing call network testing is configured.
        if (Constants.getBoolean(mContext, "com.cysadex.cp.centraloffice.OutgoingCallNetwork", false)) {
            sLog.info("Create CallManager - start a repeating network test thread");
            mNetworkTestThread = new NetworkTestThread(mContext, this, true);
            mNetworkTestThread.start();
        }

        ForegroundTracker.get().addListener(this);
        sInstance = this;
    }

    /** Allow the NetworkTest while in the foreground, but only if there are no calls. */
    @Override
    public void onBecameForeground() {
        // While any call exists, the test stays disabled even in the foreground.
        networkTestAllowed(getCallCount() == 0);
    }

    /** Disable the NetworkTest while in the background. */
    @Override
    public void onBecameBackground() {
        networkTestAllowed(false);
    }

    @Override
    public void onDestroy() {
        sLog.info("onDestroy");

        if (mNetworkTestThread != null) {
            mNetworkTestThread.terminate();
            mNetworkTestThread = null;
        }

        synchronized (mCalls) {
            for (Iterator<TrackedCall> it = mCalls.values().iterator() ; it.hasNext() ; ) {
                TrackedCall call = it.next();
                // Each remaining call is given the disconnected state before the receivers and tone
                // generators it might use are released.
                call.setCallState(Constants.CALL_STATE_DISCONNECTED, 0, -1, null, !it.hasNext());
            }
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        if (mCpuBoundReceiver != null) {
            broadcastManager.unregisterReceiver(mCpuBoundReceiver);
            mCpuBoundReceiver = null;
        }

        if (mLocalVideoReceiver != null) {
            broadcastManager.unregisterReceiver(mLocalVideoReceiver);
            mLocalVideoReceiver = null;
        }

        if (mMeetingStateReceiver != null) {
            mContext.unregisterReceiver(mMeetingStateReceiver);
        }

        if (mMeetingWaitingReceiver != null) {
            mContext.unregisterReceiver(mMeetingWaitingReceiver);
        }

        if (mToneGenerator != null) {
            mToneGeneratorPlaying = false;
            // The tone is stopped before release; the field is then nulled so playCorrectTone
            // returns early.
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
        if (mRingbackGenerator != null) {
            mRingbackGenerator.destroy();
            mRingbackGenerator = null;
        }
        ForegroundTracker.get().removeListener(this);
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * @return the TrackedCall object for 'callID', or <tt>null</tt> if there is none.
     */
    @Override
    public TrackedCall getCall(int callID) {
        synchronized (mCalls) {
            return mCalls.get(callID);
        }
    }

    TrackedCall newCall(int callID, String uri, boolean incoming, String sipCallId,
                        boolean retryCallOnNative, boolean locationRequestedForCall) {
        return newCallInt(new TrackedCall(mContext, mHandler, mToneGenerator,
                                          callID, uri, incoming, sipCallId, retryCallOnNative,
                                          locationRequestedForCall),
                          callID, uri, incoming);
    }

    TrackedCall newCall(int callID, String uri, boolean incoming, String sipCallId,
                        String extraIdentityUri) {
        return newCallInt(new TrackedCall(mContext, mHandler, mToneGenerator,
                                          callID, uri, incoming, sipCallId, extraIdentityUri),
                          callID, uri, incoming);
    }

    TrackedCall newCall(int callID, String uri, boolean incoming, String sipCallId) {
        return newCallInt(new TrackedCall(mContext, mHandler, mToneGenerator,
                                          callID, uri, incoming, sipCallId),
                          callID, uri, incoming);
    }

    TrackedCall newCallInt(TrackedCall call, int callID, String uri, boolean incoming) {
        boolean firstCall;
        synchronized(mCalls) {
            if (mCalls.keySet().contains(callID)) {
                sLog.warn("new call in slot ", callID, " - but call already exists!");
            }
            sLog.info("Track call with id ", callID, ", uri ", uri, ", incoming ", incoming);

            // If there is already a call, remember it as the call in transfer.
            if (mCalls.size() == 1) {
                mCallInTransfer = mCalls.values().iterator().next().getCallId();
            }

            // A duplicate callID replaces the existing entry, so the map never holds two calls
            // under one ID. firstCall is read after the put so that replacing the only call still
            // counts as a single call.
            mCalls.put(callID, call);
            firstCall = mCalls.size() == 1;
        }

        mContext.getPJSUA().setVideoAllowed(callID, mContext.getSipManager().isVideoAllowed());

        // enterCall is made only on the change from no calls to one. It pairs with exitCall in
        // onCallState, which is made when the count drops back to zero.
        if (firstCall) {
            mContext.getSipManager().enterCall();
        }
        return call;
    }

    /**
     * Entry point for all outgoing calls.
     */
    @Override
    public void makeCall(Intent intent) {
        // Every exit below sends exactly one result: 0 on success, or 1 with a reason bundle for
        // MakeCallActivity.
        ResultReceiver rx = intent.getParcelableExtra("result_receiver");

        String domain = mStore.getDomain();

        if (domain == null) {
            sLog.warn("makeCall - no domain to make call");
            rx.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Bad config"));
            return;
        }

        String phoneNumber =
            PhoneNumberUtils.stripSeparators(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

        // Warn on very long numbers.
        if (phoneNumber.length() > 32) {
            sLog.warn("very long number!  Length ", phoneNumber.length());
            mToaster.showToast(R.string.call_very_long_number, Toast.LENGTH_LONG);
            rx.send(Constants.MAKE_CALL_ERROR,
                    MakeCallActivity.createMakeCallResultBundle("Bad DN"));
            return;
        }

        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            sLog.warn("User trying to make outgoing call while already in cell call");
            mToaster.showToast(R.string.call_cell_call_in_progress, Toast.LENGTH_LONG);
            rx.send(Constants.MAKE_CALL_ERROR,
                    MakeCallActivity.createMakeCallResultBundle("Active mobile call"));
            return;
        }

        int maxCalls, stringID;
        try {
            // If any of the three multi-call features is allowed, two calls (active and held) are
            // permitted; if the check throws, only one is.
            AccountManagementInterface aif = App.getInstance().getAccountInterface();
            long mailboxId = Utils.getMailboxIdInSharedPrefs(mContext);
            if (aif.isThreeWayCallingAllowed(mailboxId) ||
                aif.isCallHoldAllowed(mailboxId) ||
                aif.isAttendedCallTransferAllowed(mailboxId)) {
                // Allow at most an active + held call
                maxCalls = 2;
                stringID = R.string.call_maximum_number_of_calls;
            } else {
                // Allow at most an active call
                maxCalls = 1;
                stringID = R.string.call_another_in_progress;
            }
        } catch (Exception e) {
            sLog.exception("Failed to check max call count: ", e);
            maxCalls = 1;
            stringID = R.string.call_another_in_progress;
        }
        if (maxCalls <= getActiveCallCount()) {
            sLog.info("Already have active call - display toast");

            mToaster.showToast(stringID, Toast.LENGTH_LONG);

            // We decided we couldn't make the call, so tell MakeCallActivity about it.
            rx.send(Constants.MAKE_CALL_ERROR,
                    MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
            return;
        }

        if (mMeetingInProgress) {
            sLog.info("User trying to make call while in meeting.");

            mToaster.showToast(R.string.call_meeting_in_progress, Toast.LENGTH_LONG);

            // We decided we couldn't make the call, so tell MakeCallActivity about it.
            rx.send(Constants.MAKE_CALL_ERROR,
                    MakeCallActivity.createMakeCallResultBundle("Active meeting"));
            return;
        }

        // Background any active call prior to making the new one.
        backgroundAllCalls();

        int[] callID = new int[1];
        String[] idUri = new String[1];

        // Split off any post-dial digits
        String postDialDigits = PhoneNumberUtils.extractPostDialPortion(phoneNumber);
        String networkNumber = PhoneNumberUtils.extractNetworkPortion(phoneNumber);
        sLog.debug("Number ", networkNumber, " then ", postDialDigits);
        // For example, with domain d, "+15550100" becomes sip:%2B15550100@d, because Uri.encode
        // escapes '+'.
        String numberToDial = "sip:" + Uri.encode(networkNumber) + '@' + domain;

        Location location = intent.getParcelableExtra("com.cysadex.cp.centraloffice.Location");
        // callID and idUri are one-element arrays that makeCall fills in as out-parameters.
        int err = mContext.getPJSUA().makeCall(numberToDial, null, callID, idUri, location);
        if (err == 0) {
            boolean retryCallOnNative = intent.getBooleanExtra("com.cysadex.cp.centraloffice.RetryCallOnNative", false);
            // A location was requested for the call if one was passed in.
            boolean locationRequestedForCall = location != null;

            TrackedCall call =
                newCall(callID[0], numberToDial, false, idUri[0], retryCallOnNative,
                        locationRequestedForCall);

            call.setDelayedDigits(postDialDigits);
            // This shows the screen for the new outgoing call.
            updateCurrentCall(NO_CALL, false);
            rx.send(Constants.MAKE_CALL_SUCCESS, null);
        } else if (err == 70010) {
            sLog.info("Run out of calls - display toast");

            mToaster.showToast(R.string.call_another_in_progress, Toast.LENGTH_LONG);

            // We decided we couldn't make the call, so tell MakeCallActivity about it.
            rx.send(Constants.MAKE_CALL_ERROR,
                    MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
        } else {
            // We couldn't make the call, so tell MakeCallActivity about it.
            rx.send(Constants.MAKE_CALL_ERROR,
                    MakeCallActivity.createMakeCallResultBundle("Unknown"));
        }
    }

    /**
     * Handles an incoming call.
     */
    @Override
    public void onIncomingCall(Intent intent) {
        sLog.info("onIncomingCall");

        int callID = intent.getIntExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", NO_CALL);

        AlertInfoParser alertInfo = new AlertInfoParser(mContext, mContext.getSipManager().isPrimary());
        String[] receivedAlertInfo = intent.getStringArrayExtra("com.cysadex.cp.centraloffice.pjsip.ALERT_INFO");
        if (receivedAlertInfo != null) {
            for (String s : receivedAlertInfo) {
                alertInfo.parse(s);
            }
        }

        Network network = Network.getInstance(mContext);
        SipStore store = SipStore.getInstance(mContext);
        // The order of checks sets precedence: the network rule is checked first, and auto-answer
        // comes before the alert-info, cell-call and meeting rejections. An auto-answer call is
        // therefore taken even during a cell call or meeting.
        if (!store.isCellVoipAllowed() && !network.isWifiNetworkConnected()) {
            // We can't take the call on the data network, so reject it.
            sLog.info("Incoming call with no wifi and cell not allowed");
            mContext.getPJSUA().rejectCallNotAcceptable(callID);
        } else if (alertInfo.isAutoAnswer()) {
            sLog.info("Auto answer");
            // The call is tracked only if the answer succeeds; on error nothing further is done
            // here.
            int err = mContext.getPJSUA().answerCall(callID, null);
            if (err == 0) {
                mContext.startActivity(new Intent(mContext, InAudioCallActivity.class)
                    .putExtra("com.cysadex.cp.centraloffice.MailboxId", Utils.getMailboxIdInSharedPrefs(mContext))
                    .putExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", callID)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                String contact =
                    mContext.getPJSUA().getRemoteUri(callID);
                newCall(callID, contact, true,
                        intent.getStringExtra("com.cysadex.cp.centraloffice.pjsip.SIP_CALL_ID"));
                onCallState(callID, Constants.CALL_STATE_INCOMING);
            }
        } else if (alertInfo.shouldRejectCall()) {
            sLog.info("reject call because of alert info");
            mContext.getPJSUA().rejectCallAsBusy(callID);
        } else if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            sLog.info("reject call because of existing cell call");

            // Make a temporary TrackedCall, so we can get the Reject notification sent out.
            TrackedCall call = new TrackedCall(mContext, mHandler, mToneGenerator,
                                               callID,
                                               mContext.getPJSUA().getRemoteUri(callID),
                                               true,
                                               intent.getStringExtra(
                                                   "com.cysadex.cp.centraloffice.pjsip.SIP_CALL_ID"));
            call.rejectForCellCall();

        } else if (mMeetingInProgress) {
            // Reject this call using a temporary TrackedCall, so we can get the Reject
            // notification sent out.
            sLog.info("Reject call because in meeting.");
            TrackedCall call = new TrackedCall(mContext, mHandler, mToneGenerator,
                                               callID,
                                               mContext.getPJSUA().getRemoteUri(callID),
                                               true,
                                               intent.getStringExtra(
                                                   "com.cysadex.cp.centraloffice.pjsip.SIP_CALL_ID"));
            call.reject();
        } else {
            sLog.debug("Handle call as usual...");

            mContext.getBluetoothManager().logHardware();

            String contact = mContext.getPJSUA().getRemoteUri(callID);
            TrackedCall call =
                newCall(callID, contact, true,
                        intent.getStringExtra("com.cysadex.cp.centraloffice.pjsip.SIP_CALL_ID"),
                        intent.getStringExtra("com.cysadex.cp.centraloffice.pjsip.EXTRA_ID_INFO"));

            // The flag check and the queueing happen under the same lock the meeting-waiting
            // receiver uses to drain mPendingCalls. ringForCall is also called with this lock
            // held; Java monitors are re-entrant, so its getCallCount() does not block.
            synchronized(mCalls) {
                // If there is a meeting waiting, hold off ringing for the call until the
                // meeting stops waiting.
                if (mMeetingWaiting) {
                    sLog.info("Handling meeting invite right now, so handle call later.");
                    // The call is already tracked and is rung when the meeting-waiting receiver
                    // drains mPendingCalls.
                    mPendingCalls.add(call);
                }
                else {
                    ringForCall(call);
                }
            }
        }
    }

    /**
     * Send ringing and indicate that we are receiving an incoming call.
     * @param call The call to ring for.
     */
    private void ringForCall(TrackedCall call) {
        sLog.debug("ringForCall");
        int callID = call.getCallId();

        // Sends SIP 180 Ringing without answering the call.
        mContext.getPJSUA().answerCallWrapper(callID, 180, null);

        int size = getCallCount();
        // The count includes this call, already added by newCall, so more than one means another
        // call exists and this one becomes a waiting call.
        if (size > 1) {
            sLog.info("More than one call - set new call as waiting");
            call.setWaiting(true);
        }

        // The call enters the incoming state with SIP status 180, which updates tones, UI and
        // notifications like any other state change.
        onCallState(callID, Constants.CALL_STATE_INCOMING, 180, -1, null);
    }

    @Override
    public void networkTestAllowed(boolean allow) {
        if (mNetworkTestThread != null) {
            mNetworkTestThread.testAllowed(allow);
        }
    }

    /**
     * Play or stop the tone appropriate to the current call state.
     */
    private void playCorrectTone() {
        if (mToneGenerator == null) {
            sLog.warn("No ToneGenerator.  Tones will not play.");
            return;
        }
        // getRingbackGenerator creates the generator on first use, so this also initialises it.
        // Stopping it first means a branch below starting the ToneGenerator does not overlap with
        // ringback.
        if (getRingbackGenerator() != null) {
            mRingbackGenerator.stopTone();
        }

        // Tone priority: error tone, then ringing (silence), then call waiting, then local
        // ringback, then stop. The error flag is cleared even when telephony is unsupported, so
        // the tone is never played later.
        if (mPlayErrorTone) {
            if (NativeTelephonyUtils.supportsTelephony(mContext)) {
                sLog.info("Play error tone");
                mToneGeneratorPlaying = true;
                mToneGenerator.startTone(ToneGenerator.TONE_SUP_PIP);
            }
            mPlayErrorTone = false;
        } else if (isRingingCall()) {
            sLog.info("A call is ringing - don't play tone");

            mToneGeneratorPlaying = false;
            mToneGenerator.stopTone();
        } else if (isWaitingCall() || (isActiveCall() && mMeetingWaiting)) {
            sLog.info("Play waiting ringback tone");

            mToneGeneratorPlaying = true;
            mToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
        } else if (isOutgoingUnansweredCall() && !isMediaIncoming()) {
            sLog.info("Play ringing ringback tone");
            if (getRingbackGenerator() != null) {
                mRingbackGenerator.startTone(1);
            } else {
                sLog.warn("No PJSIP tonegen object - default to Android US ringback");
                mToneGeneratorPlaying = true;
                mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
            }
        } else {
            if (mToneGeneratorPlaying) {
                sLog.info("Stop any ringback tone");
            }
            mToneGeneratorPlaying = false;
            mToneGenerator.stopTone();
        }
    }

    private boolean isMediaIncoming() {
        for (TrackedCall call : getCallList()) {
            if (call.isMediaIncoming()) {
                sLog.info("Call with ID ", call.getCallId(), " currently has incoming media");
                return true;
            }
        }
        return false;
    }

    private boolean isRingingCall() {
        for (TrackedCall call : getCallList()) {
            if (call.isRinging()) {
                sLog.info("Call with ID ", call.getCallId(), " currently is ringing");
                return true;
            }
        }
        return false;
    }

    private boolean isOutgoingUnansweredCall() {
        for (TrackedCall call : getCallList()) {
            if (call.isOutgoingUnanswered()) {
                sLog.info("Call with ID ", call.getCallId(), " currently outgoing unanswered");
                return true;
            }
        }
        return false;
    }

    private boolean isWaitingCall() {
        for (TrackedCall call : getCallList()) {
            if (call.isWaiting()) {
                sLog.info("Call with ID ", call.getCallId(), " currently waiting");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if there is a call with video and false otherwise.
     */
    private boolean isVideo() {
        for (TrackedCall call : getCallList()) {
            if (call.isVideo()) {
                sLog.info("Call with ID ", call.getCallId(), " currently has video");
                return true;
            }
        }
        return false;
    }

    /** Reject a call on user request */
    @Override
    public void reject(int callID) {
        TrackedCall call = getCall(callID);
        if (call != null) {
            call.reject();
        }
    }

    private void onCallState(int callID, int state) {
        // Assumes SIP status 200 and no error code.
        onCallState(callID, state, 200,
                    -1, null);
    }

    /**
     * Called with the callID, new state and SIP status of a call.
     */
    @Override
    public void onCallState(int callID, int idlState,
                int sipStatus, int errorCode,
                Bundle rtpStats) {
        sLog.debug("onCallState");

        TrackedCall call = getCall(callID);
        if (call == null) {
            // A call state change for a call that we don't know about - ignore it.
            return;
        }

        int numCalls = getCallCount();

        // The last argument tells the call whether it is the only tracked call. numCalls is
        // counted before any removal, so the ending call is included.
        boolean callEnding =
            call.setCallState(idlState, sipStatus, errorCode, rtpStats, numCalls == 1);

        playCorrectTone();
        updateCurrentCall(NO_CALL, false);

        if (callEnding) {
            synchronized (mCalls) {
                // Removal happens only after setCallState reports the call as ending. The tone and
                // UI were already updated while the call was still in the map.
                mCalls.remove(callID);

                // Only one call left, so the call in transfer is reset
                if (mCalls.size() == 1) {
                    mCallInTransfer = NO_CALL;
                }

                // An ended call must also leave the held-back queue, so it is not rung for when
                // the meeting stops waiting.
                mPendingCalls.remove(call);
            }
            sLog.debug("call count down to ", numCalls);
            if (getCallCount() == 0) {
                sLog.info("No remaining calls");

                mContext.getSipManager().exitCall();
            }

            // doBroadcast is true here: once a call has gone, a background call is brought
            // forward, or "no calls" is broadcast if none remains.
            updateCurrentCall(NO_CALL, true);
        }

        if (rtpStats != null) {
            String extra = rtpStats.getString("com.cysadex.cp.centraloffice.pjsip.EXTRA_ID_INFO");
            // The broadcast is sent only when the extra identity is non-empty and differs from the
            // stored one, so repeated state changes carrying the same value send nothing.
            if ((extra != null) && (extra.length() > 0) &&
                    !extra.equals(call.getExtraIdentityUri())) {
                sLog.debug("Have new extra info URI: ", extra);
                call.setExtraIdentityUri(extra);
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent statusUpdate = new Intent("NotifyPersistentCallEvent");

                statusUpdate.putExtra("CallEvent", CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE);
                statusUpdate.putExtra("com.cysadex.cp.centraloffice.pjsip.EXTRA_ID_INFO", extra);
                broadcastManager.sendBroadcast(statusUpdate);
            }
        }

        // Update UI.
        updateCallNotifications();
    }

    @Override
    public void updateCallNotifications() {
        if (getCallCount() > 0) {
            sLog.debug("Update call notifications.");
            mContext.getSipStatusNotify().notifyCalls(getCallList());
            // The network test runs only while no calls are tracked.
            networkTestAllowed(false);
        } else {
            sLog.debug("Clear call notifications");
            mContext.getSipStatusNotify().clearNotification();
            mContext.getSipStatusNotify().resetLastNotification();
            networkTestAllowed(true);
        }
    }

    @Override
    public void updateCurrentCall() {
        updateCurrentCall(NO_CALL, false);
    }

    void updateCurrentCall(long returnToCallTime, boolean doBroadcast) {
        updateCurrentCall(returnToCallTime, doBroadcast, NO_CALL, NO_CALL, NO_CALL);
    }

    /**
     * Works out which call UI should be shown and starts that activity, unless it is already
     * showing the same active, held and merged calls. If no UI is found and
     * <tt>doBroadcast</tt> is set, a background call is brought forward and, failing that, a
     * "no calls in progress" broadcast is sent.
     *
     * @param returnToCallTime The return-to-call timestamp passed on to {@link #getCallUI(long)}.
     * @param doBroadcast Whether to look for background calls and broadcast if none are found.
     */
    void updateCurrentCall(long returnToCallTime, boolean doBroadcast, long activeCallId,
                           long heldCallId, long mergedCallId) {
        sLog.info("processRemainingCalls: time: ", returnToCallTime, " background: ", doBroadcast,
                  " active: ", activeCallId, " held: ", heldCallId, " merged: ", mergedCallId);

        Intent i = getCallUI(returnToCallTime);

        sLog.info("found UI for active call: ", i);
        // If we couldn't find a call with the first search, bring a background call forward and
        // search again.
        if (i == null && doBroadcast) {
            // This brings a background or waiting call forward so the second getCallUI can find
            // it. Without it, a remaining held call would get no screen when the foreground call
            // ends.
            findNextCall(activeCallId);

            i = getCallUI(returnToCallTime);
            sLog.info("found UI for background call: ", i);
        }

        // If we've found something to display to the user then start that activity now...
        if (i != null) {
            // ...unless it's the in-call screen for the same calls.
            if ((!i.getComponent().getClassName().equals(InAudioCallActivity.class.getName()))
                    || (i.getIntExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", CallManager.NO_CALL)
                            != activeCallId)
                    || (i.getIntExtra("com.cysadex.cp.centraloffice.pjsip.HELD_CALL_ID", CallManager.NO_CALL)
                            != heldCallId)
                    || (i.getIntExtra("com.cysadex.cp.centraloffice.pjsip.MERGED_CALL_ID", CallManager.NO_CALL)
                            != mergedCallId)) {
                sLog.info("starting activity: ", i);
                mContext.startActivity(i);
            }
        }
        // ...or if we've not been able to find a call to display then we'll let all our UI know
        // that there's nothing in progress any more.
        else if (doBroadcast) {
            broadcastNoCalls();
        }

        playCorrectTone();
    }

    /**
     * Chooses a call that is not terminating, preferring the given call, and brings it out of
     * waiting or background hold.
     **/
    private void findNextCall(long callId) {
        // First look for the call that we started off with
        TrackedCall callForUi = null;
        TrackedCall trackedCall = (callId != NO_CALL) ? getCall((int) callId) : null;

        // A disconnected call is treated as terminating and skipped. The preferred call wins;
        // otherwise the first non-terminating call in the snapshot is used.
        if ((trackedCall != null)
                && (trackedCall.getCallState() != Constants.CALL_STATE_DISCONNECTED)) {
            callForUi = trackedCall;
        }

        if (callForUi == null) {
            // Otherwise look for any call that isn't terminating.
            for (TrackedCall call : getCallList()) {
                if (call != null && (call.getCallState() != Constants.CALL_STATE_DISCONNECTED)) {
                    callForUi = call;
                    break;
                }
            }
        }

        if (callForUi != null) {
            sLog.debug("Call ", callForUi.getCallId(), " in state ", callForUi.getCallState());

            // This undoes backgroundAllCalls: waiting is cleared, HELD_VOIP returns to ACTIVE and
            // HELD_USER_BACKGROUND to HELD_USER.
            if (callForUi.isWaiting()) {
                callForUi.setWaiting(false);
            } else if (callForUi.hasHoldStatus(HoldStatus.HELD_VOIP)) {
                callForUi.setHeld(HoldStatus.ACTIVE);
            } else if (callForUi.hasHoldStatus(HoldStatus.HELD_USER_BACKGROUND)) {
                callForUi.setHeld(HoldStatus.HELD_USER);
            }
            else {
                sLog.warn("Unexpectedly found call: ", callForUi);
            }
        }
    }

    /**
     * Called when the media state of a call changes. Records whether media is incoming and
     * updates the tones.
     */
    @Override
    public void onMediaState(int callId, int state, int direction) {
        TrackedCall call = getCall(callId);
        if (call != null) {
            call.onMediaState(state);

            // Incoming media needs direction 1 and bit 2 of the state set; for example state 3
            // qualifies, while state 1 does not. Any other combination clears the flag, which can
            // re-enable local ringback.
            if (direction == 1 && (state & 2) == 2) {
                sLog.info("Stop any ringback tone");
                call.setIncomingMedia(true);
            } else {
                call.setIncomingMedia(false);
            }
            playCorrectTone();
        }
    }

    @Override
    public void dropActiveCalls() {
        synchronized (mCalls) {
            sLog.info("Dropping all calls - number currently active = " + mCalls.size());
            // This iterates the live map while holding the lock, so dropActiveCall must not add or
            // remove calls.
            for (TrackedCall call : mCalls.values()) {
                dropActiveCall(call);
            }
        }
    }

    /**
     * Hang up a single call, unless an error has already been noted for it.
     *
     * @param call The actual TrackedCall object being dropped
     */
    private void dropActiveCall(TrackedCall call) {
        // The error-noted flag means each call is hung up at most once by this path, however often
        // dropActiveCalls runs.
        if (!call.isErrorNoted()) {
            sLog.info("error => hang up call");
            call.setErrorNoted();
            mContext.getPJSUA().hangupCall(call.getCallId());
        }
    }

    /** Patches all ongoing calls. */
    @Override
    public void patchAllCalls() {
        sLog.info("Patching all calls");

        List<Integer> callIds = getCallIds();

        for (Integer callId : callIds) {
            mContext.getPJSUA().patchCall(callId);
        }
    }

    /**
     * Switch from the existing calls to the call specified, either holding or dropping the others.
     * @param id The ID of the call to switch to
     * @param drop If true, the other calls are hung up, otherwise they are put on hold
     */
    @Override
    public void switchToCall(int id, boolean drop) {
        sLog.info("switch to call ", id);

        TrackedCall call = getCall(id);

        if (call == null) {
            return;
        }

        // Nothing happens unless the target call is active.
        if (call.isActive()) {
            for (TrackedCall other : getCallList()) {
                if (other == call) {
                    continue;
                }

                if (drop) {
                    sLog.debug("drop call ", other.getCallId());
                    mContext.getPJSUA().hangupCall(other.getCallId());
                } else {
                    sLog.debug("hold call ", other.getCallId());
                    // A call the user held keeps that distinction as HELD_USER_BACKGROUND; any
                    // other status becomes HELD_VOIP.
                    if (other.hasHoldStatus(HoldStatus.HELD_USER)) {
                        other.setHeld(HoldStatus.HELD_USER_BACKGROUND);
                    } else {
                        other.setHeld(HoldStatus.HELD_VOIP);
                    }
                }
            }

            // An unanswered target is answered and its waiting flag cleared; the UI is updated by
            // the resulting call state change rather than here.
            if (call.isUnanswered()) {
                sLog.info("Answer switched call: ", call.getCallId());
                call.answer();

                call.setWaiting(false);
            } else if (call.hasHoldStatus(HoldStatus.HELD_USER_BACKGROUND)) {
                call.setHeld(HoldStatus.HELD_USER);
                updateCurrentCall();
            } else if (call.hasHoldStatus(HoldStatus.HELD_VOIP)) {
                call.setHeld(HoldStatus.ACTIVE);
                updateCurrentCall();
            }
        }
    }

    /**
     * Merge two calls, hanging up any other calls.
     * @param activeCallId The call ID of the active call
     * @param heldCallId The call ID of the held call
     */
    void mergeCalls(int activeCallId, int heldCallId) {
        sLog.info("merge calls: active:", activeCallId, " held: ", heldCallId);

        TrackedCall activeCall = getCall(activeCallId);
        TrackedCall heldCall = getCall(heldCallId);

        if ((activeCall == null) || (heldCall == null)) {
            sLog.error("Calls not found! active: ", activeCall, " held: ", heldCall);
            return;
        }

        // A merge takes exactly two calls; any third leg is hung up first.
        for (TrackedCall other : getCallList()) {
            if ((other != activeCall) && (other != heldCall)) {
                sLog.error("Unexpected call: ", other);
                mContext.getPJSUA().hangupCall(other.getCallId());
            }
        }

        activeCall.merge(heldCall);

        updateCurrentCall();
    }

    /**
     * Put all active and user-held calls into the background.
     */
    void backgroundAllCalls() {
        List<TrackedCall> calls = getCallList();

        sLog.info("Backgrounding all calls: ", calls);
        for (TrackedCall call : calls) {
            if (call.hasHoldStatus(HoldStatus.ACTIVE)) {
                call.setHeld(HoldStatus.HELD_VOIP);
            } else if (call.hasHoldStatus(HoldStatus.HELD_USER)) {
                call.setHeld(HoldStatus.HELD_USER_BACKGROUND);
            } else if (call.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY)) {
                // A three-way call cannot be backgrounded. It is left unchanged and logged with a
                // stack trace.
                sLog.exception("Attempted to put three way call into the background!",
                        new Exception());
            }
        }
    }

    /**
     * Put a single call into the background
     * @param id ID of the call
     */
    void backgroundCall(int id, boolean user) {
        sLog.info("background call:", id);

        TrackedCall call = getCall(id);

        if (call != null) {
            if (call.hasHoldStatus(HoldStatus.ACTIVE)) {
                call.setHeld(HoldStatus.HELD_VOIP);
            } else if (call.hasHoldStatus(HoldStatus.HELD_USER)) {
                call.setHeld(HoldStatus.HELD_USER_BACKGROUND);
            }
            else {
                sLog.error("Unexpected call: ", call);
            }
        }
        else {
            sLog.error("Call not found: ", id);
        }

    }

    void hangup(int id) {
        sLog.info("hangup call:", id);

        TrackedCall call = getCall(id);

        if (call != null) {
            call.hangup();
        } else {
            sLog.error("Call not found: ", id);
        }
    }

    /**
     * Transfer the active call to a held call.
     */
    void attendedCallTransfer(int activeId, int heldId) {
        sLog.info("transfer call: active:", activeId, " held: ", heldId);

        TrackedCall activeCall = getCall(activeId);
        TrackedCall heldCall = getCall(heldId);

        if ((activeCall == null) || (heldCall == null)) {
            sLog.error("Calls not found! active: ", activeCall, " held: ", heldCall);
            return;
        }

        activeCall.attendedCallTransfer(heldCall);
    }

    /**
     * Update a call's mute status
     * @param id the ID of the call whose mute status to modify
     * @param enable true if muting, false if unmuting
     */
    void setMute(int id, boolean enable) {
        TrackedCall call = getCall(id);

        sLog.info("Putting call ", call, (enable ? " on " : " off "),
                "mute");

        if (call != null) {
            call.setMute(enable);

        } else {
            sLog.error("Couldn't find: ", id);
        }
    }

    /**
     * Update a call's hold status
     * @param id the ID of the call whose hold status to modify
     * @param hold true if holding, false if un-holding
     */
    void setCallHold(int id, boolean hold) {
        TrackedCall call = getCall(id);

        if (call != null) {
            // Only ACTIVE to HELD_USER and HELD_USER to ACTIVE are allowed; any other combination
            // is logged and leaves the call unchanged.
            if (call.hasHoldStatus(HoldStatus.ACTIVE)
                    && (hold)) {
                sLog.info("Putting call ", id, " on user hold");
                call.setHeld(HoldStatus.HELD_USER);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_USER)
                    && (!hold)) {
                sLog.info("Taking call ", id, " off user hold");
                call.setHeld(HoldStatus.ACTIVE);
            }
            else {
                sLog.error("Unexpected call status for call: ", id, " status ",
                        call.getHoldStatus(), " with call hold: ", hold);
            }
        } else {
            sLog.error("Couldn't find: ", id);
        }
    }

    /**
     * Constructs an <tt>Intent</tt> for the activity to show for the current calls: one of the
     * answer screens or the in audio call screen.
     *
     * @param callManagerReturnTime timestamp in milliseconds to put in the return-to-call extra,
     * or <tt>NO_CALL</tt> to use the current time.
     *
     * @return the <tt>Intent</tt> to start, or <tt>null</tt> if there is no call to show.
     */
    Intent getCallUI(long callManagerReturnTime) {
        sLog.debug("getCallUI");

        Intent callIntent = new Intent();

        int maxLen = getCallCount();
        // Each list is presized to the call count, which bounds its length.
        List<TrackedCall> ringingCall = new ArrayList<TrackedCall>(maxLen);
        List<TrackedCall> answeringCall = new ArrayList<TrackedCall>(maxLen);
        List<TrackedCall> outgoingUnansweredCalls = new ArrayList<TrackedCall>(maxLen);
        List<TrackedCall> waitingCall = new ArrayList<TrackedCall>(maxLen);
        List<TrackedCall> heldCall = new ArrayList<TrackedCall>(maxLen);
        List<TrackedCall> activeCall = new ArrayList<TrackedCall>(maxLen);
        List<TrackedCall> threeWayCall = new ArrayList<TrackedCall>(maxLen);
        List<TrackedCall> callsToDetermineState = new ArrayList<TrackedCall>(maxLen);

        sLog.info("Considering calls: ", getCallList());

        // Sort the active calls by state
        for (TrackedCall call : getCallList()) {
            // Only calls reporting isActive are considered. Ringing and outgoing unanswered are
            // tracked alongside exactly one of waiting, answering, three-way, active or held.
            if (call.isActive()) {
                callsToDetermineState.add(call);
                if (call.isRinging()) {
                    ringingCall.add(call);
                }

                if (call.isOutgoingUnanswered()) {
                    outgoingUnansweredCalls.add(call);
                }

                if (call.isWaiting()) {
                    waitingCall.add(call);
                } else if (call.isUnanswered()) {
                    answeringCall.add(call);
                } else {
                    // A HELD_USER call goes into activeCall, not heldCall, so a call the user put
                    // on hold still becomes the main call on the in-call screen. Only VoIP-side
                    // holds become the held leg.
                    if (call.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY)) {
                        threeWayCall.add(call);
                    } else if (call.hasHoldStatus(HoldStatus.HELD_USER)) {
                        activeCall.add(call);
                    } else if (call.getHoldStatus().isHeld()) {
                        heldCall.add(call);
                    } else {
                        activeCall.add(call);
                    }
                }
            }
        }

        TrackedCall start = null;
        TrackedCall hold = null;

        Class<?> destCls = null;
        // If there is a meeting in progress, reject unanswered calls.
        if (mMeetingInProgress && !answeringCall.isEmpty()) {
            start = answeringCall.get(0);
            start.reject();
        } else
        if (!waitingCall.isEmpty() && ringingCall.isEmpty()) {
            // Show an answer screen for a waiting call, but only if we aren't ringing for a
            // different call.
            start = waitingCall.get(0);

            sLog.info("Call: ", start, " is waiting with ", callsToDetermineState.size(),
                      " calls active");

            // More than one active call means the call-waiting screen. With exactly one, the call
            // is no longer treated as waiting, so it is answered like any single call.
            if (callsToDetermineState.size() > 1) {
                destCls = CallWaitingAnswerLockScreen.class;
            } else {
                // Only one call, so do simple answering
                destCls = SingleCallAnswerLockScreen.class;

                start.setWaiting(false);
            }
            callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", start.getCallId());

            if (!outgoingUnansweredCalls.isEmpty()) {
                sLog.info("There is also an outgoing unanswered call: ",
                        outgoingUnansweredCalls.get(0));
                callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.OUTGOING_UNANSWERED", true);
            }
        } else if (!answeringCall.isEmpty()) {
            // Show the answering screen if we see a call which is unanswered
            start = answeringCall.get(0);
            sLog.info("Call: ", start, " is unanswered");
            destCls = SingleCallAnswerLockScreen.class;
            callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", start.getCallId());
        } else if (!(activeCall.isEmpty() && threeWayCall.isEmpty())) {
            if (!activeCall.isEmpty()) {
                start = activeCall.get(0);
                sLog.info("Call ", start, " is active");

                if (!heldCall.isEmpty()) {
                    hold = heldCall.get(0);
                    sLog.info(" with held call: ", hold);

                    callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.HELD_CALL_ID", hold.getCallId());
                }
            } else {
                // No single call is active, so show the three way call.
                start = threeWayCall.get(0);
                sLog.info("Call ", start, " is active TWC");

                if ((threeWayCall.size() > 1)) {
                    sLog.info(" with second leg: ", threeWayCall.get(1));
                    callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.MERGED_CALL_ID",
                                         threeWayCall.get(1).getCallId());
                }
                else {
                    sLog.error("Only one three way call leg! ", getCallList());
                }
            }

            callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", start.getCallId());
            callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.REMOTE_VIDEO", start.isRemoteVideo());
            callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.CALL_STATE", start.getCallState());

            // Flag a transfer if the held call is the call in transfer.
            if (mCallInTransfer != start.getCallId() &&
                mCallInTransfer != NO_CALL &&
                hold != null && hold.getCallId() == mCallInTransfer) {
                callIntent.putExtra("com.cysadex.cp.centraloffice.call.CALL_TRANSFER", true);
            }

            destCls = InAudioCallActivity.class;
        }

        if ((start != null) && (start.getExtraIdentityUri() != null)) {
            callIntent.putExtra("com.cysadex.cp.centraloffice.pjsip.EXTRA_ID_INFO", start.getExtraIdentityUri());
        }

        if (destCls != null) {
            callIntent.putExtra("com.cysadex.cp.centraloffice.MailboxId", Utils.getMailboxIdInSharedPrefs(mContext))
                    .setClass(mContext, destCls)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                      | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                                      | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("com.cysadex.cp.centraloffice.pjsipRETURN_TO_CALL",
                              callManagerReturnTime == NO_CALL ?
                              System.currentTimeMillis() :
                              callManagerReturnTime);
        }

        return destCls != null ? callIntent : null;
    }

    /**
     * Get the number of calls currently handled by this object.
     *
     * @return the number of calls.
     */
    private int getCallCount() {
        // Access mCalls only from within a synchronized block!
        synchronized (mCalls) {
            return mCalls.size();
        }
    }

    private List<Integer> getCallIds() {
        // Return a snapshot, so access mCalls only from within a synchronized block!
        synchronized (mCalls) {
            // A copy is returned, so callers iterate without the lock; calls added or removed
            // later are not reflected.
            return new ArrayList<Integer>(mCalls.keySet());
        }
    }

    /**
     * Get a list of TrackedCall objects handled by this object.
     */
    @Override
    public List<TrackedCall> getCallList() {
        // Return a snapshot, so access mCalls only from within a synchronized block!
        synchronized (mCalls) {
            // A copy is returned, so callers iterate without the lock; calls added or removed
            // later are not reflected.
            return new ArrayList<TrackedCall>(mCalls.values());
        }
    }

    /**
     * Broadcasts that no calls are in progress, with the call state of the last inactive call
     * (or the terminating state if there is none).
     */
    private void broadcastNoCalls() {
        sLog.info("All calls are no longer in progress from a UI point of view");
        int callState = Constants.CALL_STATE_DISCONNECTED;

        for (TrackedCall call : getCallList()) {
            // The reported state is that of the last qualifying call in snapshot order, or the
            // disconnected state when no call qualifies.
            if (!call.isWaiting() && !call.isUnanswered() && !call.isActive()) {
                callState = call.getCallState();
            }
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("com.cysadex.cp.centraloffice.pjsip.NoCallsInProgress");
        intent.putExtra("com.cysadex.cp.centraloffice.pjsip.CALL_STATE", callState);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Answers unanswered calls and hangs up other calls when a media button is released. Held and
     * waiting calls are ignored.
     */
    @Override
    public void onMediaButton(KeyEvent keyevent) {
        int key = keyevent.getKeyCode();
        // The action is taken only on key release, so each press acts once.
        if (keyevent.getAction() == KeyEvent.ACTION_UP
                && (key == KeyEvent.KEYCODE_MEDIA_STOP
                    || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || key == KeyEvent.KEYCODE_MEDIA_PLAY
                    || key == KeyEvent.KEYCODE_HEADSETHOOK)) {
            // We are interested in this button
            for (TrackedCall call : getCallList()) {
                boolean unanswered = call.isUnanswered();
                // A held call that is still unanswered is not treated as held; it gets answered.
                // With an active and a waiting call, the waiting one is ignored and the active one
                // is hung up.
                boolean held = call.isHeld() && !unanswered;
                boolean waiting = call.isWaiting();
                if (held || waiting) {
                    sLog.info("Ignoring media button for call ", call, " when ",
                                held,
                                " waiting ",
                                waiting,
                                " unanswered ",
                                unanswered);
                } else if (unanswered) {
                    sLog.info("Pick up call using media button:", keyevent);
                    call.answer();
                } else {
                    sLog.info("Hang up call using media button:", keyevent);
                    mContext.getPJSUA().hangupCall(call.getCallId());
                }
            }
        }
    }

    /**
     * Continues post-dial processing for the call given in the intent.
     */
    @Override
    public void onContinuePostDial(Intent intent) {
        TrackedCall call = getCall(intent.getIntExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", NO_CALL));
        if (call != null) {
            call.processPostDial();
        }
    }

    /**
     * Records network outages against all calls and, for persistent events, broadcasts that the
     * event is cancelled.
     *
     * @param event the call event
     */
    @Override
    public void cancelAllCallsEvent(CallEvent event) {
        // On a WiFi or 3G connection outage, record it for all calls.
        if (CallEvent.LOST_3G_CONNECTION.equals(event) || CallEvent.LOST_WIFI_CONNECTION.equals(event)) {

            for (TrackedCall call : getCallList()) {
                // The outage is stored as the call's duration at this moment, the reference point
                // for the grace time in markCallEventHit.
                long durationMs = call.getDurationMs();
                sLog.info("Lost network connection until after ", durationMs, "ms of call with ID ",
                        call.getCallId());
                call.setLastNetworkOutage(durationMs);
            }
        }

        if (event.isPersistent()) {
            sLog.info("Cancelling persistent event: ", event);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            Intent statusUpdate = new Intent("CancelPersistentCallEvent");
            statusUpdate.putExtra("CallEvent", event);
            broadcastManager.sendBroadcast(statusUpdate);
        }
    }

    /**
     * Store a call event against a particular call and broadcast notification of it, unless it
     * occurred within the event's grace time after the last network outage.
     *
     * @param callId ID of the call to store the CallEvent against
     * @param callEvent the event recognized by the application
     */
    @Override
    public void markCallEventHit(int callId, CallEvent callEvent) {
        sLog.info("Marking call ", callId, " as hitting event: ", callEvent);
        markCallEventHit(callId, callEvent, true);
    }

    private void markCallEventHit(int callId, CallEvent callEvent, boolean showToast) {
        // Events for an ID that is not tracked are ignored.
        TrackedCall call = getCall(callId);
        if (call != null) {
            long durationMs = call.getDurationMs();
            long elapsedTimeSinceNetworkOutage = durationMs - call.getLastNetworkOutage();
            // Events within the grace time after the last outage are dropped. Example: an outage
            // recorded at 10000 ms into the call and an event at 12000 ms give an elapsed 2000 ms;
            // with a 5000 ms grace the event is not marked.
            if (elapsedTimeSinceNetworkOutage > callEvent.getGraceTimeInMillis()) {
                sLog.info("Marking call ", callId, " as hitting event: ", callEvent);
                call.setCallEvent(callEvent);
                if (showToast && callEvent.showToast(mContext)) {
                    sLog.info("Sending broadcast that we hit CallEvent: ", callEvent);
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                    Intent statusUpdate = new Intent("NotifyPersistentCallEvent");
                    statusUpdate.putExtra("CallEvent", callEvent);
                    broadcastManager.sendBroadcast(statusUpdate);
                    maybePlayErrorTone();
                }
            } else {
                sLog.info("Not marking CallEvent ", callEvent, " as hit as event ", "occurred within ",
                          callEvent.getGraceTimeInMillis(), "ms of last network outage after duration ",
                          durationMs, "ms");
            }
        }
    }

    private void maybePlayErrorTone() {
        boolean hasPlayedTone = false;

        // If any tracked call has already played the error tone, it is not played again. All
        // current calls are then flagged; a call added later starts unflagged.
        for (TrackedCall call : getCallList()) {
            if (call.mHavePlayedErrorTone) {
                hasPlayedTone = true;
            }
        }

        // Play the error tone only once across all calls.
        if (!hasPlayedTone) {
            for (TrackedCall call : getCallList()) {
                call.mHavePlayedErrorTone = true;
            }

            mPlayErrorTone = true;
            playCorrectTone();
        }
    }

    /**
     * Store a call event against all known calls.
     *
     * @param callEvent the event recognized by the application
     * @param event the name of the analytics event to log
     */
    @Override
    public void markAllCallsEventHit(CallEvent callEvent, String event) {
        sLog.info("Marking all calls as hitting event: ", callEvent);

        // With no calls, nothing is broadcast and no analytics event is logged.
        if (getCallCount() > 0) {
            if (callEvent.showToast(mContext)) {
                sLog.info("Sending broadcast that we hit CallEvent: ", callEvent);
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);

                Intent statusUpdate = new Intent("NotifyPersistentCallEvent");
                statusUpdate.putExtra("CallEvent", callEvent);

                broadcastManager.sendBroadcast(statusUpdate);
                maybePlayErrorTone();
            }

            // The broadcast and error tone have already been handled once above, so showToast is
            // false here. This avoids one broadcast per call; the grace-time filter still applies
            // per call.
            for (TrackedCall call : getCallList()) {
                markCallEventHit(call.getCallId(), callEvent, false);
            }

            AnalyticsParams analyticsParams = AnalyticsUtils.getNetworkAndGeoParams(mContext);
            analyticsParams.put("cid", AnalyticsUtils.getLatestSipCallId(mContext));
            AnalyticsAgent.logServiceUserEvent(mContext, event, analyticsParams);
        }
    }

    /**
     * @see com.cysadex.call.CallManagerInterface
     */
    @Override
    public void onCallConnected() {
        mNumConnectedCalls++;
        // In-call audio mode is requested only on the change from zero to one connected call.
        if (mNumConnectedCalls == 1) {
            mAudioRouteManager.requestInCallAudioMode();
        }
    }

    /**
     * @see com.cysadex.call.CallManagerInterface
     */
    @Override
    public void onCallDisconnected() {
        mNumConnectedCalls--;
    }

    /**
     * @see com.cysadex.call.CallManagerInterface
     */
    @Override
    public void onResultChanged(NetworkCallQuality callQuality) {
        sLog.info("Result ", callQuality);
        CallManagerStatusIntent.get().preCallTestResultChanged(mContext, callQuality);
        SoftphoneStatusIntent.get().preCallTestResultChanged(mContext, callQuality,
                                                              Utils.getMailboxIdInSharedPrefs(mContext),
                                                              mStore.getCPUsername());
    }

    @Override
    public void onActiveCellCall() {
        for (TrackedCall call : getCallList()) {
            // Only ACTIVE calls are moved to HELD_CELL, with one toast per call held.
            if (call.hasHoldStatus(HoldStatus.ACTIVE)) {
                String toast = HoldStatus.HELD_CELL.getToastString(mContext);
                if (toast != null) {
                    mToaster.showToast(toast, Toast.LENGTH_SHORT, 0, 1);
                }
                // Hold the call while the cell call is active.
                call.setHeld(HoldStatus.HELD_CELL);
            }
        }
    }

    @Override
    public void onInactiveCellCall() {
        for (TrackedCall call : getCallList()) {
            // Only the first HELD_CELL call found is made active again; any other stays HELD_CELL.
            if (call.hasHoldStatus(HoldStatus.HELD_CELL)) {
                // Take the VoIP call off hold as soon as the cell call is over.
                call.setHeld(HoldStatus.ACTIVE);
                updateCurrentCall();

                break;
            }
        }
    }

    /**
     * Implements {@link NetworkTester}
     */
    @Override
    public void onTestComplete() {
    }

    @Override
    public void onResultObtained(NetworkTestThread.Result result) {
    }

    @Override
    public void updateProgress(int progress) {
    }

    @Override
    public void updateStatus(String statusMessage) {
    }

    @Override
    public void updateNetworkTestResult(NetworkCallQuality quality) {
        if (mNetworkTestThread != null) {
            mNetworkTestThread.forceResult(quality);
        }
    }

    @Override
    public boolean isActiveCall() {
        return getActiveCallCount() > 0;
    }

    @Override
    public int getActiveCallCount() {
        int activeCount = 0;
        for (TrackedCall call : getCallList()) {
            // Disconnected and locally hung up calls are not counted as active.
            if (call.getCallState() != Constants.CALL_STATE_DISCONNECTED &&
                    call.getCallState() != Constants.CALL_STATE_LOCAL_HANGUP) {
                activeCount++;
            }
        }
        return activeCount;
    }

    @Override
    public boolean isIncomingCall() {
        for (TrackedCall call : getCallList()) {
            int callState = call.getCallState();
            // The incoming state is the one set by ringForCall and the auto-answer path.
            if (callState == Constants.CALL_STATE_INCOMING
                    || callState == Constants.CALL_STATE_EARLY) {
                return true;
            }
        }
        return false;
    }

    private PJSUA.PjsTonegen getRingbackGenerator() {
        if (mRingbackGenerator == null) {
            // The region defaults to "US", whose calling code is 1; "GB" would give 44.
            // libphonenumber returns 0 for an unknown region. The generator is created once and
            // kept until onDestroy.
            String country = Constants.getString(mContext, "com.cysadex.cp.centraloffice.RegionCode", "US");
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            int countryCode = util.getCountryCodeForRegion(country);
            sLog.info("Country code for ringback: ", countryCode);
            mRingbackGenerator = PJSUA.PjsTonegen.createPjsTonegen(countryCode);
        }

        return mRingbackGenerator;
    }

    @Override
    public void hangupAllCalls() {
        for (TrackedCall call : getCallList()) {
            hangup(call.getCallId());
        }
    }
}
