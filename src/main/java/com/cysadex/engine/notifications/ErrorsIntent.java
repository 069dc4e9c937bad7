package com.cysadex.engine.notifications;

import android.content.Context;

/**
 * Sticky dispatch for mailbox errors (CFS and EAS errors).
 */
public class ErrorsIntent extends MailboxSticky
{
  private static ErrorsIntent sInstance;

  public static synchronized ErrorsIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new ErrorsIntent();
    }
    return sInstance;
  }

  /**
   * Clears the mailbox's error; a mailbox holds one error entry, CFS or EAS.
   */
  public void clearCFSError(Context context, long mailboxId)
  {
    clear(context, mailboxId);
  }

  public void clearEASError(Context context, long mailboxId)
  {
    clear(context, mailboxId);
  }
}
