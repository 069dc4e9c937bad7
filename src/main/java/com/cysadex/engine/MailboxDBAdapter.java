package com.cysadex.engine;

import java.io.Closeable;

import android.database.Cursor;

/**
 * The SQLite database of the mailboxes and their messages.
 */
public class MailboxDBAdapter implements Closeable
{
  public void open()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public void close()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public Cursor getAllMailboxes()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public Cursor getMailboxData(long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public long getMailboxId(String mailboxNumber)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void updateMailboxVisibleTime(long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
