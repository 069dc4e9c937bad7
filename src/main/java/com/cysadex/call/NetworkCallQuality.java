package com.cysadex.call;

/**
 * Call quality the network test predicts for the current network.
 */
public enum NetworkCallQuality
{
  OK
}
