package com.cysadex.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * General helpers: the logged-in mailbox, account permissions, SMS app, device settings, files.
 */
public class Utils
{
  /**
   * @return the base URL of the operator's servers: the preference when set, else the string resource.
   */
  public static String getOperatorServerUrl(Context context)
  {
    return Constants.getString(context, Constants.PREF_OPERATOR_SERVER_URL,
                               context.getString(com.cysadex.cp.centraloffice.R.string.operator_server_url));
  }

  /**
   * @return the logged-in mailbox id, or -1 (Constants.MAILBOX_ID_LOGGED_OUT) when logged out.
   */
  public static long getMailboxIdInSharedPrefs(Context context)
  {
    return Constants.getLong(context, Constants.PREF_MAILBOX_ID, Constants.MAILBOX_ID_LOGGED_OUT);
  }

  /**
   * @return the SMS app that was the default before this one asked to be (stored by
   *         BrandingUtils.needToBecomeDefaultSmsApp), or null
   */
  public static String getOtherDefaultSmsApp(Context context)
  {
    return Constants.getString(context, Constants.PREF_DEFAULT_SMS_APP, null);
  }

  /**
   * @return whether the service provider's branding allows VoIP (true until branding says)
   */
  public static boolean isAccountVoipAllowed(Context context)
  {
    return Constants.getBoolean(context, Constants.PREF_CDAP_VOIP_ALLOWED, true);
  }

  public static boolean isDefaultMessagingApp(Context context)
  {
    return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
  }

  /**
   * @return true when it forced an orientation change (the activity will be recreated).
   */
  public static boolean maybeForcePortraitOrientation(Activity activity)
  {
    Configuration config = activity.getResources().getConfiguration();
    if (config.smallestScreenWidthDp >= 600)
    {
      return false;
    }
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * @return whether the engine must stay in the foreground: while a mailbox is signed in
   */
  public static boolean needServiceInForeground(Context context)
  {
    return getMailboxIdInSharedPrefs(context) != Constants.MAILBOX_ID_LOGGED_OUT;
  }

  public static String readFileToString(String path) throws IOException
  {
    return readStreamToString(new FileInputStream(path));
  }

  /**
   * @return the stream's text (UTF-8), read to its end; the stream is closed
   */
  public static String readStreamToString(InputStream stream) throws IOException
  {
    try (InputStream in = stream)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
      {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    }
  }

  public static boolean wifiMaySleep(ContentResolver resolver)
  {
    return Settings.Global.getInt(resolver, Settings.Global.WIFI_SLEEP_POLICY,
                                  Settings.Global.WIFI_SLEEP_POLICY_NEVER)
           != Settings.Global.WIFI_SLEEP_POLICY_NEVER;
  }
}
