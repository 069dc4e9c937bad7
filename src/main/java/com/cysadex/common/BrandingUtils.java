package com.cysadex.common;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.cysadex.cp.centraloffice.R;
import com.cysadex.global.App;

/**
 * Branding of the app for the user's service provider: names, URLs and feature switches, from
 * the branded resources and the CDAP preferences.
 */
public class BrandingUtils
{
  private static BrandingUtils sInstance;

  private final Context mContext;
  private final CDAPUtils mCdap;

  private BrandingUtils(Context context)
  {
    mContext = context;
    mCdap = new CDAPUtils(context);
  }

  public static synchronized BrandingUtils getInstance(Context context)
  {
    if (sInstance == null || sInstance.mContext != context.getApplicationContext())
    {
      sInstance = new BrandingUtils(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * @return whether this is a build of the app that only makes and takes calls over Wi-Fi
   */
  public static boolean isVoWiFiOnlyClient()
  {
    return App.getInstance().getResources().getBoolean(R.bool.vowifi_only_client);
  }

  /**
   * @return the label of the app's accounts in the phone's account settings
   */
  public String getAccountTypeLabel()
  {
    return getName();
  }

  public String getAppNotAllowedText()
  {
    return mCdap.getCdapAppNotAllowedText();
  }

  public String getName()
  {
    return mContext.getString(R.string.BRAND_NAME);
  }

  /**
   * @return the service provider's name from CDAP, else the app's name
   */
  public String getServiceProviderName()
  {
    String name = mCdap.getPerLocaleSharedPreference(Constants.PREF_SPNAME_BASE);
    return name == null ? getName() : name;
  }

  /**
   * @return the service provider's status page from CDAP, or null
   */
  public String getStatusUrl()
  {
    return mCdap.getPerLocaleSharedPreference(CDAPUrls.STATUS.getPreferencesBase());
  }

  /**
   * @return the service provider's upgrade page from CDAP, or null
   */
  public String getUpgradeUrl()
  {
    return mCdap.getPerLocaleSharedPreference(CDAPUrls.UPGRADE.getPreferencesBase());
  }

  /**
   * @return whether CDAP gave the meeting options (a meeting key)
   */
  public boolean isAccessionMeetingAllowed()
  {
    return !Constants.getString(mContext, Constants.PREF_AMEET_OPTIONS_KEY, "").isEmpty();
  }

  /**
   * @return an Intent asking the user to make this app the default SMS app, or null if that is
   *         not needed.
   */
  public Intent needToBecomeDefaultSmsApp()
  {
    if (!Constants.getBoolean(mContext, Constants.PREF_INTEGRATED_SMS_ENABLED, false) ||
        Utils.isDefaultMessagingApp(mContext))
    {
      return null;
    }
    // Remember the app that is the default now, for the way back (Utils.getOtherDefaultSmsApp).
    Constants.putString(mContext, Constants.PREF_DEFAULT_SMS_APP,
                        Telephony.Sms.getDefaultSmsPackage(mContext));
    return new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
      .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
  }
}
