/*
 * Shows one conversation: it reads the conversation id and optional recipients from the launching
 * intent, and looks up the conversation's summary row for its remote JIDs, group-chat flag and
 * subject. Those are handed to the TextSender fragment. Messages appear in a SimpleCursorAdapter
 * whose second line names the sender. Between onResume and onPause, a ContentObserver on the whole
 * IM authority reloads the messages on any change. During that time the engine is told this
 * conversation is current and its chats are acknowledged; onPause clears the current chat by
 * sending a null id list.
 */
package com.cysadex.im.frontend;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;

/**
 * One conversation, as IMHelper.showConversation* opens it: its messages from IMProvider, oldest
 * first, and a TextSender for the reply. While shown, the IM engine is told it is the viewed
 * conversation (INFORM_CURRENT_CHAT) and its messages are acknowledged (ACK_CHATS).
 */
public class IMConversationActivity extends LoggedInActivity
{
  private static final Logger sLog = new Logger(IMConversationActivity.class);

  /**
   * The ViewBinder reads columns by position: 2 is direction, 3 is remote_jid and 4 is nick, so
   * this order must be kept.
   */
  private static final String[] MESSAGE_COLUMNS =
    { "_id", "text", "direction", "remote_jid", "nick" };

  private String mConversationId;
  private SimpleCursorAdapter mAdapter;
  /**
   * Registered in onResume and unregistered in onPause, so reloads happen only while the activity
   * is in the foreground.
   */
  private ContentObserver mObserver;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.im_conversation);
    Intent intent = getIntent();
    mConversationId = intent.getStringExtra(Constants.EXTRA_CONVERSATION_ID);
    // May be absent, and then the database row alone decides the JIDs and title.
    ArrayList<IMRecipient> recipients = intent.getParcelableArrayListExtra("recipients");
    sLog.user("Show conversation ", mConversationId);

    // The conversation's row gives its addresses and kind; a one-to-one conversation not yet in
    // the database is its JID.
    String[] remoteJids = new String[] { mConversationId };
    boolean groupChat = false;
    Cursor cursor = getContentResolver().query(IMProvider.CONVERSATIONS_CONTENT_URI,
      new String[] { "remote_jids", "is_group_chat", "subject" }, "conversation_id = ?",
      new String[] { mConversationId }, null);
    String title = null;
    try
    {
      if (cursor != null && cursor.moveToFirst())
      {
        // remote_jids is stored comma-joined, so "a@sms,b@sms" gives two JIDs; a NULL value keeps
        // the conversation id as the only JID.
        remoteJids = (cursor.getString(0) == null) ? remoteJids : cursor.getString(0).split(",");
        groupChat = cursor.getInt(1) == 1;
        title = cursor.getString(2);
      }
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
    IMSystem imSystem = IMSystemHolder.getIMSystem(this);
    // For a non-group conversation, recipients from the intent replace the JIDs, and their display
    // names joined with ", " replace any subject as the title.
    if (recipients != null && !groupChat)
    {
      CommPortalPhoneNumberUtil formatter = CommPortalPhoneNumberUtil.getInstance(this);
      ArrayList<String> names = new ArrayList<String>();
      remoteJids = new String[recipients.size()];
      for (int i = 0; i < remoteJids.length; i++)
      {
        remoteJids[i] = recipients.get(i).getJid(imSystem);
        names.add(recipients.get(i).getNameForDisplay(formatter));
      }
      title = TextUtils.join(", ", names);
    }
    // Falls back to the joined JIDs, e.g. "+15550100@sms".
    setTitle((title != null) ? title : TextUtils.join(", ", remoteJids));

    // The fragment comes from the layout set above, so setContentView must run first.
    TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
    textSender.useConversation(mConversationId, remoteJids, groupChat);
    String body = intent.getStringExtra(Intent.EXTRA_TEXT);
    if (body != null)
    {
      // Prefills the reply with the shared text and no attachment.
      textSender.useThisTextAndAttachment(body, null);
    }

    mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                                       new String[] { "text", "direction" },
                                       new int[] { android.R.id.text1, android.R.id.text2 }, 0);
    // The second line says who wrote the message.
    mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
    {
      @Override
      public boolean setViewValue(View view, Cursor c, int column)
      {
        // Only the direction column is custom-bound; returning false lets the adapter bind the
        // text column itself.
        if (column != 2)
        {
          return false;
        }
        // Outgoing messages show the "me" string; incoming ones show the nick, or the remote JID
        // when there is no nick.
        String from = (c.getInt(2) == IMProvider.DIRECTION_OUTGOING) ? getString(R.string.im_me) :
                      (c.getString(4) != null) ? c.getString(4) : c.getString(3);
        ((TextView) view).setText(from);
        return true;
      }
    });
    ((ListView) findViewById(R.id.im_conversation_messages)).setAdapter(mAdapter);
    // The Handler binds to the UI thread, so onChange runs where the adapter may be changed.
    mObserver = new ContentObserver(new Handler())
    {
      @Override
      public void onChange(boolean selfChange)
      {
        refresh();
      }
    };
  }

  private void refresh()
  {
    // changeCursor closes the previous cursor; messages are sorted by _id ascending.
    mAdapter.changeCursor(getContentResolver().query(
      IMUtils.getChatUriForConversation(mConversationId), MESSAGE_COLUMNS, "deleted = 0", null,
      "_id"));
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // notifyForDescendants is true, so any change under the IM authority, in any conversation,
    // triggers a reload.
    getContentResolver().registerContentObserver(Uri.parse("content://" + Constants.IM_AUTHORITY),
                                                 true, mObserver);
    // Reloads after registering, so changes made while paused are shown.
    refresh();
    informCurrentChat(new String[] { mConversationId });
    startService(new Intent(this, AccessionService.class)
      .setAction("com.cysadex.cp.centraloffice.im.action.ACK_CHATS")
      .putExtra(Constants.EXTRA_CONVERSATION_IDS, new String[] { mConversationId }));
  }

  @Override
  protected void onPause()
  {
    getContentResolver().unregisterContentObserver(mObserver);
    // A null id list tells the engine no conversation is being viewed.
    informCurrentChat(null);
    super.onPause();
  }

  private void informCurrentChat(String[] conversationIds)
  {
    startService(new Intent(this, AccessionService.class)
      .setAction("com.cysadex.cp.centraloffice.im.action.INFORM_CURRENT_CHAT")
      .putExtra(Constants.EXTRA_CONVERSATION_IDS, conversationIds));
  }

  @Override
  protected void onDestroy()
  {
    // Closes the last cursor the adapter holds.
    mAdapter.changeCursor(null);
    super.onDestroy();
  }
}
