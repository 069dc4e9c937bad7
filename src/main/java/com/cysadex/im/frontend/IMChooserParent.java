package com.cysadex.im.frontend;

/**
 * The activity that hosts the IM recipient chooser and acts on its contact buttons.
 */
public interface IMChooserParent
{
  void onViewContactPressed(IMRecipient recipient);

  void onAddContactPressed(String address);
}
