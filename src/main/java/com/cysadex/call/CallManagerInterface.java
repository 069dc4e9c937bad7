/*
 * Declares what a call manager offers: acting on calls by int id or by intent, taking SIP call and
 * media state reports, tracking mobile calls and network test results, and marking or cancelling
 * call events across calls; it holds no state and fixes no call order itself.
 */
package com.cysadex.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

/**
 * The call actions and queries that the SIP side hands to the call manager.
 */
public interface CallManagerInterface
{
  void onDestroy();

  /**
   * Calls are keyed by the same int id that every per-call method here takes.
   */
  TrackedCall getCall(int callId);

  void makeCall(Intent intent);

  void onIncomingCall(Intent intent);

  void networkTestAllowed(boolean allow);

  void reject(int callId);

  void onCallState(int callId, int state, int sipStatus, int errorCode, Bundle rtpStats);

  void updateCallNotifications();

  void updateCurrentCall();

  void onMediaState(int callId, int state, int direction);

  void dropActiveCalls();

  void patchAllCalls();

  void switchToCall(int callId, boolean drop);

  List<TrackedCall> getCallList();

  void onMediaButton(KeyEvent event);

  void onContinuePostDial(Intent intent);

  void cancelAllCallsEvent(CallEvent event);

  void markCallEventHit(int callId, CallEvent callEvent);

  void markAllCallsEventHit(CallEvent callEvent, String event);

  void onCallConnected();

  void onCallDisconnected();

  /**
   * Both quality methods take the network test's prediction, where POOR means the test failed.
   */
  void onResultChanged(NetworkCallQuality callQuality);

  void onActiveCellCall();

  void onInactiveCellCall();

  void updateNetworkTestResult(NetworkCallQuality quality);

  boolean isActiveCall();

  int getActiveCallCount();

  boolean isIncomingCall();

  void hangupAllCalls();
}
