package com.cysadex.im.frontend;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cysadex.im.JidRosterEntry;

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
  protected String mSelection;
  protected String[] mArgs;
  private final String mOrder;
  private final int mLoaderId;
  private final boolean mIsRoster;
  protected Context mContext;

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

  /**
   * @return the empty-list view, which contains R.id.emptyText.
   */
  protected View noItems()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    throw new UnsupportedOperationException("GAP");
  }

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

  protected abstract String[] getRemoteJids(Cursor cursor);

  protected abstract List<JidRosterEntry> getRecipients(Cursor cursor);

  protected abstract boolean preventChat(Cursor cursor);

  protected abstract boolean inRoster(Cursor cursor);

  protected abstract boolean isRosterRequest(Cursor cursor);

  protected abstract RosterPacket.ItemType getType(Cursor cursor);

  protected abstract int getStatus(Cursor cursor);

  protected abstract IMConversationType getConversationType(Cursor cursor);

  protected abstract Long getContactId(Cursor cursor);

  protected abstract Integer getPresenceLevel(Cursor cursor);
}
