/*
 * Starts the operator server on a free port with its data directory and builds
 * TestNetworkActivity. It points the network test preferences at the server's UDP echo on
 * loopback, with 25 probes. runTest clicks start and runs the main looper until the button is
 * enabled again, then reads the result. The tests cover a pass against the echo and a failure with
 * full loss to a closed port. They also drive a NetworkTestThread built with true through
 * testAllowed, forceResult and terminate.
 */
package com.cysadex.udpsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysadex.call.NetworkCallQuality;
import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import operator.OperatorServer;

/** The connection test as TestNetworkActivity runs it, against the stand-in's UDP echo. */
@RunWith(RobolectricTestRunner.class)
public class TestNetworkActivityTest
{
  private OperatorServer mServer;
  private TestNetworkActivity mActivity;

  @Before
  public void setUp() throws Exception
  {
    // Port 0 lets the server take any free port; udpEchoPort reads back the one it got.
    mServer = OperatorServer.start(0, new File("stubs/server/data"));
    mActivity = Robolectric.buildActivity(TestNetworkActivity.class).setup().get();
    Constants.putString(mActivity, NetworkTestThread.PREF_ECHO_HOST, "127.0.0.1");
    Constants.putInt(mActivity, NetworkTestThread.PREF_ECHO_PORT, mServer.udpEchoPort());
    Constants.putInt(mActivity, NetworkTestThread.PREF_PROBES, 25);
  }

  @After
  public void tearDown()
  {
    mServer.stop();
  }

  private String runTest() throws InterruptedException
  {
    Button start = (Button) mActivity.findViewById(R.id.startButton);
    start.performClick();
    // A 10 second deadline for the run to finish.
    long end = System.currentTimeMillis() + 10000;
    do
    {
      Thread.sleep(20);
      // Idling the main looper runs the UI updates posted during the test; without it the button
      // would stay disabled.
      shadowOf(Looper.getMainLooper()).idle();
    }
    while (!start.isEnabled() && System.currentTimeMillis() < end);

    // Fails here if the deadline passed first.
    assertTrue(start.isEnabled());
    // The bar is expected at 500 once the test completes.
    assertEquals(500, ((ProgressBar) mActivity.findViewById(R.id.progressBar)).getProgress());
    return ((TextView) mActivity.findViewById(R.id.result)).getText().toString();
  }

  private String text(int id)
  {
    return ((TextView) mActivity.findViewById(id)).getText().toString();
  }

  @Test
  public void theTestAgainstTheEchoPasses() throws Exception
  {
    assertEquals("Test passed", runTest());
    assertEquals("0", text(R.id.percentLoss));
    assertEquals("Test complete", text(R.id.progressText));
  }

  @Test
  public void withNoEchoTheTestReportsLossAndFails() throws Exception
  {
    // Binding gives a free port; closing it leaves nothing to echo there, so every probe is lost
    // and loss reads "100".
    DatagramSocket closed = new DatagramSocket();
    Constants.putInt(mActivity, NetworkTestThread.PREF_ECHO_PORT, closed.getLocalPort());
    closed.close();

    assertEquals("Test failed", runTest());
    assertEquals("100", text(R.id.percentLoss));
  }

  /** CallManager's repeating test: runs at once when allowed again, takes a forced result, ends. */
  @Test
  public void aRepeatingTestRunsAgainWhenAllowedAndEndsWhenTerminated() throws Exception
  {
    // Copy-on-write, as the test thread adds results while this thread reads them.
    final List<NetworkCallQuality> qualities = new CopyOnWriteArrayList<NetworkCallQuality>();
    NetworkTestThread thread = new NetworkTestThread(mActivity, new NetworkTester()
    {
      public void updateStatus(String status) {}
      public void onResultChanged(NetworkCallQuality rating) { qualities.add(rating); }
      public void onTestComplete() {}
      public void onResultObtained(NetworkTestThread.Result result) {}
      public void updateProgress(int progress) {}
    }, true);
    thread.start();
    // First result OK, with the thread then waiting for its next run.
    awaitWaiting(thread, qualities, 1);
    assertEquals(Arrays.asList(NetworkCallQuality.OK), qualities);

    thread.testAllowed(false);
    // Allowing the test again after a refusal makes it run at once, giving the second OK.
    thread.testAllowed(true);
    awaitWaiting(thread, qualities, 2);
    // POOR is the third entry, asserted without waiting, so forceResult reports it on the calling
    // thread.
    thread.forceResult(NetworkCallQuality.POOR);
    assertEquals(Arrays.asList(NetworkCallQuality.OK, NetworkCallQuality.OK, NetworkCallQuality.POOR),
                 qualities);

    thread.terminate();
    // Waits up to 5 seconds for the thread to end.
    thread.join(5000);
    assertFalse(thread.isAlive());
  }

  /** Waits for the thread to wait for its next test, with that many results reported. */
  private static void awaitWaiting(Thread thread, List<?> results, int count)
      throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    // Loops while fewer than count results exist or the thread is not in a timed wait, up to 10
    // seconds; a timeout returns quietly and the caller's assertion fails.
    while ((results.size() < count || thread.getState() != Thread.State.TIMED_WAITING) &&
           System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
    }
  }
}
