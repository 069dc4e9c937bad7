/*
 * Shows one audio call, or a pair when a second call is held or merged with it, and turns button
 * clicks into call actions started on AccessionService. The call IDs come from the starting intent
 * and are read again on each new intent, so the same screen can be pointed at another call.
 * updateView redraws the screen from CallManager's TrackedCall objects and finishes it when the
 * current call is gone or inactive. It runs on create, on each new intent and resume, and on call
 * state and media state broadcasts about any of the three IDs. The keypad, speaker, audio route
 * and duration helpers are static and take the activity or context they work on.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cysadex.call.CallManager;
import com.cysadex.call.HoldStatus;
import com.cysadex.call.SIPURIParser;
import com.cysadex.call.TrackedCall;
import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.ForegroundTracker;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;

/**
 * Screen of an audio call. Its views and click handlers are wired by
 * InAudioCallActivity_ViewBinding; each click sends the matching call action to AccessionService.
 * CallManager starts it with the call's ID and, when there is one, the held or merged call's ID.
 */
public class InAudioCallActivity extends Activity implements VoipCallStatusTracker
{
  private static final Logger sLog = new Logger(InAudioCallActivity.class);

  /**
   * These views are bound by ButterKnife in onCreate and are null until then, so updateView must
   * not run before the bind.
   */
  TwoStateButton holdButton;
  TwoStateButton muteButton;
  TwoStateButton speakerButton;
  Button meetingButton;
  ImageView downArrow;

  ButtonsHelper mButtonsHelper;

  private Unbinder mUnbinder;
  private VoipCallStatusChangeReceiver mCallStateReceiver;

  /** Hold shows in the media state. */
  private final BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // State 0 never matches the disconnected state, so a media state change only redraws the
      // view when it concerns one of this screen's calls.
      onVoipCallStatusChanged(0, 0, intent.getIntExtra(Constants.EXTRA_CALL_ID, Constants.NO_CALL));
    }
  };

  /**
   * mCallId is the call shown. The second call is either on hold (mHeldCallId) or merged with it
   * (mMergedCallId), and each is Constants.NO_CALL when absent.
   */
  int mCallId;
  int mHeldCallId;
  int mMergedCallId;
  /**
   * This is true when the second call is for an attended transfer, which shows the complete
   * transfer button.
   */
  boolean mTransfer;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.in_audio_call);
    // The bind must happen before readIntent, because updateView uses the bound buttons.
    mUnbinder = ButterKnife.bind(this);
    mButtonsHelper = new ButtonsHelper(this);
    // The keypad is filled with no target call; readIntent then sets its tag to the real call ID.
    fillKeypad(this, (ViewGroup) findViewById(R.id.keypad), Constants.NO_CALL);
    mCallStateReceiver = new VoipCallStatusChangeReceiver(this);
    // Both receivers stay registered for the whole life of the activity, not just while it is
    // resumed, and onDestroy removes them.
    LocalBroadcastManager.getInstance(this).registerReceiver(mCallStateReceiver,
        new IntentFilter("com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE"));
    LocalBroadcastManager.getInstance(this).registerReceiver(mMediaStateReceiver,
        new IntentFilter("com.cysadex.cp.centraloffice.pjsip.action.MEDIA_STATE"));
    readIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Replacing the intent keeps getIntent in step with the IDs now shown.
    setIntent(intent);
    readIntent(intent);
  }

  private void readIntent(Intent intent)
  {
    mCallId = intent.getIntExtra(Constants.EXTRA_CALL_ID, Constants.NO_CALL);
    mHeldCallId = intent.getIntExtra(Constants.EXTRA_HELD_CALL_ID, Constants.NO_CALL);
    mMergedCallId = intent.getIntExtra(Constants.EXTRA_MERGED_CALL_ID, Constants.NO_CALL);
    mTransfer = intent.getBooleanExtra(Constants.EXTRA_CALL_TRANSFER, false);
    // This retargets the keypad keys, which read this tag each time they are clicked.
    findViewById(R.id.keypad).setTag(mCallId);
    updateView();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ForegroundTracker.get().onActivityResumed();
    // Redrawing on resume picks up values that are read rather than broadcast, such as the
    // speakerphone state.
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
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMediaStateReceiver);
    mUnbinder.unbind();
    super.onDestroy();
  }

  static TrackedCall getCall(int callId)
  {
    CallManager callManager = CallManager.getInstance();
    // This gives null when CallManager has no instance yet.
    return (callManager == null) ? null : callManager.getCall(callId);
  }

  /**
   * Shows the current call's state: name, duration, hold, mute, and the buttons it allows.
   */
  void updateView()
  {
    TrackedCall call = getCall(mCallId);
    // The return stops any view from being touched for a missing or inactive call.
    if (call == null || !call.isActive())
    {
      sLog.info("Call ", mCallId, " has gone");
      finish();
      return;
    }

    // When both a held and a merged ID are set, the held call is the one used as the second call.
    TrackedCall other = getCall(mHeldCallId != Constants.NO_CALL ? mHeldCallId : mMergedCallId);
    String name = call.getRemoteName();
    // A merged pair shows both remote names through the merged-title string.
    if (other != null && mMergedCallId != Constants.NO_CALL)
    {
      name = getString(R.string.notify_call_merged_title, name, other.getRemoteName());
    }
    ((TextView) findViewById(R.id.callerName)).setText(name);
    showDuration((Chronometer) findViewById(R.id.callDuration), call);

    // Only the user's own hold of this call counts. Example: if this call is not held and
    // mHeldCallId is set, the status names the other call as on hold; with no second call the
    // status is empty.
    boolean held = call.hasHoldStatus(HoldStatus.HELD_USER);
    ((TextView) findViewById(R.id.callStatus)).setText(held ? getString(R.string.call_on_hold) :
        (other != null && mHeldCallId != Constants.NO_CALL) ?
            getString(R.string.call_other_on_hold, other.getRemoteName()) : "");
    holdButton.setOn(held);
    muteButton.setOn(call.isMuted());
    speakerButton.setOn(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

    boolean twoCalls = other != null;
    // Hold is hidden while the calls are merged. Swap and merge need a held second call, complete
    // transfer needs a second call in transfer mode, and add call is offered only while there is
    // no second call.
    show(holdButton, mButtonsHelper.isHoldAllowed() && mMergedCallId == Constants.NO_CALL);
    show(findViewById(R.id.swap_calls_wrapper), twoCalls && mHeldCallId != Constants.NO_CALL);
    show(findViewById(R.id.mergeCallsButton),
         twoCalls && mHeldCallId != Constants.NO_CALL && mButtonsHelper.isMergeAllowed());
    show(findViewById(R.id.completeTransferButton), twoCalls && mTransfer);
    show(findViewById(R.id.addTransferButton), !twoCalls && mButtonsHelper.isAddCallAllowed());
    // These checks ask the account interface again on every redraw.
    show(findViewById(R.id.switchButton), mButtonsHelper.isSwitchAllowed());
    show(findViewById(R.id.videoButton), mButtonsHelper.isVideoAllowed());
    // The More dialog offers only switch and video; with neither it would have no item.
    show(findViewById(R.id.moreButton),
         mButtonsHelper.isSwitchAllowed() || mButtonsHelper.isVideoAllowed());
    show(meetingButton, BrandingUtils.getInstance(this).isAccessionMeetingAllowed());
  }

  static void showDuration(Chronometer duration, TrackedCall call)
  {
    // The connect time is in the elapsedRealtime timebase, as the chronometer's base is.
    if (call.isConnected())
    {
      // Using the connect time as the base makes the chronometer count from the moment the call
      // connected.
      duration.setBase(call.getConnectTime());
      duration.start();
    }
    else
    {
      // For a call that is not yet connected, the base is now and the chronometer is stopped, so
      // it shows zero.
      duration.setBase(SystemClock.elapsedRealtime());
      duration.stop();
    }
  }

  private static void show(View view, boolean visible)
  {
    view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onVoipCallStatusChanged(int state, int duration, int callId)
  {
    // State 6 is disconnected; CallManager shows any call that remains.
    if (callId == mCallId && state == 6)
    {
      finish();
    }
    else if (callId == mCallId || callId == mHeldCallId || callId == mMergedCallId)
    {
      // Any other state of the current call, or any change to the held or merged call, redraws the
      // view.
      updateView();
    }
  }

  /**
   * Sends a call action for the call to AccessionService.
   */
  static void sendCallAction(Context context, int callId, String action, Intent extras)
  {
    // The extras intent itself is reused: its class and action are replaced and EXTRA_CALL_ID is
    // overwritten with callId, while any other extras pass through to the service.
    context.startService(extras.setClass(context, AccessionService.class)
        .setAction(action)
        .putExtra(Constants.EXTRA_CALL_ID, callId));
  }

  void onHoldClicked()
  {
    sLog.user("Hold clicked, on hold ", holdButton.isOn());
    // This asks for the opposite of the button's current state without flipping the button; the
    // button follows when updateView next reads the call's hold status.
    sendCallAction(this, mCallId, Constants.ACTION_CALL_HOLD,
                   new Intent().putExtra(Constants.EXTRA_CALL_HOLD, !holdButton.isOn()));
  }

  void onMuteClicked()
  {
    boolean mute = !muteButton.isOn();
    sLog.user("Mute clicked, muted ", mute);
    // The button flips at once; the next updateView sets it again from call.isMuted.
    muteButton.setOn(mute);
    sendCallAction(this, mCallId, Constants.ACTION_MUTE_CALL,
                   new Intent().putExtra(Constants.EXTRA_MUTE, mute));
  }

  void onSpeakerClicked()
  {
    speakerButton.setOn(toggleSpeaker(this));
  }

  static boolean toggleSpeaker(Context context)
  {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The speakerphone is flipped and the new state is returned, so the caller can set its own
    // button.
    boolean on = !audioManager.isSpeakerphoneOn();
    sLog.user("Speaker clicked, on ", on);
    audioManager.setSpeakerphoneOn(on);
    return on;
  }

  void onAudioRouteClicked()
  {
    toggleAudioRoute(this);
  }

  /**
   * Moves the call between the phone and a Bluetooth headset.
   */
  static void toggleAudioRoute(Context context)
  {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    boolean bluetooth = !audioManager.isBluetoothScoOn();
    sLog.user("Audio route clicked, Bluetooth ", bluetooth);
    // Whether SCO is on now decides the direction; both the SCO link and the SCO routing flag are
    // switched together.
    if (bluetooth)
    {
      audioManager.startBluetoothSco();
    }
    else
    {
      audioManager.stopBluetoothSco();
    }
    audioManager.setBluetoothScoOn(bluetooth);
  }

  void onMeetingClicked()
  {
    sLog.user("Meeting clicked");
    startActivity(new Intent(this, StandaloneMeetingActivity.class));
  }

  void onCloseButtonPressed()
  {
    // The call goes on; its notification brings this screen back.
    sLog.user("Close clicked");
    finish();
  }

  void onVideoClicked()
  {
    sLog.user("Video clicked");
    // The video screen gets the same call ID.
    startActivity(new Intent(this, InVideoActivity.class)
        .putExtra(Constants.EXTRA_CALL_ID, mCallId));
  }

  void onHangupClicked()
  {
    sLog.user("Hang up clicked");
    // The screen stays open until the disconnect broadcast reaches onVoipCallStatusChanged.
    sendCallAction(this, mCallId, Constants.ACTION_HANGUP, new Intent());
  }

  void onKeypadClicked()
  {
    showKeypad(this, true);
  }

  void onHideKeypadClicked(View view)
  {
    showKeypad(this, false);
  }

  static void showKeypad(Activity activity, boolean shown)
  {
    // The hide button shows together with the keypad and the keypad button shows without it, so
    // exactly one of the two toggles is visible.
    show(activity.findViewById(R.id.keypad), shown);
    show(activity.findViewById(R.id.hide_keypad_button), shown);
    show(activity.findViewById(R.id.keypadButton), !shown);
  }

  /**
   * Fills the keypad with its twelve keys. A key dials its tone on the call whose ID is the
   * keypad's tag, through the call's post-dial digits.
   */
  static void fillKeypad(final Activity activity, final ViewGroup keypad, int callId)
  {
    keypad.setTag(callId);
    // Each key is a final loop variable, so every listener keeps its own character.
    for (final char key : "123456789*0#".toCharArray())
    {
      Button button = new Button(activity);
      button.setText(String.valueOf(key));
      button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Because the tag is read at click time, a later readIntent moves the keys to the new
          // call. Example: key 5 on a keypad tagged 3 sets "5" as call 3's delayed digits, then
          // asks the service to continue post-dial on call 3.
          int id = (Integer) keypad.getTag();
          TrackedCall call = getCall(id);
          if (call != null)
          {
            call.setDelayedDigits(String.valueOf(key));
            sendCallAction(activity, id, Constants.ACTION_CONTINUE_POSTDIAL, new Intent());
          }
        }
      });
      keypad.addView(button);
    }
    // The keypad starts out hidden.
    showKeypad(activity, false);
  }

  void onCompleteTransferClicked()
  {
    sLog.user("Complete transfer clicked");
    // The held call's ID is sent along with the current one; merge passes the same pair.
    sendCallAction(this, mCallId, Constants.ACTION_ATTENDED_CALL_TRANSFER,
                   new Intent().putExtra(Constants.EXTRA_HELD_CALL_ID, mHeldCallId));
  }

  void onAddCallClicked()
  {
    sLog.user("Add call clicked");
    // This opens the contacts tab to pick the second call; onFavsClicked opens the same tab.
    startActivity(new Intent(this, MainActivity.class)
        .putExtra(Constants.EXTRA_TAB_TO_OPEN, TabEnum.CONTACTS));
  }

  void onMergeCallClicked()
  {
    sLog.user("Merge clicked");
    sendCallAction(this, mCallId, Constants.ACTION_MERGE_CALLS,
                   new Intent().putExtra(Constants.EXTRA_HELD_CALL_ID, mHeldCallId));
  }

  void onMoreClicked()
  {
    new InCallMoreDialogFragment().show(getFragmentManager(), "more");
  }

  void onSwapCall()
  {
    sLog.user("Swap clicked");
    // Switching to the held call holds this one.
    sendCallAction(this, mHeldCallId, Constants.ACTION_SWITCH_CALL, new Intent());
  }

  void onSwitchClicked()
  {
    // Carries on with the remote party on the phone's own mobile line.
    CallManager callManager = CallManager.getInstance();
    // The number is null when there is no CallManager or no number can be parsed, and then nothing
    // happens.
    String number = (callManager == null) ? null :
        new SIPURIParser(this, callManager.getRemoteUri(mCallId)).getNumber();
    sLog.user("Switch clicked ", number);
    if (number != null)
    {
      // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
      // call.
      startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }
  }

  void onFavsClicked()
  {
    sLog.user("Favorites clicked");
    startActivity(new Intent(this, MainActivity.class)
        .putExtra(Constants.EXTRA_TAB_TO_OPEN, TabEnum.CONTACTS));
  }
}
