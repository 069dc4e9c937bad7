package com.cysadex.call.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;

/**
 * A broadcast receiver for VoipCallStatus events
 */
public class VoipCallStatusChangeReceiver extends BroadcastReceiver {
  private static final Logger sLog = new Logger(VoipCallStatusChangeReceiver.class);

  private final VoipCallStatusTracker mVoipTracker;

  public VoipCallStatusChangeReceiver(VoipCallStatusTracker tracker) {
    mVoipTracker = tracker;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    sLog.debug("VoipCallStatusReceiver.onReceive");

    // Intents with any other action are ignored.
    if ("com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE".equals(intent.getAction())) {
      sLog.debug("Received broadcast that call state has changed");
      // A missing state defaults to disconnected, so an incomplete intent is treated
      // as a call ending. Duration and ID default to 0.
      int callState = intent.getIntExtra("com.cysadex.cp.centraloffice.pjsip.CALL_STATE", Constants.CALL_STATE_DISCONNECTED);
      int callDuration = intent.getIntExtra("com.cysadex.cp.centraloffice.pjsip.CALL_DURATION", 0);
      int callId = intent.getIntExtra("com.cysadex.cp.centraloffice.pjsip.CALL_ID", 0);
      mVoipTracker.onVoipCallStatusChanged(callState, callDuration, callId);
    }
  }

}
