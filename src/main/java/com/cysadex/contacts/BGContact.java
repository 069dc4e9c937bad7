package com.cysadex.contacts;

import android.database.Cursor;

/**
 * A BG line contact, built from a row of the BG contacts cursor.
 */
public class BGContact extends Contact
{
  public BGContact(Long rawContactId, Cursor cursor)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
