package com.cysadex.call;

import android.content.Context;
import android.content.pm.PackageManager;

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
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }
}
