/*
 * Carries out the IM work the service hands to it and stores each result as rows in IMProvider's
 * conversations, messages, file transfers and roster tables. XMPP traffic goes over one Smack
 * connection that connect builds from loaded credentials. The listeners attached there post their
 * work back to the IM looper, and post drops it once the connection is gone. Outgoing items are
 * inserted as SENDING rows and then routed by sendAs to chat, group chat, SMS or MMS. Later
 * SMS/MMS send results and transfer endings update the same row by its id. disconnect resets the
 * chats, rooms and pending offers with the connection, but it keeps the credentials.
 */
package com.cysadex.im;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.cysadex.common.Constants;
import com.cysadex.common.Environment;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.util.CloseableUtils;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.XmppDateTime;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.xdata.Form;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Does the IM work: XMPP through Smack (login, roster, chats, chat states, group chats, file
 * transfer, ping, archive) and SMS/MMS through the phone, keeping the results in IMProvider.
 *
 * Every public method runs on the IM looper (IMIntentHandler calls them there); Smack's
 * listeners hand their work to that looper through mHandler.
 */
public class IMProcessor
{
  /**
   * Told the result of an operation that needed a connection.
   */
  public interface Connectable
  {
    /**
     * In the code here, the callback is called before the requesting method returns, on the same
     * thread.
     */
    void call(ChatConnectionResult result);
  }

  /**
   * Told the result of a group chat operation and the group chat's conversation id.
   */
  public interface GroupChatConnectable
  {
    /**
     * For a room made by createGroupChat, the conversation id is the room's JID, and it is passed
     * even on failure.
     */
    void call(ChatConnectionResult result, String conversationId);
  }

  private static final Logger sLog = new Logger(IMProcessor.class);

  /**
   * The same namespace registers the archive provider, filters archive packets, builds the archive
   * query, and lets onIncomingChatMessage skip archived copies.
   */
  private static final String MAM_NAMESPACE = "urn:xmpp:mam:2";

  /**
   * The broadcast that SmsManager sends with an SMS's or MMS's sent result; it comes back to the
   * service as ON_NATIVE_SENT or MMS_SENT.
   */
  private static final String ACTION_SMS_SENT =
    "com.cysadex.cp.centraloffice.im.action.SMS_SENT_RESULT";

  static
  {
    // No SOCKS5 proxy here: files go in band. Roster requests are answered by the user.
    FileTransferNegotiator.IBB_ONLY = true;
    // In manual mode, Smack does not answer subscription requests itself, so they reach
    // onPresence, which stores them for the user or accepts ones we asked for.
    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    // Registered once when the class loads: Smack then parses result elements in this namespace
    // into ArchiveResult, which the archive packet listener casts to.
    ProviderManager.addExtensionProvider("result", MAM_NAMESPACE, new ArchiveResultProvider());
  }

  private final EngineContext mContext;

  /**
   * Runs the Smack listeners' work on the IM looper, where IMIntentHandler calls this class.
   */
  private final Handler mHandler;
  private final ContentResolver mResolver;
  /**
   * connect calls its onConnected(true), disconnect calls onConnected(false), sendPing re-arms it
   * after an answered ping, and onIMLogout destroys it.
   */
  private final IMKeepaliveTimer mKeepaliveTimer;

  /**
   * Set only after a connect that got through login. post checks whether it is null to drop late
   * listener work, and it is nulled again in disconnect.
   */
  private XMPPTCPConnection mConnection;
  /**
   * Created per connection in addListeners and dropped in disconnect, so it is null whenever there
   * is no connection.
   */
  private FileTransferManager mFileTransferManager;
  /**
   * The full "user@domain" address. The part before '@' is the login name and room nick, and the
   * part after it is the XMPP service domain. A null value means no credentials are loaded, and
   * then onConnectivityChange and sendPing do not reconnect.
   */
  private String mAddress;
  private String mPassword;

  /**
   * Chats by bare JID, filled by incoming messages and getChat so replies reuse one Chat per
   * contact; cleared on disconnect since they belong to the old connection.
   */
  private final Map<String, Chat> mChats = new HashMap<>();

  /**
   * One MultiUserChat per joined room (by room JID); Smack must not reuse one after leave().
   */
  private final Map<String, MultiUserChat> mRooms = new HashMap<>();

  /**
   * Incoming file transfers not yet accepted, by chat item id.
   */
  private final Map<Long, FileTransferRequest> mFileRequests = new HashMap<>();

  /**
   * Items inserted into these conversations are stored already read. trackCurrentViewedChat
   * replaces the set instead of editing it.
   */
  private Set<String> mViewedConversations = new HashSet<>();

  /**
   * Registered lazily by the first sentIntent and unregistered in onIMLogout, after which the next
   * send registers a new one.
   */
  private BroadcastReceiver mSmsSentReceiver;

  /**
   * Created on the IM looper by EngineContext.getIMProcessor(); nothing connects until LOGIN.
   */
  public IMProcessor(EngineContext context)
  {
    mContext = context;
    // The handler is bound to the IM looper, so work that post hands it runs on the same thread as
    // the public methods.
    mHandler = new Handler(context.getImLooper());
    mResolver = context.getContentResolver();
    mKeepaliveTimer = new IMKeepaliveTimer(context);
  }

  /**
   * @return the size in bytes of the content at the URI, or -1 if unknown.
   */
  public static long getAttachmentSize(Context context, Uri uri)
  {
    // A file URI is measured on disk, where File.length gives 0 for a missing file rather than -1.
    if ("file".equals(uri.getScheme()))
    {
      return new File(uri.getPath()).length();
    }
    Cursor cursor = null;
    try
    {
      cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.SIZE },
                                                  null, null, null);
      // A provider that has no SIZE column value, or no row, leaves the size unknown.
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
      {
        return cursor.getLong(0);
      }
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
    return -1;
  }

  // ---------------------------------------------------------------------------------------------
  // Connection

  public boolean isLoggedIn()
  {
    // A connection that is up but not authenticated counts as logged out, so connect will replace
    // it.
    return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
  }

  /**
   * LOGIN: logs in with the IM address and password that sign-in stored for the mailbox (or
   * "im_address" / "im_password" in the extras).
   */
  public void onLogin(Bundle extras)
  {
    // The signed-out flag is cleared before the credentials are loaded, so it stays cleared even
    // when no credentials are found and nothing connects.
    Constants.putBoolean(mContext, Constants.PREF_SIGNED_OUT, false);
    if (loadCredentials(extras))
    {
      connect();
    }
  }

  /**
   * COMPLETE_LOGIN: logs in and reports the result to the callback and to the caller's receiver.
   */
  public void onCompleteLogin(Bundle extras, Connectable callback)
  {
    // Without credentials, no connection is tried and ERROR_NO_SERVICE is reported.
    ChatConnectionResult result = loadCredentials(extras) ? connect() :
                                                             ChatConnectionResult.ERROR_NO_SERVICE;
    ResultReceiver receiver = (extras == null) ? null : extras.getParcelable("receiver");
    if (receiver != null)
    {
      // The caller's extras are sent back along with the action name, and the result travels as
      // the enum ordinal, which is why ChatConnectionResult's order is fixed.
      Bundle data = new Bundle(extras);
      data.putString("action copy", Constants.ACTION_COMPLETE_LOGIN);
      receiver.send(result.ordinal(), data);
    }
    callback.call(result);
  }

  public void onIMLogout(boolean userSignedOut, boolean removeAccount)
  {
    sLog.info("IM logout, user signed out: ", userSignedOut, " remove account: ", removeAccount);
    // Disconnecting first nulls mConnection, so post drops any listener work still queued.
    disconnect();
    mKeepaliveTimer.onDestroy();
    // With the address cleared, connectivity changes and keepalive failures no longer reconnect,
    // and ensureConnected has to reload the credentials from storage.
    mAddress = null;
    mPassword = null;
    if (userSignedOut)
    {
      Constants.putBoolean(mContext, Constants.PREF_SIGNED_OUT, true);
    }
    if (mSmsSentReceiver != null)
    {
      mContext.unregisterReceiver(mSmsSentReceiver);
      mSmsSentReceiver = null;
    }
    if (removeAccount)
    {
      // Removing the account deletes every row of the four IM tables. A plain sign-out keeps them.
      for (Uri uri : new Uri[] { IMProvider.MESSAGES_CONTENT_URI,
                                 IMProvider.CONVERSATIONS_CONTENT_URI,
                                 IMProvider.FILE_TRANSFERS_CONTENT_URI,
                                 IMProvider.ROSTER_CONTENT_URI })
      {
        mResolver.delete(uri, null, null);
      }
    }
    if (userSignedOut || removeAccount)
    {
      // The IM screens listen in the app (IMNewChatActivity) or system-wide (IMNewActivity)
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(
        new Intent(Constants.ACTION_LOGOUT));
      mContext.sendBroadcast(new Intent(Constants.ACTION_LOGOUT).setPackage(mContext.getPackageName()));
    }
  }

  public void onConnectivityChange()
  {
    ConnectivityManager cm =
      (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    // With a network, only loaded credentials that are not logged in lead to a connect. Without
    // one, the connection is dropped but the credentials are kept, so the next connectivity change
    // can reconnect.
    if (network != null && network.isConnected())
    {
      if (mAddress != null && !isLoggedIn())
      {
        connect();
      }
    }
    else
    {
      sLog.info("No network - IM disconnected");
      disconnect();
    }
  }

  /**
   * Connects if needed. A mailbox without an IM address (SMS/MMS only) needs no connection.
   */
  public void ensureConnected(boolean queued, Connectable callback)
  {
    ChatConnectionResult result = ChatConnectionResult.SUCCESS;
    // When the IM system does not use a roster, no XMPP connection is needed, and SUCCESS is
    // reported without connecting.
    if (!isLoggedIn() && imSystem().usesRoster())
    {
      sLog.info("Not connected, connecting. Queued: ", queued);
      // Credentials are loaded from storage only when none are in memory.
      result = (mAddress != null || loadCredentials(null)) ? connect() :
                                                              ChatConnectionResult.ERROR_NO_SERVICE;
    }
    callback.call(result);
  }

  /**
   * WAKE from the keepalive timer: pings the server (reconnecting if that fails) and re-arms the
   * timer.
   */
  public void sendPing()
  {
    // ok stays false when not logged in, which sends the method down the reconnect path.
    boolean ok = false;
    if (isLoggedIn())
    {
      try
      {
        ok = PingManager.getInstanceFor(mConnection).pingMyServer();
      }
      catch (Exception e)
      {
        sLog.warn("Ping failed: ", e);
      }
    }
    sLog.info("Keepalive ping ", ok ? "answered" : "not answered");
    if (ok)
    {
      // An answered ping only re-arms the timer. When there is no answer and no address, the timer
      // is left stopped.
      mKeepaliveTimer.scheduleTimer();
    }
    else if (mAddress != null)
    {
      // Connecting arms the timer again
      disconnect();
      connect();
    }
  }

  /**
   * Takes the address and password from the extras and fills whichever is missing from the stored
   * credentials. For example, extras with only an address use the stored password. It returns
   * false only when a value is still missing.
   */
  private boolean loadCredentials(Bundle extras)
  {
    String address = (extras == null) ? null : extras.getString(Constants.PREF_IM_ADDRESS);
    String password = (extras == null) ? null : extras.getString(Constants.PREF_IM_PASSWORD);
    if (address == null || password == null)
    {
      String[] stored = IMSystemHolder.getImCredentials(mContext);
      if (stored == null || stored[0] == null || stored[1] == null)
      {
        sLog.warn("No IM credentials for the mailbox");
        return false;
      }
      address = (address == null) ? stored[0] : address;
      password = (password == null) ? stored[1] : password;
    }
    // When the credentials change, the current connection is dropped so the next connect logs in
    // with the new ones. On the first load, mAddress is null, equals gives false, and disconnect
    // does nothing harmful.
    if (!address.equals(mAddress) || !password.equals(mPassword))
    {
      disconnect();
    }
    mAddress = address;
    mPassword = password;
    return true;
  }

  private ChatConnectionResult connect()
  {
    // An already authenticated connection is kept, so repeated calls do not reconnect.
    if (isLoggedIn())
    {
      return ChatConnectionResult.SUCCESS;
    }
    // Leftovers of an earlier connection (chats, rooms, offers) are cleared before a new one is
    // built.
    disconnect();
    // The host and port come from preferences, with the app's resource strings as defaults.
    String host = Constants.getString(mContext, Constants.PREF_IM_SERVER_HOST,
                                      mContext.getString(R.string.im_server_host));
    int port = Integer.parseInt(Constants.getString(mContext, Constants.PREF_IM_SERVER_PORT,
                                                    mContext.getString(R.string.im_server_port)));
    int at = mAddress.indexOf('@');
    ConnectionConfiguration config =
      new ConnectionConfiguration(host, port, mAddress.substring(at + 1));
    config.setSecurityMode(
      Constants.getBoolean(mContext, Constants.PREF_CDAP_IM_TLS_DISABLED, false) ?
        ConnectionConfiguration.SecurityMode.disabled :
        ConnectionConfiguration.SecurityMode.enabled);
    // Smack's own reconnection is off; reconnecting is driven by onConnectivityChange, sendPing
    // and ensureConnected instead.
    config.setReconnectionAllowed(false);
    final XMPPTCPConnection connection = new XMPPTCPConnection(config);
    try
    {
      sLog.info("Connecting to ", host, ":", port, " as ", mAddress);
      connection.connect();
      // Listeners are attached before login so the roster, presences and messages that the server
      // sends once the session starts are not missed.
      addListeners(connection);
      connection.login(mAddress.substring(0, at), mPassword, getResource());
    }
    catch (SASLErrorException e)
    {
      // A refused SASL login is reported as bad credentials, and any other failure as no service.
      // In both cases the half-open connection is closed.
      sLog.warn("IM login refused: ", e);
      disconnect(connection);
      return ChatConnectionResult.ERROR_BAD_CREDENTIALS;
    }
    catch (Exception e)
    {
      sLog.warn("IM connection failed: ", e);
      disconnect(connection);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
    // Listener work posted during login runs only after this method returns on the same looper, by
    // which time mConnection is set, so post does not drop it.
    mConnection = connection;
    // The initial sync passes RosterEntry objects, which syncRoster also accepts in place of JID
    // strings.
    syncRoster(connection.getRoster().getEntries());
    // Rooms stored as joined are joined again on the new connection, because MultiUserChat objects
    // are not carried over.
    rejoinRooms();
    mKeepaliveTimer.onConnected(true);
    return ChatConnectionResult.SUCCESS;
  }

  private String getResource()
  {
    String resource = Constants.getString(mContext, Constants.XMPP_RESOURCE_ID, null);
    if (resource == null)
    {
      // The resource is made once and stored, for example "android-1a2b3c4d" from the first 8
      // characters of a random UUID, so later logins reuse it.
      resource = "android-" + UUID.randomUUID().toString().substring(0, 8);
      Constants.putString(mContext, Constants.XMPP_RESOURCE_ID, resource);
    }
    return resource;
  }

  private void disconnect()
  {
    if (mConnection != null)
    {
      disconnect(mConnection);
      mConnection = null;
    }
    // Chats, rooms and file offers belong to the old connection, so they are dropped with it. The
    // credentials are kept.
    mChats.clear();
    mRooms.clear();
    mFileRequests.clear();
    mFileTransferManager = null;
    mKeepaliveTimer.onConnected(false);
  }

  private static void disconnect(XMPPConnection connection)
  {
    try
    {
      // Errors while closing are only logged, so callers can always go on to build a new
      // connection.
      if (connection.isConnected())
      {
        connection.disconnect();
      }
    }
    catch (Exception e)
    {
      sLog.warn("Disconnect failed: ", e);
    }
  }

  /**
   * Listens for chats, chat states, presence, roster changes, invitations, file transfers and
   * archived messages: each is handed to the IM looper.
   */
  private void addListeners(final XMPPTCPConnection connection)
  {
    connection.addConnectionListener(new AbstractConnectionListener()
    {
      @Override
      public void connectionClosedOnError(Exception e)
      {
        sLog.warn("IM connection lost: ", e);
        post(new Runnable()
        {
          @Override
          public void run()
          {
            // The check drops a close from a connection that has already been replaced, so it
            // cannot tear down the newer one.
            if (mConnection == connection)
            {
              disconnect();
            }
          }
        });
      }
    });
    // The connection's ChatStateManager is created before any chat exists.
    ChatStateManager.getInstance(connection);
    // Every chat, whether we opened it or the contact did, gets a listener that feeds
    // onIncomingChatMessage.
    ChatManager.getInstanceFor(connection).addChatListener(new ChatManagerListener()
    {
      @Override
      public void chatCreated(Chat chat, boolean createdLocally)
      {
        chat.addMessageListener(new MessageListener()
        {
          @Override
          public void processMessage(final Chat chat, final Message message)
          {
            post(new Runnable()
            {
              @Override
              public void run()
              {
                onIncomingChatMessage(chat, message);
              }
            });
          }
        });
      }
    });
    // All presence packets go to onPresence, which acts only on subscription requests.
    connection.addPacketListener(new PacketListener()
    {
      @Override
      public void processPacket(final Packet packet)
      {
        post(new Runnable()
        {
          @Override
          public void run()
          {
            onPresence((Presence) packet);
          }
        });
      }
    }, new PacketTypeFilter(Presence.class));
    // Archive results arrive as messages carrying the result extension and are routed to
    // onArchivedMessage.
    connection.addPacketListener(new PacketListener()
    {
      @Override
      public void processPacket(final Packet packet)
      {
        post(new Runnable()
        {
          @Override
          public void run()
          {
            onArchivedMessage((ArchiveResult) packet.getExtension("result", MAM_NAMESPACE));
          }
        });
      }
    }, new PacketExtensionFilter("result", MAM_NAMESPACE));
    // Each roster change resyncs only the JIDs it names. presenceChanged strips the resource so
    // the row key stays the bare JID.
    connection.getRoster().addRosterListener(new RosterListener()
    {
      @Override
      public void entriesAdded(Collection<String> jids)
      {
        postSyncRoster(jids);
      }

      @Override
      public void entriesUpdated(Collection<String> jids)
      {
        postSyncRoster(jids);
      }

      @Override
      public void entriesDeleted(Collection<String> jids)
      {
        postSyncRoster(jids);
      }

      @Override
      public void presenceChanged(Presence presence)
      {
        postSyncRoster(Arrays.asList(IMSystem.bareJid(presence.getFrom())));
      }
    });
    // Invitations are joined automatically in onInvitation.
    MultiUserChat.addInvitationListener(connection, new InvitationListener()
    {
      @Override
      public void invitationReceived(XMPPConnection conn, final String room, final String inviter,
                                     String reason, String password, Message message)
      {
        post(new Runnable()
        {
          @Override
          public void run()
          {
            onInvitation(room, inviter);
          }
        });
      }
    });
    mFileTransferManager = new FileTransferManager(connection);
    mFileTransferManager.addFileTransferListener(new FileTransferListener()
    {
      @Override
      public void fileTransferRequest(final FileTransferRequest request)
      {
        post(new Runnable()
        {
          @Override
          public void run()
          {
            onFileTransferRequest(request);
          }
        });
      }
    });
  }

  /**
   * Runs the listener's work on the IM looper, unless the connection has gone by then.
   */
  private void post(final Runnable runnable)
  {
    // The connection is checked when the work runs, not when it is posted, so work from a
    // connection dropped meanwhile is skipped.
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (mConnection != null)
        {
          runnable.run();
        }
      }
    });
  }

  // ---------------------------------------------------------------------------------------------
  // The IM database

  private IMSystem imSystem()
  {
    return IMSystemHolder.getIMSystem(mContext);
  }

  private String ownJid()
  {
    return IMSystem.bareJid(mAddress);
  }

  private String ownNick()
  {
    return mAddress.substring(0, mAddress.indexOf('@'));
  }

  /**
   * Creates the conversation's row, or shows it again if it was deleted.
   */
  private void ensureConversation(String conversationId, String remoteJids, boolean groupChat,
                                  boolean groupMms)
  {
    ContentValues values = new ContentValues();
    values.put("deleted", 0);
    // Updating first also clears a deleted flag. A new row is inserted only when no row has this
    // id, and it goes in with deleted 0.
    if (mResolver.update(IMProvider.CONVERSATIONS_CONTENT_URI, values, "conversation_id = ?",
                         new String[] { conversationId }) == 0)
    {
      values.put("conversation_id", conversationId);
      values.put("remote_jids", remoteJids);
      values.put("is_group_chat", groupChat ? 1 : 0);
      values.put("is_group_mms", groupMms ? 1 : 0);
      mResolver.insert(IMProvider.CONVERSATIONS_CONTENT_URI, values);
    }
  }

  private void updateConversation(String conversationId, ContentValues values)
  {
    mResolver.update(IMProvider.CONVERSATIONS_CONTENT_URI, values, "conversation_id = ?",
                     new String[] { conversationId });
  }

  /**
   * @return the conversation's remote JIDs, subject and whether it is a group chat, or null.
   */
  private String[] getConversation(String conversationId)
  {
    Cursor cursor = mResolver.query(IMProvider.CONVERSATIONS_CONTENT_URI,
                                    new String[] { "remote_jids", "subject", "is_group_chat" },
                                    "conversation_id = ?", new String[] { conversationId }, null);
    try
    {
      // All three values are read as strings, so is_group_chat comes back as "1" or "0", which
      // callers compare with "1".
      return (cursor != null && cursor.moveToFirst()) ?
        new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) } : null;
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  private long insertItem(String conversationId, String remoteJid, String nick, int direction,
                          int itemType, String text, long date, int status, int sendAs)
  {
    ContentValues values = new ContentValues();
    values.put("conversation_id", conversationId);
    values.put("remote_jid", remoteJid);
    values.put("nick", nick);
    values.put("direction", direction);
    values.put("item_type", itemType);
    values.put("text", text);
    values.put("date", date);
    values.put("status", status);
    values.put("send_as", sendAs);
    // Outgoing items are always read. Incoming ones are read only when their conversation is being
    // viewed.
    values.put("read", (direction == IMProvider.DIRECTION_OUTGOING ||
                        mViewedConversations.contains(conversationId)) ? 1 : 0);
    Uri uri = mResolver.insert(IMProvider.MESSAGES_CONTENT_URI, values);
    // The new row's id is the last segment of the returned URI, or -1 if the provider inserted
    // nothing.
    return (uri == null) ? -1 : Long.parseLong(uri.getLastPathSegment());
  }

  /**
   * Stores a received message (or, from the archive, a sent one) unless its stanza is stored.
   */
  private long insertMessage(String conversationId, String remoteJid, String nick, int direction,
                             String text, long date, int sendAs, String stanzaId)
  {
    // A stanza id already stored means the message came both live and from the archive, or was
    // delivered twice, so it is stored only once. A null id is never checked.
    if (stanzaId != null && hasStanza(stanzaId))
    {
      return -1;
    }
    // The remote JID becomes the conversation's remote_jids, and the group flag follows sendAs.
    ensureConversation(conversationId, remoteJid, sendAs == Constants.SEND_AS_GROUP_CHAT, false);
    long id = insertItem(conversationId, remoteJid, nick, direction, IMProvider.ITEM_TYPE_MESSAGE,
                         text, date, (direction == IMProvider.DIRECTION_INCOMING) ?
                                       IMProvider.STATUS_RECEIVED : IMProvider.STATUS_SENT,
                         sendAs);
    setItem(id, "stanza_id", stanzaId);
    return id;
  }

  private boolean hasStanza(String stanzaId)
  {
    Cursor cursor = mResolver.query(IMProvider.MESSAGES_CONTENT_URI, new String[] { "_id" },
                                    "stanza_id = ?", new String[] { stanzaId }, null);
    try
    {
      return cursor != null && cursor.moveToFirst();
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  /**
   * A null value is stored as SQL NULL and an Integer as a number. Anything else is stored in its
   * string form, so a Long is written as text.
   */
  private void setItem(long id, String column, Object value)
  {
    ContentValues values = new ContentValues();
    if (value == null)
    {
      values.putNull(column);
    }
    else if (value instanceof Integer)
    {
      values.put(column, (Integer) value);
    }
    else
    {
      values.put(column, value.toString());
    }
    mResolver.update(Uri.withAppendedPath(IMProvider.MESSAGES_CONTENT_URI, String.valueOf(id)),
                     values, null, null);
  }

  private void setFileTransferStatus(long fileTransferId, int status)
  {
    ContentValues values = new ContentValues();
    values.put("status", status);
    mResolver.update(Uri.withAppendedPath(IMProvider.FILE_TRANSFERS_CONTENT_URI,
                                          String.valueOf(fileTransferId)), values, null, null);
  }

  // ---------------------------------------------------------------------------------------------
  // Incoming XMPP traffic

  private void onIncomingChatMessage(Chat chat, Message message)
  {
    // Archived copies are handled by the archive listener, and error-type messages are not stored.
    if (message.getExtension("result", MAM_NAMESPACE) != null ||
        message.getType() == Message.Type.error)
    {
      return;
    }
    // A one-to-one conversation's id is the contact's bare JID.
    String jid = IMSystem.bareJid(message.getFrom());
    PacketExtension state = message.getExtension(ChatStateManager.NAMESPACE);
    if (state != null)
    {
      ContentValues values = new ContentValues();
      // The chat state element's name is mapped to a ChatState constant and stored as its ordinal.
      values.put("chat_state", ChatState.valueOf(state.getElementName()).ordinal());
      updateConversation(jid, values);
    }
    if (message.getBody() != null)
    {
      // The incoming Chat is kept so replies to this JID go through it.
      mChats.put(jid, chat);
      // The receive time is stored, not any time carried in the message.
      insertMessage(jid, jid, null, IMProvider.DIRECTION_INCOMING, message.getBody(),
                    System.currentTimeMillis(), Constants.SEND_AS_INDIVIDUAL_IM,
                    message.getPacketID());
    }
  }

  private void onGroupChatMessage(String room, Message message)
  {
    String from = message.getFrom();
    String nick = from.contains("/") ? from.substring(from.indexOf('/') + 1) : null;
    if (message.getSubject() != null)
    {
      ContentValues values = new ContentValues();
      values.put("subject", message.getSubject());
      updateConversation(room, values);
    }
    // Our own messages come back from the room: they are already stored.
    if (message.getBody() != null && nick != null && !nick.equals(ownNick()))
    {
      insertMessage(room, from, nick, IMProvider.DIRECTION_INCOMING, message.getBody(),
                    System.currentTimeMillis(), Constants.SEND_AS_GROUP_CHAT,
                    message.getPacketID());
    }
  }

  private void onPresence(Presence presence)
  {
    String jid = IMSystem.bareJid(presence.getFrom());
    // Only subscription requests are handled; other presence goes through the roster listener.
    if (presence.getType() != Presence.Type.subscribe)
    {
      return;
    }
    RosterEntry entry = mConnection.getRoster().getEntry(jid);
    // An entry of type "to", or one with a pending status, means we subscribed to this contact, so
    // its request is accepted without asking the user.
    if (entry != null && (entry.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.to ||
                          entry.getStatus() != null))
    {
      // We asked for this contact: accept its request in return.
      sendPresence(jid, Presence.Type.subscribed);
      return;
    }
    sLog.info("Roster request from ", jid);
    ContentValues values = new ContentValues();
    values.put("status", IMProvider.ROSTER_STATUS_REQUEST);
    // The roster lists show only rows with a type: a requester not in the roster has type none.
    values.put("type", (entry == null ? org.jivesoftware.smack.packet.RosterPacket.ItemType.none :
                                        entry.getType()).ordinal());
    upsertRoster(jid, values);
  }

  private void postSyncRoster(final Collection<String> jids)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        syncRoster(jids);
      }
    });
  }

  private void syncRoster(Collection<?> entries)
  {
    Roster roster = mConnection.getRoster();
    for (Object item : entries)
    {
      // Callers pass either RosterEntry objects (from connect) or JID strings (from the listeners
      // and addToRoster).
      String jid = (item instanceof RosterEntry) ? ((RosterEntry) item).getUser() : (String) item;
      RosterEntry entry = roster.getEntry(jid);
      ContentValues values = new ContentValues();
      if (entry == null)
      {
        // A JID missing from the roster gets a null type, which hides its row from the roster
        // lists without deleting it.
        values.putNull("type");
      }
      else
      {
        // Without a roster name, the part of the JID before '@' is used.
        values.put("name", entry.getName() != null ? entry.getName() :
                                                     jid.substring(0, jid.indexOf('@')));
        values.put("type", entry.getType().ordinal());
        values.put("presence", IMPresence.levelOf(roster.getPresence(jid)));
      }
      upsertRoster(IMSystem.bareJid(jid), values);
    }
  }

  private void upsertRoster(String jid, ContentValues values)
  {
    // The row is updated if it exists. Otherwise it is inserted with the JID, a default name from
    // the local part, and the contact entry type.
    if (mResolver.update(IMProvider.ROSTER_CONTENT_URI, values, "jid = ?",
                         new String[] { jid }) == 0)
    {
      values.put("jid", jid);
      if (!values.containsKey("name"))
      {
        values.put("name", jid.substring(0, jid.indexOf('@')));
      }
      values.put("entry_type", IMProvider.ENTRY_TYPE_CONTACT);
      mResolver.insert(IMProvider.ROSTER_CONTENT_URI, values);
    }
  }

  private void onInvitation(String room, String inviter)
  {
    sLog.info("Invited to ", room, " by ", inviter);
    room = IMSystem.bareJid(room);
    ensureConversation(room, IMSystem.bareJid(inviter), true, false);
    // The invitation event is stored only when the room was joined, but the conversation row
    // exists either way.
    if (joinRoom(room, false) != null)
    {
      insertItem(room, IMSystem.bareJid(inviter), null, IMProvider.DIRECTION_INCOMING,
                 IMProvider.ITEM_TYPE_GROUP_CHAT_EVENT,
                 mContext.getString(R.string.im_group_chat_invited, inviter),
                 System.currentTimeMillis(), IMProvider.STATUS_RECEIVED,
                 Constants.SEND_AS_GROUP_CHAT);
    }
  }

  private void onFileTransferRequest(FileTransferRequest request)
  {
    // An offer is stored as a file transfer row plus a chat item linked by file_transfer_id. The
    // request is kept in memory until acceptFileTransfer takes it, and disconnect drops it.
    String jid = IMSystem.bareJid(request.getRequestor());
    ensureConversation(jid, jid, false, false);
    ContentValues values = new ContentValues();
    values.put("conversation_id", jid);
    values.put("remote_jid", jid);
    values.put("direction", IMProvider.DIRECTION_INCOMING);
    values.put("filename", request.getFileName());
    values.put("size", request.getFileSize());
    values.put("mime_type", request.getMimeType());
    values.put("description", request.getDescription());
    values.put("status", IMProvider.FT_STATUS_OFFERED);
    values.put("date", System.currentTimeMillis());
    long transferId = Long.parseLong(
      mResolver.insert(IMProvider.FILE_TRANSFERS_CONTENT_URI, values).getLastPathSegment());
    long itemId = insertItem(jid, jid, null, IMProvider.DIRECTION_INCOMING,
                             IMProvider.ITEM_TYPE_FILE_TRANSFER, request.getDescription(),
                             System.currentTimeMillis(), IMProvider.STATUS_RECEIVED,
                             Constants.SEND_AS_INDIVIDUAL_IM);
    // The id is cast to int so setItem stores it as a number rather than text.
    setItem(itemId, "file_transfer_id", (int) transferId);
    mFileRequests.put(itemId, request);
  }

  private void onArchivedMessage(ArchiveResult result)
  {
    Message message = (Message) result.forwarded.getForwardedPacket();
    // Group chat messages and bodyless messages from the archive are not stored.
    if (message.getBody() == null || message.getType() == Message.Type.groupchat)
    {
      return;
    }
    // The delay stamp gives the message's original time, and the receive time is used only when
    // there is none.
    long date = (result.forwarded.getDelayInfo() != null) ?
      result.forwarded.getDelayInfo().getStamp().getTime() : System.currentTimeMillis();
    String from = IMSystem.bareJid(message.getFrom());
    // A message from our own JID is stored as outgoing in the conversation with its recipient.
    boolean sent = from.equals(ownJid());
    String jid = sent ? IMSystem.bareJid(message.getTo()) : from;
    insertMessage(jid, jid, null, sent ? IMProvider.DIRECTION_OUTGOING :
                                         IMProvider.DIRECTION_INCOMING,
                  message.getBody(), date, Constants.SEND_AS_INDIVIDUAL_IM, message.getPacketID());
    // The newest archived date seen is kept so the next queryArchive asks only for later messages.
    if (date > Constants.getLong(mContext, Constants.PREF_LAST_ARCHIVED_MESSAGE_RECEIVED, 0))
    {
      Constants.putLong(mContext, Constants.PREF_LAST_ARCHIVED_MESSAGE_RECEIVED, date);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Incoming SMS / MMS and send results

  /**
   * WAP_PUSH_DELIVER: an MMS notification (m-notification-ind) is stored in the sender's
   * conversation with the MMS's content location as its attachment.
   */
  public void onIncomingMms(Intent intent)
  {
    // The PDU is parsed from the broadcast's "data" extra, and only a notification with a sender
    // is stored.
    GenericPdu pdu = new PduParser(intent.getByteArrayExtra("data"), true).parse();
    if (!(pdu instanceof NotificationInd) || ((NotificationInd) pdu).getFrom() == null)
    {
      sLog.warn("Not an MMS notification: ", pdu);
      return;
    }
    NotificationInd notification = (NotificationInd) pdu;
    String jid = imSystem().smsNumberToJid(notification.getFrom().getString());
    // The message has no text. Its transaction id serves as the stanza id, so a repeated
    // notification is stored once.
    long id = insertMessage(jid, jid, null, IMProvider.DIRECTION_INCOMING, null,
                            System.currentTimeMillis(), Constants.SEND_AS_MMS,
                            new String(notification.getTransactionId(), StandardCharsets.UTF_8));
    setItem(id, "attachment", new String(notification.getContentLocation(),
                                         StandardCharsets.UTF_8));
  }

  public void onIncomingNativeSms(SmsMessage[] messages)
  {
    if (messages == null || messages.length == 0)
    {
      return;
    }
    StringBuilder text = new StringBuilder();
    // The parts of a multipart SMS are joined in array order. The sender and time are taken from
    // the first part.
    for (SmsMessage part : messages)
    {
      text.append(part.getMessageBody());
    }
    String jid = imSystem().smsNumberToJid(messages[0].getOriginatingAddress());
    insertMessage(jid, jid, null, IMProvider.DIRECTION_INCOMING, text.toString(),
                  messages[0].getTimestampMillis(), Constants.SEND_AS_SMS, null);
  }

  /**
   * An SMS that came as a SIP MESSAGE: the body, the sender's SIP URI and the SIP call ID.
   */
  public void onIncomingSipMessage(byte[] message, String responseTarget, String inReplyTo)
  {
    // For "<sip:5551234@host;user=phone>", the first replace drops "<sip:" and the second drops
    // everything from the '@', leaving "5551234".
    String user = responseTarget.replaceFirst("^<?sips?:", "").replaceFirst("[@;>].*$", "");
    String jid = imSystem().smsNumberToJid(user);
    // The SIP call ID is stored as the stanza id, so a repeated delivery with the same ID is
    // stored once.
    insertMessage(jid, jid, null, IMProvider.DIRECTION_INCOMING,
                  new String(message, StandardCharsets.UTF_8), System.currentTimeMillis(),
                  Constants.SEND_AS_SMS, inReplyTo);
  }

  public void onSipResponse(String from, String messageId, int statusCode, String statusReason)
  {
    sLog.info("SIP SMS ", messageId, " to ", from, ": ", statusCode, " ", statusReason);
    onSendResult(messageId, statusCode);
  }

  public void onNativeResponse(String from, String messageId, int statusCode)
  {
    sLog.info("SMS ", messageId, " to ", from, ": ", statusCode);
    onSendResult(messageId, statusCode);
  }

  public void onMmsResponse(String contentUri, String filePath, String conversationId, long messageId,
                            int statusCode)
  {
    sLog.info("MMS ", messageId, " in ", conversationId, ": ", statusCode);
    if (filePath != null)
    {
      // The file path is the PDU file that sendMms wrote to the cache. It is deleted whatever the
      // result.
      new File(filePath).delete();
    }
    onSendResult(String.valueOf(messageId), statusCode);
  }

  /**
   * Marks an SMS/MMS item sent (a 2xx status) or failed.
   */
  private void onSendResult(String messageId, int statusCode)
  {
    if (messageId != null)
    {
      // The message id is the chat item's row id in text form. For example, 200 marks it sent and
      // 500 marks it failed, which are the codes sentIntent produces.
      setItem(Long.parseLong(messageId), "status", (statusCode >= 200 && statusCode < 300) ?
                                                     IMProvider.STATUS_SENT :
                                                     IMProvider.STATUS_FAILED);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Reading and deleting

  public void trackCurrentViewedChat(String[] conversationIds)
  {
    // A null array leaves no conversation viewed, so new incoming items are stored unread again.
    mViewedConversations = new HashSet<>();
    if (conversationIds != null)
    {
      mViewedConversations.addAll(Arrays.asList(conversationIds));
    }
  }

  public void acknowledgeChatItemsForConversations(String[] conversationIds)
  {
    ContentValues values = new ContentValues();
    values.put("read", 1);
    for (String conversationId : conversationIds)
    {
      // Only unread items are touched, one conversation at a time.
      mResolver.update(IMProvider.MESSAGES_CONTENT_URI, values,
                       "conversation_id = ? AND read = 0", new String[] { conversationId });
    }
  }

  public void acknowledgeChats()
  {
    ContentValues values = new ContentValues();
    values.put("read", 1);
    mResolver.update(IMProvider.MESSAGES_CONTENT_URI, values, "read = 0", null);
  }

  public void acknowledgeRosterRequests()
  {
    ContentValues values = new ContentValues();
    values.put("status", IMProvider.ROSTER_STATUS_REQUEST_SEEN);
    mResolver.update(IMProvider.ROSTER_CONTENT_URI, values, "status = ?",
                     new String[] { String.valueOf(IMProvider.ROSTER_STATUS_REQUEST) });
  }

  public void deleteConversation(String[] conversationIds)
  {
    ContentValues values = new ContentValues();
    values.put("deleted", 1);
    for (String conversationId : conversationIds)
    {
      // A joined room is left before its conversation is marked deleted, so rejoinRooms will not
      // join it again.
      if (mRooms.containsKey(conversationId))
      {
        leaveRoom(conversationId);
      }
      String[] args = new String[] { conversationId };
      // Deletion only sets flags on the messages and the conversation. ensureConversation clears
      // the conversation's flag when the conversation is used again.
      mResolver.update(IMProvider.MESSAGES_CONTENT_URI, values, "conversation_id = ?", args);
      updateConversation(conversationId, values);
    }
  }

  public void deleteMessage(String conversationId, long messageId, long fileTransferId)
  {
    // An id of 0 means there is no such item or transfer to delete.
    if (messageId != 0)
    {
      setItem(messageId, "deleted", 1);
    }
    if (fileTransferId != 0)
    {
      mResolver.delete(Uri.withAppendedPath(IMProvider.FILE_TRANSFERS_CONTENT_URI,
                                            String.valueOf(fileTransferId)), null, null);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Sending

  public void sendMessage(String[] remoteJids,
                          String conversationId,
                          int sendAs,
                          String text,
                          String attachment,
                          Connectable callback)
  {
    // Without a conversation id, one is derived from the JIDs. Without JIDs, they come from the
    // conversation's remote_jids, or the conversation id itself serves as the only JID.
    if (conversationId == null)
    {
      conversationId = imSystem().conversationIdForJids(remoteJids);
    }
    String[] conversation = getConversation(conversationId);
    if (remoteJids == null || remoteJids.length == 0)
    {
      remoteJids = (conversation == null || conversation[0] == null) ?
        new String[] { conversationId } : conversation[0].split(",");
    }
    // For example, an SMS-number JID with an attachment, or with two recipients, goes as MMS,
    // while one SMS recipient with only text goes as SMS. A stored group chat always goes as group
    // chat.
    if (sendAs <= Constants.SEND_AS_NOT_YET_DECIDED)
    {
      boolean sms = IMSystem.jidToSmsNumber(remoteJids[0]) != null;
      if (conversation != null && "1".equals(conversation[2]))
      {
        sendAs = Constants.SEND_AS_GROUP_CHAT;
      }
      else if (sms)
      {
        sendAs = (attachment != null || remoteJids.length > 1) ? Constants.SEND_AS_MMS :
                                                                   Constants.SEND_AS_SMS;
      }
      else
      {
        sendAs = Constants.SEND_AS_INDIVIDUAL_IM;
      }
    }
    if (sendAs == Constants.SEND_AS_INDIVIDUAL_IM && attachment != null)
    {
      // An IM address gets the attachment as the file transfer that SEND_FILE makes, then the
      // text (if any) as a message.
      ChatConnectionResult sent = sendFileTransfer(Uri.parse(attachment), remoteJids[0]);
      // An attachment with no text is only a file transfer, and the file transfer's result is
      // reported.
      if (text == null || text.trim().isEmpty())
      {
        callback.call(sent);
        return;
      }
      // With text as well, the text then goes as a plain message without the attachment.
      attachment = null;
    }
    String jids = String.join(",", remoteJids);
    // The conversation is flagged as a group MMS only for MMS to more than one recipient.
    ensureConversation(conversationId, jids, sendAs == Constants.SEND_AS_GROUP_CHAT,
                       sendAs == Constants.SEND_AS_MMS && remoteJids.length > 1);
    // The item is stored as SENDING before sending, so any failure in send can mark this same row
    // failed.
    long id = insertItem(conversationId, jids, null, IMProvider.DIRECTION_OUTGOING,
                         IMProvider.ITEM_TYPE_MESSAGE, text, System.currentTimeMillis(),
                         IMProvider.STATUS_SENDING, sendAs);
    setItem(id, "attachment", attachment);
    callback.call(send(id, conversationId, remoteJids, sendAs, text, attachment));
  }

  public void resendMessage(String conversationId, long messageId, Connectable callback)
  {
    Cursor cursor = mResolver.query(
      Uri.withAppendedPath(IMProvider.MESSAGES_CONTENT_URI, String.valueOf(messageId)),
      new String[] { "remote_jid", "send_as", "text", "attachment" }, null, null, null);
    try
    {
      if (cursor == null || !cursor.moveToFirst())
      {
        callback.call(ChatConnectionResult.ERROR_NO_SERVICE);
        return;
      }
      // A resend reuses the stored JIDs, send mode, text and attachment, and it puts the item back
      // to SENDING first.
      setItem(messageId, "status", IMProvider.STATUS_SENDING);
      callback.call(send(messageId, conversationId, cursor.getString(0).split(","),
                         cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  private ChatConnectionResult send(long id, String conversationId, String[] remoteJids,
                                    int sendAs, String text, String attachment)
  {
    try
    {
      // For IM and group chat, SUCCESS means the stanza went out. For SMS and MMS, it only means
      // the message was handed off, and onSendResult sets the final status later. Any exception
      // marks the item failed.
      switch (sendAs)
      {
        case Constants.SEND_AS_INDIVIDUAL_IM:
        case Constants.SEND_AS_GROUP_CHAT:
          Message message;
          if (sendAs == Constants.SEND_AS_GROUP_CHAT)
          {
            MultiUserChat muc = joinRoom(conversationId, false);
            message = muc.createMessage();
            message.setBody(text);
            muc.sendMessage(message);
          }
          else
          {
            message = new Message(remoteJids[0], Message.Type.chat);
            message.setBody(text);
            getChat(remoteJids[0]).sendMessage(message);
          }
          // The packet id is stored as the stanza id, so the same message coming back from the
          // archive is not stored twice.
          setItem(id, "stanza_id", message.getPacketID());
          setItem(id, "status", IMProvider.STATUS_SENT);
          return ChatConnectionResult.SUCCESS;
        case Constants.SEND_AS_SMS:
          // Each recipient gets its own SMS under the same item id, so every result updates that
          // one row.
          for (String jid : remoteJids)
          {
            sendSms(id, IMSystem.jidToSmsNumber(jid), text);
          }
          return ChatConnectionResult.SUCCESS;
        case Constants.SEND_AS_MMS:
          sendMms(id, conversationId, remoteJids, text, attachment);
          return ChatConnectionResult.SUCCESS;
        default:
          throw new IllegalArgumentException("send as " + sendAs);
      }
    }
    catch (Exception e)
    {
      sLog.warn("Send failed: ", e);
      setItem(id, "status", IMProvider.STATUS_FAILED);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
  }

  private Chat getChat(String jid)
  {
    jid = IMSystem.bareJid(jid);
    Chat chat = mChats.get(jid);
    if (chat == null)
    {
      // A new chat is cached under the bare JID so later sends to this contact reuse it.
      chat = ChatManager.getInstanceFor(mConnection).createChat(jid, null);
      mChats.put(jid, chat);
    }
    return chat;
  }

  /**
   * Sends one SMS: as a SIP MESSAGE when SMS over SIP is on (the answer comes back as
   * ON_SIP_RESPONSE), else through SmsManager (the sent result comes back as ON_NATIVE_SENT).
   */
  private void sendSms(long id, String number, String text)
  {
    if (Constants.getBoolean(mContext, Constants.PREF_SMS_OVER_SIP, false))
    {
      // Over SIP, the item id is the message id, and the answer returns through onSipResponse.
      mContext.getPJSUA().sendSms(number, text, String.valueOf(id));
      return;
    }
    // Only a sent result is asked for, with no delivery report intent.
    SmsManager.getDefault().sendTextMessage(
      number, null, text,
      sentIntent(id, new Intent(Constants.ACTION_ON_NATIVE_SENT)
                       .putExtra(Constants.EXTRA_SMS_FROM, number)
                       .putExtra(Constants.EXTRA_MESSAGE_ID, String.valueOf(id))),
      null);
  }

  /**
   * @return the PendingIntent that SmsManager sends with its result: a broadcast to
   * mSmsSentReceiver, which hands the intent to the service with the result as its status code
   * (200 for sent, 500 for failed).
   */
  private PendingIntent sentIntent(long id, Intent forward)
  {
    // The receiver is registered not exported, so it gets only the app's own result broadcasts,
    // which are the ones SmsManager sends through these PendingIntents.
    if (mSmsSentReceiver == null)
    {
      mSmsSentReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          // The broadcast result code becomes an HTTP-like status for onSendResult: RESULT_OK
          // gives 200 and anything else gives 500.
          int code = (getResultCode() == Activity.RESULT_OK) ? 200 : 500;
          // The original action comes back from the "forward" extra. Both status extras are set so
          // the SMS and the MMS handler each find theirs.
          mContext.startService(new Intent(mContext, AccessionService.class)
                                  .setAction(intent.getStringExtra("forward"))
                                  .putExtras(intent)
                                  .putExtra(Constants.EXTRA_SMS_STATUS_CODE, code)
                                  .putExtra(Constants.EXTRA_MMS_STATUS_CODE, code));
        }
      };
      mContext.registerReceiver(mSmsSentReceiver, new IntentFilter(ACTION_SMS_SENT), null, null,
                                Context.RECEIVER_NOT_EXPORTED);
    }
    // setPackage makes the broadcast explicit to this app.
    Intent sent = new Intent(ACTION_SMS_SENT).setPackage(mContext.getPackageName())
                    .putExtras(forward).putExtra("forward", forward.getAction());
    // The item id, cast to int, is the request code, so each item gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes the extras when one already exists.
    return PendingIntent.getBroadcast(mContext, (int) id, sent,
                                      PendingIntent.FLAG_UPDATE_CURRENT |
                                      PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Sends an MMS (an m-send-req PDU in a file shared through the FileProvider) through
   * SmsManager; the result comes back as MMS_SENT.
   */
  private void sendMms(long id, String conversationId, String[] remoteJids, String text,
                       String attachment) throws IOException
  {
    StringBuilder numbers = new StringBuilder();
    for (String jid : remoteJids)
    {
      // The numbers are joined with ';', for example "5551234;5555678;", and extract splits that
      // list back into recipients.
      numbers.append(IMSystem.jidToSmsNumber(jid)).append(';');
    }
    SendReq request = new SendReq();
    request.setTo(EncodedStringValue.extract(numbers.toString()));
    PduBody body = new PduBody();
    if (text != null)
    {
      // The text part, if there is one, goes first, followed by the attachment part.
      body.addPart(mmsPart("text/plain", "text.txt", text.getBytes(StandardCharsets.UTF_8)));
    }
    if (attachment != null)
    {
      Uri uri = Uri.parse(attachment);
      try (InputStream in = mResolver.openInputStream(uri))
      {
        body.addPart(mmsPart(mResolver.getType(uri), IMProvider.filenameFromUri(mResolver, uri),
                             readAll(in)));
      }
    }
    request.setBody(body);
    File dir = new File(mContext.getCacheDir(), "mms");
    dir.mkdirs();
    // The PDU file is named by the item id, and onMmsResponse deletes it through the "file_path"
    // extra.
    File pdu = new File(dir, "send-" + id + ".pdu");
    try (OutputStream out = new FileOutputStream(pdu))
    {
      out.write(new PduComposer(mContext, request).make());
    }
    // SmsManager reads the PDU through a FileProvider URI rather than a raw path.
    Uri contentUri = Environment.fileProviderUri(mContext, pdu);
    SmsManager.getDefault().sendMultimediaMessage(
      mContext, contentUri, null, null,
      sentIntent(id, new Intent("com.klinker.android.messaging.MMS_SENT")
                       .putExtra("content_uri", contentUri.toString())
                       .putExtra("file_path", pdu.getPath())
                       .putExtra(Constants.EXTRA_CONVERSATION_ID, conversationId)
                       .putExtra(Constants.EXTRA_MESSAGE_ID, id)));
  }

  private static PduPart mmsPart(String mimeType, String name, byte[] data)
  {
    PduPart part = new PduPart();
    // A null MIME type falls back to application/octet-stream. The part's name also serves as its
    // content location.
    part.setContentType((mimeType == null ? "application/octet-stream" : mimeType).getBytes());
    part.setName(name.getBytes());
    part.setContentLocation(name.getBytes());
    part.setCharset(CharacterSets.UTF_8);
    part.setData(data);
    return part;
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Reading stops when read returns -1 at the end of the stream.
    for (int n; (n = in.read(buffer)) > 0; )
    {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public ChatConnectionResult chatStateChanged(String conversationId, String[] remoteJids, int chatState)
  {
    // No chat states are sent in rooms or without JIDs, and that is still reported as SUCCESS.
    if (remoteJids == null || mRooms.containsKey(conversationId))
    {
      return ChatConnectionResult.SUCCESS;
    }
    try
    {
      for (String jid : remoteJids)
      {
        // chatState is an index into ChatState.values(). An index outside the enum throws, and the
        // catch reports ERROR_NO_SERVICE.
        ChatStateManager.getInstance(mConnection).setCurrentState(ChatState.values()[chatState],
                                                                  getChat(jid));
      }
      return ChatConnectionResult.SUCCESS;
    }
    catch (Exception e)
    {
      sLog.warn("Chat state not sent: ", e);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Group chats

  /**
   * @return the joined room, creating it (an instant room) if needed; null if that fails.
   */
  private MultiUserChat joinRoom(String room, boolean create)
  {
    MultiUserChat muc = mRooms.get(room);
    if (muc != null)
    {
      // A room already joined is reused, so Smack never sees the same room joined twice.
      return muc;
    }
    final String roomJid = room;
    muc = new MultiUserChat(mConnection, room);
    try
    {
      if (create)
      {
        muc.createOrJoin(ownNick());
        // Submitting an empty form accepts the server's default configuration, which is how an
        // instant room is made.
        muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
      }
      else
      {
        muc.join(ownNick());
      }
    }
    catch (Exception e)
    {
      sLog.warn("Could not join ", room, ": ", e);
      return null;
    }
    // The message listener is added only after a successful join. Room messages then go through
    // post to onGroupChatMessage under the room's JID.
    muc.addMessageListener(new PacketListener()
    {
      @Override
      public void processPacket(final Packet packet)
      {
        post(new Runnable()
        {
          @Override
          public void run()
          {
            onGroupChatMessage(roomJid, (Message) packet);
          }
        });
      }
    });
    // The room is cached and flagged joined with our nick, which is what rejoinRooms looks for
    // after a reconnect.
    mRooms.put(room, muc);
    ContentValues values = new ContentValues();
    values.put("joined", 1);
    values.put("nick", ownNick());
    updateConversation(room, values);
    return muc;
  }

  private void rejoinRooms()
  {
    // Only group chats that are flagged joined and not deleted are rejoined. Failures are only
    // logged by joinRoom.
    Cursor cursor = mResolver.query(IMProvider.CONVERSATIONS_CONTENT_URI,
                                    new String[] { "conversation_id" },
                                    "is_group_chat = 1 AND joined = 1 AND deleted = 0", null, null);
    try
    {
      while (cursor != null && cursor.moveToNext())
      {
        joinRoom(cursor.getString(0), false);
      }
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  private void leaveRoom(String room)
  {
    // The room leaves the cache and is flagged not joined even when leave() throws, so it is not
    // rejoined.
    MultiUserChat muc = mRooms.remove(room);
    try
    {
      if (muc != null)
      {
        muc.leave();
      }
    }
    catch (Exception e)
    {
      sLog.warn("Leave failed: ", e);
    }
    ContentValues values = new ContentValues();
    values.put("joined", 0);
    updateConversation(room, values);
  }

  public void createGroupChat(String subject, GroupChatConnectable callback)
  {
    String room = "chat-" + UUID.randomUUID().toString().substring(0, 13) + "@conference." +
                  mAddress.substring(mAddress.indexOf('@') + 1);
    // The conversation row exists before the join, so joinRoom's update finds it.
    ensureConversation(room, null, true, false);
    MultiUserChat muc = joinRoom(room, true);
    if (muc == null)
    {
      callback.call(ChatConnectionResult.ERROR_NO_SERVICE, room);
      return;
    }
    if (subject != null)
    {
      // The subject is set without a callback; a failure there is only logged, and creation still
      // reports SUCCESS.
      setGroupChatSubject(room, subject, null);
    }
    callback.call(ChatConnectionResult.SUCCESS, room);
  }

  public void setGroupChatSubject(String conversationId, String subject,
                                  GroupChatConnectable callback)
  {
    ChatConnectionResult result = ChatConnectionResult.SUCCESS;
    try
    {
      joinRoom(conversationId, false).changeSubject(subject);
      ContentValues values = new ContentValues();
      values.put("subject", subject);
      // The subject is stored only after the room accepted it.
      updateConversation(conversationId, values);
    }
    catch (Exception e)
    {
      sLog.warn("Subject not set: ", e);
      result = ChatConnectionResult.ERROR_NO_SERVICE;
    }
    if (callback != null)
    {
      callback.call(result, conversationId);
    }
  }

  /**
   * Invites the JIDs to the group chat (members of the room); without a group chat yet, one is
   * created first.
   */
  public void inviteGroupChatParticipants(String[] remoteJids, String conversationId,
                                          GroupChatConnectable callback)
  {
    String[] conversation = (conversationId == null) ? null : getConversation(conversationId);
    // With no conversation, or one that is not a group chat, a new room is made. createGroupChat
    // calls its callback before returning, so created[0] is filled by the time it is read.
    if (conversation == null || !"1".equals(conversation[2]))
    {
      final String[] created = new String[1];
      createGroupChat(null, new GroupChatConnectable()
      {
        @Override
        public void call(ChatConnectionResult result, String room)
        {
          created[0] = result.isSuccess() ? room : null;
        }
      });
      if (created[0] == null)
      {
        callback.call(ChatConnectionResult.ERROR_NO_SERVICE, conversationId);
        return;
      }
      conversationId = created[0];
      conversation = getConversation(conversationId);
    }
    // The set merges stored and new members without duplicates. The order of remote_jids is not
    // kept.
    Set<String> members = new HashSet<>();
    if (conversation[0] != null)
    {
      members.addAll(Arrays.asList(conversation[0].split(",")));
    }
    ChatConnectionResult result = ChatConnectionResult.SUCCESS;
    try
    {
      MultiUserChat muc = joinRoom(conversationId, false);
      for (String jid : remoteJids)
      {
        // Membership is granted before the invitation goes out, so the invitee is already a room
        // member when it joins.
        muc.grantMembership(IMSystem.bareJid(jid));
        muc.invite(jid, null);
        members.add(IMSystem.bareJid(jid));
      }
    }
    catch (Exception e)
    {
      sLog.warn("Invitation failed: ", e);
      result = ChatConnectionResult.ERROR_NO_SERVICE;
    }
    // remote_jids is written even after a failure, with the members added so far.
    ContentValues values = new ContentValues();
    values.put("remote_jids", String.join(",", members));
    updateConversation(conversationId, values);
    callback.call(result, conversationId);
  }

  public void leaveGroupChat(String conversationId, GroupChatConnectable callback)
  {
    leaveRoom(conversationId);
    callback.call(ChatConnectionResult.SUCCESS, conversationId);
  }

  public void banGroupChatParticipant(String conversationId, String remoteJid, String participantName)
  {
    try
    {
      // A ban failure, including a failed join, is only logged.
      joinRoom(conversationId, false).banUser(IMSystem.bareJid(remoteJid), null);
    }
    catch (Exception e)
    {
      sLog.warn("Could not ban ", participantName, ": ", e);
    }
  }

  /**
   * Drops the invitees who have not joined the group chat from its members.
   */
  public void handleNonRespondingInvitees(String conversationId)
  {
    String[] conversation = getConversation(conversationId);
    MultiUserChat muc = joinRoom(conversationId, false);
    if (conversation == null || conversation[0] == null || muc == null)
    {
      return;
    }
    Set<String> joined = new HashSet<>();
    // Occupants whose real JID the room does not reveal count as not joined.
    for (String occupant : muc.getOccupants())
    {
      if (muc.getOccupant(occupant) != null && muc.getOccupant(occupant).getJid() != null)
      {
        joined.add(IMSystem.bareJid(muc.getOccupant(occupant).getJid()));
      }
    }
    List<String> members = new ArrayList<>();
    // For example, with members "a" and "b" and only "a" in the room, remote_jids becomes "a" and
    // b's membership is revoked. A failed revoke still drops b from the list.
    for (String jid : conversation[0].split(","))
    {
      if (joined.contains(jid))
      {
        members.add(jid);
      }
      else
      {
        try
        {
          muc.revokeMembership(jid);
        }
        catch (Exception e)
        {
          sLog.warn("Could not revoke ", jid, ": ", e);
        }
      }
    }
    ContentValues values = new ContentValues();
    values.put("remote_jids", String.join(",", members));
    updateConversation(conversationId, values);
  }

  // ---------------------------------------------------------------------------------------------
  // Roster

  private void sendPresence(String jid, Presence.Type type)
  {
    Presence presence = new Presence(type);
    presence.setTo(jid);
    try
    {
      // A send failure is only logged; callers go on as if the presence went out.
      mConnection.sendPacket(presence);
    }
    catch (Exception e)
    {
      sLog.warn("Presence not sent: ", e);
    }
  }

  public ChatConnectionResult removeFromRoster(String remoteJid)
  {
    try
    {
      RosterEntry entry = mConnection.getRoster().getEntry(remoteJid);
      if (entry != null)
      {
        // The local row is deleted only after the server removal succeeds; an exception skips the
        // deletion.
        mConnection.getRoster().removeEntry(entry);
      }
      mResolver.delete(IMProvider.ROSTER_CONTENT_URI, "jid = ?",
                       new String[] { IMSystem.bareJid(remoteJid) });
      return ChatConnectionResult.SUCCESS;
    }
    catch (Exception e)
    {
      sLog.warn("Roster remove failed: ", e);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
  }

  /**
   * Answers a roster request: "remote jid", and "response" true to accept (the contact is then
   * added to our roster too) or false to refuse.
   */
  public ChatConnectionResult sendRosterResponse(Bundle extras)
  {
    // The request's status is reset first, whether it is accepted or refused.
    String jid = IMSystem.bareJid(extras.getString(Constants.EXTRA_REMOTE_JID));
    boolean accept = extras.getBoolean(Constants.EXTRA_RESPONSE);
    sendPresence(jid, accept ? Presence.Type.subscribed : Presence.Type.unsubscribed);
    ContentValues values = new ContentValues();
    values.put("status", IMProvider.ROSTER_STATUS_NONE);
    upsertRoster(jid, values);
    // The server may have pushed the requester into the roster already: ask for its presence
    // unless we have it.
    RosterEntry entry = mConnection.getRoster().getEntry(jid);
    // An accepted request where we have no subscription to the contact (no entry, or type none or
    // from) also adds the contact to our roster and asks for its presence.
    if (accept && (entry == null ||
                   entry.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.none ||
                   entry.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.from))
    {
      return addToRoster(extras);
    }
    // When a refused requester is not in the server roster, its row is deleted.
    if (!accept && entry == null)
    {
      mResolver.delete(IMProvider.ROSTER_CONTENT_URI, "jid = ?", new String[] { jid });
    }
    return ChatConnectionResult.SUCCESS;
  }

  /**
   * Adds "remote jid" with "nickname" to the roster, asking for its presence.
   */
  public ChatConnectionResult addToRoster(Bundle extras)
  {
    String jid = IMSystem.bareJid(extras.getString(Constants.EXTRA_REMOTE_JID));
    String nickname = extras.getString(Constants.EXTRA_NICKNAME);
    try
    {
      // createEntry adds the contact on the server and asks for its presence. syncRoster then
      // fills in the type, name and presence from Smack's roster.
      mConnection.getRoster().createEntry(jid, nickname, null);
      ContentValues values = new ContentValues();
      if (nickname != null)
      {
        values.put("name", nickname);
      }
      upsertRoster(jid, values);
      syncRoster(Arrays.asList(jid));
      return ChatConnectionResult.SUCCESS;
    }
    catch (Exception e)
    {
      sLog.warn("Roster add failed: ", e);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // File transfer (in band)

  /**
   * Sends the file to the contact's online resource; its chat item shows the progress.
   */
  public ChatConnectionResult sendFileTransfer(Uri fileUri, String remoteJid)
  {
    String jid = IMSystem.bareJid(remoteJid);
    String name = IMProvider.filenameFromUri(mResolver, fileUri);
    // The file is copied into the app's files under a timestamp prefix. The copy stays for
    // resendFileTransfer, and two files with the same name do not collide.
    File file = new File(new File(mContext.getFilesDir(), "im_files"),
                         System.currentTimeMillis() + "-" + name);
    file.getParentFile().mkdirs();
    try (InputStream in = mResolver.openInputStream(fileUri);
         OutputStream out = new FileOutputStream(file))
    {
      out.write(readAll(in));
    }
    catch (IOException e)
    {
      sLog.warn("Could not read ", fileUri, ": ", e);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
    ensureConversation(jid, jid, false, false);
    ContentValues values = new ContentValues();
    values.put("conversation_id", jid);
    values.put("remote_jid", jid);
    values.put("direction", IMProvider.DIRECTION_OUTGOING);
    values.put("filename", name);
    values.put("path", file.getPath());
    values.put("size", file.length());
    values.put("mime_type", mResolver.getType(fileUri));
    values.put("status", IMProvider.FT_STATUS_IN_PROGRESS);
    values.put("date", System.currentTimeMillis());
    // The transfer row and the chat item are linked through file_transfer_id, as for incoming
    // offers.
    long transferId = Long.parseLong(
      mResolver.insert(IMProvider.FILE_TRANSFERS_CONTENT_URI, values).getLastPathSegment());
    long itemId = insertItem(jid, jid, null, IMProvider.DIRECTION_OUTGOING,
                             IMProvider.ITEM_TYPE_FILE_TRANSFER, name, System.currentTimeMillis(),
                             IMProvider.STATUS_SENDING, Constants.SEND_AS_INDIVIDUAL_IM);
    setItem(itemId, "file_transfer_id", (int) transferId);
    return startOutgoingTransfer(jid, itemId, transferId, file);
  }

  public ChatConnectionResult resendFileTransfer(String remoteJid, long itemId)
  {
    Cursor cursor = mResolver.query(
      Uri.withAppendedPath(IMProvider.MESSAGES_CONTENT_URI, String.valueOf(itemId)),
      new String[] { "file_transfer_id", "ft_path" }, null, null, null);
    try
    {
      // Without a stored path there is nothing to resend.
      if (cursor == null || !cursor.moveToFirst() || cursor.isNull(1))
      {
        return ChatConnectionResult.ERROR_NO_SERVICE;
      }
      setFileTransferStatus(cursor.getLong(0), IMProvider.FT_STATUS_IN_PROGRESS);
      setItem(itemId, "status", IMProvider.STATUS_SENDING);
      return startOutgoingTransfer(IMSystem.bareJid(remoteJid), itemId, cursor.getLong(0),
                                   new File(cursor.getString(1)));
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  private ChatConnectionResult startOutgoingTransfer(String jid, long itemId, long transferId,
                                                     File file)
  {
    // The transfer goes to the full JID of the presence Smack reports for the contact. An
    // unavailable contact throws into the catch, which marks both rows failed.
    Presence presence = mConnection.getRoster().getPresence(jid);
    try
    {
      if (!presence.isAvailable())
      {
        throw new IOException(jid + " is not online");
      }
      OutgoingFileTransfer transfer =
        mFileTransferManager.createOutgoingFileTransfer(presence.getFrom());
      transfer.sendFile(file, file.getName());
      watch(transfer, itemId, transferId);
      return ChatConnectionResult.SUCCESS;
    }
    catch (Exception e)
    {
      sLog.warn("File transfer not started: ", e);
      setFileTransferStatus(transferId, IMProvider.FT_STATUS_FAILED);
      setItem(itemId, "status", IMProvider.STATUS_FAILED);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
  }

  /**
   * Accepts an offered file (by chat item id) into the app's files.
   */
  public ChatConnectionResult acceptFileTransfer(long itemId)
  {
    // Removing the request lets each offer be accepted once. An offer dropped by a disconnect, or
    // never seen, gives ERROR_NO_SERVICE.
    FileTransferRequest request = mFileRequests.remove(itemId);
    if (request == null)
    {
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
    Cursor cursor = mResolver.query(
      Uri.withAppendedPath(IMProvider.MESSAGES_CONTENT_URI, String.valueOf(itemId)),
      new String[] { "file_transfer_id" }, null, null, null);
    long transferId;
    try
    {
      cursor.moveToFirst();
      transferId = cursor.getLong(0);
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
    // The saved file is named after the transfer id and the last component of the offered name, so
    // a name with directories still lands in im_files.
    File file = new File(new File(mContext.getFilesDir(), "im_files"),
                         transferId + "-" + new File(request.getFileName()).getName());
    file.getParentFile().mkdirs();
    ContentValues values = new ContentValues();
    values.put("path", file.getPath());
    values.put("status", IMProvider.FT_STATUS_IN_PROGRESS);
    mResolver.update(Uri.withAppendedPath(IMProvider.FILE_TRANSFERS_CONTENT_URI,
                                          String.valueOf(transferId)), values, null, null);
    try
    {
      IncomingFileTransfer transfer = request.accept();
      transfer.recieveFile(file);
      watch(transfer, itemId, transferId);
      return ChatConnectionResult.SUCCESS;
    }
    catch (Exception e)
    {
      sLog.warn("File transfer not accepted: ", e);
      // For an incoming transfer, only the transfer row is marked failed; the chat item's status
      // is not changed.
      setFileTransferStatus(transferId, IMProvider.FT_STATUS_FAILED);
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
  }

  /**
   * Waits for a transfer on its own thread, then records how it ended.
   */
  private void watch(final FileTransfer transfer, final long itemId, final long transferId)
  {
    // The transfer is polled every 100 ms on its own thread. An interrupt ends the wait without
    // recording a status.
    new Thread("IM file transfer " + transferId)
    {
      @Override
      public void run()
      {
        while (!transfer.isDone())
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {
            return;
          }
        }
        final boolean complete = transfer.getStatus() == FileTransfer.Status.complete;
        sLog.info("File transfer ", transferId, " ended: ", transfer.getStatus());
        // The final status is written on the IM looper through post, which skips it when the
        // connection is gone by then. Only outgoing transfers update their chat item.
        post(new Runnable()
        {
          @Override
          public void run()
          {
            setFileTransferStatus(transferId, complete ? IMProvider.FT_STATUS_COMPLETE :
                                                         IMProvider.FT_STATUS_FAILED);
            if (transfer instanceof OutgoingFileTransfer)
            {
              setItem(itemId, "status", complete ? IMProvider.STATUS_SENT :
                                                   IMProvider.STATUS_FAILED);
            }
          }
        });
      }
    }.start();
  }

  // ---------------------------------------------------------------------------------------------
  // Archive (XEP-0313)

  /**
   * Asks the server's archive for the messages since the last archived one received; they
   * arrive as messages with a result extension (onArchivedMessage).
   */
  public void queryArchive()
  {
    long last = Constants.getLong(mContext, Constants.PREF_LAST_ARCHIVED_MESSAGE_RECEIVED, 0);
    // With no archived message yet, the query has no form and asks for the whole archive.
    // Otherwise it starts one millisecond after the last one, so a last date of 1000 ms asks from
    // 1001 ms.
    final String form = (last == 0) ? "" :
      "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE' type='hidden'><value>" +
      MAM_NAMESPACE + "</value></field><field var='start'><value>" +
      XmppDateTime.formatXEP0082Date(new Date(last + 1)) + "</value></field></x>";
    IQ query = new IQ()
    {
      @Override
      public CharSequence getChildElementXML()
      {
        return "<query xmlns='" + MAM_NAMESPACE + "'>" + form + "</query>";
      }
    };
    // The archive query is sent as an IQ of type set, and its results come back as separate
    // messages.
    query.setType(IQ.Type.SET);
    try
    {
      mConnection.sendPacket(query);
    }
    catch (Exception e)
    {
      sLog.warn("Archive query not sent: ", e);
    }
  }

  /**
   * An archived message: XEP-0313's result element around a forwarded message.
   */
  static class ArchiveResult implements PacketExtension
  {
    /**
     * A null value is possible if the result element holds no forwarded element.
     */
    final Forwarded forwarded;

    ArchiveResult(Forwarded forwarded)
    {
      this.forwarded = forwarded;
    }

    @Override
    public String getElementName()
    {
      return "result";
    }

    @Override
    public String getNamespace()
    {
      return MAM_NAMESPACE;
    }

    @Override
    public CharSequence toXML()
    {
      return "<result xmlns='" + MAM_NAMESPACE + "'>" + forwarded.toXML() + "</result>";
    }
  }

  static class ArchiveResultProvider implements PacketExtensionProvider
  {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception
    {
      // The parser reads until the closing result tag and hands any forwarded element to
      // ForwardedProvider along the way.
      Forwarded forwarded = null;
      while (true)
      {
        int event = parser.next();
        if (event == XmlPullParser.START_TAG && "forwarded".equals(parser.getName()))
        {
          forwarded = (Forwarded) new ForwardedProvider().parseExtension(parser);
        }
        else if (event == XmlPullParser.END_TAG && "result".equals(parser.getName()))
        {
          return new ArchiveResult(forwarded);
        }
      }
    }
  }
}
