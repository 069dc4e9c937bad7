package com.cysadex.udpsender;

import com.cysadex.call.NetworkCallQuality;

/**
 * Receives the progress and results of a NetworkTestThread, on that thread.
 */
public interface NetworkTester
{
  void updateStatus(String status);

  void onResultChanged(NetworkCallQuality rating);

  void onTestComplete();

  void onResultObtained(NetworkTestThread.Result result);

  /**
   * Progress of the test, 0..500.
   */
  void updateProgress(int progress);
}
