package com.cysadex.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's content provider for the BG line contacts.
 */
public class ContactsProvider extends ContentProvider
{
  /**
   * The app's own content URI for BG line contacts.
   */
  public static final Uri BG_CONTACTS_URI =
    Uri.parse("content://com.cysadex.cp.centraloffice.contacts/bgcontacts");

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
