package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.JidDisplayResult;

import java.util.ArrayList;

/**
 * Static IM helpers for the screens: settings checks, starting the IM service and opening
 * conversations and contacts.
 */
public class IMHelper
{
  private static final Logger sLog = new Logger(IMHelper.class);

  /**
   * @return whether IM is allowed (true unless a setting says not) or integrated SMS.
   */
  public static boolean isIMEnabled(Context context)
  {
    return Constants.getBoolean(context, Constants.PREF_IM_ENABLED, true) ||
           isIntegratedSmsEnabled(context);
  }

  public static boolean isIntegratedSmsEnabled(Context context)
  {
    return Constants.getBoolean(context, Constants.PREF_INTEGRATED_SMS_ENABLED, false);
  }

  /**
   * @return whether IM should be signed in: enabled, a mailbox logged in, and the user has not
   * signed out of IM.
   */
  public static boolean shouldBeSignedIn(Context context)
  {
    return isIMEnabled(context) &&
           Utils.getMailboxIdInSharedPrefs(context) != Constants.MAILBOX_ID_LOGGED_OUT &&
           !Constants.getBoolean(context, Constants.PREF_SIGNED_OUT, false);
  }

  /**
   * @return whether the BG lines are added to the IM roster (preference, on unless turned off).
   */
  public static boolean includeBGContactsInIMRoster(Context context)
  {
    return Constants.getBoolean(context, "com.cysadex.cp.centraloffice.IncludeBGContactsInRoster", true);
  }

  /**
   * Asks the engine to log in to IM when IM should be signed in.
   */
  public static void maybeStartIMService(Context context)
  {
    if (shouldBeSignedIn(context))
    {
      context.startService(new Intent(context, AccessionService.class)
                             .setAction(Constants.ACTION_LOGIN));
    }
  }

  public static String conversationIdForSmsNumber(Context context, String number)
  {
    IMSystem imSystem = IMSystemHolder.getIMSystem(context);
    return imSystem.conversationIdForJid(imSystem.smsNumberToJid(number));
  }

  /**
   * Only used for contactId != 0.
   */
  public static void showConversationWithContact(Context context,
                                                 long contactId,
                                                 ArrayList<IMRecipient> recipients,
                                                 String body)
  {
    IMSystem imSystem = IMSystemHolder.getIMSystem(context);
    showConversation(context, imSystem.conversationIdForJids(getJids(imSystem, recipients)),
                     recipients, body);
  }

  public static void showConversationNoContact(Context context,
                                               ArrayList<IMRecipient> recipients,
                                               String conversationId)
  {
    showConversation(context, conversationId, recipients, null);
  }

  /**
   * @param links not used by the conversation screen
   */
  public static void showConversationWithConversationId(Context context,
                                                        String[] links,
                                                        String conversationId,
                                                        String body)
  {
    showConversation(context, conversationId, null, body);
  }

  /**
   * @return the JIDs the IM system sends to for the recipients, in order.
   */
  static String[] getJids(IMSystem imSystem, ArrayList<IMRecipient> recipients)
  {
    String[] jids = new String[recipients.size()];
    for (int i = 0; i < jids.length; i++)
    {
      jids[i] = recipients.get(i).getJid(imSystem);
    }
    return jids;
  }

  /**
   * Opens IMConversationActivity on the conversation, with its recipients when known and the
   * text to start the reply with.
   */
  private static void showConversation(Context context,
                                       String conversationId,
                                       ArrayList<IMRecipient> recipients,
                                       String body)
  {
    Intent intent = new Intent(context, IMConversationActivity.class)
      .putExtra(Constants.EXTRA_CONVERSATION_ID, conversationId)
      .putParcelableArrayListExtra("recipients", recipients)
      .putExtra(Intent.EXTRA_TEXT, body);
    if (!(context instanceof Activity))
    {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /**
   * Shows the device contact in the phone's contacts app. Chat and call are offered there, so
   * allowChat and allowCall are not used; adding is not asked for here (allowAdd is always false).
   */
  public static void viewContact(Activity activity,
                                 JidDisplayResult jidDisplayResult,
                                 boolean allowChat,
                                 boolean allowCall,
                                 boolean allowAdd)
  {
    long contactId = jidDisplayResult.getContactId();
    if (contactId > 0)
    {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }
    else
    {
      sLog.info("No contact for ", jidDisplayResult.getAddress());
    }
  }
}
