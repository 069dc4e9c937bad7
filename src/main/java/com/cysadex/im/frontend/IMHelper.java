package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.Constants;
import com.cysadex.common.Utils;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.JidDisplayResult;

import java.util.ArrayList;

/**
 * Static IM helpers for the screens: settings checks, starting the IM service and opening
 * conversations and contacts.
 */
public class IMHelper
{
  /**
   * @return whether the CDAP allows IM (true unless it says not) or integrated SMS.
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
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Only used for contactId != 0.
   */
  public static void showConversationWithContact(Context context,
                                                 long contactId,
                                                 ArrayList<IMRecipient> recipients,
                                                 String body)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static void showConversationNoContact(Context context,
                                               ArrayList<IMRecipient> recipients,
                                               String conversationId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static void showConversationWithConversationId(Context context,
                                                        String[] links,
                                                        String conversationId,
                                                        String body)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static void viewContact(Activity activity,
                                 JidDisplayResult jidDisplayResult,
                                 boolean allowChat,
                                 boolean allowCall,
                                 boolean allowAdd)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
