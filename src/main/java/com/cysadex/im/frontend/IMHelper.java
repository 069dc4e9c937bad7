package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Context;

import com.cysadex.common.Constants;
import com.cysadex.im.JidDisplayResult;

import java.util.ArrayList;

/**
 * Static IM helpers for the screens: settings checks, starting the IM service and opening
 * conversations and contacts.
 */
public class IMHelper
{
  public static boolean isIMEnabled(Context context)
  {
    return Constants.getBoolean(context, Constants.PREF_IM_ENABLED, false);
  }

  public static boolean isIntegratedSmsEnabled(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return whether IM should be signed in.
   */
  public static boolean shouldBeSignedIn(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static boolean includeBGContactsInIMRoster(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public static void maybeStartIMService(Context context)
  {
    throw new UnsupportedOperationException("GAP");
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
