package com.cysadex.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.global.frontend.SplashScreenActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the runtime permissions the app needs, asks the user for them and tells the user when
 * they were revoked.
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
  private final Activity mActivity;

  /**
   * @param context The context to check permissions with
   * @param activity The activity used to request permissions, or null
   */
  public PermissionsHelper(Context context, Activity activity)
  {
    mContext = context;
    mActivity = activity;
  }

  /**
   * Returns whether every required permission is granted.
   */
  public boolean haveAllRequiredPermissions()
  {
    return getMissingPermissions().isEmpty();
  }

  /**
   * Asks the user, through the activity, for the required permissions not yet granted. The
   * answer reaches the activity's onRequestPermissionsResult, which hands it on to
   * onPermissionsResult.
   */
  public void requestMissingPermissions()
  {
    List<String> missing = getMissingPermissions();
    if (!missing.isEmpty())
    {
      mActivity.requestPermissions(missing.toArray(new String[0]), 0);
    }
  }

  /**
   * Once the contacts permissions are granted, AccessionService is told, so that it registers the
   * contact observers and checks the ringtone.
   */
  public void onPermissionsResult(String[] permissions)
  {
    List<String> missing = getMissingPermissions();
    if (Arrays.asList(permissions).contains(Manifest.permission.READ_CONTACTS) &&
        !missing.contains(Manifest.permission.READ_CONTACTS) &&
        !missing.contains(Manifest.permission.WRITE_CONTACTS))
    {
      mContext.startService(new Intent(Constants.CONTACTS_PERMISSION_GRANTED, null, mContext,
                                       AccessionService.class));
    }
  }

  private List<String> getMissingPermissions()
  {
    List<String> missing = new ArrayList<>();
    for (String permission : REQUIRED_PERMISSIONS)
    {
      if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
      {
        missing.add(permission);
      }
    }
    return missing;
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
