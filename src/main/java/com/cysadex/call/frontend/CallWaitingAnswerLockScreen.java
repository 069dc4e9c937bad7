/*
 * Shows a second incoming call over an ongoing one and turns the user's drag into a call action
 * sent through InAudioCallActivity.sendCallAction. There are two DragTracks, accept and decline,
 * and each hides the other while it is being dragged. Completing either one marks the call handled
 * before the action is sent, so a later disconnect broadcast for it is no longer treated as a
 * cancellation, and then the screen closes.
 */
package com.cysadex.call.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysadex.call.CompletionListener;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

/**
 * Lock screen for a second incoming call while another call is in progress. No ringer plays:
 * CallManager plays the call waiting tone. Answering switches to the new call, which holds the
 * other one.
 */
public class CallWaitingAnswerLockScreen extends AbstractAnswerCallLockScreen
{
  private static final Logger sLog = new Logger(CallWaitingAnswerLockScreen.class);

  private DragTrack mAcceptTrack;
  private DragTrack mDeclineTrack;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mAcceptTrack = (DragTrack) findViewById(R.id.answerTrack);
    mDeclineTrack = (DragTrack) findViewById(R.id.declineTrack);
    // Accepting sends the switch action with the waiting call's own ID, not the ongoing call's ID.
    mAcceptTrack.setListener(new TrackListener(mDeclineTrack)
    {
      @Override
      public void onCompletion()
      {
        sLog.user("Accepted waiting call with ID ", mCallId);
        mCallHandled = true;
        InAudioCallActivity.sendCallAction(mContext, mCallId, Constants.ACTION_SWITCH_CALL,
                                           new Intent());
        finish();
      }
    });
    mDeclineTrack.setListener(new TrackListener(mAcceptTrack)
    {
      @Override
      public void onCompletion()
      {
        sLog.user("Declined waiting call with ID ", mCallId);
        declineCall(false);
      }
    });

    // Picking a message from this button ends in declineCall(true).
    maybeShowRejectWithMessageButton(R.id.rejectWithMessageButton);
  }

  /**
   * Hides the other track while this one is dragged.
   */
  private abstract static class TrackListener implements CompletionListener
  {
    private final View mOther;

    TrackListener(View other)
    {
      mOther = other;
    }

    @Override
    public void onStart()
    {
      // Hiding the other track stops both tracks from being dragged at once; it stays hidden after
      // a completion because the screen then finishes.
      mOther.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCancel()
    {
      mOther.setVisibility(View.VISIBLE);
    }
  }

  @Override
  void declineCall(boolean rejectWithMessage)
  {
    // This is set before the action is sent, so onVoipCallStatusChanged ignores this call's own
    // disconnect.
    mCallHandled = true;
    // The same reject action goes out whether or not a message reply was chosen; the base class
    // starts the message before calling here.
    InAudioCallActivity.sendCallAction(mContext, mCallId, Constants.ACTION_REJECT, new Intent());
    if (!isFinishing())
    {
      finish();
    }
  }

  @Override
  protected int getLayout()
  {
    return R.layout.call_waiting_answer_lock_screen;
  }
}
