package com.cysadex.im.frontend;

import java.util.ArrayList;

/**
 * Hears about changes to the recipient text of IMNewMsgFragment.
 */
public interface RecipientTextChangeListener
{
  /**
   * @param recipients the recipients the text now names, in order
   */
  void onRecipientsChanged(ArrayList<IMRecipient> recipients);
}
