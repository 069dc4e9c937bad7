package com.cysadex.im;

import android.content.Context;

/**
 * Gives access to the IM system in use.
 */
public class IMSystemHolder
{
  public static IMSystem getIMSystem(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
