package com.cysadex.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The device's network connection state.
 */
public class Network
{
  private static Network sInstance;

  private final ConnectivityManager mConnectivity;

  private Network(Context context)
  {
    mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public static synchronized Network getInstance(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new Network(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * @return whether the active network is Wi-Fi
   */
  public boolean isWifiNetworkConnected()
  {
    NetworkCapabilities capabilities =
      mConnectivity.getNetworkCapabilities(mConnectivity.getActiveNetwork());
    return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
  }
}
