package com.cysadex.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cysadex.cp.centraloffice.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * This class provides utility functions for finding and reading CDAP-provided
 * data (such as URLs and the EULA) from around the application.
 */
public class CDAPUtils
{
  /**
   * Prefix for CDAP filenames
   */
  public final static String CDAP_PREFIX = "cdap-";
  public final static String DEFAULT = "default";
  
  private final Context mContext;

  private final static Logger sLog = new Logger(CDAPUtils.class);
  
  public CDAPUtils(Context context)
  {
    mContext = context;
  }

  /**
   * Converts a locale string in a form like "en_US" or "es" to 
   * the form it would be stored as in the CDAP data directory with the 
   * filename.
   */
  private String convertToCdapLocale(String locale)
  {
    // Only underscores are removed. "en_US" becomes "enUS", and a locale with a variant keeps it,
    // e.g. "en_US_POSIX" becomes "enUSPOSIX".
    return locale.replace("_", "");
  }


  /**
   * Returns the current phone locale in CDAP form.
   * For instance "enUS" or "es".
   */
  String getCdapVersionOfPhoneLocale()
  {
    return convertToCdapLocale(Locale.getDefault().toString());
  }

  
  /**
   * Looks for a CDAP filename with the given prefix and suffix which supports
   * the phone's locale.
   * @param prefix  The expected prefix in the filename
   * @param suffix  The expected suffix in the filename
   * 
   * @return  The filename, or the default filename (which may not exist) if
   *          no file is found.
   */
  private String getCdapPerLocaleFilename(String prefix, String suffix)
  {
    String localeStr = getCdapVersionOfPhoneLocale();
    String filename = null;
    // The order matters: the exact locale is tried first, then the two-letter language, then
    // "default". For a prefix ending "cdap-logomdpi-", en_GB tries cdap-logomdpi-enGB.png, then
    // cdap-logomdpi-en.png, then cdap-logomdpi-default.png. substring(0, 2) needs a locale string
    // of at least two characters, or it throws.
    String localeCandidates[] = {
        localeStr,  // e.g. enUS for en_US
        localeStr.substring(0, 2), // e.g. en for en_GB
        DEFAULT
    };

    for (String candidate : localeCandidates)
    {
      filename = prefix + candidate + suffix;
      sLog.debug("Trying to find filename ", filename);

      if (new File(filename).exists())
      {
        sLog.debug("Found filename ", filename);
        break;
      }
    }

    // If no candidate exists, filename is still the last name tried, which is the default one.
    // Callers must check that the file exists.
    return filename;
  }

  /**
   * Looks for the correct logo file for the screen size and the phone locale.
   * 
   * Used for the logos on the login screens.
   */
  String getCdapLogoFilename(WindowManager windowManager)
  {
    int dpi;
    String filename = null;

    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    dpi = metrics.densityDpi;

    String dirPrefix = mContext.getFilesDir().toString();
    dirPrefix += "/" + CDAP_PREFIX + "logo";

    // Only the exact low and medium density values use the mdpi files. Every other density value
    // uses hdpi.
    if ((DisplayMetrics.DENSITY_LOW == dpi) || (DisplayMetrics.DENSITY_MEDIUM == dpi))
    {
      sLog.debug("Low or medium density screen resolution");
      filename = getCdapPerLocaleFilename(dirPrefix + "mdpi-", ".png");
    }
    else 
    {
      // Assume HDPI for anything higher.
      sLog.debug("High screen density screen resolution");
      filename = getCdapPerLocaleFilename(dirPrefix + "hdpi-", ".png");
    }

    return filename;
  }

  /**
   * Returns the file path to the currently appropriate end-user license 
   * agreement file, if there is one, or null if none is found. 
   * 
   * If a file is located, a URI with the 'file://' scheme will be returned. 
   */
  public String getCdapEulaFilepath()
  {
    String filename = getCdapPerLocaleFilename(mContext.getFilesDir().toString() + "/cdap-eula-", ".html");
    String filepath = null;

    // This check is needed because getCdapPerLocaleFilename returns the default name even when
    // that file is missing.
    if(new File(filename).exists())
    {
      filepath = "file://" + filename;
      sLog.debug("Found EULA at ", filepath);
    }

    return filepath;
  }


  /**
   * @return whether CDAP requires an EULA to be accepted
   */
  public boolean isCdapEulaRequired()
  {
    return getCdapEulaFilepath() != null;
  }


  /**
   * @return host and port of CommPortal (eg host:443) if available in CDAP
   */
  String getCdapCommPortalHost()
  {
    String host = null;
    URL cdapUrl = getCdapCommPortalAccessUrl();
    if (cdapUrl != null)
    {
      host = cdapUrl.getHost();
      int port = cdapUrl.getPort();
      if (port != -1)
      {
        sLog.debug("Got port ", port);
        host += ":" + port;
      }
    }

    sLog.debug("CommPortal host ", host);
    return host;
  }


  /**
   * @return extension path of CommPortal from the CommPortal Access Url in CDAP
   */
  String getCdapCommPortalCustomization()
  {
    String path = null;
    URL cdapUrl = getCdapCommPortalAccessUrl();
    if (cdapUrl != null)
    {
      path = cdapUrl.getPath();
      // A non-empty URL path starts with "/", so "/abc" becomes "abc". A URL with no path gives
      // "".
      if (path != null && path.length() > 0)
      {
        sLog.debug("Stripping leading / from customization path");
        path = path.substring(1);
      }
    }

    sLog.debug("CommPortal customization from CDAP: ", path);
    return path;
  }

  /**
   * Get the CommPortal protocol from the CDAP access url
   * 
   * @return the protocol from CDAP
   */
  private String getCdapCommPortalProtocol()
  {
    String protocol = null;
    URL cdapUrl = getCdapCommPortalAccessUrl();
    if (cdapUrl != null)
    {
      protocol = cdapUrl.getProtocol();
    }

    sLog.debug("CommPortal access URL protocol from CDAP: ", protocol);
    return protocol;
  }

  /**
   * Get the CommPortal URL from CDAP
   * 
   * @return the CommPortal access URL stored in CDAP, or null if we couldn't get it.
   */
  private URL getCdapCommPortalAccessUrl()
  {
    URL accessUrl = null;
    String accessUrlString = getPerLocaleSharedPreference(CDAPUrls.ACCESS.getPreferencesBase());

    // A missing or empty preference yields null without logging. A malformed one is logged and
    // also yields null.
    if (!TextUtils.isEmpty(accessUrlString))
    {
      try
      {
        accessUrl = new URL(accessUrlString);
        sLog.debug("Retrieved CommPortal access URL ", accessUrl);
      }
      catch (MalformedURLException e)
      {
        sLog.error("Invalid CommPortal access URL");
      }
    }

    return accessUrl;
  }

  /**
   * Get the error report email address from CDAP
   */
  String getCdapErrorReportEmail()
  {
    return Constants.getString(mContext, "com.cysadex.cp.centraloffice.ErrorReportEmail");
  }

  /**
   * @return whether CDAP says to use SSL
   */
  boolean cdapUseSSL()
  {
    // Default to SSL in case we can't find a protocol for some reason
    boolean useSSL = true;

    // The protocol is null only when no valid access URL is stored. Any protocol other than https,
    // such as http, turns SSL off.
    if (getCdapCommPortalProtocol() != null)
    {
      useSSL = "https".equalsIgnoreCase(getCdapCommPortalProtocol());
      sLog.debug("CDAP use SSL? ", useSSL);
    }

    return useSSL;
  }

  /**
   * @return text from CDAP shown when the application is not allowed.
   *         Returns the ERROR_NOT_CONFIGURED string resource if no text
   *         is found.
   */
  String getCdapAppNotAllowedText()
  {
    String text = getPerLocaleSharedPreference("com.cysadex.cp.centraloffice.UnavailableText");

    // Only null triggers the fallback. An empty stored string is returned as is.
    if (text == null)
    {
      sLog.warn("Could not retrieve CDAP app not allowed text");
      text = mContext.getResources().getString(R.string.ERROR_NOT_CONFIGURED);
    }

    return text;
  }

   /**
   * Gets a per locale shared preference. Try in the following order:
   * - Current phone locale. (e.g. enUS)
   * - Generic version of the current phone locale. (e.g. en)
   * - Default locale.
   * 
   * Returns null if not available.
   * 
   * @param base name (without language suffix)
   * 
   * @return the preference string, or null if not found
   */
  String getPerLocaleSharedPreference(String base)
  {
    String value = null;
    String localeStr = getCdapVersionOfPhoneLocale();
    // This uses the same search order as the file lookup: "base.enUS", then "base.en", then
    // "base.default". The first non-null value wins, so an empty string stored for the exact
    // locale ends the search.
    String search[] = {localeStr, // e.g. enUS for en_US
                           localeStr.substring(0, 2), // e.g. en for en_GB
                           DEFAULT};

    for (String next : search)
    {
      String prefName = base + "." + next;
      value = Constants.getString(mContext, prefName, null);

      if (value != null)
      {
        sLog.debug("Retrieved value ", value, " from preference ", prefName);
        break;
      }
    }

    return value;
  }

  /**
   * @return whether CDAP is using password reset.
   */
  boolean cdapPasswordResetEnabled()
  {
    return Constants.getBoolean(mContext, "com.cysadex.cp.centraloffice.UsingPasswordReset", false);
  }  
}
