package com.cysadex.call;

import android.content.Context;

/**
 * Reads the Alert-Info headers of an incoming call and decides whether the call is answered
 * automatically or rejected.
 */
public class AlertInfoParser
{
  public AlertInfoParser(Context context, boolean isPrimary)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Takes one Alert-Info header value.
   */
  public void parse(String alertInfo)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isAutoAnswer()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean shouldRejectCall()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
