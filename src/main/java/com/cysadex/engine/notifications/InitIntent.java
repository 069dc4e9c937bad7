/*
 * Keeps each mailbox's initialisation entry in a lazily created singleton. clearOnLogout drops a
 * mailbox's entry and announces the change only when an entry existed.
 */
package com.cysadex.engine.notifications;

import android.content.Context;

/**
 * Sticky dispatch for a mailbox's initialisation state.
 */
public class InitIntent extends MailboxSticky
{
  private static InitIntent sInstance;

  public static synchronized InitIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new InitIntent();
    }
    return sInstance;
  }

  public void clearOnLogout(Context context, long mailboxId)
  {
    clear(context, mailboxId);
  }
}
