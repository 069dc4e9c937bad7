package com.cysadex.common.frontend;

import android.content.Context;

/**
 * Helpers for letting the user pick an application to handle an action.
 */
public class ApplicationChoosingHelper
{
  /**
   * Shows an error dialog, e.g. when no application can handle the action.
   */
  public static void showErrorMessage(Context context, String title, String message)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
