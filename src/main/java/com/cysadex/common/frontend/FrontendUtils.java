package com.cysadex.common.frontend;

import android.content.Context;
import android.view.Menu;

/**
 * UI helpers.
 */
public class FrontendUtils
{
  /**
   * Tints the icons of the menu's items to match the app's theme.
   */
  public static void tintMenuItems(Context context, Menu menu)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
