/*
 * Runs the call screens on top of the live engine. AccessionService handles the calls, and the
 * PJSUA instance acts as the far end. Each test starts a call from the far end or the dialer and
 * builds whichever activity CallManager started. It then acts on the screen's views and pumps the
 * engine. The assertions cover the call state, the far end's view of it (hold, mute, DTMF, camera)
 * and the screens that follow.
 */
package com.cysadex.call.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.EngineTestSupport;
import com.cysadex.call.CallManager;
import com.cysadex.call.HoldStatus;
import com.cysadex.call.RingToneInstaller;
import com.cysadex.call.TrackedCall;
import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.pjsip.PJSUA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The call screens as CallManager starts them, with AccessionService running the calls engine and
 * the PJSUA stand-in playing the far end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest
{
  /**
   * Bob calling Alice; the quoted part gives the name that the screens show.
   */
  private static final String BOB_URI = "\"Bob Baker\" <sip:5550101@localhost>";

  private EngineTestSupport mSupport;
  private PJSUA mPjsua;

  @Before
  public void setUp() throws Exception
  {
    // Notification evaluations run in step, so none outlives its test's engine.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Setup order matters: signIn before startService, then the login intent, which registers the
    // SIP account.
    mSupport = EngineTestSupport.start();
    long mailboxId = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mSupport.startService();
    mSupport.pump(new Intent(Constants.ACTION_CP_LOGGED_IN).putExtra(Constants.EXTRA_MAILBOX_ID, mailboxId));
    mPjsua = mSupport.engine().getPJSUA();
    // Activities started during setup are dropped, so startedScreen sees only the ones started by
    // the test.
    shadowOf(mSupport.app).clearNextStartedActivities();
    // Robolectric's media store does not derive title_key from the title as Android's does, and
    // RingtoneManager sorts by it.
    ContentValues key = new ContentValues();
    key.put(MediaStore.Audio.AudioColumns.TITLE_KEY, "ringtone");
    Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // Column 0 of each ringtone row is read as its id, and the row is rewritten with the shared
    // key.
    try (Cursor ringtones = mSupport.app.getContentResolver().query(media, null, "is_ringtone=1", null, null))
    {
      while (ringtones.moveToNext())
      {
        mSupport.app.getContentResolver().update(ContentUris.withAppendedId(media, ringtones.getLong(0)),
                                                 key, null, null);
      }
    }
    // Registers the installed ringtone with Robolectric's player as a 3000 ms clip that prepares
    // at once, so the ringer can start playing.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mSupport.app, RingToneInstaller.getRingToneUri(mSupport.app)),
                                   new ShadowMediaPlayer.MediaInfo(3000, 0));
  }

  @After
  public void tearDown()
  {
    mSupport.stop();
  }

  /** The screen CallManager started last, created and resumed. */
  private <T extends Activity> T startedScreen(Class<T> cls)
  {
    // Removes the next started activity from the queue and checks its class. Building with that
    // same intent hands the screen the call extras CallManager put in it.
    Intent intent = shadowOf(mSupport.app).getNextStartedActivity();
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  private static void drag(DragTrack track, float toX)
  {
    // Touches down at x equal to half the height, near the left end, then moves to toX and lifts.
    // Example: on a 400 by 80 track a full drag goes from x 40 to x 400.
    long now = SystemClock.uptimeMillis();
    float y = track.getHeight() / 2f;
    track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, y, y, 0));
    track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
    track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
  }

  private InAudioCallActivity answeredCall() throws Exception
  {
    mPjsua.remoteCalls(BOB_URI);
    mSupport.pump(null);
    // Answering by full drag is the same gesture the ringing test checks step by step.
    SingleCallAnswerLockScreen answer = startedScreen(SingleCallAnswerLockScreen.class);
    DragTrack track = (DragTrack) answer.findViewById(R.id.answerTrack);
    drag(track, track.getWidth());
    mSupport.pump(null);
    assertTrue(answer.isFinishing());
    return startedScreen(InAudioCallActivity.class);
  }

  @Test
  public void incomingCallRingsTheInstalledRingtoneAndDraggingAnswers() throws Exception
  {
    // Engine start installed the branded ringtone; the ringer plays it.
    Uri ringtone = RingToneInstaller.getRingToneUri(mSupport.app);
    // The ringtone must be the app's own installed tone rather than the system default for the
    // ringer check to mean something.
    assertNotEquals(Settings.System.DEFAULT_RINGTONE_URI, ringtone);
    DataSource played = DataSource.toDataSource(mSupport.app, ringtone);

    mPjsua.remoteCalls(BOB_URI);
    mSupport.pump(null);
    SingleCallAnswerLockScreen answer = startedScreen(SingleCallAnswerLockScreen.class);
    assertEquals("Bob Baker", ((TextView) answer.findViewById(R.id.callerName)).getText().toString());
    assertEquals("5550101", ((TextView) answer.findViewById(R.id.callerNumber)).getText().toString());
    // The ringer is the one playing the installed ringtone's data source.
    assertEquals(played, shadowOf(answer.mRinger).getDataSource());
    assertTrue(answer.mRinger.isPlaying());

    // A drag that stops short is cancelled and leaves the call ringing.
    DragTrack track = (DragTrack) answer.findViewById(R.id.answerTrack);
    // Half the width stops short of the end of the track, so the call stays unanswered.
    drag(track, track.getWidth() / 2f);
    assertTrue(answer.mCall.isUnanswered());

    drag(track, track.getWidth());
    mSupport.pump(null);
    // Answering releases the ringer and sets the field to null.
    assertNull(answer.mRinger);
    assertTrue(answer.mCall.isConnected());
    InAudioCallActivity inCall = startedScreen(InAudioCallActivity.class);
    assertEquals("Bob Baker", ((TextView) inCall.findViewById(R.id.callerName)).getText().toString());
  }

  @Test
  public void callerGivingUpClosesTheAnswerScreenAndStopsTheRinger() throws Exception
  {
    int callId = mPjsua.remoteCalls(BOB_URI);
    mSupport.pump(null);
    SingleCallAnswerLockScreen answer = startedScreen(SingleCallAnswerLockScreen.class);
    assertTrue(answer.mRinger.isPlaying());

    mPjsua.remoteHangsUp(callId);
    mSupport.pump(null);
    assertNull(answer.mRinger);
    assertTrue(answer.isFinishing());
  }

  @Test
  public void inCallButtonsHoldMuteAndHangUpTheCall() throws Exception
  {
    InAudioCallActivity inCall = answeredCall();
    TrackedCall call = CallManager.getInstance().getCall(inCall.mCallId);

    // Each click goes to the engine as a service intent, so pump runs before the call's hold
    // status is checked.
    inCall.holdButton.performClick();
    mSupport.pump(null);
    assertTrue(call.hasHoldStatus(HoldStatus.HELD_USER));
    assertTrue(mPjsua.remoteIsHeld(call.getCallId()));
    assertTrue(inCall.holdButton.isOn());

    inCall.holdButton.performClick();
    mSupport.pump(null);
    assertTrue(call.hasHoldStatus(HoldStatus.ACTIVE));
    assertFalse(inCall.holdButton.isOn());

    inCall.muteButton.performClick();
    mSupport.pump(null);
    assertTrue(inCall.muteButton.isOn());
    // The mute state is read from the call's string form, which the test expects to contain "
    // muted".
    assertTrue(call.toString().contains(" muted"));

    // A keypad key sends its digit on the call.
    ((ViewGroup) inCall.findViewById(R.id.keypad)).getChildAt(4).performClick();
    mSupport.pump(null);
    // The fifth keypad child is the key sent as "5".
    assertEquals("5", mPjsua.remoteHeardDtmf(call.getCallId()));

    inCall.findViewById(R.id.hangupButton).performClick();
    mSupport.pump(null);
    assertNull(CallManager.getInstance().getCall(call.getCallId()));
    assertTrue(inCall.isFinishing());
  }

  @Test
  public void returningToTheCallShowsItWithTheRequestsTime() throws Exception
  {
    InAudioCallActivity inCall = answeredCall();
    shadowOf(mSupport.app).clearNextStartedActivities();

    // The request's time (the name PrimaryUIManager and CallManager write) reaches the screen.
    String time = "com.cysadex.cp.centraloffice.pjsipRETURN_TO_CALL";
    PrimaryUIManager.returnToCurrentCall(inCall);
    // The request time is read from the queued service intent without removing it, so pump still
    // delivers that intent to the service.
    long requested = shadowOf(mSupport.app).peekNextStartedService().getLongExtra(time, 0);
    // Sleeping 5 ms means a time taken anew when the screen is shown would differ; equality then
    // shows the requested time was carried through.
    Thread.sleep(5);
    mSupport.pump(null);
    Intent shown = shadowOf(mSupport.app).getNextStartedActivity();
    assertEquals(inCall.mCallId, shown.getIntExtra(Constants.EXTRA_CALL_ID, -1));
    assertEquals(requested, shown.getLongExtra(time, 0));
  }

  @Test
  public void moreDialogOffersSwitchAndVideoAndSwitchDialsTheCaller() throws Exception
  {
    // With telephony reported, the More dialog can offer switching the call to the mobile line.
    shadowOf(mSupport.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    InAudioCallActivity inCall = answeredCall();

    inCall.findViewById(R.id.moreButton).performClick();
    mSupport.idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The dialog is expected to hold exactly two entries: Switch first, then Video.
    assertEquals(2, dialog.getListView().getAdapter().getCount());
    assertEquals(inCall.getString(R.string.switch_btn), dialog.getListView().getAdapter().getItem(0));
    assertEquals(inCall.getString(R.string.video), dialog.getListView().getAdapter().getItem(1));

    shadowOf(dialog).clickOnItem(0);
    Intent dial = shadowOf(mSupport.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // Switch opens the dialer on the remote number, "tel:5550101", taken from the caller's URI.
    assertEquals("tel:5550101", dial.getDataString());
  }

  @Test
  public void moreIsHiddenForAMailboxWithNeitherSwitchNorVideo() throws Exception
  {
    // Bob's mailbox is logged in on top of Alice's; the call answered next has neither switch nor
    // video.
    long bob = mSupport.signIn(EngineTestSupport.BOB, EngineTestSupport.BOB_PASSWORD);
    mSupport.pump(new Intent(Constants.ACTION_CP_LOGGED_IN).putExtra(Constants.EXTRA_MAILBOX_ID, bob));
    shadowOf(mSupport.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    InAudioCallActivity inCall = answeredCall();

    // Its dialog would hold no item (and crashed drawing one null item).
    assertEquals(View.GONE, inCall.findViewById(R.id.moreButton).getVisibility());
    assertEquals(View.GONE, inCall.findViewById(R.id.videoButton).getVisibility());
    assertFalse(CallManager.getInstance().getCall(inCall.mCallId).isRemoteVideo());
  }

  @Test
  public void theVideoButtonOpensTheVideoScreenWhoseControlsActOnTheCall() throws Exception
  {
    InAudioCallActivity inCall = answeredCall();
    int callId = inCall.mCallId;
    // On Alice's mailbox the answered call reports remote video, so the video button is shown.
    assertTrue(CallManager.getInstance().getCall(callId).isRemoteVideo());

    inCall.findViewById(R.id.videoButton).performClick();
    InVideoActivity video = startedScreen(InVideoActivity.class);
    mSupport.pump(null);
    // Opening the video screen sends camera 0; changing camera makes it 1, and send-video is
    // expected to give -1.
    assertEquals(0, mPjsua.remoteSeesCamera(callId));

    video.findViewById(R.id.changeCameraButton).performClick();
    ((ViewGroup) video.findViewById(R.id.keypad)).getChildAt(0).performClick();
    mSupport.pump(null);
    assertEquals(1, mPjsua.remoteSeesCamera(callId));
    assertEquals("1", mPjsua.remoteHeardDtmf(callId));

    video.findViewById(R.id.muteButton).performClick();
    mSupport.pump(null);
    assertTrue(mPjsua.remoteHearsMuted(callId));
    video.findViewById(R.id.speakerButton).performClick();
    mSupport.pump(null);
    // Speaker is checked on the AudioManager the screen uses, not on the call.
    assertTrue(((AudioManager) video.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    video.findViewById(R.id.sendVideoButton).performClick();
    mSupport.pump(null);
    assertEquals(-1, mPjsua.remoteSeesCamera(callId));

    video.findViewById(R.id.hangupButton).performClick();
    mSupport.pump(null);
    assertNull(CallManager.getInstance().getCall(callId));
    assertTrue(video.isFinishing());
  }

  @Test
  public void secondCallWaitsAndAnsweringItHoldsTheFirst() throws Exception
  {
    InAudioCallActivity inCall = answeredCall();
    TrackedCall first = CallManager.getInstance().getCall(inCall.mCallId);

    mPjsua.remoteCalls("sip:5550122@localhost");
    mSupport.pump(null);
    CallWaitingAnswerLockScreen waiting = startedScreen(CallWaitingAnswerLockScreen.class);
    // The waiting screen has no ringer of its own, since a call is already connected.
    assertNull(waiting.mRinger);
    DragTrack track = (DragTrack) waiting.findViewById(R.id.answerTrack);
    drag(track, track.getWidth());
    mSupport.pump(null);

    assertTrue(waiting.mCall.isConnected());
    // Answering the waiting call holds the first one, both here and at the far end.
    assertTrue(first.isHeld());
    assertTrue(mPjsua.remoteIsHeld(first.getCallId()));
  }

  @Test
  public void rejectWithMessageTextsTheCallerAndRejects() throws Exception
  {
    // Instant messaging must be enabled for the reject-with-message button to send the text.
    Constants.putBoolean(mSupport.app, Constants.PREF_IM_ENABLED, true);
    mPjsua.remoteCalls(BOB_URI);
    mSupport.pump(null);
    SingleCallAnswerLockScreen answer = startedScreen(SingleCallAnswerLockScreen.class);

    answer.findViewById(R.id.rejectWithMessageButton).performClick();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shadowOf(dialog).clickOnItem(0);
    Intent message = shadowOf(mSupport.app).getNextStartedService();
    // The message goes out as a service start with ACTION_RESPOND_VIA_MESSAGE to "smsto:" and the
    // caller's number; taking it from the queue keeps pump from seeing it.
    assertEquals(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, message.getAction());
    assertEquals("smsto:5550101", message.getDataString());
    assertEquals(answer.getResources().getStringArray(R.array.call_reject_messages)[0],
                 message.getStringExtra(Intent.EXTRA_TEXT));

    // Only after this pump is the call rejected and gone, and the answer screen finishing.
    mSupport.pump(null);
    assertNull(CallManager.getInstance().getCall(answer.mCallId));
    assertTrue(answer.isFinishing());
  }

  @Test
  public void makeCallShowsWhyTheCallWasRefused() throws Exception
  {
    // The 33-digit number is expected to be refused by the engine with a "Bad DN" reason, which
    // MakeCallActivity shows in a dialog.
    ActivityController<MakeCallActivity> controller = Robolectric.buildActivity(MakeCallActivity.class,
        new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "123456789012345678901234567890123"));
    controller.setup();
    mSupport.pump(null);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().contains("Bad DN"));

    // Dismissing the refusal dialog is expected to finish MakeCallActivity once the loopers have
    // run.
    dialog.dismiss();
    mSupport.idle();
    assertTrue(controller.get().isFinishing());
  }
}
