package com.cysadex.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.global.frontend.SplashScreenActivity;

/**
 * Checks the runtime permissions the app needs and tells the user when they were revoked.
 */
public class PermissionsHelper
{
  /**
   * The runtime permissions without which the app can't work: calls (microphone, phone state)
   * and the contacts it syncs.
   */
  public static final String[] REQUIRED_PERMISSIONS =
  {
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS
  };

  private final Context mContext;

  /**
   * @param context The context to check permissions with
   * @param activity The activity used to request permissions, or null
   */
  public PermissionsHelper(Context context, Activity activity)
  {
    mContext = context;
  }

  /**
   * Returns whether every required permission is granted.
   */
  public boolean haveAllRequiredPermissions()
  {
    for (String permission : REQUIRED_PERMISSIONS)
    {
      if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Shows the notification that the user was logged out because of missing permissions; it
   * opens the app's start.
   */
  public void showLoggedOutNotification()
  {
    Intent start = new Intent(mContext, SplashScreenActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(mContext, NotificationChannelManager.PERSISTENT_CHANNEL)
        .setSmallIcon(R.drawable.notify_icon_error)
        .setContentTitle(mContext.getString(R.string.permissions_logged_out_title))
        .setContentText(mContext.getString(R.string.permissions_logged_out_text))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(mContext, 0, start,
                                                    PendingIntent.FLAG_IMMUTABLE));
    NotificationManager manager =
      (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(NotificationID.PERMISSIONS_LOGGED_OUT.ordinal(), builder.build());
  }
}
