/*
 * An in-memory SQLite content provider, registered under the contacts authority, so that code
 * under test can read and write raw contacts, data rows and groups through a ContentResolver. The
 * first path segment of each URI picks the table. A second segment is taken as a row id and
 * replaces the caller's selection. Every write notifies observers of the contacts content URI, and
 * every delete also drops data rows whose raw contact is gone. Call install before the code under
 * test resolves the authority.
 */
package com.cysadex.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Test scaffolding: Robolectric has no contacts provider, so this in-memory one answers the
 * ContactsContract raw_contacts, data and groups URIs with their column names.
 */
public class FakeContactsProvider extends ContentProvider
{
  private SQLiteDatabase mDb;

  public static FakeContactsProvider install()
  {
    return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
  }

  @Override
  public boolean onCreate()
  {
    // A null path gives an in-memory database, so each installed provider starts empty.
    mDb = SQLiteDatabase.create(null);
    mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type,"
                + " sourceid, sync1, sync2, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)");
    mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1,"
                + " data2, data3)");
    mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name, account_type,"
                + " sourceid, title, group_visible)");
    return true;
  }

  private static String where(Uri uri, String selection)
  {
    // For example, raw_contacts/7 has two segments and becomes _id = ? with argument 7. Plain
    // raw_contacts keeps the caller's selection and arguments.
    return uri.getPathSegments().size() > 1 ? "_id = ?" : selection;
  }

  private static String[] whereArgs(Uri uri, String[] args)
  {
    return uri.getPathSegments().size() > 1 ? new String[] { uri.getLastPathSegment() } : args;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
  {
    return mDb.query(uri.getPathSegments().get(0), projection, where(uri, selection),
                     whereArgs(uri, args), null, null, sort);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    long id = mDb.insert(uri.getPathSegments().get(0), null, values);
    changed();
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args)
  {
    int n = mDb.update(uri.getPathSegments().get(0), values, where(uri, selection),
                       whereArgs(uri, args));
    changed();
    return n;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args)
  {
    int n = mDb.delete(uri.getPathSegments().get(0), where(uri, selection), whereArgs(uri, args));
    // Acts as a cascade: after any delete, whatever its table, no data row is left pointing at a
    // missing raw contact.
    mDb.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
    changed();
    return n;
  }

  @Override
  public String getType(Uri uri)
  {
    return null;
  }

  private void changed()
  {
    // Notifies the aggregate contacts URI rather than the URI that was written, so its observers
    // hear of changes to any of the three tables.
    getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
  }
}
