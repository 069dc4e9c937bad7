package com.cysadex.contacts;

import android.database.Cursor;

/**
 * A CommPortal contact, built from a row of the device contacts cursor.
 */
public class CPContact extends Contact
{
  public CPContact(Long contactId, String lookupKey, Cursor cursor)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
