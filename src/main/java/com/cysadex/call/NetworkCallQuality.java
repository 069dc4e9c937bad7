package com.cysadex.call;

/**
 * Call quality the network test predicts for the current network.
 */
public enum NetworkCallQuality
{
  OK,
  /** The network test failed: calls are likely to suffer loss or delay. */
  POOR
}
