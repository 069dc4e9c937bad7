package com.cysadex.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content-resolver query helper: a query that fails is logged and gives null, like a query whose
 * provider is unavailable. Callers must null-check the result and close it.
 */
public class ManagedCursor
{
  private static final Logger sLog = new Logger(ManagedCursor.class);

  public static Cursor query(ContentResolver resolver,
                             Uri uri,
                             String[] projection,
                             String selection,
                             String[] selectionArgs,
                             String sortOrder)
  {
    try
    {
      return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    catch (RuntimeException e)
    {
      sLog.exception("Query failed for " + uri, e);
      return null;
    }
  }
}
