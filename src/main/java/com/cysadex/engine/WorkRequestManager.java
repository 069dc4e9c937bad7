/*
 * Fetches one mailbox's data on a Handler thread. kick posts the requested category bits, and
 * fetch then reads the mailbox row through the account interface and announces a mailbox change.
 * It then posts the stored credentials to the message list route, stores the returned messages and
 * syncs contacts from the same answer. A 403 answer stops the fetch and sends a password
 * notification instead. Changes go out as local broadcasts that carry the mailbox's content URI
 * and id.
 */
package com.cysadex.engine;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.contacts.ContactCorrelator;
import com.cysadex.contacts.ContactSyncer;
import com.cysadex.engine.notifications.PasswordIntent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Fetches one mailbox's data from the server and updates the database.
 */
public class WorkRequestManager
{
  /**
   * The mailbox's message list.
   */
  public static final int CATEGORY_MESSAGES = 0x2;

  /**
   * The mailbox's record: its change is announced with MAILBOXES_CHANGED.
   */
  public static final int CATEGORY_MAILBOX = 0x400;

  private static final Logger sLog = new Logger(WorkRequestManager.class);

  private final EngineContext mContext;
  private final long mMailboxId;
  private final Handler mHandler;
  private final ContactCorrelator mContactCorrelator = new ContactCorrelator();

  WorkRequestManager(EngineContext context, long mailboxId, Handler handler)
  {
    mContext = context;
    mMailboxId = mailboxId;
    mHandler = handler;
  }

  public ContactCorrelator getContactCorrelator()
  {
    return mContactCorrelator;
  }

  /**
   * Fetches the categories on the manager's thread.
   */
  void kick(final int categories)
  {
    // Posting keeps network and database work off the caller's thread. Managers made by
    // MailboxManager share one handler, so their fetches run one at a time in post order.
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        fetch(categories);
      }
    });
  }

  private void fetch(int categories)
  {
    sLog.info("Fetch ", categories, " for mailbox ", mMailboxId);
    ContentValues mailbox = mContext.getAccountInterface().getMailboxData(mMailboxId);
    // The mailbox may have been deleted between kick and run; in that case nothing is fetched or
    // broadcast.
    if (mailbox == null)
    {
      sLog.warn("No mailbox ", mMailboxId, " to fetch");
      return;
    }

    // Categories are bit flags that can be combined: 0x402 asks for both, and the mailbox
    // broadcast goes out first.
    if ((categories & CATEGORY_MAILBOX) != 0)
    {
      broadcast(Constants.MAILBOXES_CHANGED_ACTION);
    }

    if ((categories & CATEGORY_MESSAGES) != 0)
    {
      try
      {
        HttpURLConnection connection =
          AccountManagement.postCredentials(mContext, "/mailbox/messages", mailbox.getAsString("number"),
                                            mailbox.getAsString("password"));
        if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
        {
          // The stored password is refused: the mailbox needs a login (notification, and the
          // login screen at the next start).
          sLog.warn("Password refused for mailbox ", mMailboxId);
          connection.disconnect();
          PasswordIntent.get().send(mContext, mMailboxId, mailbox.getAsString("number"), false);
          return;
        }
        JSONObject answer = new JSONObject(AccountManagement.read(connection));
        connection.disconnect();
        // storeMessages returns false when the fetched list equals the stored one, so an unchanged
        // list sends no broadcast. Contacts are synced either way.
        if (mContext.getDb().storeMessages(mMailboxId, answer.getJSONArray("messages")))
        {
          broadcast(Constants.MESSAGES_CHANGED_ACTION);
        }
        ContactSyncer.syncMailbox(mContext, mMailboxId, mailbox.getAsString("number"),
                                  answer.optJSONArray("bgLines"), answer.optJSONArray("contacts"));
      }
      catch (IOException | JSONException e)
      {
        // A failed fetch is only logged; no retry is scheduled here.
        sLog.exception("Fetching the messages of mailbox " + mMailboxId + " failed", e);
      }
    }
  }

  /**
   * Tells the app (NotificationController among others) that the mailbox's data changed.
   */
  private void broadcast(String action)
  {
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(
      new Intent(action, ContentUris.withAppendedId(Constants.CONTENT_URI, mMailboxId))
        .putExtra(Constants.EXTRA_MAILBOX_ID, mMailboxId));
  }
}
