package com.cysadex.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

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
    throw new UnsupportedOperationException("GAP");
  }

  public static String getOtherDefaultSmsApp(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static boolean isAccountVoipAllowed(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static boolean isDefaultMessagingApp(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return true when it forced an orientation change (the activity will be recreated).
   */
  public static boolean maybeForcePortraitOrientation(Activity activity)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static boolean needServiceInForeground(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return the whole file, read as UTF-8.
   */
  public static String readFileToString(String path) throws IOException
  {
    FileInputStream in = new FileInputStream(path);
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int len;
      while ((len = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, len);
      }
      return out.toString("UTF-8");
    }
    finally
    {
      in.close();
    }
  }

  public static boolean wifiMaySleep(ContentResolver resolver)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
