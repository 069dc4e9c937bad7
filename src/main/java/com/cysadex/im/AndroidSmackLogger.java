package com.cysadex.im;

import com.cysadex.common.Logger;

import org.jivesoftware.smack.log.SmackLogger;

/**
 * The Smack logger handed out for one class: Smack's logging goes to the app's Logger.
 */
public class AndroidSmackLogger implements SmackLogger
{
  private final Logger mLog;

  public AndroidSmackLogger(Class<?> classType)
  {
    mLog = new Logger(classType);
  }
}
