package com.cysadex.call;

import android.content.Intent;

import com.cysadex.engine.EngineContext;

/**
 * Runs on the SIP looper: registers through PJSUA with the SipStore/PPS settings and hands every
 * call action to the call manager.
 */
public class SipManager
{
  /**
   * Made by EngineContext.createSipManager.
   */
  public SipManager(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Called when the first call is tracked; pairs with exitCall().
   */
  public void enterCall()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Called when the last tracked call has gone.
   */
  public void exitCall()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isPrimary()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isVideoAllowed()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void makeCall(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onAccountRemoved(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onAttendedCallTransfer(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onBackgroundCall(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onCallHold(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onCallState(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onCommPortalLogin(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onConnectivityChange(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onContinuePostDial(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onForegroundCall(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onGetPPSConfig()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onHangup(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onHangupAllCalls()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onIncomingCall(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onMediaButton(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onMediaState(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onMergeCalls(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onMute(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onRegState(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onRegisterRequest(int delay)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onReject(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onResolveCalls(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onReturnToCall(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onSwitchToCall(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onTransportConnected(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onTransportFailed()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @param clearPpsData false keeps the PPS data, true clears it
   */
  public void onUnregisterRequest(boolean clearPpsData)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onUserNotPresent()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onUserPresent()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
