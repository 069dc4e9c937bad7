/*
 * Holds the draft text and optional attachment and turns a send press into a start of
 * AccessionService. The destination comes either from useConversation, which fixes a conversation
 * id and its JIDs, or, while no conversation id is set, from the recipient list last passed to
 * onRecipientsChanged, which is turned into JIDs and a conversation id. send picks the delivery
 * type from the group-chat flag, whether the first JID maps to an SMS number, the attachment and
 * the JID count. After a send without a conversation id, the conversation screen is opened and the
 * host activity finishes.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.mms.AttachmentParcel;

import java.util.ArrayList;

/**
 * The compose-and-send part of the IM screens: text, attachment and the send button. It sends to
 * the recipients its RecipientTextChangeListener hears of (new message screen) or to the
 * conversation set by useConversation (conversation screen), through AccessionService's
 * SEND_MESSAGE.
 */
public class TextSender extends Fragment implements RecipientTextChangeListener
{
  private static final Logger sLog = new Logger(TextSender.class);

  /**
   * Request code that onActivityResult matches to the attachment picker.
   */
  private static final int PICK_ATTACHMENT_REQ = 1;

  private EditText mEntry;
  private TextView mAttachmentView;
  private ScrollView mScroll;
  /**
   * Null when the draft has no attachment; set and cleared only through useThisTextAndAttachment.
   */
  private AttachmentParcel mAttachment;

  private ArrayList<IMRecipient> mRecipients = new ArrayList<IMRecipient>();
  /**
   * While null, send works from mRecipients; once set, mRemoteJids and mGroupChat are used with
   * it.
   */
  private String mConversationId;
  private String[] mRemoteJids;
  private boolean mGroupChat;

  public static void maybeShowGifWillBeSentAsImageToast(String mimeType, Context context)
  {
    if ("image/gif".equals(mimeType))
    {
      // Only the exact type "image/gif" gets the warning; other types, null included, show
      // nothing.
      new ToastDisplayer(context).showToast(R.string.gif_will_be_sent_as_image, Toast.LENGTH_LONG);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.text_sender, container, false);
    mEntry = (EditText) root.findViewById(R.id.text_sender_entry);
    mAttachmentView = (TextView) root.findViewById(R.id.text_sender_attachment);
    mScroll = (ScrollView) root.findViewById(R.id.text_sender_scroll);
    root.findViewById(R.id.text_sender_send).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        send();
      }
    });
    root.findViewById(R.id.text_sender_attach).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
          .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*", "audio/*" });
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(pick, PICK_ATTACHMENT_REQ);
      }
    });
    return root;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == PICK_ATTACHMENT_REQ && resultCode == Activity.RESULT_OK && data != null)
    {
      Uri uri = data.getData();
      String mimeType = getActivity().getContentResolver().getType(uri);
      maybeShowGifWillBeSentAsImageToast(mimeType, getActivity());
      // The current entry text is passed back in, so picking an attachment keeps what was typed.
      useThisTextAndAttachment(mEntry.getText().toString(), uri.toString(), mimeType,
                               IMProvider.filenameFromUri(getActivity().getContentResolver(), uri));
    }
  }

  @Override
  public void onRecipientsChanged(ArrayList<IMRecipient> recipients)
  {
    // Kept as given; send reads it only while no conversation id is set.
    mRecipients = recipients;
  }

  /**
   * Sends to this conversation from now on.
   */
  void useConversation(String conversationId, String[] remoteJids, boolean groupChat)
  {
    mConversationId = conversationId;
    mRemoteJids = remoteJids;
    mGroupChat = groupChat;
  }

  public void requestFocus()
  {
    mEntry.requestFocus();
  }

  public void scrollAttachmentToBottom()
  {
    mScroll.fullScroll(View.FOCUS_DOWN);
  }

  /**
   * All nulls clear the draft.
   */
  public void useThisTextAndAttachment(String text,
                                       String attachmentUri,
                                       String mimeType,
                                       String fileName)
  {
    // A null URI means no attachment, whatever the type and name given.
    useThisTextAndAttachment(text, (attachmentUri == null) ? null :
                                     new AttachmentParcel(attachmentUri, mimeType, fileName));
  }

  public void useThisTextAndAttachment(String text, AttachmentParcel attachment)
  {
    mEntry.setText(text);
    mAttachment = attachment;
    mAttachmentView.setVisibility((attachment == null) ? View.GONE : View.VISIBLE);
    mAttachmentView.setText((attachment == null) ? null : attachment.getFileName());
  }

  /**
   * Sends the text and attachment, if there is either: to a group chat as group chat; to SMS
   * numbers as SMS, or as MMS with an attachment or more than one number; to one IM address as
   * IM, to several through a new group chat.
   */
  private void send()
  {
    String text = mEntry.getText().toString();
    // Text of only whitespace with no attachment counts as nothing.
    if (text.trim().isEmpty() && mAttachment == null)
    {
      sLog.info("Nothing to send");
      return;
    }
    final Activity activity = getActivity();
    // On the new message screen the host checks and rewrites the recipients first; a false result
    // stops the send.
    if (activity instanceof IMChooserParent &&
        !((IMChooserParent) activity).tidyContactsWhenSendPressed())
    {
      return;
    }
    IMSystem imSystem = IMSystemHolder.getIMSystem(activity);
    String[] jids = mRemoteJids;
    if (mConversationId == null)
    {
      if (mRecipients.isEmpty())
      {
        sLog.info("No recipients");
        return;
      }
      jids = IMHelper.getJids(imSystem, mRecipients);
    }
    String conversationId = (mConversationId != null) ? mConversationId :
                                                        imSystem.conversationIdForJids(jids);
    // The attachment URI and the new-conversation flag are taken before the draft is cleared on
    // the next lines, because clearing sets mAttachment to null.
    final String attachment = (mAttachment == null) ? null : mAttachment.getUri();
    final boolean newConversation = (mConversationId == null);
    // The draft is emptied here, before the delivery type is chosen, even when the message goes
    // out later through the group-chat callback.
    useThisTextAndAttachment(null, null);
    int sendAs;
    if (mGroupChat)
    {
      sendAs = Constants.SEND_AS_GROUP_CHAT;
    }
    else if (IMSystem.jidToSmsNumber(jids[0]) != null)
    {
      // Only the first JID decides SMS. Examples: one number and no attachment gives SMS; one
      // number with an attachment, or two numbers, gives MMS.
      sendAs = (attachment != null || jids.length > 1) ? Constants.SEND_AS_MMS :
                                                         Constants.SEND_AS_SMS;
    }
    else if (jids.length > 1)
    {
      // Several IM addresses: the engine makes a group chat of them (no conversation id given)
      // and answers with its id, then the message goes to that group chat.
      final String[] members = jids;
      // Final copies so the result callback can use them after send has returned.
      final String body = text;
      activity.startService(new Intent(activity, AccessionService.class)
        .setAction("com.cysadex.cp.centraloffice.im.action.INVITE_GROUP_CHAT_PARTICIPANTS")
        .putExtra(Constants.EXTRA_REMOTE_JIDS, jids)
        .putExtra("receiver", new ResultReceiver(new Handler())
        {
          @Override
          protected void onReceiveResult(int resultCode, Bundle data)
          {
            // The Handler was made on the thread that ran send, so this runs on that thread;
            // results other than SUCCESS send nothing.
            if (resultCode == ChatConnectionResult.SUCCESS.ordinal())
            {
              // Uses the conversation id the engine returned, not the one computed from the JIDs
              // in send.
              sendMessage(activity, members, data.getString(Constants.EXTRA_CONVERSATION_ID),
                          Constants.SEND_AS_GROUP_CHAT, body, attachment, newConversation);
            }
          }
        }));
      return;
    }
    else
    {
      sendAs = Constants.SEND_AS_INDIVIDUAL_IM;
    }
    sendMessage(activity, jids, conversationId, sendAs, text, attachment, newConversation);
  }

  /**
   * Static so the group-chat callback can call it with the activity captured in send; no body text
   * is passed to the conversation screen it opens.
   */
  private static void sendMessage(Activity activity, String[] jids, String conversationId,
                                  int sendAs, String text, String attachment,
                                  boolean newConversation)
  {
    sLog.user("Send as ", sendAs, " to ", conversationId);
    activity.startService(new Intent(activity, AccessionService.class)
      .setAction("com.cysadex.cp.centraloffice.im.action.SEND_MESSAGE")
      .putExtra(Constants.EXTRA_REMOTE_JIDS, jids)
      .putExtra(Constants.EXTRA_CONVERSATION_ID, conversationId)
      .putExtra(Constants.EXTRA_SEND_AS, sendAs)
      .putExtra(Intent.EXTRA_TEXT, text)
      .putExtra(Constants.EXTRA_ATTACHMENT, attachment));
    // From the new message screen, the conversation is shown in its place.
    if (newConversation)
    {
      IMHelper.showConversationWithConversationId(activity, null, conversationId, null);
      // Finishing takes the new message screen off the back stack, so Back does not return to it.
      activity.finish();
    }
  }
}
