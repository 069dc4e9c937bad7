package com.cysadex.call;

import android.content.Context;

/**
 * Questions about the device's own (mobile) telephony.
 */
public class NativeTelephonyUtils
{
  /**
   * @return whether the device can make mobile calls
   */
  public static boolean supportsTelephony(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
