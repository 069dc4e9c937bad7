/*
 * Answers whether the device's active network uses Wi-Fi, asking the system ConnectivityManager on
 * each query.
 */
package com.cysadex.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The device's network connection state.
 */
public class Network
{
  private final ConnectivityManager mConnectivity;

  private Network(Context context)
  {
    mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public static Network getInstance(Context context)
  {
    // Makes a new Network on each call, each with its own ConnectivityManager lookup.
    return new Network(context);
  }

  /**
   * @return whether the active network is Wi-Fi
   */
  public boolean isWifiNetworkConnected()
  {
    NetworkCapabilities capabilities =
      mConnectivity.getNetworkCapabilities(mConnectivity.getActiveNetwork());
    // With no active network, or no capabilities for it, capabilities is null and the answer is
    // false.
    return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
  }
}
