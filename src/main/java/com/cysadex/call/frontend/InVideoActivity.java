/*
 * Shows one video call, picked by the call id in the launching intent, and closes itself once that
 * call is gone or no longer active. The call is looked up again through InAudioCallActivity on
 * every resume and on every call state broadcast for this id, and the views are refreshed from it.
 * mCallId and mSendingVideo are the screen's only state, and every action it sends is addressed
 * with mCallId. The call state receiver and the view bindings live from onCreate to onDestroy, and
 * the keypad, speaker and call action helpers are shared with the audio call screen.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cysadex.call.TrackedCall;
import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.ForegroundTracker;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;

/**
 * Screen of a video call. Its click handlers are wired by InVideoActivity_ViewBinding; each click
 * sends the matching call action to AccessionService. Sending video is told to CallManager with
 * the video_enabled broadcast.
 */
public class InVideoActivity extends Activity implements VoipCallStatusTracker
{
  private static final Logger sLog = new Logger(InVideoActivity.class);

  /**
   * Kept from onCreate until onDestroy, where unbind releases the view bindings that ButterKnife
   * made.
   */
  private Unbinder mUnbinder;
  /**
   * Built with this activity as its VoipCallStatusTracker, and registered for the whole life of
   * the activity.
   */
  private VoipCallStatusChangeReceiver mCallStateReceiver;

  /**
   * Read from EXTRA_CALL_ID, or Constants.NO_CALL when the intent lacks it.
   */
  int mCallId;
  /**
   * Whether video is being sent, as last broadcast by setSendingVideo; the video button flips it.
   */
  boolean mSendingVideo;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.in_video_call);
    mUnbinder = ButterKnife.bind(this);
    mCallId = getIntent().getIntExtra(Constants.EXTRA_CALL_ID, Constants.NO_CALL);
    // The keypad is filled by the audio call screen's helper and is given this call's id.
    InAudioCallActivity.fillKeypad(this, (ViewGroup) findViewById(R.id.keypad), mCallId);
    mCallStateReceiver = new VoipCallStatusChangeReceiver(this);
    // Registered in onCreate, before the first updateView in onResume, so state changes after
    // creation reach the screen.
    LocalBroadcastManager.getInstance(this).registerReceiver(mCallStateReceiver,
        new IntentFilter("com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE"));
    // Video is on from the start. This must follow setContentView, because setSendingVideo
    // relabels a view.
    setSendingVideo(true);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Paired with onActivityPaused in onPause.
    ForegroundTracker.get().onActivityResumed();
    updateView();
  }

  @Override
  protected void onPause()
  {
    ForegroundTracker.get().onActivityPaused();
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallStateReceiver);
    mUnbinder.unbind();
    super.onDestroy();
  }

  void updateView()
  {
    // The call is read again here rather than cached, so the views always show its current state.
    TrackedCall call = InAudioCallActivity.getCall(mCallId);
    if (call == null || !call.isActive())
    {
      // The return keeps the code below from calling getRemoteName on a null call.
      finish();
      return;
    }
    ((TextView) findViewById(R.id.callerName)).setText(call.getRemoteName());
    InAudioCallActivity.showDuration((Chronometer) findViewById(R.id.callDuration), call);
    ((TwoStateButton) findViewById(R.id.muteButton)).setOn(call.isMuted());
    ((TwoStateButton) findViewById(R.id.speakerButton)).setOn(
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
  }

  @Override
  public void onVoipCallStatusChanged(int state, int duration, int callId)
  {
    // Broadcasts for other calls are ignored. State 6 closes the screen; any other state refreshes
    // it, which still closes the screen if the call is no longer active.
    if (callId == mCallId && state == 6)
    {
      finish();
    }
    else if (callId == mCallId)
    {
      updateView();
    }
  }

  /**
   * Broadcasts the choice for mCallId on VIDEO_ENABLED_ACTION, then relabels the button: while
   * sending it offers stop, otherwise send.
   */
  private void setSendingVideo(boolean send)
  {
    mSendingVideo = send;
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.VIDEO_ENABLED_ACTION)
        .putExtra(Constants.EXTRA_CALL_ID, mCallId)
        .putExtra(Constants.IS_VIDEO_ENABLED_EXTRA, send));
    ((TextView) findViewById(R.id.sendVideoButton)).setText(
        send ? R.string.call_stop_video : R.string.call_send_video);
  }

  void onVideoButtonClicked()
  {
    // Logs the value the flip is about to set.
    sLog.user("Send video clicked, sending ", !mSendingVideo);
    setSendingVideo(!mSendingVideo);
  }

  void onVideoTextClicked()
  {
    onVideoButtonClicked();
  }

  void onMoreClicked()
  {
    // The audio call screen holds the other options; video goes on meanwhile.
    sLog.user("More clicked");
    // With FLAG_ACTIVITY_SINGLE_TOP, an InAudioCallActivity already on top of the task is reused
    // rather than stacked.
    startActivity(new Intent(this, InAudioCallActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(Constants.EXTRA_CALL_ID, mCallId));
  }

  void onCameraClicked(View view)
  {
    sLog.user("Camera clicked");
    InAudioCallActivity.sendCallAction(this, mCallId, Constants.ACTION_CHANGE_CAMERA,
                                       new Intent());
  }

  void onDownArrowInVideoCallClicked()
  {
    // Back to the audio call: stop sending video.
    sLog.user("Down arrow clicked");
    // This runs before finish, while the button it relabels still exists.
    setSendingVideo(false);
    finish();
  }

  void onKeypadClicked()
  {
    InAudioCallActivity.showKeypad(this, true);
  }

  void onHideKeypadClicked(View view)
  {
    InAudioCallActivity.showKeypad(this, false);
  }

  void onMeetingClicked(View view)
  {
    sLog.user("Meeting clicked");
    startActivity(new Intent(this, StandaloneMeetingActivity.class));
  }

  void onMuteClicked(View view)
  {
    TwoStateButton button = (TwoStateButton) view;
    // The new state is the opposite of what the button shows. updateView later resets the button
    // from call.isMuted(), so the call's own state wins on the next refresh.
    boolean mute = !button.isOn();
    sLog.user("Mute clicked, muted ", mute);
    button.setOn(mute);
    InAudioCallActivity.sendCallAction(this, mCallId, Constants.ACTION_MUTE_CALL,
                                       new Intent().putExtra(Constants.EXTRA_MUTE, mute));
  }

  /**
   * The button shows whatever speaker state toggleSpeaker returns.
   */
  void onSpeakerClicked(View view)
  {
    ((TwoStateButton) view).setOn(InAudioCallActivity.toggleSpeaker(this));
  }

  void onAudioRouteClicked(View view)
  {
    InAudioCallActivity.toggleAudioRoute(this);
  }

  void onHangupClicked()
  {
    sLog.user("Hang up clicked");
    // The screen is not finished here; it closes once a state broadcast for this call says state 6
    // or shows the call inactive.
    InAudioCallActivity.sendCallAction(this, mCallId, Constants.ACTION_HANGUP, new Intent());
  }
}
