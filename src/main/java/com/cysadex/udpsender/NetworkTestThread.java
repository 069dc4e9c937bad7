package com.cysadex.udpsender;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cysadex.call.NetworkCallQuality;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Sends UDP probes to the echo server and reports progress, status and the measured call quality
 * to a NetworkTester; either once or repeating in the background.
 */
public class NetworkTestThread extends Thread
{
  private static final Logger sLog = new Logger(NetworkTestThread.class);

  /** Echo host and port; R.string.network_test_echo_host / R.integer.network_test_echo_port when unset. */
  static final String PREF_ECHO_HOST = "com.cysadex.cp.centraloffice.NetworkTestEchoHost";
  static final String PREF_ECHO_PORT = "com.cysadex.cp.centraloffice.NetworkTestEchoPort";
  /** Probes per test; R.integer.network_test_probes when unset. */
  static final String PREF_PROBES = "com.cysadex.cp.centraloffice.NetworkTestProbes";

  static final int PROGRESS_MAX = 500;
  /** One probe every 20 ms, the size of an RTP packet of 20 ms of G.711 voice. */
  private static final int PROBE_INTERVAL_MS = 20;
  private static final int PROBE_SIZE = 172;
  /** How long replies are awaited after the last probe; a later reply counts as lost. */
  private static final int REPLY_WAIT_MS = 1000;
  /** A round trip above this is late: 150 ms each way (ITU-T G.114). */
  private static final int RTT_THRESHOLD_MS = 300;
  /** A test passes with at most this share of probes lost, and of replies late. */
  private static final int MAX_LOSS_PERCENT = 5;
  private static final int MAX_OVER_THRESHOLD_PERCENT = 10;
  /** Time between the tests of a repeating thread. */
  private static final long REPEAT_INTERVAL_MS = 5 * 60 * 1000;

  private final Context mContext;
  private final NetworkTester mTester;
  private final boolean mRepeating;
  private boolean mAllowed = true;
  private boolean mTerminated;

  public NetworkTestThread(Context context, NetworkTester tester, boolean repeating)
  {
    mContext = context;
    mTester = tester;
    mRepeating = repeating;
  }

  /**
   * One test, or, when repeating, a test every REPEAT_INTERVAL_MS while allowed (and at once when
   * allowed again) until terminated.
   */
  @Override
  public void run()
  {
    do
    {
      if (isRunAllowed())
      {
        runTest();
      }
    }
    while (mRepeating && waitForNextTest());
  }

  /**
   * Reports a quality measured elsewhere (e.g. on a call) as the current result.
   */
  public void forceResult(NetworkCallQuality quality)
  {
    sLog.info("Result forced to ", quality);
    mTester.onResultChanged(quality);
  }

  /**
   * Stops the thread; a test under way ends without a result.
   */
  public synchronized void terminate()
  {
    mTerminated = true;
    notifyAll();
  }

  /**
   * While not allowed no test runs, and one under way ends without a result.
   */
  public synchronized void testAllowed(boolean allowed)
  {
    if (allowed && !mAllowed)
    {
      // Allowed again: a repeating thread runs its next test at once.
      notifyAll();
    }
    mAllowed = allowed;
  }

  private synchronized boolean isRunAllowed()
  {
    return mAllowed && !mTerminated;
  }

  private synchronized boolean waitForNextTest()
  {
    try
    {
      wait(REPEAT_INTERVAL_MS);
    }
    catch (InterruptedException e)
    {
      mTerminated = true;
    }
    return !mTerminated;
  }

  private void runTest()
  {
    String host = Constants.getString(mContext, PREF_ECHO_HOST,
                                      mContext.getString(R.string.network_test_echo_host));
    int port = Constants.getInt(mContext, PREF_ECHO_PORT,
                                mContext.getResources().getInteger(R.integer.network_test_echo_port));
    int probes = Constants.getInt(mContext, PREF_PROBES,
                                  mContext.getResources().getInteger(R.integer.network_test_probes));
    sLog.info("Network test: ", probes, " probes to ", host, ":", port);
    mTester.updateStatus("Testing connection...");
    mTester.updateProgress(0);

    long[] sentAt = new long[probes];
    double[] rtts = new double[probes];
    boolean[] replied = new boolean[probes];
    DatagramSocket socket = null;

    try
    {
      InetAddress address = InetAddress.getByName(host);
      socket = new DatagramSocket();
      byte[] probe = new byte[PROBE_SIZE];
      byte[] reply = new byte[PROBE_SIZE];

      // Probe i is sent at step i; each step then takes the replies until the next probe is due.
      // The last step waits REPLY_WAIT_MS for the replies still out.
      for (int i = 0; i <= probes; i++)
      {
        if (!isRunAllowed())
        {
          sLog.info("Network test stopped");
          return;
        }

        long due;
        if (i < probes)
        {
          ByteBuffer.wrap(probe).putInt(0, i);
          sentAt[i] = System.nanoTime();
          socket.send(new DatagramPacket(probe, probe.length, address, port));
          mTester.updateProgress((i + 1) * PROGRESS_MAX / (probes + 1));
          due = sentAt[i] + PROBE_INTERVAL_MS * 1000000L;
        }
        else
        {
          due = System.nanoTime() + REPLY_WAIT_MS * 1000000L;
        }

        long waitMs;
        while ((waitMs = (due - System.nanoTime()) / 1000000L) > 0)
        {
          socket.setSoTimeout((int) waitMs);
          DatagramPacket packet = new DatagramPacket(reply, reply.length);
          try
          {
            socket.receive(packet);
          }
          catch (SocketTimeoutException e)
          {
            break;
          }
          int seq = packet.getLength() < 4 ? -1 : ByteBuffer.wrap(reply).getInt(0);
          if (seq >= 0 && seq < probes && !replied[seq])
          {
            replied[seq] = true;
            rtts[seq] = (System.nanoTime() - sentAt[seq]) / 1000000.0;
          }
        }
      }
    }
    catch (IOException e)
    {
      // The probes not answered by now count as lost.
      sLog.warn("Network test could not reach the echo: ", e);
    }
    finally
    {
      if (socket != null)
      {
        socket.close();
      }
    }

    Result result = measure(rtts, replied, probes);
    NetworkCallQuality quality = result.isPassed() ? NetworkCallQuality.OK : NetworkCallQuality.POOR;
    sLog.info("Network test ", result.isPassed() ? "passed" : "failed", ", loss ",
              result.getLossPercent(), "%, average RTT ", result.getAveRtt());

    mTester.updateProgress(PROGRESS_MAX);
    mTester.updateStatus("Test complete");
    mTester.onResultObtained(result);
    mTester.onResultChanged(quality);
    mTester.onTestComplete();
  }

  private Result measure(double[] rtts, boolean[] replied, int probes)
  {
    int received = 0;
    int overThreshold = 0;
    double min = Double.MAX_VALUE;
    double max = 0;
    double sum = 0;
    for (int i = 0; i < probes; i++)
    {
      if (replied[i])
      {
        received++;
        min = Math.min(min, rtts[i]);
        max = Math.max(max, rtts[i]);
        sum += rtts[i];
        if (rtts[i] > RTT_THRESHOLD_MS)
        {
          overThreshold++;
        }
      }
    }

    double average = received == 0 ? 0 : sum / received;
    double squares = 0;
    for (int i = 0; i < probes; i++)
    {
      if (replied[i])
      {
        squares += (rtts[i] - average) * (rtts[i] - average);
      }
    }

    int lossPercent = probes == 0 ? 100 : (probes - received) * 100 / probes;
    int overThresholdPercent = received == 0 ? 0 : overThreshold * 100 / received;
    return new Result(received == 0 ? 0 : (int) Math.round(min),
                      (int) Math.round(max),
                      average,
                      received == 0 ? 0 : Math.sqrt(squares / received),
                      overThresholdPercent,
                      lossPercent,
                      getRssi(),
                      received > 0 &&
                      lossPercent <= MAX_LOSS_PERCENT &&
                      overThresholdPercent <= MAX_OVER_THRESHOLD_PERCENT);
  }

  /** RSSI of the Wi-Fi connection (dBm); not meaningful when not on Wi-Fi. */
  private int getRssi()
  {
    WifiManager wifi = (WifiManager) mContext.getApplicationContext()
                                             .getSystemService(Context.WIFI_SERVICE);
    return wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getRssi();
  }

  /**
   * Measurements of one finished test.
   */
  public static class Result
  {
    private final int mMinRtt;
    private final int mMaxRtt;
    private final double mAveRtt;
    private final double mSdRtt;
    private final int mPercentageOverThreshold;
    private final int mLossPercent;
    private final int mRssi;
    private final boolean mPassed;

    public Result(int minRtt, int maxRtt, double aveRtt, double sdRtt,
                  int percentageOverThreshold, int lossPercent, int rssi, boolean passed)
    {
      mMinRtt = minRtt;
      mMaxRtt = maxRtt;
      mAveRtt = aveRtt;
      mSdRtt = sdRtt;
      mPercentageOverThreshold = percentageOverThreshold;
      mLossPercent = lossPercent;
      mRssi = rssi;
      mPassed = passed;
    }

    public int getMinRtt()
    {
      return mMinRtt;
    }

    public int getMaxRtt()
    {
      return mMaxRtt;
    }

    public double getAveRtt()
    {
      return mAveRtt;
    }

    public double getSdRtt()
    {
      return mSdRtt;
    }

    public int getPercentageOverThreshold()
    {
      return mPercentageOverThreshold;
    }

    public int getLossPercent()
    {
      return mLossPercent;
    }

    public int getRssi()
    {
      return mRssi;
    }

    public boolean isPassed()
    {
      return mPassed;
    }
  }
}
