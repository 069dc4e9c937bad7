/*
 * Shows IM chats as a list fed by a CursorLoader, which queries with the URI, projection,
 * selection, arguments and order given to the constructor. The loader starts once the activity
 * exists, and each cursor it delivers is swapped into ChatsAdapter. The adapter and the click
 * handlers read rows only through the abstract getters, so a subclass decides which column holds
 * each value. A tap answers a roster request through AccessionService, refuses with a toast, or
 * opens the row's first conversation id. The context menu's delete item sends the row's
 * conversation ids to AccessionService. mContext, set in onAttach, is used by every later step.
 */
package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMSystem;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.util.AbstractContactImageLoader;
import com.cysadex.util.ContactIdImageLoader;

import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * A list of IM chats over a cursor loader on an IMProvider URI; subclasses say how a row is read.
 */
public abstract class IMChatsFragment extends ListFragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  private final Uri mUri;
  private final String[] mProjection;
  /**
   * Protected so subclasses can change the filter; they are read only in onCreateLoader, so a
   * change affects only loaders created afterwards.
   */
  protected String mSelection;
  protected String[] mArgs;
  private final String mOrder;
  private final int mLoaderId;
  /**
   * When false, isRosterRequest is never consulted by the click handler or by bindView, because
   * both tests short-circuit on this flag.
   */
  private final boolean mIsRoster;
  protected Context mContext;
  private CursorAdapter mAdapter;
  /**
   * Null until onActivityCreated runs, which is why onDestroy checks it before releasing it.
   */
  private ContactIdImageLoader mImageLoader;

  private static final Logger sLog = new Logger(IMChatsFragment.class);

  /**
   * Stores the query; the loader (onCreateLoader) queries with the current mSelection and mArgs.
   */
  public IMChatsFragment(Uri uri,
                         String[] projection,
                         String selection,
                         String[] args,
                         String order,
                         int loaderId,
                         boolean isRoster)
  {
    mUri = uri;
    mProjection = projection;
    mSelection = selection;
    mArgs = args;
    mOrder = order;
    mLoaderId = loaderId;
    mIsRoster = isRoster;
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    mContext = context;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The Handler binds to the thread running onActivityCreated, which is the UI thread.
    mImageLoader = new ContactIdImageLoader(mContext, new Handler(),
                                            AbstractContactImageLoader.ImageSize.SMALL);
    // The adapter is installed before initLoader, so onLoadFinished always has an adapter to swap
    // into; initLoader reuses an existing loader with the same id rather than starting a new
    // query.
    mAdapter = new ChatsAdapter(mContext);
    setListAdapter(mAdapter);
    // Long-pressing a row then goes to onCreateContextMenu and onContextItemSelected.
    registerForContextMenu(getListView());
    getLoaderManager().initLoader(mLoaderId, null, this);
  }

  @Override
  public void onDestroy()
  {
    if (mImageLoader != null)
    {
      mImageLoader.onDestroy();
    }
    super.onDestroy();
  }

  /**
   * @return the empty-list view, which contains R.id.emptyText.
   */
  protected View noItems()
  {
    return getListView().getEmptyView();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // CursorLoader runs the query off the UI thread and reloads when the content it queried
    // changes.
    return new CursorLoader(mContext, mUri, mProjection, mSelection, mArgs, mOrder);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    // swapCursor does not close the old cursor, because the loader owns the cursors it delivers.
    mAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Drops the adapter's reference before the loader closes the cursor.
    mAdapter.swapCursor(null);
  }

  /**
   * A roster request is answered (accept or decline); any other row opens its conversation,
   * unless chat is not allowed with it.
   */
  @Override
  public void onListItemClick(ListView list, View view, int position, long id)
  {
    // CursorAdapter.getItem returns the shared cursor moved to that row.
    Cursor cursor = (Cursor) mAdapter.getItem(position);
    if (mIsRoster && isRosterRequest(cursor))
    {
      // A roster request has a single remote JID; it is final so the listener can capture it.
      final String jid = getRemoteJids(cursor)[0];
      DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Both buttons share this listener, so EXTRA_RESPONSE is true for Accept and false for
          // Decline.
          sLog.user("Roster request answered: ", which == DialogInterface.BUTTON_POSITIVE);
          mContext.startService(new Intent(mContext, AccessionService.class)
            .setAction("com.cysadex.cp.centraloffice.im.action.SEND_ROSTER_RESPONSE")
            .putExtra(Constants.EXTRA_REMOTE_JID, jid)
            .putExtra(Constants.EXTRA_RESPONSE, which == DialogInterface.BUTTON_POSITIVE));
        }
      };
      new AlertDialog.Builder(mContext)
        .setTitle(jid)
        .setMessage(R.string.im_roster_request)
        .setPositiveButton(R.string.im_roster_request_accept, answer)
        .setNegativeButton(R.string.im_roster_request_decline, answer)
        .show();
    }
    else if (preventChat(cursor))
    {
      new ToastDisplayer(mContext).showToast(R.string.im_chat_not_allowed, Toast.LENGTH_LONG);
    }
    else
    {
      // Only the first conversation id is opened; deletion instead uses all of them.
      IMHelper.showConversationWithConversationId(mContext, null,
                                                  getConversationIds(cursor)[0], null);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    getActivity().getMenuInflater().inflate(R.menu.im_chats_context_menu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.chats_context_delete)
    {
      // For a ListView context menu the menu info is an AdapterContextMenuInfo carrying the
      // long-pressed position.
      int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
      mContext.startService(new Intent(mContext, AccessionService.class)
        .setAction("com.cysadex.cp.centraloffice.im.action.DELETE_CONVERSATION")
        .putExtra(Constants.EXTRA_CONVERSATION_IDS,
                  getConversationIds((Cursor) mAdapter.getItem(position))));
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * The rows: contact picture (group picture for group chats), name (the row's name column, else
   * its addresses) and latest text, or the roster request; the latest time and unread count.
   */
  private class ChatsAdapter extends CursorAdapter
  {
    /**
     * Starts with no cursor until the loader delivers one; flags 0 adds no auto-requery, since the
     * loader reloads instead.
     */
    ChatsAdapter(Context context)
    {
      super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
      return LayoutInflater.from(context).inflate(R.layout.im_chat_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
      ImageView image = (ImageView) view.findViewById(R.id.chat_contact_image);
      // Group chats and group MMS share a generic group picture; any other row uses its contact
      // id, which may be null.
      if (getIsGroupChat(cursor) || getIsGroupMms(cursor))
      {
        mImageLoader.setGroupContactImage(image);
      }
      else
      {
        mImageLoader.setContactImage(getContactId(cursor), image);
      }

      // getColumnIndex returns -1 when the projection has no "name" column, and then the row's
      // addresses are shown instead.
      int nameColumn = cursor.getColumnIndex("name");
      String name = (nameColumn < 0) ? null : cursor.getString(nameColumn);
      if (name == null)
      {
        StringBuilder addresses = new StringBuilder();
        for (String jid : getRemoteJids(cursor))
        {
          // SMS JIDs are shown as bare numbers; for example, remote JIDs "+15550100@sms" and
          // "user@host" give the name "+15550100, user@host".
          String number = IMSystem.jidToSmsNumber(jid);
          addresses.append(addresses.length() == 0 ? "" : ", ").append(number == null ? jid : number);
        }
        name = addresses.toString();
      }
      ((TextView) view.findViewById(R.id.chat_name)).setText(name);

      CharSequence text = (mIsRoster && isRosterRequest(cursor)) ?
        context.getString(R.string.im_roster_request) : getText(cursor);
      ((TextView) view.findViewById(R.id.chat_text)).setText(text);

      // Time and unread count: none for roster rows
      Long date = getDate(cursor);
      ((TextView) view.findViewById(R.id.chat_date)).setText(
        (date == null) ? null : DateUtils.getRelativeTimeSpanString(context, date));
      // Qualified because CursorAdapter's own getCount() would otherwise hide the outer method; a
      // null or zero count leaves the count empty.
      Integer count = IMChatsFragment.this.getCount(cursor);
      ((TextView) view.findViewById(R.id.chat_count)).setText(
        (count == null || count == 0) ? null : String.valueOf(count));
    }
  }

  /**
   * The first id is opened on a tap, and all of them are sent when deleting.
   */
  protected abstract String[] getConversationIds(Cursor cursor);

  protected abstract Integer getCount(Cursor cursor);

  protected abstract Long getDate(Cursor cursor);

  protected abstract Long getDeliveryReport(Cursor cursor);

  protected abstract Integer getDirection(Cursor cursor);

  protected abstract Integer getEdited(Cursor cursor);

  protected abstract String getFileTransferFilename(Cursor cursor);

  protected abstract Integer getFileTransferSize(Cursor cursor);

  protected abstract Integer getFileTransferStatus(Cursor cursor);

  protected abstract IMRecipient[] getIMRecipients(Cursor cursor);

  protected abstract boolean getIsGroupChat(Cursor cursor);

  protected abstract boolean getIsGroupMms(Cursor cursor);

  protected abstract Integer getItemType(Cursor cursor);

  protected abstract String getNick(Cursor cursor);

  protected abstract CharSequence getText(Cursor cursor);

  /**
   * The first JID names a roster request; all of them make up the fallback name.
   */
  protected abstract String[] getRemoteJids(Cursor cursor);

  protected abstract List<JidRosterEntry> getRecipients(Cursor cursor);

  /**
   * True shows the not-allowed toast instead of opening the conversation.
   */
  protected abstract boolean preventChat(Cursor cursor);

  protected abstract boolean inRoster(Cursor cursor);

  protected abstract boolean isRosterRequest(Cursor cursor);

  protected abstract RosterPacket.ItemType getType(Cursor cursor);

  protected abstract int getStatus(Cursor cursor);

  protected abstract IMConversationType getConversationType(Cursor cursor);

  /**
   * May be null; it is passed to the image loader as is.
   */
  protected abstract Long getContactId(Cursor cursor);

  protected abstract Integer getPresenceLevel(Cursor cursor);
}
