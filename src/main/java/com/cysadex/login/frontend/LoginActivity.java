package com.cysadex.login.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The login screen (number and password) that the account authenticator's flows end in.
 */
public class LoginActivity extends Activity
{
  /**
   * Creates the login intent for the given AccountManager options.
   */
  public static Intent createIntent(Context context, Bundle options)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
