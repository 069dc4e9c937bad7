package com.cysadex.engine;

import java.util.concurrent.CopyOnWriteArrayList;

import com.cysadex.common.Logger;

/**
 * Counts the app's visible activities (each reports onActivityResumed/onActivityPaused) and tells
 * its listeners when the app comes to the foreground (first visible activity) or goes to the
 * background (no visible activity left).
 */
public class ForegroundTracker
{
  private static final Logger sLog = new Logger(ForegroundTracker.class);
  private static ForegroundTracker sInstance;

  private final CopyOnWriteArrayList<ForegroundListener> mListeners =
    new CopyOnWriteArrayList<>();
  private int mVisibleCount;

  /**
   * Told when the app changes between foreground and background.
   */
  public interface ForegroundListener
  {
    void onBecameForeground();

    void onBecameBackground();
  }

  public static synchronized ForegroundTracker get()
  {
    if (sInstance == null)
    {
      sInstance = new ForegroundTracker();
    }
    return sInstance;
  }

  public void addListener(ForegroundListener listener)
  {
    mListeners.addIfAbsent(listener);
  }

  public void removeListener(ForegroundListener listener)
  {
    mListeners.remove(listener);
  }

  public void onActivityResumed()
  {
    boolean becameForeground;
    synchronized (this)
    {
      mVisibleCount++;
      becameForeground = (mVisibleCount == 1);
    }

    if (becameForeground)
    {
      sLog.debug("Became foreground");
      for (ForegroundListener listener : mListeners)
      {
        listener.onBecameForeground();
      }
    }
  }

  public void onActivityPaused()
  {
    boolean becameBackground;
    synchronized (this)
    {
      becameBackground = (mVisibleCount == 1);
      if (mVisibleCount > 0)
      {
        mVisibleCount--;
      }
    }

    if (becameBackground)
    {
      sLog.debug("Became background");
      for (ForegroundListener listener : mListeners)
      {
        listener.onBecameBackground();
      }
    }
  }
}
