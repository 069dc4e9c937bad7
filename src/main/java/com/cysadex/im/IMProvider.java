/*
 * Stores instant-messaging data in a private SQLite database and exposes it through content URIs.
 * Each call matches its URI in table() to pick a base table for writes or a read-only view for
 * queries. For single-row and conversation URIs, where() and args() add a match on the id or
 * conversation id in the URI's last segment. Every write that changes rows announces a change on
 * the base URI, which every cursor from query() watches, so any change refreshes all open cursors.
 * filenameFromUri is a standalone helper that works with any provider's URIs.
 */
package com.cysadex.im;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cysadex.common.Constants;
import com.cysadex.util.CloseableUtils;

/**
 * The IM content provider: messages, conversations and the roster.
 *
 * URIs (authority Constants.IM_AUTHORITY):
 * - conversations: one row per conversation with its unread count and latest item
 * - conversations/{conversation id}: the chat items of one conversation (IMUtils)
 * - messages, messages/#: chat items (messages, file transfers and group chat events)
 * - filetransfers, filetransfers/#: file transfers
 * - roster, roster/#: the roster, in the column order of JidRosterEntry.RosterQuery.PROJECTION
 */
public class IMProvider extends ContentProvider
{
  /**
   * Parent of the URIs built here; query() registers cursors on it and notifyChange() announces on
   * it, so observers of it hear about every change.
   */
  private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + Constants.IM_AUTHORITY);

  /**
   * The roster rows, in the column order of JidRosterEntry.RosterQuery.PROJECTION.
   */
  public static final Uri ROSTER_CONTENT_URI =
    Uri.parse("content://com.cysadex.cp.centraloffice.im/roster");
  public static final Uri CONVERSATIONS_CONTENT_URI =
    Uri.withAppendedPath(BASE_CONTENT_URI, "conversations");
  public static final Uri MESSAGES_CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "messages");
  public static final Uri FILE_TRANSFERS_CONTENT_URI =
    Uri.withAppendedPath(BASE_CONTENT_URI, "filetransfers");

  // messages.direction
  public static final int DIRECTION_INCOMING = 0;
  public static final int DIRECTION_OUTGOING = 1;

  // messages.item_type
  public static final int ITEM_TYPE_MESSAGE = 0;
  public static final int ITEM_TYPE_FILE_TRANSFER = 1;
  public static final int ITEM_TYPE_GROUP_CHAT_EVENT = 2;

  // messages.status
  public static final int STATUS_SENDING = 0;
  public static final int STATUS_SENT = 1;
  public static final int STATUS_FAILED = 2;
  public static final int STATUS_RECEIVED = 3;

  // filetransfers.status
  public static final int FT_STATUS_OFFERED = 0;
  public static final int FT_STATUS_IN_PROGRESS = 1;
  public static final int FT_STATUS_COMPLETE = 2;
  public static final int FT_STATUS_FAILED = 3;

  // roster.entry_type
  public static final int ENTRY_TYPE_CONTACT = 0;
  public static final int ENTRY_TYPE_SELF = 1;
  public static final int ENTRY_TYPE_BG_CONTACT = 2;

  // roster.status: non-zero while the entry is a roster request
  public static final int ROSTER_STATUS_NONE = 0;
  public static final int ROSTER_STATUS_REQUEST = 1;
  public static final int ROSTER_STATUS_REQUEST_SEEN = 2;

  /**
   * Match codes returned by sMatcher; for the *_ID codes and CONVERSATION, the URI's last path
   * segment becomes the first selection argument.
   */
  private static final int ROSTER = 1;
  private static final int ROSTER_ID = 2;
  private static final int CONVERSATIONS = 3;
  private static final int CONVERSATION = 4;
  private static final int MESSAGES = 5;
  private static final int MESSAGE_ID = 6;
  private static final int FILE_TRANSFERS = 7;
  private static final int FILE_TRANSFER_ID = 8;

  private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  static
  {
    sMatcher.addURI(Constants.IM_AUTHORITY, "roster", ROSTER);
    sMatcher.addURI(Constants.IM_AUTHORITY, "roster/#", ROSTER_ID);
    sMatcher.addURI(Constants.IM_AUTHORITY, "conversations", CONVERSATIONS);
    // The * wildcard accepts any single segment, so conversation ids are text, unlike the numeric
    // # ids; an id containing a slash must be encoded to stay one segment.
    sMatcher.addURI(Constants.IM_AUTHORITY, "conversations/*", CONVERSATION);
    sMatcher.addURI(Constants.IM_AUTHORITY, "messages", MESSAGES);
    sMatcher.addURI(Constants.IM_AUTHORITY, "messages/#", MESSAGE_ID);
    sMatcher.addURI(Constants.IM_AUTHORITY, "filetransfers", FILE_TRANSFERS);
    sMatcher.addURI(Constants.IM_AUTHORITY, "filetransfers/#", FILE_TRANSFER_ID);
  }

  /**
   * The helper's onCreate runs these in order only when the database file is first made; the views
   * come last because they read the tables above. Conversations link to messages by the text
   * conversation_id and to the roster by jid, not by _id.
   */
  private static final String[] SCHEMA = {
    "CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
    " conversation_id TEXT UNIQUE NOT NULL, remote_jids TEXT, is_group_chat INTEGER DEFAULT 0," +
    " is_group_mms INTEGER DEFAULT 0, subject TEXT, nick TEXT, joined INTEGER DEFAULT 0," +
    " chat_state INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
    "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT NOT NULL," +
    " remote_jid TEXT, nick TEXT, direction INTEGER, item_type INTEGER DEFAULT 0, text TEXT," +
    " date INTEGER, status INTEGER, send_as INTEGER DEFAULT 0, stanza_id TEXT," +
    " file_transfer_id INTEGER, attachment TEXT, read INTEGER DEFAULT 0," +
    " deleted INTEGER DEFAULT 0)",
    "CREATE TABLE filetransfers (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT," +
    " remote_jid TEXT, direction INTEGER, filename TEXT, path TEXT, size INTEGER, mime_type TEXT," +
    " description TEXT, status INTEGER, date INTEGER)",
    "CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT UNIQUE NOT NULL," +
    " name TEXT, entry_type INTEGER DEFAULT 0, contact_id INTEGER, presence INTEGER DEFAULT 0," +
    " status INTEGER DEFAULT 0, type INTEGER)",
    // The chat items with their file transfer's path
    "CREATE VIEW chat_items AS SELECT m.*, f.path AS ft_path FROM messages m" +
    " LEFT JOIN filetransfers f ON f._id = m.file_transfer_id",
    // Each conversation with its unread count, its latest item's text, date and direction, and
    // its name (the subject, else the roster's name) and contact
    "CREATE VIEW conversation_summary AS SELECT c.*," +
    " (SELECT COUNT(*) FROM messages u WHERE u.conversation_id = c.conversation_id" +
    " AND u.read = 0 AND u.deleted = 0) AS count, l.text AS text, l.date AS date," +
    " l.direction AS direction, COALESCE(c.subject, r.name) AS name, r.contact_id AS contact_id" +
    " FROM conversations c LEFT JOIN roster r ON r.jid = c.remote_jids" +
    " LEFT JOIN messages l ON l._id = (SELECT m._id FROM messages m" +
    " WHERE m.conversation_id = c.conversation_id AND m.deleted = 0 ORDER BY m.date DESC, m._id DESC" +
    " LIMIT 1)"
  };

  /**
   * Created in onCreate; the database file itself opens on the first getReadableDatabase or
   * getWritableDatabase call.
   */
  private SQLiteOpenHelper mHelper;

  /**
   * @return the display file name of the content at the URI.
   */
  public static String filenameFromUri(ContentResolver resolver, Uri uri)
  {
    if ("content".equals(uri.getScheme()))
    {
      Cursor cursor = null;
      try
      {
        cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        // A null cursor, an empty result or a null name all fall through to the last path segment.
        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
        {
          return cursor.getString(0);
        }
      }
      catch (RuntimeException e)
      {
        // Fall back to the path's last segment
      }
      finally
      {
        CloseableUtils.safeClose(cursor);
      }
    }
    return uri.getLastPathSegment();
  }

  @Override
  public boolean onCreate()
  {
    // Version 1 with no upgrade steps, so the schema is only built from SCHEMA on a fresh
    // database.
    mHelper = new SQLiteOpenHelper(getContext(), "im.db", null, 1)
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        for (String sql : SCHEMA)
        {
          db.execSQL(sql);
        }
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
      }
    };
    return true;
  }

  /**
   * @return the table (or view) that the URI reads, adding the row or conversation it names to
   * the selection.
   */
  private static String table(Uri uri, boolean forQuery)
  {
    // Every public operation calls this first, so an unmatched URI fails with
    // IllegalArgumentException before any database access.
    switch (sMatcher.match(uri))
    {
      case ROSTER:
      case ROSTER_ID:
        return "roster";
      case CONVERSATIONS:
        // Queries read conversation_summary for its computed columns; writes go to the table
        // because SQLite views without triggers accept no changes.
        return forQuery ? "conversation_summary" : "conversations";
      case CONVERSATION:
      case MESSAGES:
      case MESSAGE_ID:
        // A conversation URI reads and writes the same rows as messages; where() narrows them to
        // that conversation.
        return forQuery ? "chat_items" : "messages";
      case FILE_TRANSFERS:
      case FILE_TRANSFER_ID:
        return "filetransfers";
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /**
   * Puts the URI's own filter ahead of the caller's selection and brackets the caller's text, so
   * an OR inside it can't widen the match. For messages/42 with "read = 0" the result is "_id = ?
   * AND (read = 0)".
   */
  private static String where(Uri uri, String selection)
  {
    String own;
    switch (sMatcher.match(uri))
    {
      case ROSTER_ID:
      case MESSAGE_ID:
      case FILE_TRANSFER_ID:
        own = "_id = ?";
        break;
      case CONVERSATION:
        own = "conversation_id = ?";
        break;
      default:
        return selection;
    }
    return (selection == null) ? own : own + " AND (" + selection + ")";
  }

  /**
   * Builds arguments matching where(): the last path segment fills the first placeholder and the
   * caller's arguments shift up by one. For messages/42 with {"0"} the result is {"42", "0"}; with
   * null it is {"42"}.
   */
  private static String[] args(Uri uri, String[] selectionArgs)
  {
    switch (sMatcher.match(uri))
    {
      case ROSTER_ID:
      case MESSAGE_ID:
      case FILE_TRANSFER_ID:
      case CONVERSATION:
        int n = (selectionArgs == null) ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = uri.getLastPathSegment();
        if (n > 0)
        {
          System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
      default:
        return selectionArgs;
    }
  }

  @Override
  public Cursor query(Uri uri,
                      String[] projection,
                      String selection,
                      String[] selectionArgs,
                      String sortOrder)
  {
    // A collection URI such as messages with no selection returns every row of the view, in no set
    // order when sortOrder is null.
    Cursor cursor = mHelper.getReadableDatabase().query(table(uri, true),
                                                        projection,
                                                        where(uri, selection),
                                                        args(uri, selectionArgs),
                                                        null,
                                                        null,
                                                        sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), BASE_CONTENT_URI);
    return cursor;
  }

  @Override
  public String getType(Uri uri)
  {
    // Calling table() rejects unknown URIs and supplies the type's last part; with forQuery false,
    // conversations gives the conversations table and a conversation URI gives messages.
    String table = table(uri, false);
    switch (sMatcher.match(uri))
    {
      // Only single-row URIs get the item type, e.g. messages/7 gives
      // vnd.android.cursor.item/vnd.<authority>.messages; a conversation URI lists many items, so
      // it gets the dir type.
      case ROSTER_ID:
      case MESSAGE_ID:
      case FILE_TRANSFER_ID:
        return "vnd.android.cursor.item/vnd." + Constants.IM_AUTHORITY + "." + table;
      default:
        return "vnd.android.cursor.dir/vnd." + Constants.IM_AUTHORITY + "." + table;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    String table = table(uri, false);
    // Any id in the URI is ignored and the values go in as given, so inserting through
    // conversations/{id} or roster/5 sets neither conversation_id nor _id; values for messages
    // must carry conversation_id, which is NOT NULL.
    long id = mHelper.getWritableDatabase().insert(table, null, values);
    // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, e.g. on a
    // duplicate jid or conversation_id; no change is announced then.
    if (id == -1)
    {
      return null;
    }
    notifyChange();
    // The returned URI uses the table's own path, so a message inserted through a conversation URI
    // and given id 15 comes back as messages/15.
    return ContentUris.withAppendedId(Uri.withAppendedPath(BASE_CONTENT_URI, table), id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int count = mHelper.getWritableDatabase().delete(table(uri, false),
                                                     where(uri, selection),
                                                     args(uri, selectionArgs));
    // Writes that match no rows don't wake observers.
    if (count > 0)
    {
      notifyChange();
    }
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    int count = mHelper.getWritableDatabase().update(table(uri, false),
                                                     values,
                                                     where(uri, selection),
                                                     args(uri, selectionArgs));
    if (count > 0)
    {
      notifyChange();
    }
    return count;
  }

  /**
   * A null observer excludes none, so every registered observer hears the change, including the
   * one whose write caused it.
   */
  private void notifyChange()
  {
    Context context = getContext();
    context.getContentResolver().notifyChange(BASE_CONTENT_URI, null);
  }
}
