/*
 * Keeps the BG line contacts in a private SQLite table and serves them to content resolvers.
 * toValues turns a Contact into the column values that callers insert. query, insert, delete and
 * update all work on the one table. Every write calls notifyChange, so cursors from query, which
 * watch BG_CONTACTS_URI, are told to reload.
 */
package com.cysadex.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's content provider for the BG line contacts: every line of the user's business group as
 * last fetched (the user's own line included), one row each.
 */
public class ContactsProvider extends ContentProvider
{
  /**
   * The app's own content URI for BG line contacts.
   */
  public static final Uri BG_CONTACTS_URI =
    Uri.parse("content://com.cysadex.cp.centraloffice.contacts/bgcontacts");

  // Columns of a BG contact row, besides _id.
  public static final String SERVER_ID = "server_id";
  public static final String DISPLAY_NAME = "display_name";
  public static final String GIVEN_NAME = "given_name";
  public static final String FAMILY_NAME = "family_name";
  public static final String WORK_PHONE = "work_phone";

  private static final String TABLE = "bgcontacts";

  /**
   * Set in onCreate; the database file itself is opened or created only on the first
   * getReadableDatabase or getWritableDatabase call.
   */
  private SQLiteOpenHelper mHelper;

  /**
   * _id is left out, so SQLite assigns it on insert.
   */
  static ContentValues toValues(Contact contact)
  {
    ContentValues values = new ContentValues();
    values.put(SERVER_ID, contact.getSourceId());
    values.put(DISPLAY_NAME, contact.getFullName());
    values.put(GIVEN_NAME, contact.getGivenName());
    values.put(FAMILY_NAME, contact.getFamilyName());
    values.put(WORK_PHONE, contact.getWorkPhone());
    return values;
  }

  @Override
  public boolean onCreate()
  {
    mHelper = new SQLiteOpenHelper(getContext(), "bgcontacts.db", null, 1)
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        // Runs only when bgcontacts.db does not exist yet; AUTOINCREMENT keeps the ids of deleted
        // rows from being handed out again.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   SERVER_ID + " TEXT, " + DISPLAY_NAME + " TEXT, " + GIVEN_NAME + " TEXT, " +
                   FAMILY_NAME + " TEXT, " + WORK_PHONE + " TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
      }
    };
    return true;
  }

  @Override
  public Cursor query(Uri uri,
                      String[] projection,
                      String selection,
                      String[] selectionArgs,
                      String sortOrder)
  {
    Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, selection,
                                                   selectionArgs, null, null, sortOrder);
    // Ties the cursor to the URI that notifyChange signals, so observers of the cursor hear of
    // later writes.
    c.setNotificationUri(getContext().getContentResolver(), BG_CONTACTS_URI);
    return c;
  }

  @Override
  public String getType(Uri uri)
  {
    return "vnd.android.cursor.dir/vnd.com.cysadex.bgcontact";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    // SQLiteDatabase.insert returns -1 when the row could not be added, which would give a URI
    // ending in /-1.
    long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
    notifyChange();
    return ContentUris.withAppendedId(BG_CONTACTS_URI, id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    // A null selection deletes every row and returns their count.
    int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    notifyChange();
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    notifyChange();
    return count;
  }

  private void notifyChange()
  {
    // A null observer means every registered observer of the URI is told.
    getContext().getContentResolver().notifyChange(BG_CONTACTS_URI, null);
  }
}
