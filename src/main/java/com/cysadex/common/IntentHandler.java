package com.cysadex.common;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cysadex.engine.EngineContext;

/**
 * A Handler that delivers the intents given to send()/sendDelayed() to onHandleIntent on its
 * Looper's thread.
 */
public abstract class IntentHandler extends Handler
{
  protected final EngineContext mContext;

  protected IntentHandler(Looper looper, EngineContext context)
  {
    super(looper);
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Handles one intent on this handler's thread.
   */
  protected abstract void onHandleIntent(Intent intent, int messageId);

  public void send(Intent intent, int startId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void sendDelayed(Intent intent, int startId, long delayMillis)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void cancel(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
