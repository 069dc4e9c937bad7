/*
 * Drives AccessionService through EngineTestSupport and checks where it routes intents and what it
 * does when a permission is denied. The routing test pauses the SIP and IM loopers so that
 * dispatched intents pile up as messages. It then reads each queue by reflection to see which
 * handler got each action, and in what order. System broadcasts pass through the manifest receiver
 * first, and the service intent they start is handed on to the service by hand. A final sync
 * intent checks that a mailbox fetch reaches the database.
 */
package com.cysadex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Telephony;
import android.view.KeyEvent;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.global.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AccessionService as Android runs it: each routed intent reaches its handler, and a revoked
 * permission logs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessionServiceTest
{
  /**
   * Started in setUp and stopped in tearDown, so each test gets a fresh engine environment.
   */
  private EngineTestSupport mSupport;

  @Before
  public void setUp() throws Exception
  {
    mSupport = EngineTestSupport.start();
  }

  @After
  public void tearDown()
  {
    mSupport.stop();
  }

  /**
   * Takes the intents queued on a paused looper, then lets a background one run again.
   *
   * @return their actions, each prefixed with its handler's class name
   */
  private static List<String> take(Looper looper) throws Exception
  {
    // MessageQueue has no public way to list pending messages, so its private head field and each
    // message's next link are read by reflection.
    Field head = MessageQueue.class.getDeclaredField("mMessages");
    Field next = Message.class.getDeclaredField("next");
    head.setAccessible(true);
    next.setAccessible(true);
    List<String> actions = new ArrayList<>();
    Set<Handler> handlers = new HashSet<>();
    for (Message m = (Message) head.get(looper.getQueue()); m != null; m = (Message) next.get(m))
    {
      if (m.obj instanceof Intent)
      {
        // Only messages carrying an Intent count. Each entry is the handler's simple class name, a
        // space and the action, such as "SipIntentHandler android.net.conn.CONNECTIVITY_CHANGE".
        actions.add(m.getTarget().getClass().getSimpleName() + " " + ((Intent) m.obj).getAction());
        handlers.add(m.getTarget());
      }
    }
    for (Handler handler : handlers)
    {
      // Removes every message of each handler seen, so the collected intents are not processed
      // once the looper runs again.
      handler.removeCallbacksAndMessages(null);
    }
    // Only the background loopers the test paused are unpaused. The main looper is left as it is.
    if (looper != Looper.getMainLooper())
    {
      shadowOf(looper).unPause();
    }
    return actions;
  }

  /** Broadcasts as the system does and hands what the manifest receiver starts to the service. */
  private void broadcast(Intent intent)
  {
    mSupport.app.sendBroadcast(intent);
    // Idling the main looper delivers the broadcast to the manifest receiver. The shadow only
    // records the service start that follows, so that intent is passed to the service here.
    shadowOf(Looper.getMainLooper()).idle();
    mSupport.send(shadowOf(mSupport.app).getNextStartedService());
  }

  @Test
  public void eachRoutedIntentReachesItsHandler() throws Exception
  {
    long alice = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    Constants.putBoolean(mSupport.app, Constants.PREF_IM_ENABLED, true);
    mSupport.startService();
    EngineContext engine = mSupport.engine();
    // While these loopers are paused, the handlers cannot consume the intents, so take can still
    // list them afterwards.
    shadowOf(engine.getSipLooper()).pause();
    shadowOf(engine.getImLooper()).pause();
    // Forgets the service starts from sign-in and start-up, so each getNextStartedService in
    // broadcast returns the start that broadcast caused.
    shadowOf(mSupport.app).clearStartedServices();

    broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    broadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION));
    broadcast(new Intent("com.klinker.android.messaging.MMS_SENT"));
    // These are sent straight to the service and skip the receiver.
    for (String action : new String[] {"com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE",
                                       "com.cysadex.cp.centraloffice.call.action.REGISTER",
                                       Constants.ACTION_ACCOUNT_REMOVED,
                                       "android.intent.action.USER_PRESENT",
                                       Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION,
                                       "com.cysadex.cp.centraloffice.im.action.LOGIN",
                                       "android.intent.action.RESPOND_VIA_MESSAGE",
                                       Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED,
                                       Constants.TOGGLE_SMS_SIP_CAPABILITY_ACTION,
                                       "com.cysadex.cp.centraloffice.meeting.action.END"})
    {
      mSupport.send(new Intent(action));
    }

    // CONNECTIVITY_CHANGE and USER_PRESENT appear in both the SIP and the IM lists, so one intent
    // is expected to reach both handlers. Each list keeps the order in which the intents were
    // sent.
    assertEquals(List.of("SipIntentHandler android.intent.action.MEDIA_BUTTON",
                         "SipIntentHandler android.net.conn.CONNECTIVITY_CHANGE",
                         "SipIntentHandler com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE",
                         "SipIntentHandler com.cysadex.cp.centraloffice.call.action.REGISTER",
                         "SipIntentHandler " + Constants.ACTION_ACCOUNT_REMOVED,
                         "SipIntentHandler android.intent.action.USER_PRESENT",
                         "SipIntentHandler " + Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED,
                         "SipIntentHandler " + Constants.TOGGLE_SMS_SIP_CAPABILITY_ACTION),
                 take(engine.getSipLooper()));
    assertEquals(List.of("IMIntentHandler android.net.conn.CONNECTIVITY_CHANGE",
                         "IMIntentHandler " + Telephony.Sms.Intents.SMS_DELIVER_ACTION,
                         "IMIntentHandler com.klinker.android.messaging.MMS_SENT",
                         "IMIntentHandler android.intent.action.USER_PRESENT",
                         "IMIntentHandler " + Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION,
                         "IMIntentHandler com.cysadex.cp.centraloffice.im.action.LOGIN",
                         "IMIntentHandler android.intent.action.RESPOND_VIA_MESSAGE"),
                 take(engine.getImLooper()));
    // The meeting handler's intent is queued on the main looper, whose queue is read the same way.
    assertEquals(List.of("AccessionMeetingIntentHandler com.cysadex.cp.centraloffice.meeting.action.END"),
                 take(Looper.getMainLooper()));

    // A sync of the account's messages kicks its mailbox, which fetches them from the server
    mSupport.send(new Intent(Constants.SYNC_ACCOUNT_MESSAGES_ACTION)
                    .putExtra(Constants.EXTRA_MAILBOX_NUMBER, EngineTestSupport.ALICE));
    // The fetch runs on the shared background thread. Idling its looper finishes the fetch before
    // the unseen messages are counted.
    shadowOf(App.getInstance().getCommonBackgroundHandlerThread().getLooper()).idle();
    Cursor messages = engine.getDb().getUnseenMessages(alice);
    assertEquals(2, messages.getCount());
    messages.close();
  }

  @Test
  public void revokedPermissionLogsOut() throws Exception
  {
    long alice = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    // Denied before the service starts, so the service finds RECORD_AUDIO missing when it comes
    // up.
    shadowOf(mSupport.app).denyPermissions(Manifest.permission.RECORD_AUDIO);

    mSupport.startService();

    // A forced logout is expected to drop the stored mailbox and the system account, and to post
    // the logged-out notification under its enum ordinal.
    assertNull(mSupport.engine().getAccountInterface().getMailboxData(alice));
    assertEquals(0, AccountManager.get(mSupport.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    NotificationManager notifications = mSupport.app.getSystemService(NotificationManager.class);
    assertNotNull(shadowOf(notifications).getNotification(NotificationID.PERMISSIONS_LOGGED_OUT.ordinal()));
  }
}
