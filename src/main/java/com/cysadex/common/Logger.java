package com.cysadex.common;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Per-class logger that writes through android.util.Log, tagged with the class's simple name.
 * Each logging method joins its arguments into one message (null prints as "null"). Critical
 * errors also record their time in LoggerTracker.
 */
public class Logger
{
  private final String mTag;

  public Logger(Class<?> cls)
  {
    mTag = cls.getSimpleName();
  }

  public void verbose(Object... args)
  {
    write(Log.VERBOSE, join(args), null);
  }

  public void debug(Object... args)
  {
    write(Log.DEBUG, join(args), null);
  }

  public void info(Object... args)
  {
    write(Log.INFO, join(args), null);
  }

  public void warn(Object... args)
  {
    write(Log.WARN, join(args), null);
  }

  public void error(Object... args)
  {
    write(Log.ERROR, join(args), null);
  }

  /**
   * Logs an action the user took (a click, a menu choice).
   */
  public void user(Object... args)
  {
    write(Log.INFO, "USER: " + join(args), null);
  }

  /**
   * Logs an error with the stack trace of the throwable that caused it.
   */
  public void exception(String message, Throwable throwable)
  {
    write(Log.ERROR, String.valueOf(message), throwable);
  }

  /**
   * Logs a critical error and records its time, so the UI can offer to send the logs
   * (LoggerTracker.getLastCriticalErrorTime).
   */
  public void critical(Object... args)
  {
    LoggerTracker.criticalErrorOccurred();
    write(Log.ERROR, "CRITICAL: " + join(args), null);
  }

  /**
   * Logs that a notification is being shown, with its title, text and tap intent.
   */
  public void logShowNotification(Intent intent, String contentText, String contentTitle)
  {
    write(Log.INFO,
          join("Show notification: title=", contentTitle, ", text=", contentText,
               ", intent=", intent),
          null);
  }

  /**
   * Logs that the user tapped the notification whose intent was delivered.
   */
  public void logUserClickedNotification(Intent intent)
  {
    write(Log.INFO, "USER: " + join("Clicked notification, intent=", intent), null);
  }

  private static String join(Object... args)
  {
    if (args == null)
    {
      return "null";
    }

    StringBuilder message = new StringBuilder();
    for (Object arg : args)
    {
      message.append(toText(arg));
    }
    return message.toString();
  }

  private static String toText(Object arg)
  {
    return (arg instanceof Object[]) ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg);
  }

  private void write(int priority, String message, Throwable throwable)
  {
    if (throwable == null)
    {
      Log.println(priority, mTag, message);
    }
    else
    {
      Log.e(mTag, message, throwable);
    }
  }
}
