/*
 * Robolectric tests that drive the app's account authenticator the way AccountManagerService
 * would, through the binder of AccountAuthenticatorService, and then the login screen the
 * authenticator answers with. The authenticator's replies land in mAnswer through the shared
 * mResponse stub, so each helper that calls the authenticator reads mAnswer right after the call,
 * and addAccount also clears it. Tests that reach the server first start the engine with
 * startEngine, and tearDown stops it. The login helper fills the fields, presses the button and
 * then polls the main looper until the button is enabled again. setUp nulls the authenticator's
 * static singletons so each test builds a new one on its own application.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.EngineTestSupport;
import com.cysadex.call.SipStore;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccountAuthenticatorService;
import com.cysadex.engine.AccountManagement;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.permissions.PermissionsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
  /**
   * JUnit makes a new instance of this class for each test, so this is the application Robolectric
   * set up for the test now running.
   */
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Last Bundle the authenticator handed to mResponse, or null when nothing has answered since
   * addAccount cleared it. onError turns an error into a Bundle holding only KEY_ERROR_MESSAGE, so
   * tests tell an error from a result by the keys present.
   */
  private Bundle mAnswer;
  /**
   * Null until a test calls startEngine; tearDown stops it only when set, so tests that never
   * reach the server skip the stop.
   */
  private EngineTestSupport mEngine;

  /**
   * Response passed to every direct authenticator call here. It runs in this process, so when the
   * authenticator answers at once, mAnswer is already set when the call returns; the login
   * screen's answer comes later, once the sign-in finishes.
   */
  private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub()
  {
    @Override
    public void onResult(Bundle value)
    {
      mAnswer = value;
    }

    @Override
    public void onRequestContinued()
    {
    }

    @Override
    public void onError(int errorCode, String errorMessage)
    {
      mAnswer = new Bundle();
      mAnswer.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
    }
  };

  @Before
  public void setUp() throws Exception
  {
    // What AccountManagerService holds when it calls an authenticator.
    shadowOf(mApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
    // The authenticator is a process-wide singleton holding the application of the test that made it.
    for (String field : new String[] {"sAccountAuthenticator", "sInstance"})
    {
      // The singleton is held in two static fields: sAccountAuthenticator on the service class and
      // sInstance on the service's first declared nested class. Both are nulled so the next bind
      // builds an authenticator on this test's application.
      Field f = (field.equals("sInstance") ? AccountAuthenticatorService.class.getDeclaredClasses()[0]
                                           : AccountAuthenticatorService.class).getDeclaredField(field);
      // The fields are private statics, hence setAccessible and the null target object in set.
      f.setAccessible(true);
      f.set(null, null);
    }
  }

  @After
  public void tearDown()
  {
    if (mEngine != null)
    {
      mEngine.stop();
    }
  }

  /** Starts the server stand-in and the engine, which bindService(AccessionService) then reaches. */
  static EngineTestSupport startEngine() throws Exception
  {
    EngineTestSupport engine = EngineTestSupport.start();
    engine.bindService();
    return engine;
  }

  /** Enters the number and password on the login screen that the intent opens and presses login. */
  private LoginActivity login(Intent intent, String number, String password) throws Exception
  {
    // setup() takes the activity through create, start and resume, so the views exist before the
    // fields are filled.
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    ((EditText) activity.findViewById(R.id.login_number)).setText(number);
    ((EditText) activity.findViewById(R.id.login_password)).setText(password);
    activity.findViewById(R.id.login_button).performClick();
    // The sign-in runs on its own thread and answers on the main looper.
    for (int i = 0; i < 300 && activity.findViewById(R.id.login_button).isEnabled() == false; i++)
    {
      // The wait relies on the button being disabled while the sign-in runs. It polls up to 300
      // times at 10 ms each, about three seconds, and leaves as soon as the button is enabled
      // again. If the click never disabled it, as when a field fails its check, the loop ends at
      // its first test.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // One more idle after the loop runs whatever was posted together with the re-enabling, such as
    // finishing the activity or showing the error view.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private Notification posted(NotificationID id)
  {
    // Looks the notification up with the enum's ordinal as its id, so it finds only a notification
    // posted under that ordinal.
    return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id.ordinal());
  }

  private Account[] accounts()
  {
    // Only accounts of the app's type are returned, so accounts()[0] in the tests is the account
    // the login added.
    return AccountManager.get(mApp).getAccountsByType(Constants.ACCOUNT_TYPE);
  }

  /** The authenticator as AccountManagerService reaches it, through the service's binder. */
  private static IAccountAuthenticator authenticator()
  {
    // asInterface on a Binder stub in the same process returns the stub itself, so calls reach the
    // authenticator directly with no parceling. setupService builds and creates the service on
    // each call before binding it with the authenticator action.
    return IAccountAuthenticator.Stub.asInterface(
        Robolectric.setupService(AccountAuthenticatorService.class)
            .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
  }

  /** AccountManager's addAccount for the app's type, as the system hands it to the authenticator. */
  private Intent addAccount(String authTokenType) throws Exception
  {
    // Null options and null required features mirror a plain AccountManager.addAccount for the
    // app's account type.
    authenticator().addAccount(mResponse, Constants.ACCOUNT_TYPE, authTokenType, null, null);
    // The answer carries the intent to start, and the tests below show it is LoginActivity with no
    // account and SplashScreenActivity once one exists. mAnswer is then cleared so later asserts
    // see only the login screen's own reply.
    Intent intent = mAnswer.getParcelable(AccountManager.KEY_INTENT);
    mAnswer = null;
    return intent;
  }

  @Test
  public void addAccountOpensLoginThenTheSplashScreenOnceThereIsAnAccount() throws Exception
  {
    assertEquals("com.cysadex.centraloffice.account", Constants.ACCOUNT_TYPE);
    // With no account stored, addAccount answers with LoginActivity; after addAccountExplicitly,
    // the same call answers with SplashScreenActivity instead.
    assertEquals(LoginActivity.class.getName(), addAccount(null).getComponent().getClassName());

    Account account = new Account("5550100", Constants.ACCOUNT_TYPE);
    AccountManager.get(mApp).addAccountExplicitly(account, "pw", null);
    assertEquals(SplashScreenActivity.class.getName(), addAccount(null).getComponent().getClassName());

    // Confirming the credentials opens the login screen on the account's number.
    mEngine = startEngine();
    // The answer is an intent for LoginActivity that carries the account, whose name the screen
    // puts into the number field.
    authenticator().confirmCredentials(mResponse, account, null);
    Intent confirm = mAnswer.getParcelable(AccountManager.KEY_INTENT);
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, confirm).setup().get();
    assertEquals("5550100", ((EditText) login.findViewById(R.id.login_number)).getText().toString());

    authenticator().getAuthTokenLabel(mResponse, "full");
    assertEquals(BrandingUtils.getInstance(mApp).getAccountTypeLabel(),
                 mAnswer.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
    // The feature is one the authenticator does not know. The default of true means a missing
    // KEY_BOOLEAN_RESULT would fail this assert, so it passes only on an explicit false.
    authenticator().hasFeatures(mResponse, account, new String[] {"any"});
    assertFalse(mAnswer.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
  }

  @Test
  public void goodLoginAddsTheAccountAndTheMailboxAndAnswersTheResponse() throws Exception
  {
    mEngine = startEngine();
    // Asking for the "full" token type, the login answers mResponse with the account name, the
    // account type, the password as the auth token, and the mailbox id.
    LoginActivity activity = login(addAccount("full"), EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);

    assertTrue(activity.isFinishing());
    assertEquals(EngineTestSupport.ALICE, accounts()[0].name);
    // The mailbox id comes back under the app's own extra key and has to equal the _id of the
    // engine's current mailbox row checked below.
    long mailboxId = mAnswer.getLong("com.cysadex.cp.centraloffice.MailboxId");
    assertEquals(EngineTestSupport.ALICE, mAnswer.getString(AccountManager.KEY_ACCOUNT_NAME));
    assertEquals(Constants.ACCOUNT_TYPE, mAnswer.getString(AccountManager.KEY_ACCOUNT_TYPE));
    assertEquals(EngineTestSupport.ALICE_PASSWORD, mAnswer.getString(AccountManager.KEY_AUTHTOKEN));
    ContentValues mailbox = mEngine.engine().getAccountInterface().getCurrentMailbox();
    assertEquals(mailboxId, (long) mailbox.getAsLong("_id"));
    assertEquals(EngineTestSupport.ALICE, mailbox.getAsString("number"));
    assertTrue(Constants.getBoolean(mApp, Constants.PREF_HAS_LOGGED_IN, false));
    // The engine, told of the login, takes the mailbox's SIP settings.
    Intent started;
    // Skips other services the login started until one with ACTION_CP_LOGGED_IN.
    // getNextStartedService removes each intent it returns and gives null once the queue is empty,
    // so a missing start ends this loop in an exception.
    while (!Constants.ACTION_CP_LOGGED_IN.equals((started = shadowOf(mApp).getNextStartedService()).getAction()))
    {
    }
    // Robolectric only records service starts, so the intent is handed to the engine through send
    // and idle. The engine then stores the mailbox's SIP settings, whose user name is checked
    // next.
    mEngine.send(started);
    mEngine.idle();
    assertEquals("5550100", SipStore.getInstance(mApp).getPPSData().mUserName);
  }

  @Test
  public void aNewUserIsAskedForThePermissionsAndAndroidSyncsTheAccount() throws Exception
  {
    mEngine = startEngine();
    login(addAccount(null), EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    // The login turns on automatic contacts sync for the account it adds.
    assertTrue(ContentResolver.getSyncAutomatically(accounts()[0], ContactsContract.AUTHORITY));

    // The main screen asks for what nothing granted yet; once granted, the engine watches the contacts
    Constants.putBoolean(mApp, Constants.PREF_AGREED_EULA, true);
    // The terms are marked accepted on the line above, as in MainActivityTest.setUp, before the
    // main screen opens on the contacts tab.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)
      .putExtra(Constants.EXTRA_TAB_TO_OPEN, TabEnum.CONTACTS)).setup().get();
    PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
    assertArrayEquals(PermissionsHelper.REQUIRED_PERMISSIONS, request.requestedPermissions);
    shadowOf(mApp).grantPermissions(request.requestedPermissions);
    // The results array holds four zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
    // requested permission reads as granted. The length of four has to match the number of entries
    // in REQUIRED_PERMISSIONS.
    main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[4]);
    // pump lets the engine act on the grant, after which exactly one observer is registered on the
    // contacts URI.
    mEngine.pump(null);
    assertEquals(1, shadowOf(mApp.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());

    // Android syncs the account: its new messages are posted and the inbox lists them all
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // AsyncTasks were set just above to run inline on the calling thread, so the notification and
    // the inbox data are done when sync returns.
    mEngine.sync(EngineTestSupport.ALICE);
    assertEquals("2 new messages", posted(NotificationID.NEW_MESSAGES).extras.getString(Notification.EXTRA_TITLE));
    main.findViewById(R.id.main_tab_inbox).performClick();
    mEngine.idle();
    // The inbox fragment is found by the tag INBOX, the TabEnum name; it lists three messages
    // while the notification counts two new ones.
    assertEquals(3, ((ListFragment) main.getFragmentManager().findFragmentByTag("INBOX")).getListAdapter().getCount());
  }

  /**
   * Android's part in AccountManager.confirmCredentials with an activity: the app's authenticator
   * is asked, and the login screen it answers with is started from the activity.
   */
  @Implements(AccountManager.class)
  public static class ConfirmingAccountManager extends ShadowAccountManager
  {
    /**
     * Calls the authenticator directly and starts, from the given activity, whatever intent it
     * answers with, as the system would. The callback and handler go unused, and null is returned
     * in place of a future.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options, Activity activity,
                                                              AccountManagerCallback<Bundle> callback, Handler handler)
    {
      try
      {
        // Errors and continue notices are dropped; only an answer carrying an intent has any
        // effect.
        authenticator().confirmCredentials(new IAccountAuthenticatorResponse.Stub()
        {
          @Override
          public void onResult(Bundle value)
          {
            // The login screen's own answer, once it is done, has no intent
            if (value.containsKey(AccountManager.KEY_INTENT))
            {
              activity.startActivity(value.getParcelable(AccountManager.KEY_INTENT));
            }
          }

          @Override
          public void onRequestContinued()
          {
          }

          @Override
          public void onError(int errorCode, String errorMessage)
          {
          }
        }, account, options);
      }
      catch (RemoteException e)
      {
        // RemoteException is checked and the overridden signature cannot throw it, so it is
        // rethrown unchecked.
        throw new IllegalStateException(e);
      }
      return null;
    }
  }

  @Test
  @Config(shadows = ConfirmingAccountManager.class)
  public void aStoredPasswordTheServerRefusesLeadsFromItsNotificationBackToLogin() throws Exception
  {
    mEngine = startEngine();
    // Signing in with the right password first creates the mailbox, whose stored password is then
    // replaced.
    mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    // The server's password differs from the stored one (changed since): it refuses the stored one
    MailboxDBAdapter db = new MailboxDBAdapter(mApp);
    db.open();
    // AccountManagement.signIn fetches the mailbox data from the server again, and storeMailbox
    // saves it with "old-pw", so the next sync sends a password the server refuses.
    db.storeMailbox(AccountManagement.signIn(mApp, EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD), "old-pw");
    db.close();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    mEngine.sync(EngineTestSupport.ALICE);
    // The refused password posts the ongoing notification, titled with the login notification
    // title.
    Notification posted = posted(NotificationID.ONGOING);
    assertEquals(mApp.getString(R.string.notification_login_title), posted.extras.getString(Notification.EXTRA_TITLE));

    // Its tap opens the splash screen, which sends the user to login on that number
    Constants.putBoolean(mApp, Constants.PREF_AGREED_EULA, true);
    // The notification's content intent is a PendingIntent; getSavedIntent gives the Intent inside
    // it, which the splash screen is started with.
    Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
    mEngine.idle();
    Intent started;
    // Skips other started activities until LoginActivity; the loop ends in an exception if the
    // queue empties first.
    while (!LoginActivity.class.getName().equals((started = shadowOf(mApp).getNextStartedActivity()).getComponent().getClassName()))
    {
    }
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    assertEquals(EngineTestSupport.ALICE, ((EditText) login.findViewById(R.id.login_number)).getText().toString());

    // Signing in there with the new password ends the request
    login(started, EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    // After the login with the current password, PasswordIntent has no triggered request left, so
    // triggered returns null.
    assertNull(PasswordIntent.get().triggered(mApp));
  }

  @Test
  public void wrongPasswordShowsTheErrorAndAddsNothing() throws Exception
  {
    mEngine = startEngine();
    // A refused password leaves no account, and because addAccount cleared mAnswer and the screen
    // sends no answer, mAnswer stays null.
    LoginActivity activity = login(addAccount(null), EngineTestSupport.ALICE, "wrong");

    TextView error = (TextView) activity.findViewById(R.id.login_error);
    assertEquals(View.VISIBLE, error.getVisibility());
    assertEquals(mApp.getString(R.string.login_error_refused), error.getText().toString());
    assertEquals(0, accounts().length);
    assertNull(mAnswer);
  }

  @Test
  public void anEmptyFieldShowsItsErrorAndSendsNothing() throws Exception
  {
    mEngine = startEngine();
    // A request to this address would end in the unreachable-server error.
    Constants.putString(mApp, Constants.PREF_OPERATOR_SERVER_URL, "http://127.0.0.1:1");
    Intent intent = addAccount(null);

    // Both logins reuse one addAccount intent, and each builds its own LoginActivity.
    LoginActivity activity = login(intent, "", "pw");
    // The empty number is marked with an EditText error on the screen itself, so the login
    // helper's wait ends at once.
    assertNotNull(((EditText) activity.findViewById(R.id.login_number)).getError());
    activity = login(intent, EngineTestSupport.BOB, "");
    assertNotNull(((EditText) activity.findViewById(R.id.login_password)).getError());
    // The server URL set above would turn any request that went out into the shared error view.
    // Waiting 200 ms and idling gives such a failure time to show, so a GONE error view means
    // nothing was sent.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, activity.findViewById(R.id.login_error).getVisibility());
    assertNull(mAnswer);
  }
}
