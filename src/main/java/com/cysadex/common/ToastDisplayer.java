package com.cysadex.common;

import android.content.Context;

/**
 * Shows toasts for a context.
 */
public class ToastDisplayer
{
  public ToastDisplayer(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void showToast(int resId, int duration)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void showToast(String text, int duration, int gravity, int yOffset)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void showToastTop(int resId, int duration)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
