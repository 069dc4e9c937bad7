package com.cysadex.call;

import android.content.Context;

/**
 * An event hit during a call (network loss, CPU overload, a change of the remote party's extra
 * identity) that CallManager records against calls and broadcasts to the call screens.
 */
public enum CallEvent
{
  CPU_BOUND(false, 5000, true),
  EXTRA_REMOTE_IDENTITY_CHANGE(false, 0, false),
  LOST_3G_CONNECTION(true, 0, true),
  LOST_WIFI_CONNECTION(true, 0, true);

  private final boolean mPersistent;
  private final long mGraceTimeInMillis;
  private final boolean mShowToast;

  CallEvent(boolean persistent, long graceTimeInMillis, boolean showToast)
  {
    mPersistent = persistent;
    mGraceTimeInMillis = graceTimeInMillis;
    mShowToast = showToast;
  }

  /**
   * @return whether the event stays shown until it is cancelled
   */
  public boolean isPersistent()
  {
    return mPersistent;
  }

  /**
   * @return the time in ms after a network outage during which this event is not marked
   */
  public long getGraceTimeInMillis()
  {
    return mGraceTimeInMillis;
  }

  /**
   * @return whether hitting this event is announced to the user
   */
  public boolean showToast(Context context)
  {
    return mShowToast;
  }
}
