package com.cysadex.login.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;

/**
 * Pre-login screen for the incoming/outgoing signup step: a VoWiFi-only client's calls, both
 * ways, go over Wi-Fi; the user agrees to that once before login.
 */
public class IncomingOutgoingSignupActivity extends StartLoginActivity
{
  public IncomingOutgoingSignupActivity()
  {
    super(Type.POST_CDAP);
  }

  /**
   * Creates the intent that opens the signup screen, carrying the dynamic-link values.
   */
  public static Intent createIntent(Context context,
                                    String cdapId,
                                    String subscriber,
                                    String password)
  {
    return new Intent(context, IncomingOutgoingSignupActivity.class)
        .putExtra(DYNAMIC_LINK_ANDROID_ID_KEY, cdapId)
        .putExtra(DYNAMIC_LINK_SUBSCRIBER_KEY, subscriber)
        .putExtra(DYNAMIC_LINK_PASSWORD_KEY, password);
  }

  /**
   * Returns whether the signup screen must be shown before login.
   */
  public static boolean isSignupActivityRequired(Context context)
  {
    return BrandingUtils.isVoWiFiOnlyClient() &&
           !Constants.getBoolean(context, Constants.PREF_AGREED_SIGNUP, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.signup);

    ((TextView) findViewById(R.id.signup_text)).setText(
        getString(R.string.signup_text, mBrandingUtils.getName()));
    findViewById(R.id.signup_continue).setOnClickListener(v -> {
      Constants.putBoolean(this, Constants.PREF_AGREED_SIGNUP, true);
      launchNextActivity();
    });
  }
}
