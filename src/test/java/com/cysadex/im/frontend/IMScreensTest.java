/*
 * Checks the IM screens without a live server. Rows are inserted straight into IMProvider, the
 * activities are built with Robolectric, and what the screens ask of the engine is read from the
 * service intents they start. waitFor runs both the app's shared background looper and the main
 * looper so list and picture loads finish. Pausing the background looper holds picture loads while
 * a row is reused or a screen is destroyed. A PhotoProvider registered under the contacts
 * authority serves one contact photo.
 */
package com.cysadex.im.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.global.App;
import com.cysadex.im.IMProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * The IM screens as the app starts them, as Alice (alice@localhost) signed in, over IMProvider
 * rows written as the IM engine writes them; what they ask of the engine is read from the
 * services they start.
 */
@RunWith(RobolectricTestRunner.class)
public class IMScreensTest
{
  /**
   * Same action prefix the IM engine's services receive.
   */
  private static final String IM = "com.cysadex.cp.centraloffice.im.action.";

  private EngineTestSupport mSupport;

  @Before
  public void setUp() throws Exception
  {
    mSupport = EngineTestSupport.start();
    mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mSupport.bindService();
  }

  @After
  public void tearDown()
  {
    mSupport.stop();
  }

  /** A roster row as IMProcessor.upsertRoster writes it; type 3 is RosterPacket.ItemType.both. */
  private void roster(String jid, String name, int entryType, Integer type, Long contactId)
  {
    // Rows without an explicit status are plain entries, not pending requests.
    roster(jid, name, entryType, type, contactId, IMProvider.ROSTER_STATUS_NONE);
  }

  private void roster(String jid, String name, int entryType, Integer type, Long contactId,
                      int status)
  {
    // type and contactId may be null, and ContentValues then stores a null column.
    ContentValues values = new ContentValues();
    values.put("status", status);
    values.put("jid", jid);
    values.put("name", name);
    values.put("entry_type", entryType);
    values.put("type", type);
    values.put("contact_id", contactId);
    mSupport.app.getContentResolver().insert(IMProvider.ROSTER_CONTENT_URI, values);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // Makes up to 200 rounds that each idle the background looper and then the main one and sleep
    // 10 ms. The final assertTrue fails the test if the condition never held.
    for (int i = 0; i < 200 && !condition.call(); i++)
    {
      shadowOf(App.getInstance().getCommonBackgroundHandlerThread().getLooper()).idle();
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.call());
  }

  private static View row(ListView list, int position)
  {
    return list.getAdapter().getView(position, null, list);
  }

  private static String name(ListView list, int position)
  {
    return ((TextView) row(list, position).findViewById(R.id.chat_name)).getText().toString();
  }

  /** The next service intent with this action that the screens started, or null. */
  private Intent started(String action)
  {
    // Intents with other actions are removed as the search passes them, so a later call cannot
    // find them; the order of starts therefore matters.
    for (Intent i; (i = shadowOf(mSupport.app).getNextStartedService()) != null; )
    {
      if (action.equals(i.getAction()))
      {
        return i;
      }
    }
    return null;
  }

  private ListView newChatList() throws Exception
  {
    // Built without an intent, as when the picker opens on its own.
    Activity activity = Robolectric.buildActivity(IMNewChatActivity.class).setup().get();
    IMNewChatFragment fragment = (IMNewChatFragment)
      activity.getFragmentManager().findFragmentById(android.R.id.content);
    return fragment.getListView();
  }

  @Test
  public void newChatListsRosterAndNarrowsOnTypedText() throws Exception
  {
    roster("bob@localhost", "Bob", IMProvider.ENTRY_TYPE_CONTACT, 3, null);
    roster("carol@localhost", "Carol", IMProvider.ENTRY_TYPE_BG_CONTACT, 3, null);
    roster("alice@localhost", "Alice", IMProvider.ENTRY_TYPE_SELF, 3, null);
    roster("dave@localhost", "Dave", IMProvider.ENTRY_TYPE_CONTACT, null, null);
    roster("erin@localhost", "Erin", IMProvider.ENTRY_TYPE_CONTACT, 3, null,
           IMProvider.ROSTER_STATUS_REQUEST);
    // Only three of the five rows are listed: the self row and Dave's row with no type are left
    // out, and Erin's pending request comes third.
    final ListView list = newChatList();
    waitFor(() -> list.getAdapter().getCount() == 3);
    assertEquals("Bob", name(list, 0));
    assertEquals("Carol", name(list, 1));

    // Erin's roster request is answered from her row
    list.performItemClick(row(list, 2), 2, 0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent answer = started(IM + "SEND_ROSTER_RESPONSE");
    assertEquals("erin@localhost", answer.getStringExtra(Constants.EXTRA_REMOTE_JID));
    assertTrue(answer.getBooleanExtra(Constants.EXTRA_RESPONSE, false));

    // The search field lives in the list's parent view, not inside the list.
    EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.newChatSearchEntry);
    // "aro" matches only Carol's row, so the list narrows to one.
    search.setText("aro");
    waitFor(() -> list.getAdapter().getCount() == 1);
    assertEquals("Carol", name(list, 0));

    // Clicking a roster row opens the conversation screen keyed by that address.
    list.performItemClick(row(list, 0), 0, 0);
    Intent chat = shadowOf((Activity) list.getContext()).getNextStartedActivity();
    assertEquals(IMConversationActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("carol@localhost", chat.getStringExtra(Constants.EXTRA_CONVERSATION_ID));
  }

  @Test
  public void chatRowGetsContactPictureOrUnknownPlaceholder() throws Exception
  {
    // Contact photos are read through this provider for the rest of the test.
    Robolectric.setupContentProvider(PhotoProvider.class, ContactsContract.AUTHORITY);
    // contact_id 7 makes the screen ask for /contacts/7/photo; a 7-pixel-wide bitmap proves the
    // picture came from that provider.
    roster("bob@localhost", "Bob", IMProvider.ENTRY_TYPE_CONTACT, 3, 7L);
    roster("carol@localhost", "Carol", IMProvider.ENTRY_TYPE_CONTACT, 3, null);
    final ListView list = newChatList();
    waitFor(() -> list.getAdapter().getCount() == 2);
    final ImageView bob = (ImageView) row(list, 0).findViewById(R.id.chat_contact_image);
    ImageView carol = (ImageView) row(list, 1).findViewById(R.id.chat_contact_image);
    waitFor(() -> bob.getDrawable() != null);
    assertEquals(7, ((BitmapDrawable) bob.getDrawable()).getBitmap().getWidth());
    // Carol has no contact id and gets the placeholder drawable.
    assertEquals(R.drawable.contacts_accession_small_transparent,
                 shadowOf(carol.getDrawable()).getCreatedFromResId());

    // With the picture loader held up, Bob's row reused for Carol keeps her placeholder
    ShadowLooper loader = shadowOf(App.getInstance().getCommonBackgroundHandlerThread().getLooper());
    // While the looper is paused, Bob's picture load stays queued.
    loader.pause();
    ListView chats = heldChatList(Robolectric.buildActivity(IMNewChatActivity.class));
    View reused = row(chats, 0);
    // Bob's row view is reused as convertView for Carol; when the held load for Bob finishes it
    // must not overwrite Carol's placeholder.
    chats.getAdapter().getView(1, reused, chats);
    loader.unPause();
    loader.idle();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(R.drawable.contacts_accession_small_transparent,
                 shadowOf(((ImageView) reused.findViewById(R.id.chat_contact_image)).getDrawable()).getCreatedFromResId());

    // and a screen that goes before its pictures load sets none
    loader.pause();
    ActivityController<IMNewChatActivity> screen = Robolectric.buildActivity(IMNewChatActivity.class);
    ImageView waiting = (ImageView) row(heldChatList(screen), 0).findViewById(R.id.chat_contact_image);
    // The screen is destroyed while its picture loads are still held; after they run, the image
    // view stays INVISIBLE.
    screen.pause().stop().destroy();
    loader.unPause();
    loader.idle();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.INVISIBLE, waiting.getVisibility());
  }

  /** Sets up a new chat screen and waits for its two rows without running the picture loader. */
  private static ListView heldChatList(ActivityController<IMNewChatActivity> screen) throws Exception
  {
    ListView chats = ((IMNewChatFragment) screen.setup().get().getFragmentManager()
                                                 .findFragmentById(android.R.id.content)).getListView();
    // Only the main looper is idled here, so work on the paused background looper stays held. The
    // method returns after two rows or about 2 s without asserting anything.
    for (int i = 0; i < 200 && chats.getAdapter().getCount() < 2; i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return chats;
  }

  private Activity newMessage(String recipient, String text)
  {
    // Fills in the recipients and the text and presses send, returning the screen so callers can
    // check whether it finished.
    Activity activity = Robolectric.buildActivity(IMNewActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.im_recipients)).setText(recipient);
    ((EditText) activity.findViewById(R.id.text_sender_entry)).setText(text);
    activity.findViewById(R.id.text_sender_send).performClick();
    return activity;
  }

  @Test
  public void newMessageSendsAsImOrSmsAndNothingWhenEmpty() throws Exception
  {
    // An IM address sends as an individual IM, opens its conversation, and finishes the
    // new-message screen.
    Activity activity = newMessage("bob@localhost", "Hi Bob");
    Intent send = started(IM + "SEND_MESSAGE");
    assertArrayEquals(new String[] { "bob@localhost" },
                      send.getStringArrayExtra(Constants.EXTRA_REMOTE_JIDS));
    assertEquals(Constants.SEND_AS_INDIVIDUAL_IM, send.getIntExtra(Constants.EXTRA_SEND_AS, -1));
    assertEquals("Hi Bob", send.getStringExtra(Intent.EXTRA_TEXT));
    Intent chat = shadowOf(activity).getNextStartedActivity();
    assertEquals("bob@localhost", chat.getStringExtra(Constants.EXTRA_CONVERSATION_ID));
    assertTrue(activity.isFinishing());

    // "555 0123" becomes "5550123@sms" with the space removed and is sent as SMS.
    newMessage("555 0123", "Hi");
    send = started(IM + "SEND_MESSAGE");
    assertArrayEquals(new String[] { "5550123@sms" },
                      send.getStringArrayExtra(Constants.EXTRA_REMOTE_JIDS));
    assertEquals(Constants.SEND_AS_SMS, send.getIntExtra(Constants.EXTRA_SEND_AS, -1));

    // Several IM addresses: the engine makes the group chat and answers with its id
    newMessage("bob@localhost, carol@localhost", "Hi all");
    Bundle room = new Bundle();
    room.putString(Constants.EXTRA_CONVERSATION_ID, "chat-1@conference.localhost");
    ((ResultReceiver) started(IM + "INVITE_GROUP_CHAT_PARTICIPANTS").getParcelableExtra("receiver"))
      .send(0, room);
    shadowOf(Looper.getMainLooper()).idle();
    send = started(IM + "SEND_MESSAGE");
    assertEquals("chat-1@conference.localhost", send.getStringExtra(Constants.EXTRA_CONVERSATION_ID));
    assertEquals(Constants.SEND_AS_GROUP_CHAT, send.getIntExtra(Constants.EXTRA_SEND_AS, -1));

    // Empty text starts no send and leaves the screen open.
    activity = newMessage("bob@localhost", "");
    assertNull(started(IM + "SEND_MESSAGE"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void conversationShowsItsMessagesAndSendsReply() throws Exception
  {
    // As IMProcessor.ensureConversation and insertItem write an incoming chat and a reply
    ContentValues conversation = new ContentValues();
    conversation.put("conversation_id", "bob@localhost");
    conversation.put("remote_jids", "bob@localhost");
    mSupport.app.getContentResolver().insert(IMProvider.CONVERSATIONS_CONTENT_URI, conversation);
    String[] texts = { "Are you in?", "Yes" };
    for (int i = 0; i < 2; i++)
    {
      ContentValues message = new ContentValues();
      message.put("conversation_id", "bob@localhost");
      message.put("remote_jid", "bob@localhost");
      // direction is the loop index; the first row is written as received and the second as sent.
      message.put("direction", i);
      message.put("text", texts[i]);
      message.put("status", i == 0 ? IMProvider.STATUS_RECEIVED : IMProvider.STATUS_SENT);
      message.put("send_as", Constants.SEND_AS_INDIVIDUAL_IM);
      mSupport.app.getContentResolver().insert(IMProvider.MESSAGES_CONTENT_URI, message);
    }

    // Opening the conversation is only recorded, so the intent is captured to build the screen.
    IMHelper.showConversationWithConversationId(mSupport.app, null, "bob@localhost", null);
    Intent show = shadowOf(mSupport.app).getNextStartedActivity();
    Activity activity = Robolectric.buildActivity(IMConversationActivity.class, show).setup().get();
    ListAdapter messages =
      ((ListView) activity.findViewById(R.id.im_conversation_messages)).getAdapter();
    assertEquals(2, messages.getCount());
    // Column 1 of the message cursor is the text, in the order the rows were written.
    assertEquals("Are you in?", ((Cursor) messages.getItem(0)).getString(1));
    assertEquals("Yes", ((Cursor) messages.getItem(1)).getString(1));
    String[] shown = { "bob@localhost" };
    // started() drops intents as it searches, so INFORM_CURRENT_CHAT has to be started before
    // ACK_CHATS for both lookups to succeed.
    assertArrayEquals(shown, started(IM + "INFORM_CURRENT_CHAT")
                               .getStringArrayExtra(Constants.EXTRA_CONVERSATION_IDS));
    assertArrayEquals(shown, started(IM + "ACK_CHATS")
                               .getStringArrayExtra(Constants.EXTRA_CONVERSATION_IDS));

    ((EditText) activity.findViewById(R.id.text_sender_entry)).setText("On my way");
    activity.findViewById(R.id.text_sender_send).performClick();
    Intent send = started(IM + "SEND_MESSAGE");
    assertEquals("bob@localhost", send.getStringExtra(Constants.EXTRA_CONVERSATION_ID));
    assertEquals(Constants.SEND_AS_INDIVIDUAL_IM, send.getIntExtra(Constants.EXTRA_SEND_AS, -1));
    assertEquals("On my way", send.getStringExtra(Intent.EXTRA_TEXT));
    // After sending, the entry field is cleared.
    assertEquals("", ((EditText) activity.findViewById(R.id.text_sender_entry)).getText().toString());
  }

  @Test
  public void integratedSmsOpensNumbersConversationWhichRepliesBySms() throws Exception
  {
    Constants.putBoolean(mSupport.app, Constants.PREF_INTEGRATED_SMS_ENABLED, true);
    // With integrated SMS on, sendSms opens the number's conversation, keyed as "5550123@sms",
    // instead of handing the number elsewhere.
    new SMSHelper(mSupport.app).sendSms(0, "5550123");
    Intent show = shadowOf(mSupport.app).getNextStartedActivity();
    assertEquals("5550123@sms", show.getStringExtra(Constants.EXTRA_CONVERSATION_ID));
    Activity activity = Robolectric.buildActivity(IMConversationActivity.class, show).setup().get();
    ((EditText) activity.findViewById(R.id.text_sender_entry)).setText("Hello");
    activity.findViewById(R.id.text_sender_send).performClick();
    Intent send = started(IM + "SEND_MESSAGE");
    assertArrayEquals(new String[] { "5550123@sms" },
                      send.getStringArrayExtra(Constants.EXTRA_REMOTE_JIDS));
    assertEquals(Constants.SEND_AS_SMS, send.getIntExtra(Constants.EXTRA_SEND_AS, -1));
  }

  /** Test scaffolding: the device contacts' photos; contact 7 has a 7x5 picture. */
  public static class PhotoProvider extends ContentProvider
  {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
    {
      // The cursor takes the caller's projection. Only /contacts/7/photo gets a row, holding the
      // PNG bytes of a blank 7x5 bitmap; every other path returns an empty cursor, which leads to
      // the placeholder.
      MatrixCursor cursor = new MatrixCursor(projection);
      if (uri.getPath().equals("/contacts/7/photo"))
      {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        cursor.addRow(new Object[] { png.toByteArray() });
      }
      return cursor;
    }

    @Override
    public boolean onCreate()
    {
      // Returning true reports the provider as loaded.
      return true;
    }

    @Override
    public String getType(Uri uri)
    {
      return null;
    }

    /**
     * Write and type methods do nothing and return null or 0.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
      return 0;
    }
  }
}
