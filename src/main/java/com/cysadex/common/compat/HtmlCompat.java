package com.cysadex.common.compat;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Html.fromHtml with flags on every API level (the flags are ignored before API 24).
 */
public class HtmlCompat
{
  @SuppressWarnings("deprecation")
  public static Spanned fromHtml(String source, int flags)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      return Html.fromHtml(source, flags);
    }
    return Html.fromHtml(source);
  }
}
