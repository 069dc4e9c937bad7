package com.cysadex.util;

import android.content.Context;

/**
 * Tracks app start-ups to detect whether the app is being restarted in the background too often.
 */
public class StartupTracker
{
  public static void checkBackgroundStability(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
