package com.cysadex.util;

import android.graphics.drawable.Drawable;

/**
 * A cached drawable that can be marked expired: it may still be shown, but should be reloaded.
 */
public class ExpirableDrawable
{
  private final Drawable mDrawable;
  private volatile boolean mExpired;

  public ExpirableDrawable(Drawable drawable)
  {
    mDrawable = drawable;
  }

  public Drawable getDrawable()
  {
    return mDrawable;
  }

  public boolean isExpired()
  {
    return mExpired;
  }

  void expire()
  {
    mExpired = true;
  }
}
