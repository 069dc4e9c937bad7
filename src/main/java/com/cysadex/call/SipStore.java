package com.cysadex.call;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.common.Constants;
import com.cysadex.pjsip.PPSData;

/**
 * The stored SIP settings: CommPortal user, domain, provisioning (PPS) data and whether VoIP calls
 * over mobile data are allowed.
 */
public class SipStore
{
  private static SipStore sInstance;

  private final Context mContext;
  private final SharedPreferences mPrefs;

  private SipStore(Context context)
  {
    mContext = context;
    mPrefs = context.getSharedPreferences("sip_store", Context.MODE_PRIVATE);
  }

  public static synchronized SipStore getInstance(Context context)
  {
    Context app = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != app)
    {
      sInstance = new SipStore(app);
    }
    return sInstance;
  }

  /**
   * @return the CommPortal user name, or null when none is stored
   */
  public String getCPUsername()
  {
    return mPrefs.getString("cp_username", null);
  }

  public void setCPUsername(String username)
  {
    mPrefs.edit().putString("cp_username", username).apply();
  }

  public String getDomain()
  {
    PPSData pps = getPPSData();
    return (pps == null) ? null : pps.mDomain;
  }

  /**
   * @return the stored PPS data, or null when none is stored
   */
  public PPSData getPPSData()
  {
    if (!mPrefs.contains("pps_user"))
    {
      return null;
    }
    PPSData pps = new PPSData();
    pps.mUserName = mPrefs.getString("pps_user", null);
    pps.mPassword = mPrefs.getString("pps_password", null);
    pps.mDomain = mPrefs.getString("pps_domain", null);
    pps.mProxy = mPrefs.getString("pps_proxy", null);
    pps.mRegisterTimeout = mPrefs.getInt("pps_register_timeout", 0);
    pps.mVideoAllowed = mPrefs.getBoolean("pps_video", false);
    return pps;
  }

  public void setPPSData(PPSData pps)
  {
    mPrefs.edit()
          .putString("pps_user", pps.mUserName)
          .putString("pps_password", pps.mPassword)
          .putString("pps_domain", pps.mDomain)
          .putString("pps_proxy", pps.mProxy)
          .putInt("pps_register_timeout", pps.mRegisterTimeout)
          .putBoolean("pps_video", pps.mVideoAllowed)
          .apply();
  }

  public void clearPPSData()
  {
    mPrefs.edit()
          .remove("pps_user").remove("pps_password").remove("pps_domain").remove("pps_proxy")
          .remove("pps_register_timeout").remove("pps_video")
          .apply();
  }

  /**
   * Forgets everything stored, as when the account is removed.
   */
  public void clear()
  {
    mPrefs.edit().clear().apply();
  }

  /**
   * @return the user's setting for VoIP calls over mobile data (allowed unless turned off)
   */
  public boolean isCellVoipAllowed()
  {
    return Constants.getBoolean(mContext, Constants.PREF_SETTINGS_3G_CALLS, true);
  }
}
