package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.cysadex.call.CallManager;
import com.cysadex.call.RingToneInstaller;
import com.cysadex.call.SIPURIParser;
import com.cysadex.call.TrackedCall;
import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.frontend.IMHelper;

/**
 * Base of the lock screens shown for an incoming call: holds the call, shows the caller, plays the
 * ringer and lets the subclass decline the call. The screen goes away when the call ends before
 * it was handled.
 */
public abstract class AbstractAnswerCallLockScreen extends Activity implements VoipCallStatusTracker
{
  private static final Logger sLog = new Logger(AbstractAnswerCallLockScreen.class);

  public TrackedCall mCall;
  public boolean mCallHandled;
  public int mCallId;
  public Context mContext;

  /** The caller's number, or null when withheld. */
  String mNumber;
  MediaPlayer mRinger;
  private VoipCallStatusChangeReceiver mCallStateReceiver;

  /**
   * Declines the call, optionally to reply with a message.
   */
  abstract void declineCall(boolean rejectWithMessage);

  /**
   * Layout resource of this lock screen.
   */
  protected abstract int getLayout();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mContext = getApplicationContext();
    setContentView(getLayout());

    mCallId = getIntent().getIntExtra(Constants.EXTRA_CALL_ID, Constants.NO_CALL);
    mCall = InAudioCallActivity.getCall(mCallId);
    if (mCall != null)
    {
      SIPURIParser parser = new SIPURIParser(this, CallManager.getInstance().getRemoteUri(mCallId));
      mNumber = parser.getNumber();
      ((TextView) findViewById(R.id.callerName)).setText(mCall.getRemoteName());
      ((TextView) findViewById(R.id.callerNumber)).setText(
          parser.getDisplayName() != null ? mNumber : null);
    }
    else
    {
      sLog.info("Call ", mCallId, " has gone");
      finish();
    }

    mCallStateReceiver = new VoipCallStatusChangeReceiver(this);
    LocalBroadcastManager.getInstance(this).registerReceiver(mCallStateReceiver,
        new IntentFilter("com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE"));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallStateReceiver);
    super.onDestroy();
  }

  @Override
  public void onVoipCallStatusChanged(int state, int duration, int callId)
  {
    // State 6 is disconnected: the caller gave up, or the call was taken elsewhere.
    if (callId == mCallId && state == 6 && !mCallHandled)
    {
      onCancelled();
    }
  }

  /**
   * Called when the incoming call goes away before it was handled.
   */
  protected void onCancelled()
  {
    if (!isFinishing())
    {
      finish();
    }
  }

  /**
   * Shows the reply-with-message button when a message can be sent to the caller: chat (and with
   * it text messages) is enabled and the caller's number is known.
   */
  public void maybeShowRejectWithMessageButton(int buttonId)
  {
    View button = findViewById(buttonId);
    if (mNumber == null || !IMHelper.isIMEnabled(this))
    {
      button.setVisibility(View.GONE);
      return;
    }

    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        final String[] messages = getResources().getStringArray(R.array.call_reject_messages);
        new AlertDialog.Builder(AbstractAnswerCallLockScreen.this)
            .setTitle(R.string.call_reject_with_message)
            .setItems(messages, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                sLog.user("Reject with message ", which);
                mContext.startService(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
                                                 Uri.fromParts("smsto", mNumber, null),
                                                 mContext, AccessionService.class)
                    .putExtra(Intent.EXTRA_TEXT, messages[which]));
                declineCall(true);
              }
            })
            .show();
      }
    });
  }

  /**
   * Plays the branded ringtone, looping, until stopRinger.
   */
  public void startRinger()
  {
    if (mRinger != null || mCallHandled || isFinishing())
    {
      return;
    }

    Uri uri = RingToneInstaller.getRingToneUri(this);
    sLog.info("Start ringer ", uri);
    MediaPlayer ringer = new MediaPlayer();
    try
    {
      ringer.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
      ringer.setDataSource(this, uri);
      ringer.setLooping(true);
      ringer.prepare();
      ringer.start();
      mRinger = ringer;
    }
    catch (Exception e)
    {
      sLog.exception("Failed to play ringtone", e);
      ringer.release();
    }
  }

  /**
   * Stops the ringer; may be called repeatedly.
   */
  public void stopRinger(boolean immediately)
  {
    if (mRinger != null)
    {
      sLog.info("Stop ringer");
      mRinger.stop();
      mRinger.release();
      mRinger = null;
    }
  }
}
