/*
 * Checks CDAPUtils lookups against preferences and files that each test writes itself, with the
 * JVM default locale fixed to US English so per-locale keys resolve predictably. The tests cover
 * the search order of per-locale preferences, finding the logo and EULA files in the files folder,
 * the host, customization and SSL flag derived from the access URL, and the fallback for the
 * unavailable text.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.cysadex.cp.centraloffice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CDAPUtilsTest
{
  /**
   * Key base of the access URL, to which the locale suffixes ".default", ".en" and ".enUS" are
   * appended.
   */
  private static final String ACCESS = CDAPUrls.ACCESS.getPreferencesBase();

  private final Context mContext = RuntimeEnvironment.getApplication();
  private final CDAPUtils mUtils = new CDAPUtils(mContext);
  private Locale mLocale;

  @Before
  public void setUp()
  {
    // Locale.setDefault changes the whole JVM, so the previous value is saved here and restored in
    // tearDown to keep it from leaking into other tests.
    mLocale = Locale.getDefault();
    Locale.setDefault(Locale.US);
  }

  @After
  public void tearDown()
  {
    Locale.setDefault(mLocale);
  }

  @Test
  public void preferencesAreSearchedExactLocaleThenLanguageThenDefault()
  {
    // The CDAP form of a locale joins language and country with no separator, so en and US give
    // "enUS".
    assertEquals("enUS", mUtils.getCdapVersionOfPhoneLocale());
    assertNull(mUtils.getPerLocaleSharedPreference("base"));

    Constants.putString(mContext, "base.default", "default");
    assertEquals("default", mUtils.getPerLocaleSharedPreference("base"));
    Constants.putString(mContext, "base.en", "english");
    assertEquals("english", mUtils.getPerLocaleSharedPreference("base"));
    // An empty string at the exact-locale key still beats ".en": the presence of the key decides,
    // not its content.
    Constants.putString(mContext, "base.enUS", "");
    assertEquals("", mUtils.getPerLocaleSharedPreference("base"));
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void logoAndEulaFilesAreFoundInTheFilesFolder() throws IOException
  {
    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    String dir = mContext.getFilesDir().toString();

    // With no file present, the default-locale logo name is still returned. Once an "en" file
    // exists, it is preferred.
    assertEquals(dir + "/cdap-logohdpi-default.png", mUtils.getCdapLogoFilename(windowManager));
    assertTrue(new File(dir, "cdap-logohdpi-en.png").createNewFile());
    assertEquals(dir + "/cdap-logohdpi-en.png", mUtils.getCdapLogoFilename(windowManager));

    // Unlike the logo, the EULA path is null until a file exists, and isCdapEulaRequired follows
    // whether that file is there.
    assertNull(mUtils.getCdapEulaFilepath());
    assertFalse(mUtils.isCdapEulaRequired());
    assertTrue(new File(dir, "cdap-eula-default.html").createNewFile());
    assertEquals("file://" + dir + "/cdap-eula-default.html", mUtils.getCdapEulaFilepath());
    assertTrue(mUtils.isCdapEulaRequired());
  }

  @Test
  public void commPortalDetailsComeFromTheAccessUrl()
  {
    // With no access URL, the host is null and SSL is assumed on.
    assertNull(mUtils.getCdapCommPortalHost());
    assertTrue(mUtils.cdapUseSSL());

    Constants.putString(mContext, ACCESS + ".default", "https://cp.example.com:8443/custom");
    // The host keeps its port, the customization is the path without its leading slash, and https
    // gives SSL.
    assertEquals("cp.example.com:8443", mUtils.getCdapCommPortalHost());
    assertEquals("custom", mUtils.getCdapCommPortalCustomization());
    assertTrue(mUtils.cdapUseSSL());

    // The ".en" value overrides ".default". A URL with no path gives an empty customization, and
    // http turns SSL off.
    Constants.putString(mContext, ACCESS + ".en", "http://plain.example.com");
    assertEquals("plain.example.com", mUtils.getCdapCommPortalHost());
    assertEquals("", mUtils.getCdapCommPortalCustomization());
    assertFalse(mUtils.cdapUseSSL());

    // An unparseable value at the most specific key is still chosen over ".en", so the host
    // becomes null and SSL returns to its default of true.
    Constants.putString(mContext, ACCESS + ".enUS", "not a url");
    assertNull(mUtils.getCdapCommPortalHost());
    assertTrue(mUtils.cdapUseSSL());
  }

  @Test
  public void appNotAllowedTextFallsBackToTheNotConfiguredString()
  {
    assertEquals(mContext.getString(R.string.ERROR_NOT_CONFIGURED), mUtils.getCdapAppNotAllowedText());
    // Under the US locale, a language-only key is enough to replace the fallback string.
    Constants.putString(mContext, "com.cysadex.cp.centraloffice.UnavailableText.en", "Not for you");
    assertEquals("Not for you", mUtils.getCdapAppNotAllowedText());
  }
}
