package com.cysadex.udpsender;

import android.content.Context;

import com.cysadex.call.NetworkCallQuality;

/**
 * Sends UDP probes to the echo server and reports progress, status and the measured call quality
 * to a NetworkTester; either once or repeating in the background.
 */
public class NetworkTestThread extends Thread
{
  private final Context mContext;
  private final NetworkTester mTester;
  private final boolean mRepeating;

  public NetworkTestThread(Context context, NetworkTester tester, boolean repeating)
  {
    mContext = context;
    mTester = tester;
    mRepeating = repeating;
  }

  @Override
  public void run()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void forceResult(NetworkCallQuality quality)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void terminate()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void testAllowed(boolean allowed)
  {
    throw new UnsupportedOperationException("GAP");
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
