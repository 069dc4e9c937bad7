package com.cysadex.permissions;

import android.app.Activity;
import android.content.Context;

/**
 * Checks the runtime permissions the app needs and tells the user when they were revoked.
 */
public class PermissionsHelper
{
  /**
   * @param context The context to check permissions with
   * @param activity The activity used to request permissions, or null
   */
  public PermissionsHelper(Context context, Activity activity)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Returns whether every required permission is granted.
   */
  public boolean haveAllRequiredPermissions()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Shows the notification that the user was logged out because of missing permissions.
   */
  public void showLoggedOutNotification()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
