package com.cysadex.global.frontend;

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
}
