package com.cysadex.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.common.Constants;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookups on the device contacts (ContactsContract), shared through getInstance.
 */
public class ContactUtils
{
  private static ContactUtils sInstance;

  // Whether a contact has a raw contact under the app's account, by contact id.
  private static final Map<Long, Boolean> sCommPortalContacts = new HashMap<Long, Boolean>();

  private final Context mContext;

  private ContactUtils(Context context)
  {
    mContext = context;
  }

  public static synchronized ContactUtils getInstance(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new ContactUtils(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * Invalidates the cached contact lookups.
   */
  public static void clearCaches()
  {
    synchronized (sCommPortalContacts)
    {
      sCommPortalContacts.clear();
    }
  }

  /**
   * @return whether the contact is one of the CommPortal contacts, i.e. has a raw contact under
   *         the app's account.
   */
  public boolean isCommPortalContact(Long contactId)
  {
    synchronized (sCommPortalContacts)
    {
      Boolean cached = sCommPortalContacts.get(contactId);
      if (cached != null)
      {
        return cached;
      }
    }
    boolean result = false;
    Cursor c = mContext.getContentResolver().query(
        ContactsContract.RawContacts.CONTENT_URI,
        new String[] { ContactsContract.RawContacts._ID },
        ContactsContract.RawContacts.CONTACT_ID + " = ? AND " +
        ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
        new String[] { String.valueOf(contactId), Constants.ACCOUNT_TYPE },
        null);
    if (c != null)
    {
      result = c.getCount() > 0;
      c.close();
    }
    synchronized (sCommPortalContacts)
    {
      sCommPortalContacts.put(contactId, result);
    }
    return result;
  }

  /**
   * @return the contact's photo, or null when it has none.
   */
  public InputStream openPhotoInputStream(Long contactId)
  {
    if (contactId == null)
    {
      return null;
    }
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    return ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
                                                                 contactUri);
  }
}
