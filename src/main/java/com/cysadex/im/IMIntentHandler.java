/*
 * Routes IM intents to an IMProcessor and reports outcomes to an optional ResultReceiver carried
 * in the intent's "receiver" extra. The processor comes from the engine context on LOGIN and in
 * doIMLogout, is held in mIMProcessor, and is set back to null after logout. While it is null,
 * every action other than LOGIN and LOGOUT does nothing, though a receiver still gets SUCCESS.
 * Other actions either call the processor directly or go through ensureConnected and run only once
 * its callback reports success. Commands with their own completion callback answer the receiver
 * from that callback; the rest answer once, at the end of onHandleIntent or in the ensureConnected
 * callback.
 */
package com.cysadex.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cysadex.common.Constants;
import com.cysadex.common.IntentHandler;
import com.cysadex.common.Logger;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.EngineContext;
import com.cysadex.im.frontend.IMHelper;

/**
 * Handles intents responsible for IM Functionality
 */
public class IMIntentHandler extends IntentHandler {

  /**
   * Set on LOGIN and by doIMLogout, and null again after every logout. Callbacks passed to
   * ensureConnected may run after a logout has cleared it, so they check it again rather than
   * relying on the check made when the intent arrived.
   */
  private IMProcessor mIMProcessor;
  private static final Logger sLog = new Logger(IMIntentHandler.class);

  /**
   * Intents are handled on the IM looper supplied by the engine context, so onHandleIntent and
   * doIMLogout run on that looper.
   */
  public IMIntentHandler(EngineContext engineContext) {
    super(engineContext.getImLooper(),
          engineContext);
  }

  /**
   * Stop IM functionality if it was running when this is destroyed.
   */
  public void onDestroy() {
    sLog.info("onDestroy. IM processor is ", mIMProcessor);
    // Works even when no LOGIN was seen, because doIMLogout fetches the processor from the context
    // itself. Both the user-signed-out and remove-account flags are false here.
    doIMLogout(false, false);
  }

  /**
   * Pass the connection result back to the activity who sent the intent 
   * (if they provided a receiver)
   */
  private void sendResultToReceiver(Intent intent, String action, ChatConnectionResult result) {
    // Callers that do not want a reply simply omit the extra, and nothing is sent.
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle copyOriginalData = intent.getExtras();
      // The action is added to the bundle under "action copy" so the receiver can tell which
      // request the result belongs to.
      copyOriginalData.putString("action copy", action);
      // The result code is the enum ordinal, so the receiver has to map it back by ordinal order;
      // reordering the ChatConnectionResult constants changes the codes every receiver sees.
      receiver.send(result.ordinal(), copyOriginalData);
    }
  }

  /**
   * Pass the group chat result and conversation ID back to the activity who sent the intent
   * (if they provided a receiver)
   */
  private void sendResultToGroupChatReceiver(Intent intent, String action, ChatConnectionResult result, String groupChatConversationId) {
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle copyOriginalData = intent.getExtras();
      copyOriginalData.putString("action copy", action);
      // The conversation id comes from the processor's callback rather than from the intent,
      // because CREATE_GROUP_CHAT carries only a subject and learns its id only when the chat is
      // created.
      copyOriginalData.putString("conversation id", groupChatConversationId);
      receiver.send(result.ordinal(), copyOriginalData);
    }
  }

  @Override
  protected void onHandleIntent(final Intent intent, int startId) {

    final String action = intent.getAction();
    // Default reply for branches that produce no result of their own, including the ignored and
    // do-nothing branches.
    ChatConnectionResult result = ChatConnectionResult.SUCCESS;
    // Set by branches that reply later from a callback; it suppresses the immediate SUCCESS reply
    // at the end of the method.
    boolean responseIsPending = false;

    sLog.info("onHandleIntent with action ", action, (mIMProcessor == null) ? " when no IMProcessor" : "");

    // Skips a null-action intent only when there is no processor and IM should not be signed in.
    // The receiver, if any, still gets SUCCESS.
    if ((action == null) && (mIMProcessor == null) && !IMHelper.shouldBeSignedIn(mContext)) {
      sLog.info("No action or IMProcessor, and IM should not be signed in - ignore");
    } else if ("com.cysadex.cp.centraloffice.im.action.LOGIN".equals(action)) {
      mIMProcessor = mContext.getIMProcessor();
      // A repeated LOGIN while already logged in only refreshes mIMProcessor and does not log in
      // again.
      if (!mIMProcessor.isLoggedIn()) {
        sLog.info("Got IMProcessor - log in");
        mIMProcessor.onLogin(intent.getExtras());
      }
    } else if ("com.cysadex.cp.centraloffice.im.action.COMPLETE_LOGIN".equals(action)) {
      if (mIMProcessor != null) {
        final IMProcessor.Connectable callback = new IMProcessor.Connectable() {
          @Override
          public void call(ChatConnectionResult result) {
            // Only a failed login is handled. Bad credentials force a full logout when the IM
            // system allows signing out; any other failure is only logged. A null IMSystem also
            // falls through to logging.
            if (!result.isSuccess()) {
              IMSystem imSystem = IMSystemHolder.getIMSystem(mContext);
              if (imSystem != null && imSystem.allowsSignout() && 
                  result == ChatConnectionResult.ERROR_BAD_CREDENTIALS) {
                sLog.info("Auth error on login, so forcing back to logout state");
                doIMLogout(true, false);
              } else {
                sLog.info("Failed to sign in.  Result = ", result);
              }
            }
          }
        };
        mIMProcessor.onCompleteLogin(intent.getExtras(), callback);

        // No result is sent to the receiver once login completion has been started
        responseIsPending = true;
      }
    } else if ("com.cysadex.cp.centraloffice.im.action.LOGOUT".equals(action)) {
      // Both flags default to false when the logout intent omits them.
      doIMLogout(intent.getBooleanExtra("user signed out", false),
                 intent.getBooleanExtra("remove account", false));
      sLog.info("doIM Logout called from logout action");
    } else if (mIMProcessor == null) {
      // Everything else assumes that the IMProcessor is ready to handle it.
      // If there is no IMProcessor, then simply do nothing.
    } else if (action == null || action.startsWith("com.cysadex.cp.centraloffice.meeting")) {
      // Intentionally left empty to prevent meeting intents (and intents without an action)
      // falling into the ensureConnected() code below.
    } else if (Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)) {
      // The branches from here to MMS_SENT, USER_PRESENT aside, act without ensuring a connection
      // first. Their receivers get SUCCESS straight away.
      mIMProcessor.onIncomingMms(intent);
    } else if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      mIMProcessor.onConnectivityChange();
    } else if ("com.cysadex.cp.centraloffice.im.action.WAKE".equals(action)) {
      mIMProcessor.sendPing();
    } else if ("android.intent.action.USER_PRESENT".equals(action)) {
      // False is passed as the queued flag, so a failed connection here shows no toast; the
      // receiver gets the connection result from the callback.
      mIMProcessor.ensureConnected(false, new IMProcessor.Connectable() {
        @Override
        public void call(ChatConnectionResult callResult) {
          sendResultToReceiver(intent, action, callResult);
        }
      });

      // The receiver will be responded to later - do not respond now
      responseIsPending = true;
    } else if ("com.cysadex.cp.centraloffice.im.action.INFORM_CURRENT_CHAT".equals(action)) {
      mIMProcessor.trackCurrentViewedChat(
                    intent.getStringArrayExtra("conversation ids"));
    } else if ("com.cysadex.cp.centraloffice.im.action.ACK_CHATS".equals(action)) {
      // Without conversation ids, every chat is acknowledged instead of a chosen set.
      String[] conversations = intent.getStringArrayExtra("conversation ids");
      if (conversations != null) {
        mIMProcessor.acknowledgeChatItemsForConversations(
                  conversations);
      } else {
        mIMProcessor.acknowledgeChats();
      }
    } else if ("com.cysadex.cp.centraloffice.im.action.ACK_ROSTER_REQUESTS".equals(action)) {
      mIMProcessor.acknowledgeRosterRequests();
    } else if ("com.cysadex.cp.centraloffice.im.action.DELETE_CONVERSATION".equals(action)) {
      mIMProcessor.deleteConversation(
                                    intent.getStringArrayExtra("conversation ids"));
    } else if ("com.cysadex.cp.centraloffice.im.action.DELETE_MESSAGE".equals(action)) {
      // Missing message and file-transfer ids arrive as 0.
      mIMProcessor.deleteMessage(intent.getStringExtra("conversation id"),
                                 intent.getLongExtra("message id", 0),
                                 intent.getLongExtra("file transfer id", 0));
    } else if ("com.cysadex.cp.centraloffice.im.action.HANDLE_NON_RESPONDING_INVITEES".equals(action)) {
      mIMProcessor.handleNonRespondingInvitees(intent.getStringExtra("conversation id"));
    } else if ("com.cysadex.cp.centraloffice.im.action.RESEND_MESSAGE".equals(action)) {
      // The callback reports the resend result to the receiver. Because responseIsPending stays
      // false here, the end of onHandleIntent also sends SUCCESS.
      mIMProcessor.resendMessage(intent.getStringExtra("conversation id"),
                                 intent.getLongExtra("message id", 0), new IMProcessor.Connectable() {
        @Override
        public void call(ChatConnectionResult callResult) {
          sendResultToReceiver(intent, action, callResult);
        }
      });
    } else if ("com.cysadex.cp.centraloffice.im.action.INCOMING_SIP_SMS".equals(action)) {
      mIMProcessor.onIncomingSipMessage(intent.getByteArrayExtra("sms message"),
                                        intent.getStringExtra("sms response target"),
                                        intent.getStringExtra("sms in reply to"));
    } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
      mIMProcessor.onIncomingNativeSms(Telephony.Sms.Intents.getMessagesFromIntent(intent));
    } else if ("com.cysadex.cp.centraloffice.im.action.ON_SIP_RESPONSE".equals(action)) {
      // A missing status code arrives as -1.
      mIMProcessor.onSipResponse(intent.getStringExtra("sms from"),
                         intent.getStringExtra("message id"),
                         intent.getIntExtra("sms status code", -1),
                         intent.getStringExtra("sms status reason"));
    } else if ("com.cysadex.cp.centraloffice.im.action.ON_NATIVE_SENT".equals(action)) {
      mIMProcessor.onNativeResponse(intent.getStringExtra("sms from"),
                       intent.getStringExtra("message id"),
                       intent.getIntExtra("sms status code", -1));
    } else if ("com.klinker.android.messaging.MMS_SENT".equals(action)) {
      mIMProcessor.onMmsResponse(intent.getStringExtra("content_uri"),
          intent.getStringExtra("file_path"),
          intent.getStringExtra("conversation id"),
          intent.getLongExtra("message id", 0),
          intent.getIntExtra("mms status code", -1));
    } else {
      boolean queued;
      // Only these two actions run unqueued, which means a connection failure for them gives no
      // toast.
      if ("com.cysadex.cp.centraloffice.im.action.CHAT_STATE_CHANGED".equals(action) || 
          "com.cysadex.cp.centraloffice.imaction.QUERY_ARCHIVE".equals(action)) {
        queued = false;
      } else {
        queued = true;
      }
      mIMProcessor.ensureConnected(queued, new IMProcessor.Connectable() {
        @Override
        public void call(ChatConnectionResult result) {
          boolean handledIntent = false;
          // A logout handled between the ensureConnected call and this callback leaves no
          // processor, so the receiver is told ERROR_NO_SERVICE.
          if (mIMProcessor == null) {
            sLog.warn("Ensure connected call completed for action ",
                      action, " but no IM processor");
            result = ChatConnectionResult.ERROR_NO_SERVICE;
          } else if (result.isSuccess()) {
            
            // mIMProcessor has been checked above, so it is non null here.

            if ("com.cysadex.cp.centraloffice.im.action.SEND_MESSAGE".equals(action)) {
              mIMProcessor.sendMessage(intent.getStringArrayExtra("remote jids"),
                         intent.getStringExtra("conversation id"),
                         intent.getIntExtra("send_as", -1),
                         intent.getStringExtra(Intent.EXTRA_TEXT),
                         intent.getStringExtra("attachment"), new IMProcessor.Connectable() {
                @Override
                public void call(ChatConnectionResult sendResult) {
                  sendResultToReceiver(intent, action, sendResult);
                }
              });
              // These commands answer the receiver from their own callback, so the generic reply
              // at the end of this callback is skipped.
              handledIntent = true;
            } else if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
              Uri uri = intent.getData();
              sLog.debug("uri: ", uri);
              // For the URI "smsto:123,456", the scheme-specific part "123,456" splits into two
              // numbers, which become two jids sharing one derived conversation id.
              String[] smsNumbers = uri.getSchemeSpecificPart().split(",");
              String[] jids = new String[smsNumbers.length];
              IMSystem imSystem = IMSystemHolder.getIMSystem(mContext);
              for (int i = 0; i < smsNumbers.length; i++) {
                jids[i] = imSystem.smsNumberToJid(smsNumbers[i]);
                sLog.debug("Sending to number: ", smsNumbers[i], " with jid: ", jids[i]);
              }
              // Schemes starting with "sms" (sms, smsto) send as SMS, and others as MMS.
              mIMProcessor.sendMessage(jids,
                  imSystem.conversationIdForJids(jids),
                  uri.getScheme().startsWith("sms") ? Constants.SEND_AS_SMS : Constants.SEND_AS_MMS,
                  intent.getStringExtra(Intent.EXTRA_TEXT),
                      null, new IMProcessor.Connectable() {
                @Override
                public void call(ChatConnectionResult sendResult) {
                  sendResultToReceiver(intent, action, sendResult);
                }});
              handledIntent = true;
            } else if ("com.cysadex.cp.centraloffice.im.action.CREATE_GROUP_CHAT".equals(action)) {
              mIMProcessor.createGroupChat(intent.getStringExtra("subject"),
                  new IMProcessor.GroupChatConnectable() {
                    @Override
                    public void call(ChatConnectionResult result, String conversationId) {
                      sendResultToGroupChatReceiver(intent, action, result, conversationId);
                    }
              });
              handledIntent = true;
            } else if ("com.cysadex.cp.centraloffice.im.action.SET_GROUP_CHAT_SUBJECT".equals(action)) {
              mIMProcessor.setGroupChatSubject(intent.getStringExtra("conversation id"),
                  intent.getStringExtra("subject"), new IMProcessor.GroupChatConnectable() {
                        @Override
                        public void call(ChatConnectionResult result, String conversationId) {
                          sendResultToGroupChatReceiver(intent, action, result, conversationId);
                        }
              });
              handledIntent = true;
            } else if ("com.cysadex.cp.centraloffice.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action)) {
              mIMProcessor.inviteGroupChatParticipants(intent.getStringArrayExtra("remote jids"),
                  intent.getStringExtra("conversation id"), new IMProcessor.GroupChatConnectable() {
                @Override
                public void call(ChatConnectionResult result, String conversationId) {
                  sendResultToGroupChatReceiver(intent, action, result, conversationId);
                }
              });
              handledIntent = true;
            } else if ("com.cysadex.cp.centraloffice.im.action.LEAVE_GROUP_CHAT".equals(action)) {
              mIMProcessor.leaveGroupChat(intent.getStringExtra("conversation id"), new IMProcessor.GroupChatConnectable() {
                        @Override
                        public void call(ChatConnectionResult result, String conversationId) {
                          sendResultToGroupChatReceiver(intent, action, result, conversationId);
                        }
              });
              handledIntent = true;
            } else if ("com.cysadex.cp.centraloffice.im.action.CHAT_STATE_CHANGED".equals(action)) {
              // From here the processor's synchronous result replaces the connection result and is
              // sent by the generic reply below.
              result = mIMProcessor.chatStateChanged(intent.getStringExtra("conversation id"),
                                                     intent.getStringArrayExtra("remote jids"),
                                                     intent.getIntExtra("chat state", 0));
            } else if ("com.cysadex.cp.centraloffice.im.action.REMOVE_FROM_ROSTER".equals(action)) {
              result = mIMProcessor.removeFromRoster(intent.getStringExtra("remote jid"));
            } else if ("com.cysadex.cp.centraloffice.im.action.SEND_ROSTER_RESPONSE".equals(action)) {
              result = mIMProcessor.sendRosterResponse(intent.getExtras());
            } else if ("com.cysadex.cp.centraloffice.im.action.ADD_TO_ROSTER".equals(action)) {
              result = mIMProcessor.addToRoster(intent.getExtras());
            } else if ("com.cysadex.cp.centraloffice.im.action.SEND_FILE".equals(action)) {
              result = mIMProcessor.sendFileTransfer(intent.getParcelableExtra("file uri"),
                                                     intent.getStringExtra("remote jid"));
            } else if ("com.cysadex.cp.centraloffice.im.action.RESEND_FILE".equals(action)) {
              result = mIMProcessor.resendFileTransfer(intent.getStringExtra("remote jid"),
                                                       intent.getLongExtra("item id", 0));
            } else if ("com.cysadex.cp.centraloffice.im.action.RECEIVE_FILE".equals(action)) {
              result = mIMProcessor.acceptFileTransfer(intent.getLongExtra("item id", 0));
            } else if ("com.cysadex.cp.centraloffice.imaction.BAN_GROUP_CHAT_PARTICIPANT".equals(action)) {
              // Ban and archive queries return nothing, so the receiver gets the connection
              // result, which is SUCCESS on this path.
              mIMProcessor.banGroupChatParticipant(intent.getStringExtra("conversation id"),
                  intent.getStringExtra("remote jid"),
                  intent.getStringExtra("participant name"));
            } else if ("com.cysadex.cp.centraloffice.imaction.QUERY_ARCHIVE".equals(action)) {
              mIMProcessor.queryArchive();
            }
          } else if (queued) {
            // Failure feedback for queued actions is a long toast of the result's logged-in error
            // message, followed by the generic reply.
            new ToastDisplayer(mContext).showToast(result.getLoggedInErrorResId(), 
                                                  Toast.LENGTH_LONG);
          }

          // Any action reaching this callback without a match, including an unknown action, still
          // replies with the connection result.
          if (!handledIntent) {
            sendResultToReceiver(intent, action, result);
          }
        }
      });

      // The receiver will be responded to later - do not respond now
      responseIsPending = true;

    }

    // Branches that handled the intent synchronously, or did nothing, reply here with SUCCESS.
    if (!responseIsPending) {
      sendResultToReceiver(intent, action, result);
    }

  }
  /**
   * Logs out the processor held by the context and then destroys it, so the next LOGIN gets a new
   * processor from the context.
   */
  private void doIMLogout(boolean userSignedOut, boolean removeAccount) {
    sLog.info("doIM Logout called");
    // We may not have got around to creating the IMProcessor - just in case
    mIMProcessor = mContext.getIMProcessor();
  
    mIMProcessor.onIMLogout(userSignedOut, removeAccount);
    mContext.destroyIMProcessor();
    // Clearing the field sends later non-login intents to the do-nothing branch and makes pending
    // ensureConnected callbacks report ERROR_NO_SERVICE.
    mIMProcessor = null;
  }
}
