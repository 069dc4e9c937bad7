// Stand-in for org.jivesoftware.smack.log.LoggingManager, a logging hook of a Smack build that no
// served Smack release has (smack 3.2.1 and 4.x have no org.jivesoftware.smack.log package).
package org.jivesoftware.smack.log;

/**
 * Holds the LoggingFactory that Smack's loggers come from.
 */
public class LoggingManager
{
  private static volatile LoggingFactory sLoggingFactory;

  public static void setLoggingFactory(LoggingFactory loggingFactory)
  {
    sLoggingFactory = loggingFactory;
  }

  public static LoggingFactory getLoggingFactory()
  {
    return sLoggingFactory;
  }
}
