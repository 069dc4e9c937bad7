package com.cysadex.im;

import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * The IM system in use: maps numbers and addresses to JIDs and conversation ids, and says what
 * the system supports.
 *
 * An XMPP address is its own JID (bare, lower case); an SMS number becomes the JID
 * "number@sms" (SMS_DOMAIN). A one-to-one conversation's id is the remote JID, a group chat's
 * the room's JID, and a set of JIDs (a group SMS/MMS) has the sorted JIDs joined by commas.
 */
public class IMSystem
{
  public static final String SMS_DOMAIN = "sms";

  /**
   * The XMPP domain of the mailbox's IM address, or null when the mailbox has no IM address
   * (then only SMS/MMS are used).
   */
  private final String mDomain;

  public IMSystem(String domain)
  {
    mDomain = domain;
  }

  public boolean usesRoster()
  {
    return mDomain != null;
  }

  public boolean allowsSignout()
  {
    return mDomain != null;
  }

  /**
   * @return the IM address or number named by the part after the scheme of an sms:, smsto:,
   * mms:, mmsto: or xmpp: URI, e.g. "+1 555-0100" gives "+15550100".
   */
  public String formImAddressFromURIPart(String uriPart)
  {
    String address = uriPart.trim();
    if (address.startsWith("//"))
    {
      address = address.substring(2);
    }
    return address.contains("@") ? address : PhoneNumberUtils.stripSeparators(address);
  }

  public String imAddressToJid(String imAddress)
  {
    if (imAddress.contains("@"))
    {
      return bareJid(imAddress);
    }
    return smsNumberToJid(imAddress);
  }

  public String smsNumberToJid(String smsNumber)
  {
    return PhoneNumberUtils.stripSeparators(smsNumber) + "@" + SMS_DOMAIN;
  }

  /**
   * @return the SMS number of an SMS JID, or null for an XMPP JID.
   */
  public static String jidToSmsNumber(String jid)
  {
    return (jid != null && jid.endsWith("@" + SMS_DOMAIN)) ?
      jid.substring(0, jid.length() - SMS_DOMAIN.length() - 1) : null;
  }

  public static String bareJid(String jid)
  {
    int slash = jid.indexOf('/');
    return ((slash < 0) ? jid : jid.substring(0, slash)).toLowerCase(Locale.ROOT);
  }

  public String conversationIdForJid(String jid)
  {
    return bareJid(jid);
  }

  public String conversationIdForJids(String[] jids)
  {
    String[] bare = new String[jids.length];
    for (int i = 0; i < jids.length; i++)
    {
      bare[i] = bareJid(jids[i]);
    }
    Arrays.sort(bare);
    return String.join(",", bare);
  }
}
