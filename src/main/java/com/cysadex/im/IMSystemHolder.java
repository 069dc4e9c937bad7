package com.cysadex.im;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.common.Utils;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.util.CloseableUtils;

/**
 * Gives access to the IM system in use.
 */
public class IMSystemHolder
{
  /**
   * @return the IM system of the logged-in mailbox: XMPP in the domain of its IM address, else
   * SMS/MMS only.
   */
  public static IMSystem getIMSystem(Context context)
  {
    String[] credentials = getImCredentials(context);
    String address = (credentials == null) ? null : credentials[0];
    return new IMSystem((address == null || !address.contains("@")) ?
                          null : address.substring(address.indexOf('@') + 1));
  }

  /**
   * @return the logged-in mailbox's IM address and password as sign-in stored them, or null.
   */
  static String[] getImCredentials(Context context)
  {
    long mailboxId = Utils.getMailboxIdInSharedPrefs(context);
    if (mailboxId == -1L)
    {
      return null;
    }
    MailboxDBAdapter db = new MailboxDBAdapter(context.getApplicationContext());
    Cursor cursor = null;
    try
    {
      db.open();
      cursor = db.getMailboxData(mailboxId);
      if (cursor == null || !cursor.moveToFirst())
      {
        return null;
      }
      return new String[] { cursor.getString(cursor.getColumnIndexOrThrow("im_address")),
                            cursor.getString(cursor.getColumnIndexOrThrow("im_password")) };
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
      CloseableUtils.safeClose(db);
    }
  }
}
