package com.cysadex.engine;

import android.content.Context;

/**
 * The device's network connection state.
 */
public class Network
{
  public static Network getInstance(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isWifiNetworkConnected()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
