package com.cysadex.vm.common;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Database helpers.
 */
public class DBUtils
{
  /**
   * Copies the cursor's current row into ContentValues, keeping each column's type (Long for
   * integers, Double for floats, String, byte[] or null). A cursor that has not been moved yet is
   * moved to its first row.
   *
   * @return the row's values, or null when the cursor is null or has no current row.
   */
  public static ContentValues cursorToContent(Cursor cursor)
  {
    if (cursor == null)
    {
      return null;
    }
    if (cursor.isBeforeFirst() && !cursor.moveToFirst())
    {
      return null;
    }
    if (cursor.isAfterLast())
    {
      return null;
    }

    ContentValues values = new ContentValues();
    for (int i = 0; i < cursor.getColumnCount(); i++)
    {
      String column = cursor.getColumnName(i);
      switch (cursor.getType(i))
      {
        case Cursor.FIELD_TYPE_INTEGER:
          values.put(column, cursor.getLong(i));
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          values.put(column, cursor.getDouble(i));
          break;
        case Cursor.FIELD_TYPE_STRING:
          values.put(column, cursor.getString(i));
          break;
        case Cursor.FIELD_TYPE_BLOB:
          values.put(column, cursor.getBlob(i));
          break;
        default:
          values.putNull(column);
          break;
      }
    }
    return values;
  }
}
