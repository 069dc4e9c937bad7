package com.cysadex.global.frontend;

/**
 * The message list of the main screen, told which mailbox is visible.
 */
public interface MessageListInterface
{
  /**
   * Sets whether the given mailbox's messages of the given kind are visible to the user.
   */
  void setVisibleMailbox(long mailboxId, int messageType, boolean visible);
}
