package com.cysadex.common;

import android.content.Context;
import android.content.Intent;

/**
 * Branding of the app for the user's service provider: names, URLs and feature switches, from
 * the branded resources and the CDAP preferences.
 */
public class BrandingUtils
{
  public static BrandingUtils getInstance(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static boolean isVoWiFiOnlyClient()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getAccountTypeLabel()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getAppNotAllowedText()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getName()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getServiceProviderName()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getStatusUrl()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getUpgradeUrl()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isAccessionMeetingAllowed()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return an Intent asking the user to make this app the default SMS app, or null if that is
   *         not needed.
   */
  public Intent needToBecomeDefaultSmsApp()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
