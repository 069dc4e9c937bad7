/*
 * Runs the incoming-call lock screen for a single call. onCreate wires the accept and decline drag
 * tracks: a completed accept drag answers the call, and a completed decline drag rejects it
 * through the service. While one track is being dragged the other is hidden, and it comes back if
 * the drag is cancelled. The ringer starts in onResume and is stopped on pause, cancellation,
 * destruction and either outcome, and both outcomes set mCallHandled.
 */
package com.cysadex.call.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.CompletionListener;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;

/**
 * Lock screen for an incoming call, with draggable tracks to accept or
 * decline it.
 */
public class SingleCallAnswerLockScreen extends AbstractAnswerCallLockScreen {

  /***** Fields *****/
  private static final Logger sLog = new Logger(SingleCallAnswerLockScreen.class);

  // Draggable tracks.
  private DragTrack acceptTrack;
  private DragTrack declineTrack;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When this returns true the rest of onCreate is skipped, so in that pass neither track is
    // looked up or given a listener.
    if (Utils.maybeForcePortraitOrientation(this)) {
      return;
    }

    this.acceptTrack = (DragTrack)findViewById(R.id.answerTrack);
    this.acceptTrack.setListener(new CompletionListener() {
      @Override
      public void onCompletion() {
        sLog.user("Accepted incoming call with ID ", mCallId);
        AnalyticsAgent.logEvent("Inc call accepted");
        // The call is marked handled before the ringer stops and before the call is answered.
        mCallHandled = true;

        // Stop the ringer.
        stopRinger(true);

        // Answer the call.
        if (mCall != null && mCall.answer() && !isFinishing()) {
          finish();
        }
      }
      @Override public void onStart() {
        declineTrack.setVisibility(View.INVISIBLE);
      }
      @Override public void onCancel() {
        declineTrack.setVisibility(View.VISIBLE);
      }
    });

    this.declineTrack = (DragTrack)findViewById(R.id.declineTrack);
    this.declineTrack.setListener(new CompletionListener() {
      @Override
      public void onCompletion() {
        sLog.user("Declined incoming call with ID ", mCallId);
        declineCall(false);
      }
      @Override public void onStart() {
        acceptTrack.setVisibility(View.INVISIBLE);
      }
      @Override public void onCancel() {
        acceptTrack.setVisibility(View.VISIBLE);
      }
    });

    maybeShowRejectWithMessageButton(R.id.rejectWithMessageButton);
  }

  @Override
  void declineCall(boolean rejectWithMessage) {
    AnalyticsAgent.logEvent(rejectWithMessage ?
                            "Inc call rejected with message" : "Inc call declined");
    mCallHandled = true;

    // Stop the ringer.
    stopRinger(true);
    mContext.startService(new Intent(mContext, AccessionService.class)
        .setAction("com.cysadex.cp.centraloffice.call.action.REJECT")
        .putExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", mCallId));

    // LocalBroadcastManager delivers only to receivers registered in this process, and the
    // broadcast is sent after the reject request has been handed to the service.
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
    Intent i = new Intent("com.cysadex.cp.centraloffice.pjsip.NoCallsInProgress");
    i.putExtra("com.cysadex.cp.centraloffice.pjsip.Rejecting", true);
    lbm.sendBroadcast(i);

    if (!isFinishing()) {
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    startRinger();
  }

  @Override
  protected void onPause() {
    // stopRinger can run more than once for one call, for example in onPause and then again in
    // onDestroy, and it is always called before the super method.
    stopRinger(true);
    super.onPause();
  }

  @Override
  protected void onCancelled() {
    sLog.info("onCancelled");
    stopRinger(true);
    super.onCancelled();
  }

  @Override
  protected void onDestroy() {
    stopRinger(true);
    super.onDestroy();
  }

  @Override
  protected int getLayout() {
    // This layout must provide the answerTrack and declineTrack ids, because onCreate casts both
    // views to DragTrack.
    return R.layout.single_call_answer_lock_screen;
  }
}
