package com.cysadex.call;

import android.content.Context;
import android.net.Uri;

import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

public class SIPURIParser
{
  private static final Logger sLog = new Logger(SIPURIParser.class);

  private String mDisplayName;
  private String mNumber;

  /**
   * Parses a SIP URI into name and number.
   *
   * The SIP URI may look like
   * "\"Display Name\" <sip:number@host>"
   * or "sip:number@host;user=phone"
   *
   * @param number: SIP URI
   */
  public SIPURIParser(Context context, String number)
  {
    if (number == null)
    {
      mNumber = context.getString(R.string.unknown_contact);
      mDisplayName = null;
    }
    else
    {
      if (number.startsWith("\""))
      {
        // SIP URI contains a display name
        // Extract name
        mDisplayName = number.substring(1, number.lastIndexOf('"')).replaceAll("\\\\([\\\\|\"])", "$1");

        // Extract number
        number = number.substring(number.lastIndexOf('<'), number.lastIndexOf('>'));
      }
      else
      {
        mDisplayName = null;
      }

      int atIndex = number.indexOf('@');

      if (atIndex == -1)
      {
        // With no host part the number runs to the end, so "sip:123" gives "123".
        atIndex = number.length();
      }

      mNumber = Uri.decode(number.substring(number.indexOf(':') + 1, atIndex));
      // Keeps only digits, '#', '*' and '+'. For example, "+1 (555) 010" becomes "+1555010". If
      // nothing remains, the number becomes null below.
      mNumber = mNumber.replaceAll("[^0-9#*+]+", "");

      if (mNumber.length() == 0)
      {
        mNumber = null;
      }

      sLog.debug("Uri ",    number);
      sLog.debug("Display name ", mDisplayName);
      sLog.debug("Number ", mNumber);
    }
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  public String getNumber()
  {
    return mNumber;
  }
}
