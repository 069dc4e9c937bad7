package com.cysadex.common.frontend;

import android.app.AlertDialog;
import android.content.Context;

import com.cysadex.cp.centraloffice.R;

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
    new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.global_OK, null)
        .show();
  }
}
