/*
 * Adapts IMChatsFragment to the conversation summary: it lists non-deleted rows of
 * CONVERSATIONS_CONTENT_URI, newest date first, with loader id 0 and roster handling off. Its
 * getters read PROJECTION by index, and those with no summary column return null, false or 0. It
 * adds an options item that opens IMNewChatActivity and drops the attach item from the inherited
 * context menu.
 */
package com.cysadex.im.frontend;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.cysadex.cp.centraloffice.R;
import com.cysadex.im.IMProvider;
import com.cysadex.im.JidRosterEntry;

import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The CHAT tab: the conversations, latest first, each with its name, latest text, time and unread
 * count. A tap opens the conversation, its context menu deletes it, and the new chat action opens
 * IMNewChatActivity.
 */
public class IMConversationsFragment extends IMChatsFragment
{
  /**
   * Columns of IMProvider's conversation summary, read by position below.
   */
  private static final String[] PROJECTION = { "_id", "conversation_id", "remote_jids",
    "is_group_chat", "is_group_mms", "nick", "count", "date", "direction", "text", "name",
    "contact_id" };

  public IMConversationsFragment()
  {
    // No selection arguments are needed; isRoster false means taps never take the roster-request
    // path.
    super(IMProvider.CONVERSATIONS_CONTENT_URI, PROJECTION, "deleted = 0", null, "date DESC", 0,
          false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is not called for a fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.im_chats_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.chats_new_chat)
    {
      startActivity(IMNewChatActivity.startIntent(mContext));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    // The superclass inflates the shared context menu first, so the item exists to be removed.
    super.onCreateContextMenu(menu, view, menuInfo);
    // Attaching is done in the conversation.
    menu.removeItem(R.id.chat_attach);
  }

  @Override
  protected String[] getConversationIds(Cursor cursor)
  {
    // Index 1 is conversation_id, so each row gives exactly one id to open or delete.
    return new String[] { cursor.getString(1) };
  }

  @Override
  protected Integer getCount(Cursor cursor)
  {
    // Index 6 is count; a zero count leaves the row's count blank.
    return cursor.getInt(6);
  }

  @Override
  protected Long getDate(Cursor cursor)
  {
    // A NULL date returns null, so the row shows no time.
    return cursor.isNull(7) ? null : cursor.getLong(7);
  }

  @Override
  protected Long getDeliveryReport(Cursor cursor)
  {
    return null;
  }

  @Override
  protected Integer getDirection(Cursor cursor)
  {
    return cursor.isNull(8) ? null : cursor.getInt(8);
  }

  @Override
  protected Integer getEdited(Cursor cursor)
  {
    return null;
  }

  @Override
  protected String getFileTransferFilename(Cursor cursor)
  {
    return null;
  }

  @Override
  protected Integer getFileTransferSize(Cursor cursor)
  {
    return null;
  }

  @Override
  protected Integer getFileTransferStatus(Cursor cursor)
  {
    return null;
  }

  @Override
  protected IMRecipient[] getIMRecipients(Cursor cursor)
  {
    return null;
  }

  @Override
  protected boolean getIsGroupChat(Cursor cursor)
  {
    // is_group_chat and is_group_mms both use 1 for true; either one gives the row the group
    // picture.
    return cursor.getInt(3) == 1;
  }

  @Override
  protected boolean getIsGroupMms(Cursor cursor)
  {
    return cursor.getInt(4) == 1;
  }

  @Override
  protected Integer getItemType(Cursor cursor)
  {
    return null;
  }

  @Override
  protected String getNick(Cursor cursor)
  {
    return cursor.getString(5);
  }

  @Override
  protected CharSequence getText(Cursor cursor)
  {
    return cursor.getString(9);
  }

  @Override
  protected String[] getRemoteJids(Cursor cursor)
  {
    // remote_jids is comma-joined; for example, "a@sms,b@sms" gives two JIDs for the fallback
    // name.
    return cursor.getString(2).split(",");
  }

  @Override
  protected List<JidRosterEntry> getRecipients(Cursor cursor)
  {
    return null;
  }

  @Override
  protected boolean preventChat(Cursor cursor)
  {
    // False, so every tap opens the conversation.
    return false;
  }

  @Override
  protected boolean inRoster(Cursor cursor)
  {
    return false;
  }

  @Override
  protected boolean isRosterRequest(Cursor cursor)
  {
    return false;
  }

  @Override
  protected RosterPacket.ItemType getType(Cursor cursor)
  {
    return null;
  }

  @Override
  protected int getStatus(Cursor cursor)
  {
    return 0;
  }

  @Override
  protected IMConversationType getConversationType(Cursor cursor)
  {
    return null;
  }

  @Override
  protected Long getContactId(Cursor cursor)
  {
    // Index 11 is contact_id; NULL gives null, which is passed on to the image loader.
    return cursor.isNull(11) ? null : cursor.getLong(11);
  }

  @Override
  protected Integer getPresenceLevel(Cursor cursor)
  {
    return null;
  }
}
