package com.cysadex.im;

import org.jivesoftware.smack.packet.Presence;

/**
 * The presence of a roster entry.
 */
public class IMPresence
{
  // Levels, the more available the higher
  public static final int OFFLINE = 0;
  public static final int AWAY = 1;
  public static final int AVAILABLE = 2;

  public int level;

  /**
   * @return the level of an XMPP presence.
   */
  public static int levelOf(Presence presence)
  {
    if (presence == null || !presence.isAvailable())
    {
      return OFFLINE;
    }
    return presence.isAway() ? AWAY : AVAILABLE;
  }
}
