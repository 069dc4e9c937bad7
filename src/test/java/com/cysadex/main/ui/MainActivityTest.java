/*
 * Robolectric tests of MainActivity as the login flow starts it. In setUp, each test starts the
 * server and engine through EngineTestSupport, signs ALICE in, binds AccessionService and marks
 * the terms and the battery prompt as done. The start helper opens the screen with the mailbox id
 * and an optional tab and then idles the engine. The started and startedService helpers drain
 * Robolectric's queues of started intents until one matches, so each call uses up the starts it
 * skips. The tests cover tab choice, critical log upload, the dialog for a mailbox with no tabs,
 * logout, the return-to-call bar, the captive portal check, call pull and PrimaryUIManager's
 * choice of main UI class.
 */
package com.cysadex.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.cysadex.EngineTestSupport;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.calljump.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagement;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.global.App;
import com.cysadex.global.frontend.MainTabHelper;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;
import com.cysadex.settings.frontend.SendLogActivity;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;
import com.cysadex.vm.frontend.CaptivePortalChecker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The main screen as login starts it: a signed-in mailbox of the operator server stand-in and
 * AccessionService bound through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  private EngineTestSupport mSupport;
  /**
   * Mailbox id from signIn in setUp, passed to each started screen and compared with the ids the
   * screen sends on.
   */
  private long mMailboxId;

  @Before
  public void setUp() throws Exception
  {
    mSupport = EngineTestSupport.start();
    mMailboxId = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mSupport.bindService();
    // Terms accepted and the battery prompt answered, as after a first run.
    Constants.putBoolean(mSupport.app, Constants.PREF_AGREED_EULA, true);
    shadowOf((PowerManager) mSupport.app.getSystemService(Context.POWER_SERVICE))
      .setIgnoringBatteryOptimizations(mSupport.app.getPackageName(), true);
  }

  @After
  public void tearDown()
  {
    mSupport.stop();
  }

  /** Starts the main screen as StartLoginActivity.launchMailboxOrTutorials does. */
  private ActivityController<MainActivity> start(TabEnum tab) throws Exception
  {
    Intent intent = new Intent(mSupport.app, MainActivity.class)
      .putExtra("com.cysadex.cp.centraloffice.MailboxId", mMailboxId);
    // With no tab extra the screen picks its own tab; opensTheTabOfTheExtraElseTheTabLeftLast
    // relies on this to see the last tab reopened.
    if (tab != null)
    {
      intent.putExtra("com.cysadex.cp.centraloffice.TabId", tab);
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // The engine is idled so work queued during setup is done before the test looks at the screen.
    mSupport.idle();
    return controller;
  }

  private static boolean shows(MainActivity activity, TabEnum tab)
  {
    // A tab shows when the fragment in the content container is the same object as the one tagged
    // with the tab's enum name.
    return activity.getFragmentManager().findFragmentById(R.id.main_tab_content)
           == activity.getFragmentManager().findFragmentByTag(tab.name());
  }

  /** The next started activity of the given class (others started meanwhile are skipped). */
  private Intent started(Class<?> type)
  {
    // Each call to getNextStartedActivity removes an intent, so non-matching ones are gone for
    // later calls; intents with no component are passed over, and null means the queue ran out.
    for (Intent intent; (intent = shadowOf(mSupport.app).getNextStartedActivity()) != null; )
    {
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
      {
        return intent;
      }
    }
    return null;
  }

  /** The next service start with the given action (others started meanwhile are skipped). */
  private Intent startedService(String action)
  {
    // Same draining as started, matched on the service intent's action.
    for (Intent intent; (intent = shadowOf(mSupport.app).getNextStartedService()) != null; )
    {
      if (action.equals(intent.getAction()))
      {
        return intent;
      }
    }
    return null;
  }

  @Test
  public void opensTheTabOfTheExtraElseTheTabLeftLast() throws Exception
  {
    ActivityController<MainActivity> controller = start(TabEnum.CONTACTS);
    MainActivity activity = controller.get();
    assertTrue(shows(activity, TabEnum.CONTACTS));
    activity.findViewById(R.id.main_tab_inbox).performClick();
    mSupport.idle();
    assertTrue(shows(activity, TabEnum.INBOX));

    // A sync of the account fetches the mailbox's messages (and its contacts): the inbox lists them
    mSupport.sync(EngineTestSupport.ALICE);
    ListFragment inbox = (ListFragment) activity.getFragmentManager().findFragmentByTag("INBOX");
    // Three messages are listed after the sync, with no extra idle needed before reading the
    // adapter.
    assertEquals(3, inbox.getListAdapter().getCount());

    // After destroying the screen, a new one started with no tab extra has to reopen INBOX, the
    // tab last shown.
    controller.pause().stop().destroy();
    assertTrue(shows(start(null).get(), TabEnum.INBOX));
  }

  @Test
  public void withNoServiceProviderStoredTheMainScreenStaysSignedIn() throws Exception
  {
    MainActivity activity = start(TabEnum.CONTACTS).get();
    // Time for a branding poll, had one been sent, to answer
    Thread.sleep(500);
    mSupport.idle();

    // Mailbox data still present and the screen not finishing show that no sign-out followed.
    assertNotNull(mSupport.engine().getAccountInterface().getMailboxData(mMailboxId));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void aCriticalErrorIsUploadedAndOpensSendLog() throws Exception
  {
    // The critical error is logged before the screen starts; the start uploads it and opens
    // SendLogActivity marked critical.
    new Logger(MainActivityTest.class).critical("Test failure");

    start(TabEnum.CONTACTS);

    // Uploaded logs are named starting with the account number and a dash, and exactly one such
    // file is expected.
    File[] logs = mSupport.server.uploads().listFiles((dir, name) -> name.startsWith(EngineTestSupport.ALICE + "-"));
    assertEquals(1, logs.length);
    Intent sendLog = started(SendLogActivity.class);
    assertTrue(sendLog.getBooleanExtra("extra.is_critical_error", false));
  }

  @Test
  public void aMailboxWithNoTabsGetsTheAppNotAllowedDialog() throws Exception
  {
    // Neither IM nor VoIP for this mailbox
    Constants.putBoolean(mSupport.app, Constants.PREF_IM_ENABLED, false);
    // The server's sign-in answer is stored with cos_voip false, so with IM also turned off the
    // mailbox has no tab to show.
    JSONObject answer = AccountManagement.signIn(mSupport.app, EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    MailboxDBAdapter db = new MailboxDBAdapter(mSupport.app);
    db.open();
    db.storeMailbox(answer.put("cos_voip", false), EngineTestSupport.ALICE_PASSWORD);
    db.close();

    ActivityController<MainActivity> controller = start(null);
    // Turned while the dialog shows: the new screen shows it once
    controller.recreate();
    mSupport.idle();
    // Counting the dialog fragments on the recreated screen checks that it did not add a second
    // dialog next to the restored one.
    assertEquals(1, controller.get().getFragmentManager().getFragments().stream()
                              .filter(f -> f instanceof MainTabHelper.AppNotAllowedDialogFragment).count());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(mSupport.app.getString(R.string.ERROR_NOT_CONFIGURED_TITLE), shadowOf(dialog).getTitle().toString());

    // OK removes the account and starts again from the splash screen
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    mSupport.idle();
    assertEquals(0, AccountManager.get(mSupport.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    // After OK removes the account, the splash screen is started with ForceAddAccount true.
    assertTrue(started(SplashScreenActivity.class).getBooleanExtra("com.cysadex.cp.centraloffice.ForceAddAccount", false));
  }

  @Test
  public void logoutLogsOutAndReturnsToTheSplashScreen() throws Exception
  {
    MainActivity activity = start(TabEnum.CONTACTS).get();
    shadowOf(activity).clickMenuItem(R.id.main_menu_logout);
    mSupport.idle();

    // Logout removes the mailbox data and the account, sends ACTION_LOGOUT to the service,
    // finishes the screen and starts the splash screen.
    assertNull(mSupport.engine().getAccountInterface().getMailboxData(mMailboxId));
    assertEquals(0, AccountManager.get(mSupport.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    assertNotNull(startedService(Constants.ACTION_LOGOUT));
    assertTrue(activity.isFinishing());
    assertNotNull(started(SplashScreenActivity.class));
  }

  @Test
  public void theReturnToCallBarShowsWhileACallIsUp() throws Exception
  {
    MainActivity activity = start(TabEnum.CONTACTS).get();
    View bar = activity.findViewById(R.id.return_to_call_bar);
    assertEquals(View.GONE, bar.getVisibility());

    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mSupport.app);
    // Call state arrives by local broadcast: CONFIRMED shows the bar, and DISCONNECTED below hides
    // it again.
    broadcasts.sendBroadcast(new Intent(Constants.ACTION_BROADCAST_CALL_STATE)
                               .putExtra(Constants.EXTRA_CALL_STATE, Constants.CALL_STATE_CONFIRMED));
    mSupport.idle();
    assertEquals(View.VISIBLE, bar.getVisibility());
    bar.performClick();
    // A tap on the bar starts the service with ACTION_RETURN_TO_CALL.
    assertNotNull(startedService(Constants.ACTION_RETURN_TO_CALL));

    broadcasts.sendBroadcast(new Intent(Constants.ACTION_BROADCAST_CALL_STATE)
                               .putExtra(Constants.EXTRA_CALL_STATE, Constants.CALL_STATE_DISCONNECTED));
    mSupport.idle();
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void launchedFromTheCaptivePortalNotificationChecksTheNetwork() throws Exception
  {
    // The stand-in's check answers 204: the network is open
    assertEquals(mSupport.app.getString(R.string.captive_portal_connected), captivePortalCheck());

    // Anything else is a sign-in page in the way
    Constants.putString(mSupport.app, CaptivePortalChecker.PREF_CAPTIVE_PORTAL_CHECK_URL,
                        mSupport.server.baseUrl() + "/login");
    // The check URL now points at the test server's /login path, whose answer is not 204.
    assertEquals(mSupport.app.getString(R.string.captive_portal_sign_in), captivePortalCheck());
  }

  /** Starts the main screen as the captive portal notification does; returns the check's toast. */
  private String captivePortalCheck() throws Exception
  {
    // Toasts from the previous check are cleared so the count below starts at zero.
    ShadowToast.reset();
    Intent intent = new Intent(mSupport.app, MainActivity.class).putExtra("captive_portal", true)
      .putExtra("com.cysadex.cp.centraloffice.TabId", TabEnum.CONTACTS);
    Robolectric.buildActivity(MainActivity.class, intent).setup();
    // The check runs off the main thread, so this polls up to 300 times at 10 ms each, about three
    // seconds, until two toasts have shown, then returns the text of the latest.
    for (int i = 0; i < 300 && ShadowToast.shownToastCount() < 2; i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void aPulledCallIsCalledThroughMakeCall() throws Exception
  {
    // pullCall starts CallPullActivity for the CallStatus; its screen shows the first value as the
    // party.
    PrimaryUIManager.pullCall(start(TabEnum.CONTACTS).get(), mMailboxId, new CallStatus("5550101", "*11"));
    CallPullActivity pull = Robolectric.buildActivity(CallPullActivity.class, started(CallPullActivity.class)).setup().get();
    assertEquals(pull.getString(R.string.call_pull_party, "5550101"),
                 ((TextView) pull.findViewById(R.id.call_pull_party)).getText().toString());

    pull.findViewById(R.id.call_pull_button).performClick();
    // The pull button starts MakeCallActivity dialing the CallStatus's second value, with the
    // mailbox id passed along.
    Intent call = started(MakeCallActivity.class);
    assertEquals("*11", call.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
    assertEquals(mMailboxId, call.getLongExtra(Constants.EXTRA_MAILBOX_ID, 0));
  }

  @Test
  public void theMainUIClassIsSettingsForVoWiFiOnlyThenMeetingThenMain() throws Exception
  {
    Context context = mSupport.app;
    // With no flags the main UI is MainActivity; the standalone meeting preference switches it to
    // StandaloneMeetingActivity.
    assertEquals(MainActivity.class, PrimaryUIManager.getMainUIClass(context));
    Constants.putBoolean(context, Constants.PREF_STANDALONE_MEETING, true);
    assertEquals(StandaloneMeetingActivity.class, PrimaryUIManager.getMainUIClass(context));

    // A VoWiFi-only build (R.bool.vowifi_only_client) wins over the meeting preference
    final Resources resources = context.getResources();
    // App.sInstance is swapped for an App whose Resources answer true for vowifi_only_client and
    // fall back to the real resources for every other boolean id.
    Field instance = App.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    Object app = instance.get(null);
    instance.set(null, new App()
    {
      @Override
      public Resources getResources()
      {
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration())
        {
          @Override
          public boolean getBoolean(int id)
          {
            return id == R.bool.vowifi_only_client || super.getBoolean(id);
          }
        };
      }
    });
    try
    {
      assertEquals(StandaloneSettingsActivity.class, PrimaryUIManager.getMainUIClass(context));
    }
    finally
    {
      // The finally restores the saved instance even when the assert fails, so the replacement
      // does not reach later tests in the same process.
      instance.set(null, app);
    }
  }
}
