package com.cysadex.cdap;

import android.content.Context;

/**
 * Builds the CDAP list, poll and branding URLs from the base URL setting and the service provider
 * id.
 */
public class CDAPURL implements CDAPURLInterface
{
  private final Context mContext;

  public CDAPURL(Context context)
  {
    mContext = context;
  }

  @Override
  public String getCDAPUrl(String requestType)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
