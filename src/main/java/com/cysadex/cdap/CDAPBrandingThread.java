package com.cysadex.cdap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.CDAPUrls;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread responsible for polling CDAP to check for an updated config, and
 * downloading any branding files received from CDAP and storing them on disk.
 */
public class CDAPBrandingThread extends CDAPThread {
    private static final Logger sLog = new Logger(CDAPBrandingThread.class);

    // Each CDAP URL has its own SharedPreferences entries. These are the
    // 'prefix' for each URL that is stored in SharedPreferences. The following
    // list is used if we find an updated config from the CDAP server, to remove
    // all SharedPreferences that begin with these prefixes and therefore are
    // now (potentially) out of date, before adding the entries we received
    // from CDAP.
    public final String[] CDAP_SHARED_PREFERENCES = {
            "com.cysadex.cp.centraloffice.AccessUrl",
            "com.cysadex.cp.centraloffice.CreateAccountUrl",
            "com.cysadex.cp.centraloffice.ForgottenDetailsUrl",
            "com.cysadex.cp.centraloffice.SPName",
            "com.cysadex.cp.centraloffice.StatusUrl",
            "com.cysadex.cp.centraloffice.UnavailableText",
            "com.cysadex.cp.centraloffice.UpgradeUrl",
            "com.cysadex.cp.centraloffice.ProvisioningUrl",
            "com.cysadex.cp.centraloffice.AMeetOptions" };

    // All URLs retrieved can either be a custom URL as uploaded to the CDAP
    // server, or the special string SELF_PROV, which is stored without being
    // validated as a URL.
    public static final String SELF_PROV = "SELF_PROV";

    private final SharedPreferences mPreferences;
    private final CDAPResultListener mListener;

    public CDAPBrandingThread(Context context,
            GzipHttpClientFactory gzipHttpclientFactory,
            CDAPURLInterface cdapUrlInterface,
            CDAPResultListener cdapResultListener) {
        mContext = context;
        mGzipHttpClientFactory = gzipHttpclientFactory;
        mCdapUrlInterface = cdapUrlInterface;
        mPreferences = Constants.getPrefs(mContext);
        mListener = cdapResultListener;
    }

    @Override
    public void run() {
        CDAPResults result = CDAPResults.CDAP_UNEXPECTED_ERROR;
        String cdapUrl;

        // With nothing stored the revision is -1. A logged-in device then downloads even when the
        // poll returns revision 0, because 0 > -1.
        int revision = Constants.getInt(mContext,
                "com.cysadex.cp.centraloffice.BrandingRevision", -1);

        boolean loginInfoAvail = Constants.getBoolean(mContext,
                "com.cysadex.cp.centraloffice.HasLoggedIn", false);

        try {
            // This stays 0 when not logged in or when the poll reports "id not found". That 0 is
            // what storeBrandingValues writes as the stored revision.
            int receivedRevision = 0;

            // If we're logged in, poll the CDAP server to check whether the
            // service provider ID is still recognised, and whether there is
            // updated branding information available. If the branding has
            // been updated, the poll response includes a revision number
            // which is greater than the one we've got stored locally.
            if (loginInfoAvail) {
                sLog.debug("Poll for updated branding config");
                // Only parseRevision's CDAPException is caught below. A non-200 status from
                // fetchData goes to the outer catch and ends the run as CDAP_SERVER_ERROR.
                String response = fetchData(
                        mCdapUrlInterface.getCDAPUrl("poll"),
                        mGzipHttpClientFactory);
                try {
                    receivedRevision = parseRevision(response);
                }
                // The server reports an unrecognised service provider ID with
                // an "id not found" error, so clear the stored ID and tell the
                // listener.
                catch (CDAPException e) {
                    Constants.remove(mContext,
                            "com.cysadex.cp.centraloffice.ServiceProviderID");
                    if (mListener != null) {
                        mListener.notifyServiceProviderIdInvalid();
                    }
                }
            }

            // If we have a stored revision greater than zero and the received
            // revision is higher, there is updated information available
            if (loginInfoAvail && receivedRevision > revision && revision > 0) {
                sLog.debug("Logged in and new CDAP info");
                // Analytics are only logged when a revision above 0 was already stored, so the
                // first branding download is never counted as a change.
                AnalyticsAgent.logServiceEvent(mContext, "CDAP checking data",
                        "Data changed", true);
            }
            else if (loginInfoAvail && revision > 0) {
                sLog.debug("Logged in but no new info");
                AnalyticsAgent.logServiceEvent(mContext, "CDAP checking data",
                        "Data changed", false);
            }

            // If we're logged in and the revision number hasn't increased,
            // then we don't need to get new branding information.
            if (loginInfoAvail && receivedRevision <= revision) {
                sLog.debug("Revision has not increased since last CDAP branding. ",
                        "No need to get branding.");
                // storeBrandingValues still runs after this, so preferences are rebuilt from the
                // cdap- files already on disk.
                result = CDAPResults.CDAP_BRANDING_SUCCESS;
            }
            else {
                // Otherwise we need to retrieve a new version of the branding,
                // which includes the top-level file ("branding.txt").
                sLog.debug("Retrieve new branding from CDAP server");
                // Not being logged in always leads here, whatever the stored revision.
                cdapUrl = mCdapUrlInterface.getCDAPUrl("branding");
                downloadBranding(cdapUrl);
            }

            // Now read the branding files from local storage, and store
            // the SharedPreference values.
            try {
                // Only an IOException from here counts as a disk error. A JSONException from the
                // branding file goes to the outer catch instead.
                storeBrandingValues(receivedRevision);
                // The update time is recorded only after the values were stored without an
                // exception.
                Constants.putLong(mContext,
                        "com.cysadex.cp.centraloffice.LastCDAPUpdateTime",
                        new Date().getTime());
                result = CDAPResults.CDAP_BRANDING_SUCCESS;
                sLog.info("Successfully retrieved CDAP branding");
            }
            catch (IOException e) {
                sLog.warn("Caught IOException trying to write CDAP files to disk");
                result = CDAPResults.CDAP_DISK_WRITE_ERROR;
            }
        }
        catch (Exception e) {
            // Every failure still reaches broadcastResult below, so listeners get exactly one
            // result per run.
            result = handleException(e);
        }

        // Notify any listening activities that the CDAP thread is done.
        broadcastResult(result, null);
    }

    /**
     * The response must be a JSON object with an integer "rev". An "error" of exactly "id not
     * found" throws CDAPException. Any other error without "rev" makes getInt throw JSONException.
     */
    private int parseRevision(String brandingLevelJson)
            throws JSONException, CDAPException {
        JSONObject brandingObject = new JSONObject(brandingLevelJson);
        if (brandingObject.has("error") &&
            "id not found".equals(brandingObject.getString("error"))) {
            throw new CDAPException("id not found");
        }
        int revision = brandingObject.getInt("rev");
        sLog.debug("CDAP branding revision: ", revision);

        return revision;
    }

    /**
     * Streams the zip from brandingUrl into the app's private files directory. It then deletes any
     * existing "cdap-" file that this zip did not supply.
     */
    private void downloadBranding(String brandingUrl) throws IOException {
        // Names of the branding files received in this download
        HashSet<String> foundFilenames = new HashSet<String>();
        boolean foundDefaultUnavailableTextFile = false;

        InputStream in = null;
        ZipInputStream zipIn = null;
        BufferedInputStream bufferedIn = null;

        try
        {
            // Fetch the zip file from CDAP and unzip it
            URL url = new URL(brandingUrl);
            URLConnection urlConnection = url.openConnection();
            in = urlConnection.getInputStream();

            bufferedIn = new BufferedInputStream(in);
            zipIn = new ZipInputStream(bufferedIn);
            ZipEntry ze = null;

            // Get the list of files currently stored locally. Any "cdap-"
            // files we don't get given updated copies of will be deleted.
            File directory = mContext.getFilesDir();
            // The snapshot is taken before any entry is written, so only files that existed before
            // this download are checked for deletion.
            File[] fileNames = directory.listFiles();

            // Go through the zip file, get each file we need to store
            // locally, and write it to a new file - name of all the files
            // are prepended with "cdap-".
            while ((ze = zipIn.getNextEntry()) != null) {
                // getName drops directory parts: entry "img/logo.png" becomes "cdap-logo.png". Two
                // entries with the same base name in different folders write the same file, and
                // the later one wins.
                String entryName = "cdap-" + new File(ze.getName()).getName();
                foundFilenames.add(entryName);

                sLog.debug("Unzipping: ", entryName);
                byte[] buffer = new byte[2048];

                if (entryName.equals("cdap-unavailable-default.txt")) {
                    sLog.debug("Found default ", "cdap-unavailable-default.txt", " file");
                    foundDefaultUnavailableTextFile = true;
                }

                BufferedOutputStream bufferedOut = null;
                FileOutputStream fout = null;
                try {
                    fout = mContext.openFileOutput(entryName, Context.MODE_PRIVATE);
                    bufferedOut = new BufferedOutputStream(fout, buffer.length);

                    int len = 0;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((len = zipIn.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOut.write(buffer, 0, len);
                    }
                    bufferedOut.flush();
                }
                finally {
                    CloseableUtils.safeClose(bufferedOut);
                    CloseableUtils.safeClose(fout);
                }
            }

            // A missing default unavailable-text file is only logged. Extraction is kept and old
            // files are still pruned.
            if (!foundDefaultUnavailableTextFile) {
                sLog.exception("Mandatory cdap-unavailable-default.txt not retrieved from CDAP",
                               new CDAPException("Missing mandatory unavailable-default.txt file"));
            }

            // and finally delete any files we no longer need
            for (File file : fileNames) {
                String fileName = file.getName();
                boolean mustDelete = true;

                for (String foundFileName : foundFilenames) {
                    if (fileName.equals(foundFileName)) {
                        sLog.debug("Received a new copy of ", foundFileName);
                        mustDelete = false;
                        break;
                    }
                }

                // Only names with the "cdap-" prefix are ever deleted, so other files in the same
                // directory survive.
                if (mustDelete && fileName.startsWith("cdap-")) {
                    sLog.debug("No new copy of ", fileName, " received");
                    file.delete();
                }
            }
        }
        finally
        {
            CloseableUtils.safeClose(zipIn);
            CloseableUtils.safeClose(in);
            CloseableUtils.safeClose(bufferedIn);
        }
    }

    /**
     * Rebuilds branding preferences from cdap-branding.txt on disk. "urls", "name" and "eularev"
     * are required, and their absence throws JSONException before editor.apply. "options",
     * "switches" and "hidden" may be absent. removeSharedPreference applies its own edits at once,
     * separately from this editor.
     */
    private void storeBrandingValues(int overallRevision)
            throws JSONException, IOException {
        // brandingDirectory is where the files we download
        // from the CDAP server are put
        File brandingDirectory = mContext.getFilesDir();

        // branding.txt contains all the information about the
        // current revision of the CDAP branding file
        String brandingFile = brandingDirectory + "/cdap-branding.txt";

        String brandingFileContents = Utils.readFileToString(brandingFile);
        JSONObject json = new JSONObject(brandingFileContents);

        // Store the URLs, name, options and the unavailable text in
        // SharedPreferences.
        SharedPreferences.Editor editor = mPreferences.edit();
        Set<String> foundAllPrefs = new HashSet<String>();

        // overallRevision is the polled revision, or 0 when no poll result was parsed.
        editor.putInt("com.cysadex.cp.centraloffice.BrandingRevision", overallRevision);
        parseUrlsObject(json.getJSONObject("urls"), foundAllPrefs, editor);
        parseNameObject(json.getJSONObject("name"), foundAllPrefs, editor);
        parseOptionsObject(json.optJSONObject("options"), foundAllPrefs, editor);
        parseSwitchesObject(json.optJSONObject("switches"),
                            json.optBoolean("hidden"),
                            editor);
        parseBrandingObject(json, editor);

        for (String brandingFileName : brandingDirectory.list()) {
            // The locale is the text between the prefix and the first '.'. For example,
            // "cdap-unavailable-fr.txt" gives "fr", and "cdap-unavailable-default.txt" gives
            // "default".
            if (brandingFileName.startsWith("cdap-unavailable-")) {
                // Unavailable text file names end in '-<locale>.txt'. We want to
                // extract the locale so that we can store the file contents
                // under the right locale.
                int firstDotIndex = brandingFileName.indexOf('.');
                String locale = brandingFileName.substring(
                        "cdap-unavailable-".length(),
                        firstDotIndex);

                sLog.debug("Found unavailable.txt for locale ", locale);
                String unavailableFile = brandingDirectory + "/" + brandingFileName;
                String unavailableFileContents =
                        Utils.readFileToString(unavailableFile);

                // Store this locale's contents in shared preferences
                editor.putString(
                        "com.cysadex.cp.centraloffice.UnavailableText." + locale,
                        unavailableFileContents);
            }
        }

        // Remove any keys from SharedPreferences that we did not find in
        // the JSON file - if not, they could be stored under an old CDAP
        // URL, and we wouldn't remove them
        for (String prefName : CDAP_SHARED_PREFERENCES) {
            // UnavailableText is never added to foundAllPrefs, so its stored keys are removed here
            // on every run. These removals are applied before editor.apply below, so the values
            // just put into editor still end up stored.
            if (!foundAllPrefs.contains(prefName)) {
                sLog.debug("Have not received a new preference for ", prefName);
                removeSharedPreference(prefName);
            }
        }

        // Apply all edits to SharedPreferences (this will commit in a
        // background thread)
        editor.apply();
    }

    /**
     * Keys look like "<type>-<locale>", where the locale is everything after the first '-'. For
     * example, "x-fr" is stored as "<base>.fr". Matching uses startsWith, so a type name that is a
     * prefix of another type's name also matches that type's keys. A malformed or missing default
     * access URL throws and aborts storeBrandingValues; problems with other URL types are only
     * logged.
     */
    private void parseUrlsObject(
            JSONObject cdapData, Set<String> foundAllPrefs, Editor editor)
            throws JSONException {
        // 'urls' key in the JSON, and its value which is a JSONObject, contain
        // the various CDAP URLs returned, each with a default and optionally
        // some localised alternatives.
        if (cdapData != null) {
            for (CDAPUrls cdapUrl : CDAPUrls.values()) {
                sLog.debug("Searching for URL type ", cdapUrl, " in branding.txt");
                // The keys are in the form url-en for a non-default
                // English URL or url-default, so we need to scan all the entries.
                Iterator<String> iterator = cdapData.keys();
                String cdapUrlType = cdapUrl.getCDAPUrlType();
                boolean foundDefaultUrl = false;

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    sLog.debug("Found key ", key, " in branding.txt");
                    if (key.startsWith(cdapUrlType)) {
                        sLog.debug("Key ", key, " of URL type ", cdapUrlType);
                        String locale = key.substring(key.indexOf('-') + 1, key.length());

                        if ((cdapUrlType + "-default").equals(key)) {
                            sLog.debug("Found a default ", cdapUrlType, " url");
                            foundDefaultUrl = true;
                        }

                        JSONObject data = cdapData.getJSONObject(key);
                        String value = data.getString("url");

                        // Anything other than SELF_PROV must be a well-formed
                        // URL before it is put into preferences.
                        try {
                            if (!SELF_PROV.equals(value)) {
                                sLog.debug("New URL - validate");
                                // The URL is built only for validation; a bad value throws
                                // MalformedURLException.
                                new URL(value);
                            }
                            String prefPrefix = cdapUrl.getPreferencesBase();

                            // This runs for every matching key. It clears only stored values, so
                            // puts still pending in editor for other locales of the same type are
                            // kept.
                            removeSharedPreference(prefPrefix);
                            editor.putString(prefPrefix + "." + locale, value); // Creates a named preference
                            // The type is marked found only when a value passed validation.
                            // Otherwise storeBrandingValues removes its old keys.
                            foundAllPrefs.add(prefPrefix);
                        }
                        catch (MalformedURLException e) {
                            JSONException jsonException = new JSONException(
                                    "Malformed " + cdapUrl + " URL retrieved from CDAP server - was " + value);
                            // Access URL failure should be passed up and cause us to
                            // ignore the rest of the document.
                            // Failures for other URLs should be logged and ignored.
                            if (CDAPUrls.ACCESS.getCDAPUrlType().equals(cdapUrlType)) {
                                throw jsonException;
                            } else {
                                sLog.exception("Invalid URL retrieved from CDAP", jsonException);
                            }
                        }
                    }
                }
                if (!foundDefaultUrl) {
                    // Each of the URLs should have a 'default' value. A missing
                    // default access URL is fatal; for other URLs it is logged
                    // and we carry on.
                    JSONException jsonException = new JSONException(
                            "Unable to find a default " + cdapUrl + " URL in branding.txt");

                    if (CDAPUrls.ACCESS.getCDAPUrlType().equals(cdapUrlType)) {
                        throw jsonException;
                    } else {
                        sLog.exception("No default URL retrieved from CDAP", jsonException);
                    }
                }
            }
        }
    }

    /**
     * Every key is a locale ("default", "fr", ...) mapped to a name string. A missing default is
     * only logged. Once any name is found, SPName keys for locales absent from this object are
     * left in place.
     */
    private void parseNameObject(
            JSONObject cdapData, Set<String> foundAllPrefs, Editor editor)
            throws JSONException {
        if (cdapData != null) {
            // The keys are locales such as fr for a non-default name,
            // or default, so we need to scan all the entries.
            Iterator<String> iterator = cdapData.keys();
            boolean foundDefaultSPName = false;

            while (iterator.hasNext()) {
                String spName = iterator.next();
                if ("default".equals(spName)) {
                    sLog.debug("Found a default service provider name");
                    foundDefaultSPName = true;
                }
                editor.putString("com.cysadex.cp.centraloffice.SPName." + spName,
                        cdapData.getString(spName)); // Creates a named preference
                // This is only reached when the object has at least one key. An empty "name"
                // object leaves SPName unmarked, so its stored keys are removed.
                foundAllPrefs.add("com.cysadex.cp.centraloffice.SPName");
            }

            if (!foundDefaultSPName) {
                // Log the missing default name, but carry on anyway
                sLog.exception("No default service provider name on CDAP", new JSONException(
                        "Unable to find a default name in branding.txt"));
            }
        }
    }

    /**
     * Absent fields are stored as empty strings, and dial-out as false. Without an "options"
     * object, AMeetOptions is not marked found and all its stored keys are removed.
     */
    private void parseOptionsObject(
            JSONObject cdapOptions, Set<String> foundAllPrefs, Editor editor) {
        if (cdapOptions != null) {
            sLog.info("Attempting to parse CDAP branding options...");

            editor.putString("com.cysadex.cp.centraloffice.AMeetOptions.VanityUrl",
                             cdapOptions.optString("accession-meeting-vanity-url"));

            editor.putString("com.cysadex.cp.centraloffice.AMeetOptions.DialIn1",
                             cdapOptions.optString("accession-meeting-dial-in-info-1"));

            editor.putString("com.cysadex.cp.centraloffice.AMeetOptions.DialIn2",
                             cdapOptions.optString("accession-meeting-dial-in-info-2"));

            editor.putString("com.cysadex.cp.centraloffice.AMeetOptions.Key",
                             cdapOptions.optString("accession-meeting-key"));

            editor.putString("com.cysadex.cp.centraloffice.AMeetOptions.Secret",
                             cdapOptions.optString("accession-meeting-secret"));

            editor.putBoolean("com.cysadex.cp.centraloffice.AMeetOptions.DialOutEnabled",
                              cdapOptions.optBoolean("accession-meeting-support-meeting-dialout", false));

            // Remember that we have found the given SharedPreference value
            foundAllPrefs.add("com.cysadex.cp.centraloffice.AMeetOptions");
        }
    }

    /**
     * All three switches are always written, even without a "switches" object. The defaults are
     * VoIP allowed, IM TLS enabled and password reset off.
     */
    private void parseSwitchesObject(
            JSONObject cdapSwitches, boolean cdapHidden, Editor editor) {
        boolean voipAllowed = true;

        if (cdapSwitches != null) {
            voipAllowed = cdapSwitches.optBoolean("voipAllowed", true);
        }

        // IM TLS is only disabled if the branding is hidden and the switches
        // say so.
        boolean imTlsDisabled = false;
        if (cdapHidden && cdapSwitches != null) {
            imTlsDisabled = cdapSwitches.optBoolean("IMTLSDisabled");
        }

        // The 'usingPasswordReset' field tells us whether password reset
        // is enabled
        boolean usingPasswordReset = false;
        if (cdapSwitches != null) {
            usingPasswordReset = cdapSwitches.optBoolean("usingPasswordReset", false);
        }

        sLog.info("VoIP ", voipAllowed ? "enabled" : "disabled", " in CDAP branding");
        editor.putBoolean("com.cysadex.cp.centraloffice.VoipAllowed", voipAllowed);
        sLog.info("IM TLS ", imTlsDisabled ? "disabled" : "enabled", " in CDAP branding");
        editor.putBoolean("com.cysadex.cp.centraloffice.IMTLSDisabled", imTlsDisabled);
        sLog.info("Password reset ", usingPasswordReset ? "enabled" : "disabled", " in CDAP branding");
        editor.putBoolean("com.cysadex.cp.centraloffice.UsingPasswordReset", usingPasswordReset);
    }

    /**
     * errorReportEmail is stored as an empty string when absent. A missing "eularev" throws
     * JSONException. For example, stored 0 and received 3 resets acceptance and stores 3 without
     * analytics. Stored 3 and received 3 changes nothing.
     */
    private void parseBrandingObject(
            JSONObject cdapBranding, Editor editor)
            throws JSONException {
        // The errorReportEmail field contains the value of the email address to which
        // error reports should be sent - we allow this to be overridden via CDAP
        editor.putString(
                "com.cysadex.cp.centraloffice.ErrorReportEmail",
                cdapBranding.optString("errorReportEmail"));

        // The eularev field within the branding object is the revision of the
        // EULA that the service provider have asked us to display to the user.
        // We only reset acceptance of the EULA if this number is greater
        // than the one we'd previously stored.
        int storedEulaRevision = Constants.getInt(
                mContext, "com.cysadex.cp.centraloffice.EULARevision", 0);

        int carrierEulaRevision = cdapBranding.getInt("eularev");

        // If the EULA has changed, we do need to reset our per-SP
        // acceptance of the EULA.
        if (carrierEulaRevision > storedEulaRevision) {
            sLog.warn("Received updated EULA from CDAP");
            // This write goes through Constants immediately, not through editor, so it persists
            // even if a later step throws.
            Constants.putBoolean(
                    mContext, "com.cysadex.cp.centraloffice.PrefsCarrierEULA", false);
            editor.putInt("com.cysadex.cp.centraloffice.EULARevision",
                          carrierEulaRevision);

            // A stored revision of 0 means none was recorded, so the first EULA is not logged as a
            // change.
            if (storedEulaRevision != 0) {
                AnalyticsAgent.logServiceEvent(mContext, "CDAP EULA changed");
            }
        }
    }

    /**
     * Matches by prefix, so every locale variant under base is removed. The removal is applied at
     * once through a separate editor.
     */
    private void removeSharedPreference(String base) {
        sLog.debug("Remove all SharedPreferences with base ", base);
        SharedPreferences.Editor editor = mPreferences.edit();

        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(base)) {
                sLog.debug("Removing SharedPreference ", key);
                editor.remove(key);
            }
        }

        editor.apply();
    }
}
