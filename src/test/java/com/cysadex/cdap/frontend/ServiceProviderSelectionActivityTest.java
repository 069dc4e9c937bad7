/*
 * Starts a local operator server on the stub data folder, points the app's operator server
 * preference at it, then builds the provider selection screen and waits for its list to fill. The
 * test checks that the two providers arrive in order and that tapping the second one stores "beta"
 * as the chosen service provider id. The server is stopped in the finally block, so a failed
 * assertion does not leave it running.
 */
package com.cysadex.cdap.frontend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;

import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import operator.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceProviderSelectionActivityTest
{
  @Test
  public void theProviderListArrivesAndTheChoiceIsStored() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    // Port 0 is passed, so the address actually used must be read back through baseUrl().
    OperatorServer server = OperatorServer.start(0, new File("stubs/server/data"));
    try
    {
      // Stored before the activity is built, so the provider list is fetched from this server.
      Constants.putString(app, Constants.PREF_OPERATOR_SERVER_URL, server.baseUrl());
      // The routing after the choice binds the engine, which is not under test here.
      shadowOf(app).declareComponentUnbindable(new ComponentName(app, AccessionService.class));
      ServiceProviderSelectionActivity activity =
          Robolectric.buildActivity(ServiceProviderSelectionActivity.class).setup().get();
      ListView list = (ListView) activity.findViewById(R.id.cdap_provider_list);

      // Polls for up to 10 seconds, idling the main looper every 20 ms so results posted from the
      // background fetch can run and set the adapter. On timeout the loop just ends and the count
      // check below fails instead of hanging.
      long end = System.currentTimeMillis() + 10000;
      while (list.getAdapter() == null && System.currentTimeMillis() < end)
      {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
      }
      assertEquals(2, list.getCount());
      assertEquals("Acme Telecom", list.getItemAtPosition(0).toString());
      assertEquals("Beta Mobile", list.getItemAtPosition(1).toString());

      // Position 1 holds "Beta Mobile", and its id is expected to be stored as "beta".
      shadowOf(list).performItemClick(1);
      assertEquals("beta", Constants.getString(app, Constants.PREF_SERVICE_PROVIDER_ID));
    }
    finally
    {
      server.stop();
    }
  }
}
