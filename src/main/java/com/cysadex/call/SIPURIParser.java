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
   * @param sipUri: SIP URI
   */
  public SIPURIParser(Context context, String sipUri)
  {
    if (sipUri == null)
    {
      mNumber = context.getString(R.string.unknown_contact);
      mDisplayName = null;
    }
    else
    {
      if (sipUri.startsWith("\""))
      {
        // SIP URI contains a display name
        // Extract name
        mDisplayName = sipUri.substring(1, sipUri.lastIndexOf('"')).replaceAll("\\\\([\\\\|\"])", "$1");

        // Extract number
        sipUri = sipUri.substring(sipUri.lastIndexOf('<'), sipUri.lastIndexOf('>'));
      }
      else
      {
        mDisplayName = null;
      }

      int atIndex = sipUri.indexOf('@');

      if (atIndex == -1)
      {
        // With no host part the number runs to the end, so "sip:123" gives "123".
        atIndex = sipUri.length();
      }

      mNumber = Uri.decode(sipUri.substring(sipUri.indexOf(':') + 1, atIndex));
      // Keeps only digits, '#', '*' and '+'. For example, "+1 (555) 010" becomes "+1555010". If
      // nothing remains, the number becomes null below.
      mNumber = mNumber.replaceAll("[^0-9#*+]+", "");

      if (mNumber.length() == 0)
      {
        mNumber = null;
      }

      sLog.debug("Uri ",    sipUri);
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
