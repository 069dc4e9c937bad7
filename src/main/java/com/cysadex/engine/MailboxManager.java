package com.cysadex.engine;

/**
 * Runs each mailbox's WorkRequestManager, which fetches the mailbox's data when kicked.
 */
public class MailboxManager
{
  public void onCreate(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onDestroy()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public WorkRequestManager findWorkRequestManager(long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void kick(long mailboxId, int categories)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
