package com.cysadex.engine;

import java.io.Closeable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SQLite database of the mailboxes and their messages.
 *
 * A mailbox row holds what sign-in returned (the columns in SIGN_IN_COLUMNS, class-of-service
 * flags and sip_video as 1/0), the password it signed in with, and the time the user last saw its messages
 * (visible_time). A message row belongs to one mailbox (mailbox_id) and holds the server's id,
 * the caller, its time (ms), duration (s) and whether it is new (1/0).
 */
public class MailboxDBAdapter implements Closeable
{
  private static final String MAILBOXES = "mailboxes";
  private static final String MESSAGES = "messages";

  /**
   * The columns of a mailbox that sign-in returns, named as in its answer.
   */
  private static final String[] SIGN_IN_COLUMNS =
  {
    "number", "display_name", "cos_voip", "cos_push_to_cell", "cos_three_way_calling",
    "cos_call_hold", "cos_attended_call_transfer", "cos_max_num_contacts", "sip_user",
    "sip_password", "sip_domain", "sip_proxy", "sip_video", "im_address", "im_password"
  };

  private final SQLiteOpenHelper mHelper;
  private SQLiteDatabase mDb;

  public MailboxDBAdapter(Context context)
  {
    mHelper = new SQLiteOpenHelper(context, "mailboxes.db", null, 1)
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        StringBuilder sql = new StringBuilder("CREATE TABLE mailboxes (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : SIGN_IN_COLUMNS)
        {
          boolean flag = column.startsWith("cos_");
          sql.append(", ").append(column).append(flag ? " INTEGER" : " TEXT");
        }
        sql.append(", password TEXT, visible_time INTEGER DEFAULT 0, UNIQUE (number))");
        db.execSQL(sql.toString());
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   "mailbox_id INTEGER, message_id TEXT, caller TEXT, time INTEGER, " +
                   "duration INTEGER, new INTEGER, UNIQUE (mailbox_id, message_id))");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
      }
    };
  }

  public void open()
  {
    mDb = mHelper.getWritableDatabase();
  }

  @Override
  public void close()
  {
    mHelper.close();
    mDb = null;
  }

  public Cursor getAllMailboxes()
  {
    return mDb.query(MAILBOXES, null, null, null, null, null, "_id");
  }

  public Cursor getMailboxData(long mailboxId)
  {
    return mDb.query(MAILBOXES, null, "_id = ?", new String[] {String.valueOf(mailboxId)},
                     null, null, null);
  }

  /**
   * @return the id of the mailbox with this number, or -1 when there is none
   */
  public long getMailboxId(String mailboxNumber)
  {
    if (mailboxNumber == null)
    {
      return -1L;
    }
    Cursor cursor = mDb.query(MAILBOXES, new String[] {"_id"}, "number = ?",
                              new String[] {mailboxNumber}, null, null, null);
    try
    {
      return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
    }
    finally
    {
      cursor.close();
    }
  }

  /**
   * Records that the user has now seen the mailbox's messages.
   */
  public void updateMailboxVisibleTime(long mailboxId)
  {
    ContentValues values = new ContentValues();
    values.put("visible_time", System.currentTimeMillis());
    mDb.update(MAILBOXES, values, "_id = ?", new String[] {String.valueOf(mailboxId)});
  }

  /**
   * Stores a sign-in answer (the JSON object that the sign-in route returns) as a mailbox, with
   * the password it signed in with; a mailbox of the same number is updated in place.
   *
   * @return the mailbox's id
   */
  public long storeMailbox(JSONObject signIn, String password)
  {
    ContentValues values = new ContentValues();
    for (String column : SIGN_IN_COLUMNS)
    {
      Object value = signIn.opt(column);
      if (value instanceof Boolean)
      {
        values.put(column, ((Boolean) value) ? 1 : 0);
      }
      else
      {
        values.put(column, value == null ? null : value.toString());
      }
    }
    values.put("password", password);

    long id = getMailboxId(signIn.optString("number", null));
    if (id == -1L)
    {
      return mDb.insert(MAILBOXES, null, values);
    }
    mDb.update(MAILBOXES, values, "_id = ?", new String[] {String.valueOf(id)});
    return id;
  }

  /**
   * Deletes the mailbox and its messages.
   */
  public void deleteMailbox(long mailboxId)
  {
    String[] args = {String.valueOf(mailboxId)};
    mDb.delete(MESSAGES, "mailbox_id = ?", args);
    mDb.delete(MAILBOXES, "_id = ?", args);
  }

  /**
   * Replaces the mailbox's messages with a fetched list (objects with id, from, time, duration
   * and new, as the mailbox's message list route gives them).
   *
   * @return whether the messages changed
   */
  public boolean storeMessages(long mailboxId, JSONArray messages) throws JSONException
  {
    String[] args = {String.valueOf(mailboxId)};
    Set<String> stored = new HashSet<>();
    Cursor cursor = mDb.query(MESSAGES, new String[] {"message_id", "caller", "time", "duration", "new"},
                              "mailbox_id = ?", args, null, null, null);
    try
    {
      while (cursor.moveToNext())
      {
        stored.add(cursor.getString(0) + ";" + cursor.getString(1) + ";" + cursor.getLong(2) + ";" +
                   cursor.getInt(3) + ";" + cursor.getInt(4));
      }
    }
    finally
    {
      cursor.close();
    }

    Set<String> fetched = new HashSet<>();
    List<ContentValues> rows = new ArrayList<>();
    for (int i = 0; i < messages.length(); i++)
    {
      JSONObject message = messages.getJSONObject(i);
      ContentValues values = new ContentValues();
      values.put("mailbox_id", mailboxId);
      values.put("message_id", message.getString("id"));
      values.put("caller", message.getString("from"));
      values.put("time", message.getLong("time"));
      values.put("duration", message.getInt("duration"));
      values.put("new", message.getBoolean("new") ? 1 : 0);
      rows.add(values);
      fetched.add(values.getAsString("message_id") + ";" + values.getAsString("caller") + ";" +
                  values.getAsLong("time") + ";" + values.getAsInteger("duration") + ";" +
                  values.getAsInteger("new"));
    }
    if (fetched.equals(stored))
    {
      return false;
    }

    mDb.beginTransaction();
    try
    {
      mDb.delete(MESSAGES, "mailbox_id = ?", args);
      for (ContentValues values : rows)
      {
        mDb.insert(MESSAGES, null, values);
      }
      mDb.setTransactionSuccessful();
    }
    finally
    {
      mDb.endTransaction();
    }
    return true;
  }

  /**
   * @return the mailbox's messages, newest first
   */
  public Cursor getMessages(long mailboxId)
  {
    return mDb.query(MESSAGES, null, "mailbox_id = ?", new String[] {String.valueOf(mailboxId)},
                     null, null, "time DESC");
  }

  /**
   * @return the mailbox's new messages that arrived after the user last saw the mailbox
   *         (updateMailboxVisibleTime), newest first
   */
  public Cursor getUnseenMessages(long mailboxId)
  {
    return mDb.rawQuery("SELECT messages.* FROM messages JOIN mailboxes ON mailboxes._id = mailbox_id " +
                        "WHERE mailbox_id = ? AND new = 1 AND time > visible_time ORDER BY time DESC",
                        new String[] {String.valueOf(mailboxId)});
  }
}
