package com.cysadex.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.json.JSONObject;

/**
 * A contact as synced by a ContactSyncOperation: either a record fetched from the server (with
 * its server id) or a raw contact already in the phone's contacts, read from a row of a
 * RawContacts cursor (its id, server id as SOURCE_ID and version as SYNC2).
 */
public class Contact
{
  private Long mRawContactId;
  private final String mSourceId;
  private String mVersion;
  private String mGivenName;
  private String mFamilyName;
  private String mFullName;
  private String mWorkPhone;

  /**
   * From a fetched record: {"id", "givenName", "familyName", "workPhone"}.
   */
  public Contact(JSONObject record)
  {
    mSourceId = record.optString("id");
    mGivenName = record.optString("givenName");
    mFamilyName = record.optString("familyName");
    mFullName = (mGivenName + " " + mFamilyName).trim();
    mWorkPhone = record.optString("workPhone");
    mVersion = mGivenName + "|" + mFamilyName + "|" + mWorkPhone;
  }

  /**
   * From the current row of a RawContacts cursor.
   */
  public Contact(Long rawContactId, String sourceId, Cursor c)
  {
    mRawContactId = rawContactId;
    mSourceId = sourceId;
    mVersion = c.getString(c.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC2));
  }

  /**
   * Reads the name and work number of a contact made from a cursor from its data rows.
   */
  void readData(ContentResolver cr)
  {
    Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                        new String[] { ContactsContract.Data.MIMETYPE,
                                       ContactsContract.Data.DATA1,
                                       ContactsContract.Data.DATA2,
                                       ContactsContract.Data.DATA3 },
                        ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                        new String[] { String.valueOf(mRawContactId) },
                        null);
    if (c == null)
    {
      return;
    }
    while (c.moveToNext())
    {
      if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0)))
      {
        mFullName = c.getString(1);
        mGivenName = c.getString(2);
        mFamilyName = c.getString(3);
      }
      else if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(0)) && mWorkPhone == null)
      {
        mWorkPhone = c.getString(1);
      }
    }
    c.close();
  }

  public String getFamilyName()
  {
    return mFamilyName;
  }

  public String getGivenName()
  {
    return mGivenName;
  }

  public String getFullName()
  {
    return mFullName;
  }

  public String getWorkPhone()
  {
    return mWorkPhone;
  }

  Long getRawContactId()
  {
    return mRawContactId;
  }

  String getSourceId()
  {
    return mSourceId;
  }

  /**
   * The name and number as one string, to tell whether a synced contact has changed.
   */
  String getVersion()
  {
    return mVersion;
  }
}
