package com.cysadex.global.frontend;

import android.os.Bundle;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * The launcher screen: routes to login, the landing page or the main screen.
 */
public class SplashScreenActivity extends StartLoginActivity
{
  public SplashScreenActivity()
  {
    super(Type.SPLASHSCREEN);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A login link fills in the provider, number and password of the login that follows.
    if (getIntent().getData() != null)
    {
      fetchUrlParams(getIntent().getData());
    }
    launchNextActivity();
  }
}
