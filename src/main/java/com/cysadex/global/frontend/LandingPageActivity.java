package com.cysadex.global.frontend;

import android.content.Context;
import android.content.Intent;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * The landing page: lets the user choose between logging in and joining a meeting.
 */
public class LandingPageActivity extends StartLoginActivity
{
  public LandingPageActivity()
  {
    super(Type.LANDING_PAGE);
  }

  /**
   * Creates the intent that opens the landing page, carrying the dynamic-link values.
   */
  public static Intent createIntent(Context context,
                                    String cdapId,
                                    String subscriber,
                                    String password)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
