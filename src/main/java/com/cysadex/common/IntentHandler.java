package com.cysadex.common;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cysadex.engine.EngineContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler that delivers the intents given to send()/sendDelayed() to onHandleIntent on its
 * Looper's thread.
 */
public abstract class IntentHandler extends Handler
{
  protected final EngineContext mContext;

  /**
   * The messages not yet handled, so that cancel can find them by intent.
   */
  private final List<Message> mPending = new ArrayList<>();

  protected IntentHandler(Looper looper, EngineContext context)
  {
    super(looper);
    mContext = context;
  }

  /**
   * Handles one intent on this handler's thread.
   */
  protected abstract void onHandleIntent(Intent intent, int messageId);

  @Override
  public void handleMessage(Message msg)
  {
    synchronized (mPending)
    {
      mPending.remove(msg);
    }
    onHandleIntent((Intent) msg.obj, msg.arg1);
  }

  public void send(Intent intent, int startId)
  {
    sendDelayed(intent, startId, 0);
  }

  public void sendDelayed(Intent intent, int startId, long delayMillis)
  {
    Message msg = obtainMessage(0, startId, 0, intent);
    synchronized (mPending)
    {
      mPending.add(msg);
    }
    sendMessageDelayed(msg, delayMillis);
  }

  /**
   * Drops the intents not yet handled that match this one (Intent.filterEquals).
   */
  public void cancel(Intent intent)
  {
    synchronized (mPending)
    {
      for (Message msg : new ArrayList<>(mPending))
      {
        if (intent.filterEquals((Intent) msg.obj))
        {
          removeMessages(0, msg.obj);
          mPending.remove(msg);
        }
      }
    }
  }
}
