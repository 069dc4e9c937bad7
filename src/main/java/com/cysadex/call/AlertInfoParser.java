package com.cysadex.call;

import android.content.Context;

import java.util.Locale;

/**
 * Reads the Alert-Info headers of an incoming call and decides whether the call is answered
 * automatically or rejected.
 *
 * A header asking for auto-answer (an "auto-answer"/"autoanswer" token, as in
 * "&lt;http://x&gt;;info=alert-autoanswer" or "&lt;urn:alert:service:auto-answer&gt;") is honoured on the
 * line's primary client; a further client rejects such a call, so that only one device answers it.
 */
public class AlertInfoParser
{
  private final boolean mIsPrimary;
  private boolean mAutoAnswerAsked;

  public AlertInfoParser(Context context, boolean isPrimary)
  {
    mIsPrimary = isPrimary;
  }

  /**
   * Takes one Alert-Info header value.
   */
  public void parse(String alertInfo)
  {
    if (alertInfo != null)
    {
      String value = alertInfo.toLowerCase(Locale.ROOT);
      if (value.contains("auto-answer") || value.contains("autoanswer"))
      {
        mAutoAnswerAsked = true;
      }
    }
  }

  public boolean isAutoAnswer()
  {
    return mAutoAnswerAsked && mIsPrimary;
  }

  public boolean shouldRejectCall()
  {
    return mAutoAnswerAsked && !mIsPrimary;
  }
}
