package com.cysadex.im;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The IM content provider: messages, conversations and the roster.
 */
public class IMProvider extends ContentProvider
{
  /**
   * The roster rows, in the column order of JidRosterEntry.RosterQuery.PROJECTION.
   */
  public static final Uri ROSTER_CONTENT_URI =
    Uri.parse("content://com.cysadex.cp.centraloffice.im/roster");

  /**
   * @return the display file name of the content at the URI.
   */
  public static String filenameFromUri(ContentResolver resolver, Uri uri)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public boolean onCreate()
  {
    return true;
  }

  @Override
  public Cursor query(Uri uri,
                      String[] projection,
                      String selection,
                      String[] selectionArgs,
                      String sortOrder)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public String getType(Uri uri)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
