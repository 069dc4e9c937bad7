package com.cysadex.contacts;

/**
 * Keeps the contacts added locally whose upload to the server is still pending, so a sync can
 * match them with the server's copies.
 */
public class ContactCorrelator
{
  public Contact findMatchingContact(Contact contact)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void removeContact(Contact contact)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
