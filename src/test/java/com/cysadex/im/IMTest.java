/*
 * Drives the IM features end to end under Robolectric. An XMPP server process is started once for
 * the class, and each test signs Alice in through EngineTestSupport. Tests send action intents to
 * AccessionService and read the outcomes from a ResultReceiver queue or by polling IMProvider rows
 * until they appear. Bob connects directly with Smack to act as the remote party. Order matters:
 * setUp must store the server port before signing in, and tearDown must empty Bob's roster and log
 * Alice out so the next test starts with neither connected nor acquainted.
 */
package com.cysadex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMConversationActivity;
import com.cysadex.im.frontend.IMNewChatActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.util.CloseableUtils;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The IM jobs through AccessionService and IMIntentHandler, as Alice (5550100) signed in to the
 * app, against the Prosody stand-in that this class starts; Bob is a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class IMTest
{
  /**
   * Prefix of the IM actions the tests send; appending a verb such as "LOGIN" gives the full
   * intent action.
   */
  private static final String IM = "com.cysadex.cp.centraloffice.im.action.";

  /**
   * Shared by every test in the class; set by startProsody and ended by stopProsody.
   */
  private static Process sProsody;
  /**
   * Port the start script prints; it is copied into the IM server port preference before each
   * sign-in.
   */
  private static int sPort;

  private EngineTestSupport mSupport;
  /**
   * Each element is {ChatConnectionResult, Bundle} as pushed by the receiver that im() attaches.
   * Capacity is 20, so add throws IllegalStateException if more results pile up unread.
   */
  private final BlockingQueue<Object[]> mResults = new ArrayBlockingQueue<>(20);
  /**
   * Set by bob() so tearDown can empty his roster and disconnect; it stays null in tests that
   * never connect him.
   */
  private XMPPTCPConnection mBob;

  /** Starts stubs/prosody/start.sh on a free port and waits until it listens. */
  @BeforeClass
  public static void startProsody() throws Exception
  {
    // Merging stderr into stdout lets one reader scan everything the script prints.
    sProsody = new ProcessBuilder("bash", "stubs/prosody/start.sh").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(sProsody.getInputStream()));
    // Reads until a line of the form "prosody <port>" appears; for example "prosody 5222" sets
    // sPort to 5222. Output after that line is left unread.
    for (String line; (line = out.readLine()) != null; )
    {
      if (line.startsWith("prosody "))
      {
        sPort = Integer.parseInt(line.split(" ")[1]);
        return;
      }
    }
    // Reached only when the script's output ends without the port line, so the whole class fails
    // before any test runs.
    throw new IllegalStateException("Prosody did not start");
  }

  @AfterClass
  public static void stopProsody() throws Exception
  {
    // The wait below is capped at 10 seconds and its result is ignored, so a slow exit does not
    // fail the run.
    sProsody.destroy();
    sProsody.waitFor(10, TimeUnit.SECONDS);
  }

  @Before
  public void setUp() throws Exception
  {
    // Each test gets a fresh engine and app data.
    mSupport = EngineTestSupport.start();
    // Must come before signIn and bindService so that the IM login uses the port of this class's
    // server.
    Constants.putString(mSupport.app, Constants.PREF_IM_SERVER_PORT, String.valueOf(sPort));
    Constants.putBoolean(mSupport.app, Constants.PREF_IM_ENABLED, true);
    mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mSupport.bindService();
  }

  @After
  public void tearDown() throws Exception
  {
    // Bob is connected only by tests that call bob().
    if (mBob != null)
    {
      // The next test starts with Alice and Bob strangers on the server again
      for (org.jivesoftware.smack.RosterEntry entry : mBob.getRoster().getEntries())
      {
        mBob.getRoster().removeEntry(entry);
      }
      mBob.disconnect();
    }
    // Logging out through the service lets the engine close Alice's XMPP session before the
    // support harness is stopped.
    mSupport.send(new Intent(IM + "LOGOUT"));
    mSupport.idle();
    mSupport.stop();
    // FileProvider keeps each authority's roots for good, but every test has its own data folder
    java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
    // The cache field is private and static, so it is read reflectively with access checks off and
    // with a null instance; clearing it makes the next test resolve its own folder.
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
  }

  private Intent im(String action)
  {
    // Builds a service intent whose "receiver" extra reports back into mResults. The result code
    // is read as an ordinal of ChatConnectionResult, so a code outside its range throws on the
    // reporting thread instead of being queued.
    return new Intent(mSupport.app, AccessionService.class).setAction(action)
      .putExtra("receiver", new ResultReceiver(null)
      {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data)
        {
          // With a null handler, ResultReceiver runs this on the thread that sends the result, so
          // the queue is filled without involving the test's loopers.
          mResults.add(new Object[] { ChatConnectionResult.values()[resultCode], data });
        }
      });
  }

  private Object[] result() throws Exception
  {
    // Waits up to 10 seconds for the engine's answer, then fails with "no result".
    Object[] result = mResults.poll(10, TimeUnit.SECONDS);
    assertNotNull("no result", result);
    return result;
  }

  private void login() throws Exception
  {
    // Idling after the send runs the queued engine work that produces the login result.
    mSupport.send(im(IM + "LOGIN"));
    mSupport.idle();
    assertEquals(ChatConnectionResult.SUCCESS, result()[0]);
    assertTrue(mSupport.engine().getIMProcessor().isLoggedIn());
  }

  private XMPPTCPConnection bob() throws Exception
  {
    ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", sPort, "localhost");
    config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
    mBob = new XMPPTCPConnection(config);
    mBob.connect();
    // Logs in as "bob" with resource "test".
    mBob.login("bob", "bob-im", "test");
    return mBob;
  }

  /** Idles the engine until the query on the IM provider finds a row, and returns its first column. */
  private String awaitRow(final Uri uri, final String column, final String selection,
                          final String... args) throws Exception
  {
    return await(new Callable<String>()
    {
      @Override
      public String call()
      {
        Cursor cursor = mSupport.app.getContentResolver().query(uri, new String[] { column },
                                                                selection, args, null);
        try
        {
          // String.valueOf turns a null column into the text "null", so a matching row with a null
          // value still ends the wait. Only an empty result returns null and keeps polling.
          return cursor.moveToFirst() ? String.valueOf(cursor.getString(0)) : null;
        }
        finally
        {
          // The cursor is closed even when moveToFirst or getString throws.
          CloseableUtils.safeClose(cursor);
        }
      }
    });
  }

  private <T> T await(Callable<T> condition) throws Exception
  {
    // Makes up to 100 rounds of idle, check and 100 ms sleep, which is about 10 s plus idling
    // time, before it raises AssertionError. Idling first lets queued engine work run before each
    // check.
    for (int i = 0; i < 100; i++)
    {
      mSupport.idle();
      T value = condition.call();
      if (value != null)
      {
        return value;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("timed out");
  }

  @Test
  public void loginArmsTheKeepaliveWhichPingsAndAWrongPasswordLogsOut() throws Exception
  {
    login();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) mSupport.app.getSystemService(Context.ALARM_SERVICE));
    // Login must have scheduled an alarm whose PendingIntent carries the WAKE action; the action
    // is read from the saved intent of that PendingIntent.
    ShadowAlarmManager.ScheduledAlarm keepalive = alarms.peekNextScheduledAlarm();
    assertNotNull(keepalive);
    assertEquals(IM + "WAKE", shadowOf(keepalive.operation).getSavedIntent().getAction());

    // Clearing the list makes the next peek prove that WAKE scheduled a new alarm, rather than
    // finding the one left from login.
    alarms.getScheduledAlarms().clear();
    mSupport.send(new Intent(IM + "WAKE"));
    mSupport.idle();
    assertTrue(mSupport.engine().getIMProcessor().isLoggedIn());
    assertNotNull("re-armed after the ping", alarms.peekNextScheduledAlarm());

    // COMPLETE_LOGIN with a wrong "im_password" must report bad credentials and leave Alice logged
    // out.
    Intent wrong = im(IM + "COMPLETE_LOGIN").putExtra("im_password", "wrong");
    mSupport.send(wrong);
    mSupport.idle();
    assertEquals(ChatConnectionResult.ERROR_BAD_CREDENTIALS, result()[0]);
    assertFalse(mSupport.engine().getIMProcessor().isLoggedIn());
  }

  @Test
  public void rosterAddIsAnsweredAndMessagesAndChatStatesGoBothWays() throws Exception
  {
    login();
    XMPPTCPConnection bob = bob();
    final BlockingQueue<String> bobGot = new ArrayBlockingQueue<>(10);
    // Bob answers each subscribe request with subscribed, so Alice's roster add can complete.
    bob.addPacketListener(new PacketListener()
    {
      @Override
      public void processPacket(Packet packet) throws org.jivesoftware.smack.SmackException.NotConnectedException
      {
        // The PacketTypeFilter passes only Presence packets, so the cast holds.
        Presence request = (Presence) packet;
        if (request.getType() == Presence.Type.subscribe)
        {
          Presence answer = new Presence(Presence.Type.subscribed);
          answer.setTo(request.getFrom());
          mBob.sendPacket(answer);
        }
      }
    }, new PacketTypeFilter(Presence.class));
    // Bob's ChatStateManager is obtained before any chat exists, so his chats can carry the
    // composing state set further down.
    ChatStateManager.getInstance(bob);
    ChatManager.getInstanceFor(bob).addChatListener(new ChatManagerListener()
    {
      @Override
      public void chatCreated(Chat chat, boolean createdLocally)
      {
        chat.addMessageListener(new MessageListener()
        {
          @Override
          public void processMessage(Chat chat, Message message)
          {
            // Chat-state notifications carry no body, so only text messages are queued.
            if (message.getBody() != null)
            {
              bobGot.add(message.getBody());
            }
          }
        });
      }
    });

    mSupport.send(im(IM + "ADD_TO_ROSTER").putExtra("remote jid", "bob@localhost")
                    .putExtra("nickname", "Bob"));
    assertEquals(ChatConnectionResult.SUCCESS, result()[0]);
    // The type column stores the ordinal of RosterPacket.ItemType. Waiting for "to" means Bob's
    // subscribed answer has reached Alice and been written.
    awaitRow(IMProvider.ROSTER_CONTENT_URI, "name", "jid = ? AND type = ?", "bob@localhost",
             String.valueOf(org.jivesoftware.smack.packet.RosterPacket.ItemType.to.ordinal()));

    // remote jids is an array even for one recipient.
    mSupport.send(im(IM + "SEND_MESSAGE").putExtra("remote jids", new String[] { "bob@localhost" })
                    .putExtra(Intent.EXTRA_TEXT, "Hello Bob"));
    mSupport.idle();
    assertEquals(ChatConnectionResult.SUCCESS, result()[0]);
    assertEquals("Hello Bob", bobGot.poll(10, TimeUnit.SECONDS));
    Uri chat = IMUtils.getChatUriForConversation("bob@localhost");
    // The sent row is found by its text and must reach STATUS_SENT.
    assertEquals(String.valueOf(IMProvider.STATUS_SENT),
                 awaitRow(chat, "status", "text = ?", "Hello Bob"));

    Chat bobChat = ChatManager.getInstanceFor(bob).createChat("alice@localhost", null);
    ChatStateManager.getInstance(bob).setCurrentState(ChatState.composing, bobChat);
    // chat_state stores the ChatState ordinal. Bob's composing state must show on the conversation
    // row before any text arrives.
    awaitRow(IMProvider.CONVERSATIONS_CONTENT_URI, "_id", "conversation_id = ? AND chat_state = ?",
             "bob@localhost", String.valueOf(ChatState.composing.ordinal()));
    bobChat.sendMessage("Hi Alice");
    assertEquals(String.valueOf(IMProvider.DIRECTION_INCOMING),
                 awaitRow(chat, "direction", "text = ?", "Hi Alice"));
    // After one outgoing and one incoming message the count column reads "1".
    assertEquals("1", awaitRow(IMProvider.CONVERSATIONS_CONTENT_URI, "count",
                               "conversation_id = ?", "bob@localhost"));

    // The server's archive gives both messages back to a device that has lost them
    mSupport.app.getContentResolver().delete(IMProvider.MESSAGES_CONTENT_URI, null, null);
    // No result is read here; the check is that both messages come back with their directions.
    mSupport.send(im("com.cysadex.cp.centraloffice.imaction.QUERY_ARCHIVE"));
    assertEquals(String.valueOf(IMProvider.DIRECTION_OUTGOING),
                 awaitRow(chat, "direction", "text = ?", "Hello Bob"));
    assertEquals(String.valueOf(IMProvider.DIRECTION_INCOMING),
                 awaitRow(chat, "direction", "text = ?", "Hi Alice"));
  }

  @Test
  public void groupChatIsCreatedWithAnInviteeAndAFileTransferArrives() throws Exception
  {
    login();
    XMPPTCPConnection bob = bob();
    final BlockingQueue<String> invitations = new ArrayBlockingQueue<>(10);
    // The listener records the room address of each invitation Bob receives.
    MultiUserChat.addInvitationListener(bob, new InvitationListener()
    {
      @Override
      public void invitationReceived(org.jivesoftware.smack.XMPPConnection conn, String room,
                                     String inviter, String reason, String password,
                                     Message message)
      {
        invitations.add(room);
      }
    });

    mSupport.send(im(IM + "CREATE_GROUP_CHAT").putExtra("subject", "Plans"));
    mSupport.idle();
    Object[] created = result();
    assertEquals(ChatConnectionResult.SUCCESS, created[0]);
    // The created room's address comes back in the result Bundle under "conversation id".
    String room = ((Bundle) created[1]).getString("conversation id");
    // The room's row must carry the given subject and be marked as a group chat.
    assertEquals("Plans", awaitRow(IMProvider.CONVERSATIONS_CONTENT_URI, "subject",
                                   "conversation_id = ? AND is_group_chat = 1", room));

    mSupport.send(im(IM + "INVITE_GROUP_CHAT_PARTICIPANTS").putExtra("conversation id", room)
                    .putExtra("remote jids", new String[] { "bob@localhost" }));
    mSupport.idle();
    assertEquals(ChatConnectionResult.SUCCESS, result()[0]);
    // Bob's invitation must name the same room.
    assertEquals(room, invitations.poll(10, TimeUnit.SECONDS));

    File file = new File(mSupport.app.getCacheDir(), "notes.txt");
    Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
    // The file offer is addressed to Alice's full address including her resource, read from the
    // XMPP_RESOURCE_ID setting.
    String alice = "alice@localhost/" + Constants.getString(mSupport.app, Constants.XMPP_RESOURCE_ID);
    new org.jivesoftware.smackx.filetransfer.FileTransferManager(bob)
      .createOutgoingFileTransfer(alice).sendFile(file, "notes");
    // The incoming offer appears as a message row of the file-transfer item type; its _id is the
    // "item id" that RECEIVE_FILE takes.
    String itemId = awaitRow(IMProvider.MESSAGES_CONTENT_URI, "_id", "item_type = ?",
                             String.valueOf(IMProvider.ITEM_TYPE_FILE_TRANSFER));
    mSupport.send(im(IM + "RECEIVE_FILE").putExtra("item id", Long.parseLong(itemId)));
    mSupport.idle();
    assertEquals(ChatConnectionResult.SUCCESS, result()[0]);
    // Once the transfer row reaches complete, its path names the saved file, whose UTF-8 text must
    // match what Bob sent.
    String path = awaitRow(IMProvider.FILE_TRANSFERS_CONTENT_URI, "path", "status = ?",
                           String.valueOf(IMProvider.FT_STATUS_COMPLETE));
    assertEquals("file body", new String(Files.readAllBytes(new File(path).toPath()),
                                         StandardCharsets.UTF_8));
  }

  @Test
  public void smsOutIsMarkedByItsResultAndIncomingSmsLandInTheirConversations() throws Exception
  {
    login();
    // The address carries an "@sms" suffix; the shadow SmsManager must record the number without
    // it.
    mSupport.send(im(IM + "SEND_MESSAGE").putExtra("remote jids", new String[] { "5550199@sms" })
                    .putExtra("send_as", Constants.SEND_AS_SMS)
                    .putExtra(Intent.EXTRA_TEXT, "Text me"));
    mSupport.idle();
    assertEquals(ChatConnectionResult.SUCCESS, result()[0]);
    ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault())
      .getLastSentTextMessageParams();
    assertEquals("5550199", sms.getDestinationAddress());
    assertEquals("Text me", sms.getText());

    Uri chat = IMUtils.getChatUriForConversation("5550199@sms");
    // The row stays SENDING until the sent PendingIntent fires.
    assertEquals(String.valueOf(IMProvider.STATUS_SENDING), awaitRow(chat, "status", null));
    // Firing the sent PendingIntent with RESULT_OK makes the app start a service with
    // ON_NATIVE_SENT. Robolectric only records that start, so forwardStartedService hands it to
    // the engine.
    sms.getSentIntent().send(mSupport.app, Activity.RESULT_OK, null);
    mSupport.idle();
    forwardStartedService(IM + "ON_NATIVE_SENT");
    assertEquals(String.valueOf(IMProvider.STATUS_SENT), awaitRow(chat, "status", null));

    // An SMS-DELIVER PDU from +31641600986: "How are you?"
    byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
    // The PDU goes in a one-element "pdus" array with format "3gpp", the extras an SMS_DELIVER
    // broadcast carries.
    Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
      .putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
    mSupport.send(deliver);
    assertEquals("How are you?",
                 awaitRow(IMUtils.getChatUriForConversation("+31641600986@sms"), "text", null));

    // With SMS over SIP on, the SIP engine answers (not registered: 503) and the SMS fails
    Constants.putBoolean(mSupport.app, Constants.PREF_SMS_OVER_SIP, true);
    mSupport.send(im(IM + "SEND_MESSAGE").putExtra("remote jids", new String[] { "5550199@sms" })
                    .putExtra("send_as", Constants.SEND_AS_SMS)
                    .putExtra(Intent.EXTRA_TEXT, "Over SIP"));
    mSupport.idle();
    // The SIP engine's answer reaches the IM engine as a started ON_SIP_RESPONSE service, which
    // the test forwards by hand.
    forwardStartedService(IM + "ON_SIP_RESPONSE");
    assertEquals(String.valueOf(IMProvider.STATUS_FAILED),
                 awaitRow(chat, "status", "text = ?", "Over SIP"));
    // The incoming SIP SMS lands in a conversation keyed by the number from its sip response
    // target plus "@sms".
    mSupport.send(new Intent(IM + "INCOMING_SIP_SMS")
                    .putExtra("sms message", "Via SIP".getBytes(StandardCharsets.UTF_8))
                    .putExtra("sms response target", "sip:5550177@localhost")
                    .putExtra("sms in reply to", "call-1"));
    assertEquals("Via SIP",
                 awaitRow(IMUtils.getChatUriForConversation("5550177@sms"), "text", null));
  }

  @Test
  public void mmsOutIsMarkedSentByMmsSentAndAnMmsNotificationLandsInItsConversation() throws Exception
  {
    login();
    // Two SMS recipients and no send_as: the engine sends one MMS instead of texts.
    mSupport.send(im(IM + "SEND_MESSAGE")
                    .putExtra("remote jids", new String[] { "5550199@sms", "5550198@sms" })
                    .putExtra(Intent.EXTRA_TEXT, "Group text"));
    mSupport.idle();
    assertEquals(ChatConnectionResult.SUCCESS, result()[0]);
    ShadowSmsManager.SendMultimediaMessageParams mms =
      shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultimediaMessageParams();
    assertNotNull(mms);
    // The first file in the cache "mms" folder is parsed as the outgoing PDU, which must be a
    // SendReq with two To addresses.
    File sent = new File(mSupport.app.getCacheDir(), "mms").listFiles()[0];
    SendReq request = (SendReq) new PduParser(Files.readAllBytes(sent.toPath()), true).parse();
    assertEquals("one recipient each", 2, request.getTo().length);
    // The conversation id lists the recipients in ascending order with a comma, although they were
    // given in the other order.
    Uri chat = IMUtils.getChatUriForConversation("5550198@sms,5550199@sms");
    assertEquals(String.valueOf(Constants.SEND_AS_MMS), awaitRow(chat, "send_as", null));
    mms.getSentIntent().send(mSupport.app, Activity.RESULT_OK, null);
    mSupport.idle();
    // The app's MMS sent receiver answers with this started-service action, which must be
    // forwarded for the row to become SENT.
    forwardStartedService("com.klinker.android.messaging.MMS_SENT");
    assertEquals(String.valueOf(IMProvider.STATUS_SENT), awaitRow(chat, "status", null));

    // m-notification-ind from +15550199: transaction T1, class personal, 4096 bytes, expiry 1 day
    byte[] pdu = hex("8C8298543100" + "8D92" + "891580" + hexOf("+15550199/TYPE=PLMN") + "00" +
                     "8A80" + "8E021000" + "88058103015180" + "83" + hexOf("http://127.0.0.1/m1") + "00");
    // A WAP push deliver intent carries the raw PDU in "data". The conversation's attachment
    // column must hold the message location from the notification.
    mSupport.send(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).putExtra("data", pdu));
    assertEquals("http://127.0.0.1/m1",
                 awaitRow(IMUtils.getChatUriForConversation("+15550199@sms"), "attachment", null));
  }

  /** The main screen on its CHAT tab. */
  private Activity chatTab() throws Exception
  {
    // setup() takes the activity through create, start and resume, with the CHAT tab requested in
    // the intent.
    Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(mSupport.app, MainActivity.class)
      .putExtra(Constants.EXTRA_TAB_TO_OPEN, TabEnum.CHAT)).setup().get();
    mSupport.idle();
    return main;
  }

  private static ListView list(Fragment fragment)
  {
    // Both screens used here show their lists in a ListFragment, which the cast relies on.
    return ((ListFragment) fragment).getListView();
  }

  private void awaitList(ListView list, int count) throws Exception
  {
    // The callable returns true when the adapter has the expected count, and null to keep await
    // polling.
    await(() -> list.getAdapter().getCount() == count ? true : null);
  }

  private static String text(View row, int id)
  {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void bobsMessageIsListedOnTheChatTabOpensInItsConversationAndIsDeleted() throws Exception
  {
    login();
    // Bob's message is sent before the tab opens, so the list has to pick up the row written by
    // the engine.
    ChatManager.getInstanceFor(bob()).createChat("alice@localhost", null).sendMessage("Lunch at noon?");
    Activity main = chatTab();
    ListView list = list(main.getFragmentManager().findFragmentByTag("CHAT"));
    awaitList(list, 1);
    // With a null convertView the adapter inflates a fresh row to read from.
    View row = list.getAdapter().getView(0, null, list);
    // Bob's roster name where Alice's server roster has him, else his address
    assertTrue(text(row, R.id.chat_name).matches("(?i)bob.*"));
    assertEquals("Lunch at noon?", text(row, R.id.chat_text));
    assertEquals("1", text(row, R.id.chat_count));
    assertFalse(text(row, R.id.chat_date).isEmpty());

    // The click starts the conversation screen; its recorded intent is used to build that
    // activity.
    list.performItemClick(row, 0, 0);
    Activity chat = Robolectric.buildActivity(IMConversationActivity.class,
                                              shadowOf(main).getNextStartedActivity()).setup().get();
    ListView messages = (ListView) chat.findViewById(R.id.im_conversation_messages);
    // Column 1 of the message cursor holds the text.
    assertEquals("Lunch at noon?", ((Cursor) messages.getAdapter().getItem(0)).getString(1));

    // A real long-press supplies AdapterContextMenuInfo, so the menu item is given one for row 0.
    RoboMenuItem delete = new RoboMenuItem(R.id.chats_context_delete)
    {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo()
      {
        return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
      }
    };
    main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, delete);
    mSupport.pump(null);
    // Deleting the only conversation must empty the list.
    awaitList(list, 0);
  }

  @Test
  public void bobsRosterRequestIsAcceptedInTheNewChatPickerAndAnAttachmentForBobArrives() throws Exception
  {
    login();
    XMPPTCPConnection bob = bob();
    final BlockingQueue<Presence.Type> bobGot = new ArrayBlockingQueue<>(10);
    bob.addPacketListener(new PacketListener()
    {
      @Override
      public void processPacket(Packet packet) throws org.jivesoftware.smack.SmackException.NotConnectedException
      {
        // Every presence type Bob receives is queued for the loop below, and subscribe requests
        // are answered as before.
        bobGot.add(((Presence) packet).getType());
        if (((Presence) packet).getType() == Presence.Type.subscribe)
        {
          Presence answer = new Presence(Presence.Type.subscribed);
          answer.setTo(packet.getFrom());
          mBob.sendPacket(answer);
        }
      }
    }, new PacketTypeFilter(Presence.class));
    final File got = new File(mSupport.app.getCacheDir(), "got.txt");
    // A one-element array lets the listener hand the accepted transfer to the test thread.
    final IncomingFileTransfer[] in = new IncomingFileTransfer[1];
    new FileTransferManager(bob).addFileTransferListener(new FileTransferListener()
    {
      @Override
      public void fileTransferRequest(FileTransferRequest request)
      {
        try
        {
          (in[0] = request.accept()).recieveFile(got);
        }
        catch (Exception e)
        {
          // accept and receive throw checked exceptions, which the listener cannot declare.
          throw new IllegalStateException(e);
        }
      }
    });
    // Bob asks to subscribe to Alice; the engine must record this as a roster request row for him.
    bob.getRoster().createEntry("alice@localhost", "Alice", null);
    awaitRow(IMProvider.ROSTER_CONTENT_URI, "_id", "jid = ? AND status = ?", "bob@localhost",
             String.valueOf(IMProvider.ROSTER_STATUS_REQUEST));

    Activity main = chatTab();
    shadowOf(main).clickMenuItem(R.id.chats_new_chat);
    Activity picker = Robolectric.buildActivity(IMNewChatActivity.class,
                                                shadowOf(main).getNextStartedActivity()).setup().get();
    // The picker's list fragment sits in the activity's content view.
    ListView list = list(picker.getFragmentManager().findFragmentById(android.R.id.content));
    awaitList(list, 1);
    View row = list.getAdapter().getView(0, null, list);
    // A pending request shows the roster-request string in place of a message text.
    assertEquals(picker.getString(R.string.im_roster_request), text(row, R.id.chat_text));
    list.performItemClick(row, 0, 0);
    // Clicking the request row opens a dialog; its positive button accepts.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    mSupport.pump(null);
    Presence.Type type;
    // Drains Bob's presence queue until subscribed arrives; each poll waits 10 s, and a null fails
    // the test.
    do
    {
      type = bobGot.poll(10, TimeUnit.SECONDS);
      assertNotNull(type);
    }
    while (type != Presence.Type.subscribed);
    // Bob answers Alice's own request in turn: she sees him online
    awaitRow(IMProvider.ROSTER_CONTENT_URI, "_id", "jid = ? AND status = 0 AND presence = ?",
             "bob@localhost", String.valueOf(IMPresence.AVAILABLE));
    // once the picker has reloaded, Bob's row opens his conversation
    row = await(() -> {
      View bobRow = list.getAdapter().getView(0, null, list);
      return text(bobRow, R.id.chat_text).equals(picker.getString(R.string.im_roster_request)) ? null : bobRow;
    });
    list.performItemClick(row, 0, 0);
    Activity chat = Robolectric.buildActivity(IMConversationActivity.class,
                                              shadowOf(picker).getNextStartedActivity()).setup().get();
    File file = new File(mSupport.app.getCacheDir(), "menu.txt");
    Files.write(file.toPath(), "menu body".getBytes(StandardCharsets.UTF_8));
    // Attach starts an activity for result; answering it with the file's Uri stands for picking
    // that file.
    chat.findViewById(R.id.text_sender_attach).performClick();
    shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                                 Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    ((EditText) chat.findViewById(R.id.text_sender_entry)).setText("The menu");
    chat.findViewById(R.id.text_sender_send).performClick();
    mSupport.pump(null);
    // The listener has to have accepted the transfer and the transfer has to be done before the
    // file is read.
    await(() -> in[0] != null && in[0].isDone() ? true : null);
    assertEquals("menu body", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
  }

  /** Hands the next intent that the app started for the service with this action to it. */
  private void forwardStartedService(String action)
  {
    // getNextStartedService removes each intent it returns, so earlier starts with other actions
    // are consumed and dropped.
    Intent started;
    do
    {
      started = shadowOf(mSupport.app).getNextStartedService();
    }
    while (!action.equals(started.getAction()));
    mSupport.send(started);
  }

  /**
   * Writes each ASCII byte as two uppercase hex digits, so "AB" gives "4142".
   */
  private static String hexOf(String s)
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.US_ASCII))
    {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }

  private static byte[] hex(String s)
  {
    // Two characters make one byte, and an odd trailing character is ignored.
    byte[] bytes = new byte[s.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      // Parsing base 16 and then casting keeps the low eight bits, so "0A" gives 10 and "FF" gives
      // -1.
      bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
