package com.cysadex.im.frontend;

/**
 * The activity that hosts the IM recipient chooser and acts on its contact buttons.
 */
public interface IMChooserParent
{
  void onViewContactPressed(IMRecipient recipient);

  void onAddContactPressed(String address);

  /**
   * Called by TextSender when Send is pressed.
   *
   * @return false if a longer confirmation is required (the message is not sent)
   */
  boolean tidyContactsWhenSendPressed();
}
