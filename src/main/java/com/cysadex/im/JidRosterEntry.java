package com.cysadex.im;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.contacts.ContactUtils;

/**
 * One roster entry: a JID with its presence and device contact.
 */
public class JidRosterEntry
{
  /**
   * The columns of a roster row, in the order the roster lists read them.
   */
  public interface RosterQuery
  {
    /**
     * 5 = status (non-zero: a roster request), 6 = roster item type ordinal (NULL: not in the
     * roster; none for a roster request from outside it), 7 = jid.
     */
    public static final String[] PROJECTION = new String[] {
      "_id",
      "name",
      "entry_type",
      "contact_id",
      "presence",
      "status",
      "type",
      "jid" };
  }

  public IMPresence presence;

  private Long mContactId;

  /**
   * @return the entry of the roster row at the cursor (columns of RosterQuery.PROJECTION).
   */
  public static JidRosterEntry fromRosterEntry(Context context,
                                               Cursor cursor,
                                               ContactUtils contactUtils)
  {
    JidRosterEntry entry = new JidRosterEntry();
    entry.mContactId = cursor.isNull(3) ? null : cursor.getLong(3);
    entry.presence = new IMPresence();
    entry.presence.level = cursor.getInt(4);
    return entry;
  }

  public Long getContactId()
  {
    return mContactId;
  }
}
