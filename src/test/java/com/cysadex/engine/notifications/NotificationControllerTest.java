/*
 * Tests the notifications that EngineContext.createNotifications sets up. It sends the intents and
 * local broadcasts that drive them and reads what NotificationManager's shadow holds. Each
 * notification is looked up by its NotificationID ordinal. Evaluation runs on the shared
 * background thread and results arrive on the main looper, so idle drains both, in that order,
 * after each stimulus. dismiss replays a notification's delete intent as a broadcast, as Android
 * does when the user dismisses it.
 */
package com.cysadex.engine.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.EngineTestSupport;
import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.common.Constants;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.App;
import com.cysadex.settings.frontend.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The notifications as EngineContext.createNotifications sets them up: the trackers, the stickies
 * and the call state notifier.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest
{
  private EngineTestSupport mSupport;
  private EngineContext mEngine;
  private NotificationManager mManager;
  /**
   * The mailbox id from sign-in in setUp. Every send and kick in the tests uses it.
   */
  private long mAlice;

  @Before
  public void setUp() throws Exception
  {
    // The trackers' evaluation runs at once; its result is posted on the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    mSupport = EngineTestSupport.start();
    mEngine = new EngineContext(mSupport.app);
    mEngine.getDb().open();
    mEngine.getMailboxManager().onCreate(mEngine);
    NotificationChannelManager.createDefaultChannels(mEngine);
    // With no mailbox yet, this also clears the stickies left by an earlier test
    mEngine.createNotifications();
    mAlice = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mManager = (NotificationManager) mSupport.app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @After
  public void tearDown()
  {
    mEngine.onDestroy();
    mEngine.getMailboxManager().onDestroy();
    mEngine.getDb().close();
    mSupport.stop();
  }

  private void idle()
  {
    // Background first, so work it posts to the main looper is handled by the second idle.
    shadowOf(App.getInstance().getCommonBackgroundHandlerThread().getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Notification posted(NotificationID id)
  {
    // Notifications are posted with their NotificationID's ordinal as the id. Returns null when
    // none is showing under that id.
    return shadowOf(mManager).getNotification(id.ordinal());
  }

  private String title(NotificationID id)
  {
    return posted(id).extras.getString(Notification.EXTRA_TITLE);
  }

  private String text(NotificationID id)
  {
    return posted(id).extras.getString(Notification.EXTRA_TEXT);
  }

  /** Broadcasts what Android broadcasts when the notification is dismissed. */
  private void dismiss(NotificationID id)
  {
    // getSavedIntent unwraps the intent held by the deleteIntent PendingIntent, and broadcasting
    // it reaches whatever receiver handles the dismissal.
    mSupport.app.sendBroadcast(shadowOf(posted(id).deleteIntent).getSavedIntent());
    idle();
  }

  private void kick()
  {
    mEngine.getMailboxManager().kick(mAlice, 1026);
    idle();
  }

  @Test
  public void newMessagesShownUntilTheMailboxIsSeen()
  {
    kick();
    // After one kick, the title expects a count of two fetched messages and the text names the
    // latest sender.
    assertEquals("2 new messages", title(NotificationID.NEW_MESSAGES));
    assertEquals("Latest from 5550122", text(NotificationID.NEW_MESSAGES));

    // Dismissing marks the mailbox seen: the next check of the mailbox shows nothing new
    dismiss(NotificationID.NEW_MESSAGES);
    kick();
    assertNull(posted(NotificationID.NEW_MESSAGES));
  }

  @Test
  public void passwordNotificationShownAndCleared()
  {
    // The last argument false marks the expiry as not user driven. As the checks below show, true
    // posts nothing.
    PasswordIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, false);
    idle();
    assertEquals("Sign-in needed", title(NotificationID.ONGOING));
    // The controller keeps the very Notification object it posted, so the ongoing one can be read
    // back from it.
    assertSame(posted(NotificationID.ONGOING), mEngine.getNotificationController().getOngoingNotification());

    PasswordIntent.get().clear(mSupport.app, mAlice);
    idle();
    assertNull(posted(NotificationID.ONGOING));

    // A user-driven password expiry shows nothing
    PasswordIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, true);
    idle();
    assertNull(posted(NotificationID.ONGOING));

    // An account blocked in an earlier run of the app left its logout marked not user driven
    PasswordIntent.get().clear(mSupport.app, mAlice);
    // Writing the stored preference by hand stands in for that earlier run. With it false, a later
    // send again shows the notification.
    Constants.putBoolean(mSupport.app, "user_driven_logout", false);
    PasswordIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, false);
    idle();
    assertEquals("Sign-in needed", title(NotificationID.ONGOING));
  }

  @Test
  public void securityEmailNotificationOpensSettings() throws Exception
  {
    SecurityEmailIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE);
    idle();
    assertEquals("No security email address", title(NotificationID.ONGOING));
    PendingIntent tap = posted(NotificationID.ONGOING).contentIntent;
    // The tap target is checked through the PendingIntent's saved intent, by the class of its
    // component.
    assertEquals(SettingsActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

    // With a second mailbox the title names the mailbox
    mSupport.signIn(EngineTestSupport.BOB, EngineTestSupport.BOB_PASSWORD);
    SecurityEmailIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE);
    idle();
    // Once a second mailbox exists, the number 5550100 is added to the title in parentheses.
    assertEquals("No security email address (5550100)", title(NotificationID.ONGOING));
  }

  @Test
  public void missedCallsShownUntilDismissed()
  {
    MissedCallIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, "5550111");
    // Two calls give the count of 2, and the text names the later caller.
    MissedCallIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, "5550122");
    idle();
    assertEquals("2 missed calls", title(NotificationID.MISSED_CALLS));
    assertEquals("Last from 5550122", text(NotificationID.MISSED_CALLS));

    dismiss(NotificationID.MISSED_CALLS);
    // Dismissal clears the mailbox's stored missed-call trigger as well as the notification.
    assertNull(MissedCallIntent.get().triggered(mSupport.app, mAlice));
    assertNull(posted(NotificationID.MISSED_CALLS));
  }

  @Test
  public void callStateNotifierFollowsRegistrationAndCalls()
  {
    // Registered: nothing to show
    SoftphoneStatusIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, RegistrationState.ACTIVE);
    idle();
    assertNull(posted(NotificationID.CALL_STATE));

    SoftphoneStatusIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, RegistrationState.INACTIVE);
    idle();
    assertEquals("Not connected to the call server", text(NotificationID.CALL_STATE));

    Intent callState = new Intent(Constants.ACTION_BROADCAST_CALL_STATE);
    // The test expects call state 5 to show "Call in progress", and state 6, sent below while
    // registered, to clear the notification.
    callState.putExtra(Constants.EXTRA_CALL_STATE, 5);
    LocalBroadcastManager.getInstance(mSupport.app).sendBroadcast(callState);
    idle();
    assertEquals("Call in progress", text(NotificationID.CALL_STATE));

    // The call ends while registered again
    SoftphoneStatusIntent.get().send(mSupport.app, mAlice, EngineTestSupport.ALICE, RegistrationState.ACTIVE);
    callState.putExtra(Constants.EXTRA_CALL_STATE, 6);
    LocalBroadcastManager.getInstance(mSupport.app).sendBroadcast(callState);
    idle();
    assertNull(posted(NotificationID.CALL_STATE));
  }
}
