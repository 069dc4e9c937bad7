package com.cysadex.im;

/**
 * The IM system in use: maps numbers and addresses to JIDs and conversation ids, and says what
 * the system supports.
 */
public class IMSystem
{
  public boolean usesRoster()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean allowsSignout()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String formImAddressFromURIPart(String uriPart)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String imAddressToJid(String imAddress)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String smsNumberToJid(String smsNumber)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String conversationIdForJid(String jid)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String conversationIdForJids(String[] jids)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
