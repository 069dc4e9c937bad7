package com.cysadex.contacts;

import android.content.Context;

import java.io.InputStream;

/**
 * Lookups on the device contacts (ContactsContract), shared through getInstance.
 */
public class ContactUtils
{
  public static ContactUtils getInstance(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Invalidates the cached contact lookups.
   */
  public static void clearCaches()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return whether the contact is one of the CommPortal contacts.
   */
  public boolean isCommPortalContact(Long contactId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return the contact's photo, or null when it has none.
   */
  public InputStream openPhotoInputStream(Long contactId)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
