/*
 * Drives the calls engine only through intents to AccessionService, as the app and the system send
 * them. Each test signs Alice in, starts the service and logs her in, which registers her SIP
 * account. The PJSUA instance then plays the far end: ringing, answering, calling in, hanging up.
 * After each step pump runs the loopers and forwards whatever the engine starts the service with,
 * so assertions see a settled state. Call state is read from CallManager. Registration and missed
 * calls are read from the sticky notification intents.
 */
package com.cysadex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.cysadex.EngineTestSupport;
import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.common.Constants;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.pjsip.PJSUA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

/**
 * The calls engine through AccessionService: registration, outgoing and incoming calls and the
 * in-call actions, with the PJSUA stand-in playing the far end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsEngineTest
{
  /**
   * Created fresh in setUp; it owns the operator server, the signed-in mailbox and the service.
   */
  private EngineTestSupport mSupport;
  private long mMailboxId;
  private PJSUA mPjsua;
  private CallManager mCalls;

  @Before
  public void setUp() throws Exception
  {
    // The service is started after signIn so it finds the mailbox, the account and the permissions
    // already in place; engine() needs the service to exist, so mPjsua and mCalls come last.
    mSupport = EngineTestSupport.start();
    mMailboxId = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mSupport.startService();
    mSupport.pump(new Intent(Constants.ACTION_CP_LOGGED_IN).putExtra(Constants.EXTRA_MAILBOX_ID, mMailboxId));
    mPjsua = mSupport.engine().getPJSUA();
    mCalls = mSupport.engine().getSipManager().getCallManager();
  }

  @After
  public void tearDown() throws Exception
  {
    // The notification tasks that the calls started finish before the engine goes.
    FutureTask<Void> done = new FutureTask<Void>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(done);
    done.get();
    mSupport.idle();
    mSupport.stop();
  }

  /**
   * The empty intent gives pump something to hand the service; its loop then forwards what the
   * far-end action made the engine start.
   */
  private void farEnd(Runnable action) throws Exception
  {
    action.run();
    mSupport.pump(new Intent());
  }

  private Intent callAction(String action, int callId)
  {
    // Builds the in-call actions, e.g. action "HANGUP" with call 3 becomes "...call.action.HANGUP"
    // carrying EXTRA_CALL_ID 3.
    return new Intent("com.cysadex.cp.centraloffice.call.action." + action)
             .putExtra(Constants.EXTRA_CALL_ID, callId);
  }

  /** A mobile call starts or ends on the phone. */
  private void setCellCallState(int state) throws Exception
  {
    // The engine reacts to the cellular call state; the pump lets it apply the change (e.g. hold a
    // VoIP call) before the caller asserts.
    shadowOf(mSupport.app.getSystemService(TelephonyManager.class)).setCallState(state);
    mSupport.pump(new Intent());
  }

  private RegistrationState registration()
  {
    // No sticky status entry for the mailbox is treated as INACTIVE, which is how a cleared
    // registration shows.
    SoftphoneStatusIntent.SoftphoneStatusMailbox entry = (SoftphoneStatusIntent.SoftphoneStatusMailbox)
      SoftphoneStatusIntent.get().triggered(mSupport.app, mMailboxId);
    return (entry == null) ? RegistrationState.INACTIVE : entry.getState();
  }

  /** Dials the number; returns the result code and reason in result[0..1]. */
  private TrackedCall dial(String number, Object[] result) throws Exception
  {
    // The receiver writes the code into result[0] and the bundle into result[1]; a null handler
    // delivers on the calling thread.
    mSupport.pump(new Intent(Constants.ACTION_CALL)
           .putExtra(Intent.EXTRA_PHONE_NUMBER, number)
           .putExtra("result_receiver", new ResultReceiver(null)
           {
             @Override
             protected void onReceiveResult(int resultCode, Bundle resultData)
             {
               result[0] = resultCode;
               result[1] = resultData;
             }
           }));
    // Takes the last call that is not yet connected (connect time 0), else the first in the list.
    // Example: two answered calls plus a refused dial leaves no unconnected call, so the first
    // answered call is returned.
    TrackedCall newest = null;
    for (TrackedCall call : mCalls.getCallList())
    {
      if (newest == null || call.getConnectTime() == 0)
      {
        newest = call;
      }
    }
    return newest;
  }

  private TrackedCall answeredCall(String number) throws Exception
  {
    TrackedCall call = dial(number, new Object[2]);
    // Answering is done by the far end, so the returned call is already connected, as the hold and
    // merge tests need.
    farEnd(() -> mPjsua.remoteAnswers(call.getCallId()));
    return call;
  }

  @Test
  public void loginRegistersAndUnregisterEndsIt() throws Exception
  {
    assertEquals(RegistrationState.ACTIVE, registration());
    assertEquals(EngineTestSupport.ALICE, mSupport.engine().getSipStore().getCPUsername());

    // A plain unregister keeps the PPS data (checked below); only the clearing variant drops it.
    mSupport.pump(new Intent(Constants.ACTION_UNREGISTER));
    assertEquals(RegistrationState.INACTIVE, registration());
    assertNotNull(mSupport.engine().getSipStore().getPPSData());

    // REGISTER reuses the kept data, so registration comes back without a new login.
    mSupport.pump(new Intent("com.cysadex.cp.centraloffice.call.action.REGISTER"));
    assertEquals(RegistrationState.ACTIVE, registration());
    mSupport.pump(new Intent(Constants.ACTION_UNREGISTER_AND_CLEAR_PPS_DATA));
    assertEquals(RegistrationState.INACTIVE, registration());
    assertNull(mSupport.engine().getSipStore().getPPSData());
  }

  @Test
  public void outgoingCallIsAnsweredAndHungUp() throws Exception
  {
    Object[] result = new Object[2];
    TrackedCall call = dial("555-0101", result);
    // Result code 0 is success; the refusals below report 1 with the reason in the bundle.
    assertEquals(0, result[0]);
    // The dashed number reaches the far end with the dash removed, as "5550101".
    assertEquals("sip:5550101@localhost", mPjsua.getRemoteUri(call.getCallId()));
    assertEquals(Constants.CALL_STATE_CALLING, call.getCallState());
    assertTrue(call.isOutgoingUnanswered());
    assertEquals(InAudioCallActivity.class.getName(),
                 shadowOf(mSupport.app).getNextStartedActivity().getComponent().getClassName());

    // The far end's ringing moves the call from CALLING to EARLY, and its answer to CONFIRMED.
    farEnd(() -> mPjsua.remoteRinging(call.getCallId()));
    assertEquals(Constants.CALL_STATE_EARLY, call.getCallState());
    farEnd(() -> mPjsua.remoteAnswers(call.getCallId()));
    assertEquals(Constants.CALL_STATE_CONFIRMED, call.getCallState());
    assertTrue(call.isConnected());
    assertTrue(PJSUA.isActiveCall());

    mSupport.pump(callAction("HANGUP", call.getCallId()));
    assertEquals(Constants.CALL_STATE_DISCONNECTED, call.getCallState());
    // The hung-up call leaves the call list and PJSUA reports no active call.
    assertTrue(mCalls.getCallList().isEmpty());
    assertFalse(PJSUA.isActiveCall());
  }

  @Test
  public void refusedOutgoingCallsReportWhy() throws Exception
  {
    Object[] result = new Object[2];
    // Alice may have an active and a held call, no third
    answeredCall("5550101");
    answeredCall("5550102");
    dial("5550103", result);
    // String.valueOf on the bundle prints its contents, so the reason text can be searched without
    // knowing its key.
    assertEquals(1, result[0]);
    assertTrue(String.valueOf(result[1]).contains("Active VoIP call"));
    // The refused third dial adds no call, so only the two answered calls remain.
    assertEquals(2, mCalls.getCallList().size());

    // Without PPS data the engine has no SIP configuration, and dialing is refused as "Bad
    // config".
    mSupport.pump(new Intent(Constants.ACTION_UNREGISTER_AND_CLEAR_PPS_DATA));
    dial("5550101", result);
    assertEquals(1, result[0]);
    assertTrue(String.valueOf(result[1]).contains("Bad config"));
  }

  @Test
  public void incomingCallRingsAndIsAnsweredByTheMediaButton() throws Exception
  {
    // The display name in the quoted part of the From URI becomes the call's remote name.
    int callId = mPjsua.remoteCalls("\"Bob Baker\" <sip:5550101@localhost>");
    mSupport.pump(new Intent());
    TrackedCall call = mCalls.getCall(callId);
    assertTrue(call.isRinging());
    assertEquals("Bob Baker", call.getRemoteName());
    assertEquals(SingleCallAnswerLockScreen.class.getName(),
                 shadowOf(mSupport.app).getNextStartedActivity().getComponent().getClassName());

    // A headset hook key release is expected to answer the one ringing call.
    mSupport.pump(new Intent(Intent.ACTION_MEDIA_BUTTON)
           .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
    assertTrue(call.isConnected());
    assertFalse(call.isUnanswered());

    // A second call waits; switching to it answers it and holds the first.
    int waitingId = mPjsua.remoteCalls("sip:5550102@localhost");
    mSupport.pump(new Intent());
    // A call arriving during a connected call is waiting rather than ringing.
    TrackedCall waiting = mCalls.getCall(waitingId);
    assertTrue(waiting.isWaiting());
    assertFalse(waiting.isRinging());
    mSupport.pump(callAction("SWITCH_CALL", waitingId));
    assertTrue(waiting.isConnected());
    // Switching puts the first call on hold by the VoIP side; when the waiting call ends, the
    // first returns to ACTIVE.
    assertTrue(call.hasHoldStatus(HoldStatus.HELD_VOIP));
    farEnd(() -> mPjsua.remoteHangsUp(waitingId));
    assertTrue(call.hasHoldStatus(HoldStatus.ACTIVE));

    farEnd(() -> mPjsua.remoteHangsUp(callId));
    assertNull(mCalls.getCall(callId));
    // An answered call that the far end ends leaves no missed-call entry.
    assertNull(MissedCallIntent.get().triggered(mSupport.app, mMailboxId));

    // The lower-case alert-autoanswer info is still taken, and the call is connected with no user
    // action.
    int intercom = mPjsua.remoteCalls("sip:5550101@localhost", "<http://127.0.0.1>;info=alert-autoanswer");
    mSupport.pump(new Intent());
    assertTrue(mCalls.getCall(intercom).isConnected());
  }

  @Test
  public void busyAndUnansweredIncomingCallsAreMissed() throws Exception
  {
    // With the cellular line off-hook, an incoming VoIP call is dropped at once: it never enters
    // CallManager, the far end sees no call and a missed call is recorded.
    setCellCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    int busy = mPjsua.remoteCalls("sip:5550101@localhost");
    mSupport.pump(new Intent());
    assertNull(mCalls.getCall(busy));
    assertNull(mPjsua.getRemoteUri(busy));
    assertNotNull(MissedCallIntent.get().triggered(mSupport.app, mMailboxId));
    // Clearing the entry makes the next assertion depend only on the second call.
    MissedCallIntent.get().clear(mSupport.app, mMailboxId);

    setCellCallState(TelephonyManager.CALL_STATE_IDLE);
    int cancelled = mPjsua.remoteCalls("sip:5550101@localhost");
    mSupport.pump(new Intent());
    // With the line idle again the call rings; the caller hanging up before any answer also counts
    // as missed.
    assertTrue(mCalls.getCall(cancelled).isRinging());
    farEnd(() -> mPjsua.remoteHangsUp(cancelled));
    assertNotNull(MissedCallIntent.get().triggered(mSupport.app, mMailboxId));
  }

  @Test
  public void holdMuteMergeAndTransfer() throws Exception
  {
    TrackedCall first = answeredCall("5550101");
    setCellCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    // A cellular call holds the VoIP call as HELD_CELL; ending it restores ACTIVE.
    assertTrue(first.hasHoldStatus(HoldStatus.HELD_CELL));
    assertTrue(mPjsua.remoteIsHeld(first.getCallId()));
    setCellCallState(TelephonyManager.CALL_STATE_IDLE);
    assertTrue(first.hasHoldStatus(HoldStatus.ACTIVE));

    TrackedCall second = answeredCall("5550102");
    // Answering a second call holds the first as HELD_VOIP, a different reason from the user's
    // hold tested next.
    assertTrue(first.hasHoldStatus(HoldStatus.HELD_VOIP));
    assertTrue(mPjsua.remoteIsHeld(first.getCallId()));

    mSupport.pump(callAction("CALL_HOLD", second.getCallId()).putExtra(Constants.EXTRA_CALL_HOLD, true));
    assertTrue(second.hasHoldStatus(HoldStatus.HELD_USER));
    assertTrue(mPjsua.remoteIsHeld(second.getCallId()));
    mSupport.pump(callAction("CALL_HOLD", second.getCallId()).putExtra(Constants.EXTRA_CALL_HOLD, false));
    assertTrue(second.hasHoldStatus(HoldStatus.ACTIVE));
    mSupport.pump(callAction("MUTE", second.getCallId()).putExtra(Constants.EXTRA_MUTE, true));
    assertTrue(mPjsua.remoteHearsMuted(second.getCallId()));

    // Merging the active call with the held one makes both three-way and takes the first off hold
    // at the far end.
    mSupport.pump(callAction("MERGE_CALLS", second.getCallId())
           .putExtra(Constants.EXTRA_HELD_CALL_ID, first.getCallId()));
    assertTrue(first.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY));
    assertTrue(second.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY));
    assertFalse(mPjsua.remoteIsHeld(first.getCallId()));

    farEnd(() -> mPjsua.remoteHangsUp(second.getCallId()));
    // When one leg of the three-way call ends, the other leg falls back to a normal ACTIVE call.
    assertTrue(first.hasHoldStatus(HoldStatus.ACTIVE));

    TrackedCall third = answeredCall("5550103");
    // An attended transfer joins the held and active calls at the far end and drops both, leaving
    // no call here.
    mSupport.pump(callAction("ATTENDED_CALL_TRANSFER", third.getCallId())
           .putExtra(Constants.EXTRA_HELD_CALL_ID, first.getCallId()));
    assertTrue(mCalls.getCallList().isEmpty());
  }
}
