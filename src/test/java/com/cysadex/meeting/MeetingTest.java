/*
 * Starts an engine with a signed-in mailbox, binds its service and delivers the logged-in intent.
 * It then selects a service provider and waits for branding retrieval, so that meetings are
 * allowed, and skips the first-run prompts. The tests open a meeting link through
 * SplashScreenActivity. They check AccessionMeetingSdk's current meeting against the refusal
 * reason a call gets through ACTION_CALL, and check that logout from MainActivity during a meeting
 * shows its dialog and keeps the account. tearDown ends any meeting before it stops the engine.
 */
package com.cysadex.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;

import com.cysadex.EngineTestSupport;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.main.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A meeting link through the splash screen and the engine, as CallManager and the main screen
 * then see the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest
{
  /**
   * Engine harness for each test, started in setUp and stopped in tearDown.
   */
  private EngineTestSupport mEngine;
  /**
   * Mailbox ID from signing in, carried on the logged-in intent and on MainActivity's intent.
   */
  private long mMailboxId;

  @Before
  public void setUp() throws Exception
  {
    mEngine = EngineTestSupport.start();
    mMailboxId = mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mEngine.bindService();
    mEngine.pump(new Intent(Constants.ACTION_CP_LOGGED_IN).putExtra(Constants.EXTRA_MAILBOX_ID, mMailboxId));
    // The branding of the provider chosen from the list (acme) allows meetings
    Constants.putString(mEngine.app, Constants.PREF_SERVICE_PROVIDER_ID, "acme");
    CDAPRetrieval.getInstance(mEngine.app).retrieveServiceProviderBranding(null);
    // Polls the last-update time every 20 ms, up to 500 times (about 10 seconds), and stops once
    // it is nonzero; on timeout setUp goes on without failing.
    for (int i = 0; i < 500 && Constants.getLong(mEngine.app, Constants.PREF_LAST_CDAP_UPDATE_TIME, 0) == 0; i++)
    {
      Thread.sleep(20);
    }
    // Terms accepted and the battery prompt answered, as after a first run.
    Constants.putBoolean(mEngine.app, Constants.PREF_AGREED_EULA, true);
    // The shadow PowerManager reports the app as exempt from battery optimizations.
    shadowOf((PowerManager) mEngine.app.getSystemService(Context.POWER_SERVICE))
      .setIgnoringBatteryOptimizations(mEngine.app.getPackageName(), true);
  }

  @After
  public void tearDown() throws Exception
  {
    // The meeting SDK outlives the service: leave no meeting behind.
    mEngine.pump(new Intent(Constants.ACTION_END_CURRENT_MEETING));
    mEngine.stop();
  }

  // Makes a call through AccessionService; returns CallManager's refusal reason, if any.
  private String call() throws Exception
  {
    // Each reason the receiver gets is added in order; toString gives "[Active meeting]" for one
    // refusal, "[]" when no result comes and "[null]" for a result without data.
    final List<String> reasons = new ArrayList<String>();
    mEngine.send(new Intent(Constants.ACTION_CALL)
        .putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101")
        .putExtra(Constants.EXTRA_RESULT_RECEIVER, new ResultReceiver(null)
        {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData)
          {
            reasons.add(resultData == null ? null : resultData.getString("reason"));
          }
        }));
    // Lets the call be handled so the receiver has run before the list is read.
    mEngine.idle();
    return reasons.toString();
  }

  private void openMeetingLink() throws Exception
  {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example/j/123456789"));
    // setup drives the splash screen through create, start and resume with the link as its intent.
    Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
    mEngine.pump(null);
  }

  @Test
  public void meetingLinkJoinsMeetingThatCallManagerSeesUntilItEnds() throws Exception
  {
    openMeetingLink();
    assertTrue(AccessionMeetingSdk.getInstance().isCurrentMeeting());
    // Exactly one result, refused because a meeting is current.
    assertEquals("[Active meeting]", call());

    mEngine.pump(new Intent(Constants.ACTION_END_CURRENT_MEETING));
    assertFalse(AccessionMeetingSdk.getInstance().isCurrentMeeting());
    // contains rather than equality: after the meeting ends, any other reason, or none, passes.
    assertFalse(call().contains("Active meeting"));
  }

  @Test
  public void logoutDuringAMeetingIsRefusedWithItsDialog() throws Exception
  {
    openMeetingLink();
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(mEngine.app, MainActivity.class).putExtra(Constants.EXTRA_MAILBOX_ID, mMailboxId))
      .setup().get();
    mEngine.idle();
    // Clicks the logout item in the shadow menu.
    shadowOf(main).clickMenuItem(R.id.main_menu_logout);
    mEngine.idle();

    assertEquals(mEngine.app.getString(R.string.meeting_in_progress_logout_title),
                 shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // One account of the app's type is still there, so the refused logout removed nothing.
    assertEquals(1, AccountManager.get(mEngine.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
  }
}
