package com.cysadex.call;

import android.content.Context;

import com.cysadex.cp.centraloffice.R;

/**
 * Hold status of a tracked call: active, active in a three-way call, or held (by the VoIP side, by
 * the user, by the user while in the background, or for a mobile call).
 */
public enum HoldStatus
{
  ACTIVE(false, 0),
  ACTIVE_THREE_WAY(false, 0),
  HELD_VOIP(true, 0),
  HELD_USER(true, 0),
  HELD_USER_BACKGROUND(true, 0),
  HELD_CELL(true, R.string.held_cell_toast);

  private final boolean mHeld;
  private final int mToastResId;

  HoldStatus(boolean held, int toastResId)
  {
    mHeld = held;
    mToastResId = toastResId;
  }

  /**
   * @return whether the call is on hold
   */
  public boolean isHeld()
  {
    return mHeld;
  }

  /**
   * @return the text to show when a call enters this status, or null for none
   */
  public String getToastString(Context context)
  {
    return (mToastResId == 0) ? null : context.getString(mToastResId);
  }
}
