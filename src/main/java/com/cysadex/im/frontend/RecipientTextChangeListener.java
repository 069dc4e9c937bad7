package com.cysadex.im.frontend;

/**
 * Hears about changes to the recipient text of IMNewMsgFragment.
 */
public interface RecipientTextChangeListener
{
}
