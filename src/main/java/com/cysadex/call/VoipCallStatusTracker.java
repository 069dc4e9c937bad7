package com.cysadex.call;

/**
 * Told about VoIP call state changes by a VoipCallStatusChangeReceiver.
 */
public interface VoipCallStatusTracker
{
  /**
   * @param state the PJSIP call state (6 = disconnected)
   * @param duration the call duration
   * @param callId the call ID
   */
  void onVoipCallStatusChanged(int state, int duration, int callId);
}
