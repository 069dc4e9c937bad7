package com.cysadex.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class Environment
{
  /**
   * Return if the app is running prior to Marshmallow
   */
  public static boolean priorToMarshmallow()
  {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
  }

  /**
   * Return the file provider uri of a file
   */
  public static Uri fileProviderUri(Context context, File file)
  {
    // The authority must match the FileProvider authority declared for the app, or getUriForFile
    // throws IllegalArgumentException.
    return  FileProvider.getUriForFile(context,
                                       "com.cysadex.cp.centraloffice.fp",
                                       file);
  }

  // Whether the app is running on an emulator
  private static final boolean sIsEmulator = Build.PRODUCT.startsWith("sdk")
      || Build.PRODUCT.startsWith("google_sdk")
      || Build.MODEL.startsWith("sdk")
      || Build.MODEL.startsWith("google_sdk");

  /**
   * Returns whether the app is running on an emulator
   */
  public static boolean isEmulator() {
    // The value is computed once at class load. "google_sdk" does not start with "sdk", so both
    // prefixes are checked.
    return sIsEmulator;
  }
}
