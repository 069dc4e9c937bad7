/*
 * Checks how SIPURIParser splits a SIP URI into an optional display name and a dialable number.
 * Each test builds a parser from one URI string and reads both results. The cases cover percent
 * escapes, missing host or name, escaped quotes and input with no digits.
 */
package com.cysadex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cysadex.cp.centraloffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SIPURIParserTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();

  @Test
  public void displayNameAndNumberComeFromANamedUri()
  {
    // The user part is percent-decoded and only the plus sign and digits are kept: "+1 (650)
    // 555-1234" becomes "+16505551234".
    SIPURIParser parser = new SIPURIParser(mContext, "\"Alice Smith\" <sip:%2B1%20(650)%20555-1234@example.com>");
    assertEquals("Alice Smith", parser.getDisplayName());
    assertEquals("+16505551234", parser.getNumber());
  }

  @Test
  public void uriWithoutHostOrNameKeepsTheWholeUserPart()
  {
    // Without a host the whole user part is the number, and star and hash stay because they can be
    // dialed.
    SIPURIParser parser = new SIPURIParser(mContext, "sip:123*45#");
    assertNull(parser.getDisplayName());
    assertEquals("123*45#", parser.getNumber());
  }

  @Test
  public void escapedQuotesInTheDisplayNameAreUnescaped()
  {
    // Backslash-escaped quotes inside the quoted name become plain quotes, and the number comes
    // from before the "@".
    SIPURIParser parser = new SIPURIParser(mContext, "\"Bob \\\"The Boss\\\"\" <sip:200@pbx>");
    assertEquals("Bob \"The Boss\"", parser.getDisplayName());
    assertEquals("200", parser.getNumber());
  }

  @Test
  public void nullOrDigitlessInputGivesNoNumber()
  {
    // A null URI yields the localized unknown-contact string as its number, not null.
    SIPURIParser unknown = new SIPURIParser(mContext, null);
    assertEquals(mContext.getString(R.string.unknown_contact), unknown.getNumber());
    assertNull(unknown.getDisplayName());

    // A user part with no digits gives a null number.
    assertNull(new SIPURIParser(mContext, "sip:alice@example.com").getNumber());
  }
}
