package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.LoggerTracker;
import com.cysadex.common.Utils;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.global.App;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The engine's account interface: the mailboxes kept in the engine's MailboxDBAdapter, their
 * class of service, logout and the critical-error log upload to the operator's server.
 */
public class AccountManagement implements AccountManagementInterface
{
  private static final Logger sLog = new Logger(AccountManagement.class);

  private final EngineContext mContext;

  public AccountManagement(EngineContext context)
  {
    mContext = context;
  }

  /**
   * Signs in to the operator's server (its /login route). Blocks: not for the main thread.
   *
   * @return the sign-in answer (the mailbox's record, see MailboxDBAdapter.SIGN_IN_COLUMNS), or
   *         null when the server refuses the number and password
   */
  public static JSONObject signIn(Context context, String number, String password)
    throws IOException, JSONException
  {
    HttpURLConnection connection = postCredentials(context, "/login", number, password);
    try
    {
      if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
      {
        return null;
      }
      return new JSONObject(read(connection));
    }
    finally
    {
      connection.disconnect();
    }
  }

  /**
   * Posts a mailbox's number and password as a form to a route of the operator's server and
   * returns the open connection.
   */
  static HttpURLConnection postCredentials(Context context, String path, String number,
                                           String password)
    throws IOException
  {
    String body = "number=" + URLEncoder.encode(number, "UTF-8") +
                  "&password=" + URLEncoder.encode(password, "UTF-8");
    return post(context, path, body.getBytes(StandardCharsets.UTF_8),
                "application/x-www-form-urlencoded");
  }

  /**
   * Posts a body to a route of the operator's server and returns the open connection.
   */
  private static HttpURLConnection post(Context context, String path, byte[] body, String type)
    throws IOException
  {
    URL url = new URL(Utils.getOperatorServerUrl(context) + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", type);
    try (OutputStream out = connection.getOutputStream())
    {
      out.write(body);
    }
    return connection;
  }

  /**
   * @return the body of a successful answer; an IOException for any other
   */
  static String read(HttpURLConnection connection) throws IOException
  {
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
    {
      throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
    }
    return Utils.readStreamToString(connection.getInputStream());
  }

  @Override
  public void deleteMailbox(long mailboxId)
  {
    sLog.info("Delete mailbox ", mailboxId);
    mContext.getDb().deleteMailbox(mailboxId);
    if (Utils.getMailboxIdInSharedPrefs(mContext) == mailboxId)
    {
      Constants.putLong(mContext, Constants.PREF_MAILBOX_ID, Constants.MAILBOX_ID_LOGGED_OUT);
    }
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(
      new Intent(Constants.MAILBOXES_CHANGED_ACTION, Constants.CONTENT_URI));
  }

  @Override
  public ContentValues getCurrentMailbox()
  {
    long mailboxId = Utils.getMailboxIdInSharedPrefs(mContext);
    return mailboxId == Constants.MAILBOX_ID_LOGGED_OUT ? null : getMailboxData(mailboxId);
  }

  /**
   * @return the mailbox's row, or null when there is no such mailbox
   */
  @Override
  public ContentValues getMailboxData(long mailboxId)
  {
    Cursor cursor = null;
    try
    {
      cursor = mContext.getDb().getMailboxData(mailboxId);
      return DBUtils.cursorToContent(cursor);
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  @Override
  public boolean isAttendedCallTransferAllowed(long mailboxId) throws AccountException
  {
    return isAllowed(mailboxId, "cos_attended_call_transfer");
  }

  @Override
  public boolean isCallHoldAllowed(long mailboxId) throws AccountException
  {
    return isAllowed(mailboxId, "cos_call_hold");
  }

  @Override
  public boolean isPushToCellAllowed(long mailboxId) throws AccountException
  {
    return isAllowed(mailboxId, "cos_push_to_cell");
  }

  @Override
  public boolean isThreeWayCallingAllowed(long mailboxId) throws AccountException
  {
    return isAllowed(mailboxId, "cos_three_way_calling");
  }

  @Override
  public boolean isVoipAllowed(long mailboxId) throws AccountException
  {
    return isAllowed(mailboxId, "cos_voip");
  }

  private boolean isAllowed(long mailboxId, String column) throws AccountException
  {
    ContentValues mailbox = getMailboxData(mailboxId);
    if (mailbox == null)
    {
      throw new AccountException("No mailbox " + mailboxId);
    }
    Long flag = mailbox.getAsLong(column);
    return flag != null && flag != 0;
  }

  /**
   * Unregisters SIP, logs IM out, clears the mailbox's notifications, removes the Android account
   * and deletes the mailbox.
   */
  @Override
  public void logoutAccount(long mailboxId, String reason)
  {
    sLog.info("Logout mailbox ", mailboxId, " because: ", reason);
    ContentValues mailbox = getMailboxData(mailboxId);

    mContext.startService(new Intent(Constants.ACTION_UNREGISTER_AND_CLEAR_PPS_DATA, null,
                                     mContext, AccessionService.class));
    mContext.startService(new Intent(Constants.ACTION_LOGOUT, null, mContext, AccessionService.class)
                            .putExtra(Constants.EXTRA_USER_SIGNED_OUT, true)
                            .putExtra(Constants.EXTRA_REMOVE_ACCOUNT, true));

    NotificationController notifications = mContext.getNotificationController();
    if (notifications != null)
    {
      notifications.onLogout(mailboxId);
    }

    if (mailbox != null)
    {
      AccountManager.get(mContext).removeAccountExplicitly(
        new Account(mailbox.getAsString("number"), Constants.ACCOUNT_TYPE));
    }
    deleteMailbox(mailboxId);
  }

  @Override
  public void setCurrentMailbox(long mailboxId)
  {
    Constants.putLong(mContext, Constants.PREF_MAILBOX_ID, mailboxId);
  }

  /**
   * Posts the diagnostics (the settings and, where the process may read it, the system log) to
   * the operator's log upload route, on the app's background thread.
   */
  @Override
  public void uploadCriticalErrorToSas(long mailboxId)
  {
    ContentValues mailbox = getMailboxData(mailboxId);
    final String number = mailbox == null ? "" : mailbox.getAsString("number");
    final StringBuilder log = new StringBuilder("Critical error at ")
      .append(LoggerTracker.getInstance(mContext).getLastCriticalErrorTime()).append('\n')
      .append(Constants.dumpSharedPreferences(mContext)).append('\n');

    HandlerThread thread = App.getInstance().getCommonBackgroundHandlerThread();
    if (!thread.isAlive())
    {
      thread.start();
    }
    new Handler(thread.getLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Process logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
          log.append(Utils.readStreamToString(logcat.getInputStream()));
        }
        catch (IOException e)
        {
          sLog.info("No system log to add: ", e);
        }

        try
        {
          HttpURLConnection connection =
            post(mContext, "/upload/log?number=" + URLEncoder.encode(number, "UTF-8"),
                 log.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
          sLog.info("Uploaded log as ", read(connection));
          connection.disconnect();
        }
        catch (IOException e)
        {
          sLog.exception("Log upload failed", e);
        }
      }
    });
  }
}
