package com.cysadex.im;

/**
 * A JID as shown to the user: display name, address and device contact id.
 */
public class JidDisplayResult
{
  private final String mDisplayName;
  private final String mAddress;
  private final long mContactId;

  public JidDisplayResult(String displayName, String address, long contactId)
  {
    mDisplayName = displayName;
    mAddress = address;
    mContactId = contactId;
  }

  public String getAddress()
  {
    return mAddress;
  }

  public long getContactId()
  {
    return mContactId;
  }
}
