package com.cysadex.call.frontend;

import android.app.Activity;
import android.content.Context;

import com.cysadex.call.TrackedCall;

/**
 * Base of the lock screens shown for an incoming call: holds the call, plays the ringer and lets
 * the subclass decline the call.
 */
public abstract class AbstractAnswerCallLockScreen extends Activity
{
  public TrackedCall mCall;
  public boolean mCallHandled;
  public int mCallId;
  public Context mContext;

  /**
   * Declines the call, optionally to reply with a message.
   */
  abstract void declineCall(boolean rejectWithMessage);

  /**
   * Layout resource of this lock screen.
   */
  protected abstract int getLayout();

  /**
   * Called when the incoming call goes away before it was handled.
   */
  protected void onCancelled()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void maybeShowRejectWithMessageButton(int buttonId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void startRinger()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Stops the ringer; may be called repeatedly.
   */
  public void stopRinger(boolean immediately)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
