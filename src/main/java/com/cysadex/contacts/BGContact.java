package com.cysadex.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONObject;

/**
 * A BG line contact: a fetched BG line, or a row of the BG line raw contacts cursor.
 */
public class BGContact extends Contact
{
  public BGContact(JSONObject record)
  {
    super(record);
  }

  public BGContact(Long rawContactId, Cursor cursor)
  {
    super(rawContactId,
          cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)),
          cursor);
  }
}
