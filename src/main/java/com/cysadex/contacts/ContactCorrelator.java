package com.cysadex.contacts;

import com.cysadex.common.CommPortalPhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the contacts added locally whose upload to the server is still pending, so a sync can
 * match them with the server's copies (same name and work number).
 */
public class ContactCorrelator
{
  private final List<Contact> mPending = new ArrayList<Contact>();

  public synchronized void addContact(Contact contact)
  {
    if (findMatchingContact(contact) == null)
    {
      mPending.add(contact);
    }
  }

  /**
   * @return the pending contact with this contact's name and work number, or null.
   */
  public synchronized Contact findMatchingContact(Contact contact)
  {
    for (Contact pending : mPending)
    {
      if (text(pending.getFullName()).equals(text(contact.getFullName())) &&
          digits(pending.getWorkPhone()).equals(digits(contact.getWorkPhone())))
      {
        return pending;
      }
    }
    return null;
  }

  public synchronized void removeContact(Contact contact)
  {
    mPending.remove(contact);
  }

  private static String digits(String number)
  {
    return (number == null) ? "" : CommPortalPhoneNumberUtil.formatDigitsOnly(number);
  }

  private static String text(String s)
  {
    return (s == null) ? "" : s;
  }
}
