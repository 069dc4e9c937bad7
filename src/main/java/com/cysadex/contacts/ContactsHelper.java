/*
 * Finds a phone number among the device contacts and either opens that contact or, when nothing
 * matches, opens the contacts app's insert-or-edit screen with the number filled in.
 * handleViewContactPressed queries PhoneLookup and builds a lookup URI from the first match. With
 * no match it falls back to handleAddToContactPressed with request code -1.
 */
package com.cysadex.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.common.Logger;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Views and adds contacts through the phone's contacts app.
 */
public class ContactsHelper
{
  private static final Logger sLog = new Logger(ContactsHelper.class);

  /**
   * Shows the phone's contact for this number, or offers to add one when there is none.
   */
  public void handleViewContactPressed(Activity activity,
                                       long mailboxId,
                                       String number,
                                       AccountManagementInterface accountInterface)
    throws AccountException
  {
    Uri lookupUri = null;
    // Uri.encode keeps characters such as '+' or '#' in the number inside the one filter path
    // segment.
    Cursor c = activity.getContentResolver().query(
        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
        new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY },
        null, null, null);
    if (c != null)
    {
      // When several contacts share the number, only the first matching contact is opened.
      if (c.moveToFirst())
      {
        // Columns 0 and 1 follow the projection order: _ID, then LOOKUP_KEY.
        lookupUri = ContactsContract.Contacts.getLookupUri(c.getLong(0), c.getString(1));
      }
      c.close();
    }

    if (lookupUri == null)
    {
      sLog.info("No contact for ", number);
      // A negative request code means the add screen returns no result to the activity.
      handleAddToContactPressed(activity, mailboxId, number, -1, null, accountInterface);
    }
    else
    {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, lookupUri));
    }
  }

  /**
   * Opens the phone's contacts app to add this address (and name, if given) to a new or existing
   * contact.
   */
  public void handleAddToContactPressed(Activity activity,
                                        long mailboxId,
                                        String address,
                                        int requestCode,
                                        String name,
                                        AccountManagementInterface accountInterface)
    throws AccountException
  {
    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT)
        .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
        .putExtra(ContactsContract.Intents.Insert.PHONE, address);
    // Without a name, only the phone field is filled in.
    if (name != null)
    {
      intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
    }
    activity.startActivityForResult(intent, requestCode);
  }
}
