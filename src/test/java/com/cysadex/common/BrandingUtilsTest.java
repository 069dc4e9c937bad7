/*
 * Two tests run on a fresh Robolectric application. The first writes no CDAP preferences and
 * expects the built-in provider name, the not-configured error text, no upgrade URL, no meeting
 * access, no VoWiFi-only mode and VoIP allowed. The second writes default and per-language keys
 * and checks which value each getter returns.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BrandingUtils reads the service provider's branding from the preferences that CDAP stored,
 * falling back to the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandingUtilsTest
{
  /**
   * Robolectric gives each test a fresh application, so preferences written in one test do not
   * reach the other.
   */
  private final Application mApp = RuntimeEnvironment.getApplication();

  @Test
  public void fallsBackToTheAppsOwnBranding()
  {
    BrandingUtils branding = BrandingUtils.getInstance(mApp);
    assertEquals("Central Office", branding.getServiceProviderName());
    assertEquals(mApp.getString(com.cysadex.cp.centraloffice.R.string.ERROR_NOT_CONFIGURED),
                 branding.getAppNotAllowedText());
    assertNull(branding.getUpgradeUrl());
    assertFalse(branding.isAccessionMeetingAllowed());
    assertFalse(BrandingUtils.isVoWiFiOnlyClient());
    assertTrue(Utils.isAccountVoipAllowed(mApp));
  }

  @Test
  public void readsTheCdapPreferencesForThePhonesLocale()
  {
    // Both a ".default" and an ".en" name are stored. The expected "Example Telecom" shows that
    // the language key wins over the default under the English test locale.
    Constants.putString(mApp, "com.cysadex.cp.centraloffice.SPName.default", "Default Telecom");
    Constants.putString(mApp, "com.cysadex.cp.centraloffice.SPName.en", "Example Telecom");
    Constants.putString(mApp, "com.cysadex.cp.centraloffice.StatusUrl.default", "http://127.0.0.1/status");
    Constants.putString(mApp, "com.cysadex.cp.centraloffice.UnavailableText.default", "Not for you");
    // Only the presence of this options key is set, and that alone is expected to turn
    // isAccessionMeetingAllowed on.
    Constants.putString(mApp, "com.cysadex.cp.centraloffice.AMeetOptions.Key", "key");
    // Clearing this flag is expected to make Utils.isAccountVoipAllowed return false, where the
    // first test, with no flag, expects true.
    Constants.putBoolean(mApp, Constants.PREF_CDAP_VOIP_ALLOWED, false);

    BrandingUtils branding = BrandingUtils.getInstance(mApp);
    assertEquals("Example Telecom", branding.getServiceProviderName());
    assertEquals("http://127.0.0.1/status", branding.getStatusUrl());
    assertEquals("Not for you", branding.getAppNotAllowedText());
    assertTrue(branding.isAccessionMeetingAllowed());
    assertFalse(Utils.isAccountVoipAllowed(mApp));
  }
}
