package com.cysadex.im;

/**
 * The presence of a roster entry.
 */
public class IMPresence
{
  public int level;
}
