package com.cysadex.util;

import com.cysadex.common.Logger;

import java.io.Closeable;
import java.io.IOException;

/**
 * Null-safe closing of streams, cursors and other Closeables.
 */
public class CloseableUtils
{
  private static final Logger sLog = new Logger(CloseableUtils.class);

  /**
   * Closes the given object, if it is not null, logging rather than throwing any failure.
   *
   * @return null, so a caller can clear its reference: {@code mDb = safeClose(mDb);}
   */
  public static <T extends Closeable> T safeClose(T closeable)
  {
    if (closeable != null)
    {
      try
      {
        closeable.close();
      }
      catch (IOException | RuntimeException e)
      {
        sLog.exception("Failed to close " + closeable.getClass().getName(), e);
      }
    }
    return null;
  }
}
