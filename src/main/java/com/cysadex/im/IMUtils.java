package com.cysadex.im;

import android.net.Uri;

/**
 * Static IM helpers.
 */
public class IMUtils
{
  /**
   * @return the content URI of the conversation's chat items (rows have a 'deleted' column).
   */
  public static Uri getChatUriForConversation(String conversationId)
  {
    return Uri.withAppendedPath(IMProvider.CONVERSATIONS_CONTENT_URI, conversationId);
  }
}
