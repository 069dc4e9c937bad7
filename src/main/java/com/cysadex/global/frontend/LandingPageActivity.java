/*
 * Shows the landing page with three choices: log in, join a meeting, or find login details. Login
 * goes through StartLoginActivity's launchNextActivity routing, and the other two open their
 * activities through launchActivity. createIntent puts the dynamic-link id, subscriber and
 * password under the base class's dynamic-link keys.
 */
package com.cysadex.global.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.cp.centraloffice.R;
import com.cysadex.login.frontend.FindLoginDetailsActivity;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;

/**
 * The landing page: lets the user choose between logging in and joining a meeting.
 */
public class LandingPageActivity extends StartLoginActivity
{
  public LandingPageActivity()
  {
    // Type.LANDING_PAGE tells the shared StartLoginActivity base which screen it is running as.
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
    return new Intent(context, LandingPageActivity.class)
        .putExtra(DYNAMIC_LINK_ANDROID_ID_KEY, cdapId)
        .putExtra(DYNAMIC_LINK_SUBSCRIBER_KEY, subscriber)
        .putExtra(DYNAMIC_LINK_PASSWORD_KEY, password);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout must be set before the findViewById calls below, or they find no views.
    setContentView(R.layout.landing_page);

    // Logging in uses the base class's next-activity routing instead of naming a screen here.
    findViewById(R.id.landing_login).setOnClickListener(v -> launchNextActivity());
    findViewById(R.id.landing_join_meeting).setOnClickListener(
        v -> launchActivity(new Intent(this, StandaloneMeetingActivity.class)));
    findViewById(R.id.landing_find_login_details).setOnClickListener(
        v -> launchActivity(new Intent(this, FindLoginDetailsActivity.class)));
  }
}
