package com.cysadex.contacts;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * A CommPortal (personal) contact: a fetched contact, or a row of the device contacts cursor.
 */
public class CPContact extends Contact
{
  public CPContact(JSONObject record)
  {
    super(record);
  }

  public CPContact(Long rawContactId, String sourceId, Cursor cursor)
  {
    super(rawContactId, sourceId, cursor);
  }
}
