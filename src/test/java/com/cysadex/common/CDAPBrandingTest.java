/*
 * Before each test, a local operator server is started and the preferences are pointed at it, the
 * logged-in flag is set, and a local receiver is registered to record every CDAP-request-complete
 * broadcast. Each test then calls retrieveServiceProviderBranding and waits for the recorded
 * results. One test checks what is stored for "acme" (revision, URLs, name, unavailable text and
 * EULA file) and that a second call within the update frequency sends no further broadcast. The
 * other checks that an unknown id is removed, that the listener is told, and that a connection
 * error is reported.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.cdap.CDAPResultListener;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.cdap.CDAPThread.CDAPResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import operator.OperatorServer;

/** The branding poll and download (CDAPRetrieval, CDAPBrandingThread) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CDAPBrandingTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();
  /**
   * Result ordinals in the order they arrive, with -1 for a broadcast that lacks the extra. The
   * receiver adds to this list on the main looper, and the test thread reads it between idles.
   */
  private final List<Integer> mResults = new ArrayList<Integer>();
  private final BroadcastReceiver mReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      mResults.add(intent.getIntExtra(Constants.EXTRA_CDAP_RESULT, -1));
    }
  };
  private OperatorServer mServer;

  @Before
  public void setUp() throws Exception
  {
    mServer = OperatorServer.start(0, new File("stubs/server/data"));
    Constants.putString(mContext, Constants.PREF_OPERATOR_SERVER_URL, mServer.baseUrl());
    Constants.putBoolean(mContext, Constants.PREF_HAS_LOGGED_IN, true);
    LocalBroadcastManager.getInstance(mContext).registerReceiver(
        mReceiver, new IntentFilter(Constants.ACTION_CDAP_REQUEST_COMPLETE));
  }

  @After
  public void tearDown()
  {
    mServer.stop();
  }

  /**
   * Waits up to 10 seconds for count results, idling the main looper every 20 ms because
   * LocalBroadcastManager delivers on the main thread. It returns quietly on timeout and leaves
   * the size checks to fail.
   */
  private void awaitResults(int count) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while (mResults.size() < count && System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void brandingIsPolledDownloadedAndStoredThenNotFetchedAgainWithinTheUpdateFrequency()
      throws Exception
  {
    Constants.putString(mContext, Constants.PREF_SERVICE_PROVIDER_ID, "acme");

    // Passing null means no listener callbacks are wanted in this test.
    CDAPRetrieval.getInstance(mContext).retrieveServiceProviderBranding(null);
    awaitResults(1);

    assertEquals(CDAPResults.CDAP_BRANDING_SUCCESS.ordinal(), (int) mResults.get(0));
    // Revision 3 and the values below come from the acme branding in stubs/server/data.
    assertEquals(3, Constants.getInt(mContext, Constants.PREF_BRANDING_REVISION, -1));
    assertTrue(Constants.getLong(mContext, Constants.PREF_LAST_CDAP_UPDATE_TIME, 0) > 0);
    CDAPUtils utils = new CDAPUtils(mContext);
    // getPerLocaleSharedPreference resolves the key for the phone's locale. The upgrade URL is
    // read directly under ".fr", which shows that entries for other locales are stored as well.
    assertEquals("http://127.0.0.1:8480/commportal",
                 utils.getPerLocaleSharedPreference(CDAPUrls.ACCESS.getPreferencesBase()));
    assertEquals("http://127.0.0.1:8480/upgrade/fr",
                 Constants.getString(mContext, CDAPUrls.UPGRADE.getPreferencesBase() + ".fr"));
    assertEquals("Acme Telecom", utils.getPerLocaleSharedPreference(Constants.PREF_SPNAME_BASE));
    assertEquals("Acme Telecom has not enabled this app for your account.\n",
                 utils.getCdapAppNotAllowedText());
    assertEquals("file://" + mContext.getFilesDir() + "/cdap-eula-default.html",
                 utils.getCdapEulaFilepath());

    // This second call falls inside the update frequency. The 500 ms wait and the idle give any
    // broadcast time to arrive, so a count still at 1 shows that no second retrieval was reported.
    CDAPRetrieval.getInstance(mContext).retrieveServiceProviderBranding(null);
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, mResults.size());
  }

  @Test
  public void anUnknownProviderIdIsClearedAndTheListenerTold() throws Exception
  {
    Constants.putString(mContext, Constants.PREF_SERVICE_PROVIDER_ID, "nobody");
    // A one-element array, so the anonymous listener can set a flag that the test reads
    // afterwards.
    final boolean[] told = new boolean[1];

    CDAPRetrieval.getInstance(mContext).retrieveServiceProviderBranding(new CDAPResultListener()
    {
      @Override
      public void notifyServiceProviderIdInvalid()
      {
        told[0] = true;
      }
    });
    awaitResults(1);

    assertTrue(told[0]);
    assertFalse(Constants.contains(mContext, Constants.PREF_SERVICE_PROVIDER_ID));
    // An unknown id is reported with CDAP_CONNECTION_ERROR, and no EULA file is stored for it.
    assertEquals(CDAPResults.CDAP_CONNECTION_ERROR.ordinal(), (int) mResults.get(0));
    assertNull(new CDAPUtils(mContext).getCdapEulaFilepath());
  }
}
