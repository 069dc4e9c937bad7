package com.cysadex.common;

import android.content.Context;

/**
 * Remembers when the last critical error was logged (Logger.critical), so the UI can upload the
 * logs and offer to send them. The record is process-wide; 0 means no critical error is recorded.
 */
public class LoggerTracker
{
  private static final LoggerTracker sInstance = new LoggerTracker();

  private volatile long mLastCriticalErrorTime;

  private LoggerTracker()
  {
  }

  public static LoggerTracker getInstance(Context context)
  {
    return sInstance;
  }

  /**
   * @return the wall-clock time (ms since the epoch) of the last critical error, or 0 when none
   *         has been recorded since the last reset.
   */
  public long getLastCriticalErrorTime()
  {
    return mLastCriticalErrorTime;
  }

  public void resetLastCriticalErrorTime()
  {
    mLastCriticalErrorTime = 0;
  }

  /**
   * Records that a critical error happened now (called by Logger).
   */
  static void criticalErrorOccurred()
  {
    sInstance.mLastCriticalErrorTime = System.currentTimeMillis();
  }
}
