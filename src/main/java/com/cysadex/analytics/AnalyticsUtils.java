package com.cysadex.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cysadex.common.Constants;

/**
 * Builders for common analytics parameters.
 */
public class AnalyticsUtils
{
  /**
   * @return the SIP Call-ID of the most recent call (Constants.PREF_SIP_CALL_ID), or "" if none.
   */
  public static String getLatestSipCallId(Context context)
  {
    return Constants.getString(context, Constants.PREF_SIP_CALL_ID, "");
  }

  /**
   * @return parameters describing the active network ("network": its type name, or "none") and
   *         the country of the mobile network ("country": ISO code, empty when unknown).
   */
  @SuppressWarnings("deprecation")
  public static AnalyticsParams getNetworkAndGeoParams(Context context)
  {
    AnalyticsParams params = new AnalyticsParams();

    ConnectivityManager connectivity =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = (connectivity == null) ? null : connectivity.getActiveNetworkInfo();
    params.put("network", (network == null) ? "none" : network.getTypeName());

    TelephonyManager telephony =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String country = (telephony == null) ? null : telephony.getNetworkCountryIso();
    params.put("country", (country == null) ? "" : country);

    return params;
  }
}
