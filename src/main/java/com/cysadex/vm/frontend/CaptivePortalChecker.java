package com.cysadex.vm.frontend;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccountManagementInterface;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background check whether the network is behind a captive portal (a sign-in page), telling the
 * user if it is. The check URL (preference PREF_CAPTIVE_PORTAL_CHECK_URL, else the operator
 * server's /generate_204) answers 204 on an open network; a portal answers anything else.
 */
public class CaptivePortalChecker extends AsyncTask<Void, Void, Boolean>
{
  private static final Logger sLog = new Logger(CaptivePortalChecker.class);
  public static final String PREF_CAPTIVE_PORTAL_CHECK_URL = "com.cysadex.cp.centraloffice.CaptivePortalCheckUrl";

  private final Activity mActivity;
  private final ToastDisplayer mToaster;
  private final String mCheckUrl;

  public CaptivePortalChecker(Activity activity,
                              AccountManagementInterface accountInterface,
                              long mailboxId,
                              ToastDisplayer toaster)
  {
    mActivity = activity;
    mToaster = toaster;
    mCheckUrl = Constants.getString(activity, PREF_CAPTIVE_PORTAL_CHECK_URL,
                                    Utils.getOperatorServerUrl(activity) + "/generate_204");
  }

  /**
   * @return whether a portal is in the way (null when the network can't be reached at all)
   */
  @Override
  protected Boolean doInBackground(Void... params)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(mCheckUrl).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      int code = connection.getResponseCode();
      sLog.info("Captive portal check answered ", code);
      return code != HttpURLConnection.HTTP_NO_CONTENT;
    }
    catch (IOException e)
    {
      sLog.info("Captive portal check failed: ", e);
      return null;
    }
    finally
    {
      if (connection != null)
      {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(Boolean portal)
  {
    if (portal == null || mActivity.isFinishing())
    {
      return;
    }
    if (portal)
    {
      mToaster.showToast(R.string.captive_portal_sign_in, Toast.LENGTH_LONG);
      return;
    }

    mToaster.showToast(R.string.captive_portal_connected, Toast.LENGTH_SHORT);
  }
}
