package com.cysadex.engine;

import android.os.Handler;
import android.os.HandlerThread;

import com.cysadex.global.App;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs each mailbox's WorkRequestManager, which fetches the mailbox's data when kicked. The
 * fetches run on the app's common background thread.
 */
public class MailboxManager
{
  private final Map<Long, WorkRequestManager> mManagers = new HashMap<>();
  private EngineContext mContext;
  private Handler mHandler;

  public void onCreate(EngineContext context)
  {
    mContext = context;
    HandlerThread thread = App.getInstance().getCommonBackgroundHandlerThread();
    if (!thread.isAlive())
    {
      thread.start();
    }
    mHandler = new Handler(thread.getLooper());
  }

  /**
   * Drops the managers and the fetches not yet started.
   */
  public synchronized void onDestroy()
  {
    mHandler.removeCallbacksAndMessages(null);
    mManagers.clear();
  }

  /**
   * @return the mailbox's manager, made on first use
   */
  public synchronized WorkRequestManager findWorkRequestManager(long mailboxId)
  {
    WorkRequestManager manager = mManagers.get(mailboxId);
    if (manager == null)
    {
      manager = new WorkRequestManager(mContext, mailboxId, mHandler);
      mManagers.put(mailboxId, manager);
    }
    return manager;
  }

  /**
   * Has the mailbox's manager fetch the given categories (WorkRequestManager.CATEGORY_*).
   */
  public void kick(long mailboxId, int categories)
  {
    findWorkRequestManager(mailboxId).kick(categories);
  }
}
