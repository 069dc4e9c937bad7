package com.cysadex.global.frontend;

/**
 * The tabs of the main screen.
 */
public enum TabEnum
{
  CHAT,
  CONTACTS,
  INBOX
}
