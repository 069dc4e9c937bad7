package com.cysadex.common.frontend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Menu;

import com.cysadex.cp.centraloffice.R;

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
    int color = ContextCompat.getColor(context, R.color.text_on_dark);
    for (int i = 0; i < menu.size(); i++)
    {
      Drawable icon = menu.getItem(i).getIcon();
      if (icon != null)
      {
        icon.mutate().setTint(color);
      }
    }
  }
}
