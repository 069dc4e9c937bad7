package com.cysadex.login.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Pre-login screen for the incoming/outgoing signup step.
 */
public class IncomingOutgoingSignupActivity extends Activity
{
  /**
   * Creates the intent that opens the signup screen, carrying the dynamic-link values.
   */
  public static Intent createIntent(Context context,
                                    String cdapId,
                                    String subscriber,
                                    String password)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Returns whether the signup screen must be shown before login.
   */
  public static boolean isSignupActivityRequired(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
