package com.cysadex.cdap;

import android.content.Context;
import android.net.Uri;

import com.cysadex.common.Constants;
import com.cysadex.common.Utils;

/**
 * Builds the CDAP list, poll and branding URLs from the base URL setting and the service provider
 * id.
 */
public class CDAPURL implements CDAPURLInterface
{
  /** Path of the CDAP server under the operator's base URL (Utils.getOperatorServerUrl). */
  private static final String CDAP_PATH = "/cdap/";

  private final Context mContext;

  public CDAPURL(Context context)
  {
    mContext = context;
  }

  /**
   * "list" needs no id; "poll" and "branding" carry the stored service provider id (empty when
   * none is stored).
   */
  @Override
  public String getCDAPUrl(String requestType)
  {
    Uri.Builder builder = Uri.parse(Utils.getOperatorServerUrl(mContext) + CDAP_PATH + requestType)
                             .buildUpon();
    if (!"list".equals(requestType))
    {
      builder.appendQueryParameter("id", Constants.getString(mContext,
                                                             Constants.PREF_SERVICE_PROVIDER_ID,
                                                             ""));
    }
    return builder.build().toString();
  }
}
