package com.cysadex.im;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.cysadex.engine.EngineContext;

/**
 * Does the IM work: XMPP through Smack (login, roster, chats, chat states, group chats, file
 * transfer, ping, archive) and SMS/MMS through the phone, keeping the results in IMProvider.
 */
public class IMProcessor
{
  /**
   * Made by EngineContext.getIMProcessor on first use.
   */
  public IMProcessor(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Told the result of an operation that needed a connection.
   */
  public interface Connectable
  {
    void call(ChatConnectionResult result);
  }

  /**
   * Told the result of a group chat operation and the group chat's conversation id.
   */
  public interface GroupChatConnectable
  {
    void call(ChatConnectionResult result, String conversationId);
  }

  public static long getAttachmentSize(Context context, Uri uri)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isLoggedIn()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onLogin(Bundle extras)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onCompleteLogin(Bundle extras, Connectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onIMLogout(boolean userSignedOut, boolean removeAccount)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onConnectivityChange()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void ensureConnected(boolean queued, Connectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void sendPing()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onIncomingMms(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onIncomingNativeSms(SmsMessage[] messages)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onIncomingSipMessage(byte[] message, String responseTarget, String inReplyTo)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onSipResponse(String from, String messageId, int statusCode, String statusReason)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onNativeResponse(String from, String messageId, int statusCode)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onMmsResponse(String contentUri, String filePath, String conversationId, long messageId,
                            int statusCode)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void trackCurrentViewedChat(String[] conversationIds)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void acknowledgeChatItemsForConversations(String[] conversationIds)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void acknowledgeChats()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void acknowledgeRosterRequests()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void deleteConversation(String[] conversationIds)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void deleteMessage(String conversationId, long messageId, long fileTransferId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void handleNonRespondingInvitees(String conversationId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void resendMessage(String conversationId, long messageId, Connectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void sendMessage(String[] remoteJids,
                          String conversationId,
                          int sendAs,
                          String text,
                          String attachment,
                          Connectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void createGroupChat(String subject, GroupChatConnectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setGroupChatSubject(String conversationId, String subject,
                                  GroupChatConnectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void inviteGroupChatParticipants(String[] remoteJids, String conversationId,
                                          GroupChatConnectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void leaveGroupChat(String conversationId, GroupChatConnectable callback)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void banGroupChatParticipant(String conversationId, String remoteJid, String participantName)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public ChatConnectionResult chatStateChanged(String conversationId, String[] remoteJids, int chatState)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public ChatConnectionResult removeFromRoster(String remoteJid)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public ChatConnectionResult sendRosterResponse(Bundle extras)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public ChatConnectionResult addToRoster(Bundle extras)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public ChatConnectionResult sendFileTransfer(Uri fileUri, String remoteJid)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public ChatConnectionResult resendFileTransfer(String remoteJid, long itemId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public ChatConnectionResult acceptFileTransfer(long itemId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void queryArchive()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
