/*
 * Robolectric tests of the screens around login: the splash screen's routing, the app and carrier
 * terms, a login link, and the tutorial pages. setUp starts and binds the engine through
 * LoginActivityTest.startEngine, and tearDown stops it. The splash helper builds
 * SplashScreenActivity with a given intent, idles the engine and returns the first activity the
 * app started, and the tests then build that screen from the returned intent.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private EngineTestSupport mEngine;

  @Before
  public void setUp() throws Exception
  {
    // Uses LoginActivityTest's engine start, so both classes bind AccessionService the same way.
    mEngine = LoginActivityTest.startEngine();
  }

  @After
  public void tearDown()
  {
    mEngine.stop();
  }

  /** Launches the splash screen with the given intent and returns the screen it routes to. */
  private Intent splash(Intent intent) throws Exception
  {
    // The engine is idled after setup so work queued while routing finishes before the started
    // activity is read.
    Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
    mEngine.idle();
    // getNextStartedActivity removes and returns the oldest started intent, so callers get the
    // first screen the splash started.
    return shadowOf(mApp).getNextStartedActivity();
  }

  @Test
  public void splashSendsANewUserThroughTheAppAndCarrierTermsToLogin() throws Exception
  {
    // With no terms accepted and no account, the splash opens TermsActivity first.
    Intent terms = splash(new Intent(mApp, SplashScreenActivity.class));
    assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());

    // The service provider's EULA comes next.
    Files.write(new File(mApp.getFilesDir(), "cdap-eula-default.html").toPath(),
                "<p>Carrier terms</p>".getBytes(StandardCharsets.UTF_8));
    // The carrier terms shown next are read from the file just written in the app's files
    // directory.
    TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
    activity.findViewById(R.id.terms_accept).performClick();
    mEngine.idle();
    assertTrue(Constants.getBoolean(mApp, Constants.PREF_AGREED_EULA, false));
    Intent carrier = shadowOf(mApp).getNextStartedActivity();
    // Accepting the app terms sets PREF_AGREED_EULA and starts TermsActivity again, now with
    // ShowCarrierEula true.
    assertTrue(carrier.getBooleanExtra("ShowCarrierEula", false));
    activity = Robolectric.buildActivity(TermsActivity.class, carrier).setup().get();
    assertEquals("Carrier terms", ((TextView) activity.findViewById(R.id.terms_text)).getText().toString().trim());
    activity.findViewById(R.id.terms_accept).performClick();
    mEngine.idle();
    assertTrue(Constants.getBoolean(mApp, Constants.PREF_AGREED_CARRIER_EULA, false));
    // AccountManager.addAccount is waiting for the authenticator's login (see LoginActivityTest).
    Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
    // pendingAddFuture is a private static of Robolectric's ShadowAccountManager. A non-null value
    // shows the last acceptance called AccountManager.addAccount and is waiting for an answer.
    pending.setAccessible(true);
    assertNotNull(pending.get(null));
  }

  @Test
  public void aLoginLinkFillsInTheLoginScreen() throws Exception
  {
    Constants.putBoolean(mApp, Constants.PREF_AGREED_EULA, true);
    // The link's query carries the provider id, the subscriber number and the password that the
    // login screen is filled with.
    splash(new Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://login.example/?android_id=beta&subscriber=5550100&password=alice-pw")));

    // With no provider stored, the link's provider is stored and its branding fetched
    assertEquals("beta", Constants.getString(mApp, Constants.PREF_SERVICE_PROVIDER_ID, null));
    // The branding fetch runs off the main thread, so this polls the update time up to 500 times
    // at 10 ms each, about five seconds; a nonzero time means the fetch finished.
    for (int i = 0; i < 500 && Constants.getLong(mApp, Constants.PREF_LAST_CDAP_UPDATE_TIME, 0) == 0; i++)
    {
      Thread.sleep(10);
    }
    assertTrue(Constants.getLong(mApp, Constants.PREF_LAST_CDAP_UPDATE_TIME, 0) > 0);

    // The splash passed the link's number and password as addAccount options; createIntent builds
    // the login intent from those options, as the authenticator would.
    Bundle options = shadowOf(AccountManager.get(mApp)).getNextAddAccountOptions();
    LoginActivity login = Robolectric.buildActivity(
        LoginActivity.class, LoginActivity.createIntent(mApp, options)).setup().get();
    assertEquals("5550100", ((EditText) login.findViewById(R.id.login_number)).getText().toString());
    assertEquals("alice-pw", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
  }

  @Test
  public void splashSendsALoggedInUserToTheMainScreen() throws Exception
  {
    long mailboxId = mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    // As the login screen tells the engine.
    mEngine.send(new Intent(Constants.ACTION_CP_LOGGED_IN).putExtra(Constants.EXTRA_MAILBOX_ID, mailboxId));
    mEngine.idle();
    Constants.putBoolean(mApp, Constants.PREF_AGREED_EULA, true);
    // With these flags and the terms set, the splash routes straight to the main UI class instead
    // of the tutorial.
    Constants.putBoolean(mApp, "com.cysadex.cp.centraloffice.TutorialsDisplayed", true);
    Constants.putBoolean(mApp, "com.cysadex.cp.centraloffice.CellEntryDisplayed", true);

    Intent main = splash(new Intent(mApp, SplashScreenActivity.class));
    assertEquals(PrimaryUIManager.getMainUIClass(mApp).getName(), main.getComponent().getClassName());
    // The mailbox id passes through to the main screen under the MailboxId extra; the default of
    // -1 makes a missing extra fail the assert.
    assertEquals(mailboxId, main.getLongExtra("com.cysadex.cp.centraloffice.MailboxId", -1));
  }

  @Test
  public void theTutorialShowsItsPagesInOrderThenTheMainScreen() throws Exception
  {
    long mailboxId = mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    // IsAppInitialization true makes finishing the tutorial start the main UI, as checked at the
    // end.
    TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
        new Intent(mApp, TutorialActivity.class)
            .putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId)
            .putExtra("com.cysadex.cp.centraloffice.IsAppInitialization", true)).setup().get();

    assertEquals(mApp.getString(R.string.tutorial_welcome, mApp.getString(R.string.BRAND_NAME)),
                 ((TextView) tutorial.findViewById(R.id.tutorial_welcome_title)).getText().toString());
    // Each press of next shows one more page: after the welcome page come calls and then chat, and
    // a third press finishes the tutorial.
    for (int title : new int[] {R.string.tutorial_calls_title, R.string.tutorial_chat_title})
    {
      tutorial.findViewById(R.id.tutorial_next).performClick();
      mEngine.idle();
      assertEquals(mApp.getString(title),
                   ((TextView) tutorial.findViewById(R.id.tutorial_title)).getText().toString());
    }
    tutorial.findViewById(R.id.tutorial_next).performClick();
    assertTrue(tutorial.isFinishing());
    // Finishing records TutorialsDisplayed, the same flag the splash test sets to skip the
    // tutorial.
    assertTrue(Constants.getBoolean(mApp, "com.cysadex.cp.centraloffice.TutorialsDisplayed", false));
    assertEquals(PrimaryUIManager.getMainUIClass(mApp).getName(),
                 shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
  }
}
