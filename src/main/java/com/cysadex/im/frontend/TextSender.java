package com.cysadex.im.frontend;

import android.app.Fragment;
import android.content.Context;

import com.cysadex.im.mms.AttachmentParcel;

/**
 * The compose-and-send part of the IM screens: text, attachment and the send button.
 */
public class TextSender extends Fragment implements RecipientTextChangeListener
{
  public static void maybeShowGifWillBeSentAsImageToast(String mimeType, Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void requestFocus()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void scrollAttachmentToBottom()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * All nulls clear the draft.
   */
  public void useThisTextAndAttachment(String text,
                                       String attachmentUri,
                                       String mimeType,
                                       String fileName)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void useThisTextAndAttachment(String text, AttachmentParcel attachment)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
