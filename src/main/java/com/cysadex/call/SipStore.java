package com.cysadex.call;

import android.content.Context;

import com.cysadex.pjsip.PPSData;

/**
 * The stored SIP settings: CommPortal user, domain, provisioning (PPS) data and whether VoIP calls
 * over mobile data are allowed.
 */
public class SipStore
{
  public static SipStore getInstance(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return the CommPortal user name, or null when none is stored
   */
  public String getCPUsername()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getDomain()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return the stored PPS data, or null when none is stored
   */
  public PPSData getPPSData()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isCellVoipAllowed()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
