package com.cysadex.login.frontend;

import android.app.Activity;
import android.content.Context;

/**
 * Shows the app terms or the carrier terms (EULA) for the user to accept.
 */
public class TermsActivity extends Activity
{
  /**
   * Returns whether the current app terms still need to be accepted.
   */
  public static boolean isAppTermsActivityRequired(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Returns whether the current carrier terms still need to be accepted.
   */
  public static boolean isCarrierTermsActivityRequired(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
