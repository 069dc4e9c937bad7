package com.cysadex.im.frontend;

/**
 * The kind of an IM conversation.
 */
public enum IMConversationType
{
  ONE_TO_ONE_WITH_CONTACT
}
