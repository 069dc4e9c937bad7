package com.cysadex.contacts;

/**
 * A contact read from a contacts cursor row, as synced by a ContactSyncOperation.
 */
public class Contact
{
  public String getFamilyName()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getGivenName()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getFullName()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getWorkPhone()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
