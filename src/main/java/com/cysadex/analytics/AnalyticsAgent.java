/*
 * Static, stateless entry points that turn each event, parameter pair, parameter set or session
 * boundary into one info line through a single shared logger, so no method depends on another and
 * no call order is needed.
 */
package com.cysadex.analytics;

import android.content.Context;

import com.cysadex.common.Logger;

/**
 * Analytics events and sessions. There is no analytics back end: every event is written to the
 * log.
 */
public class AnalyticsAgent
{
  private static final Logger sLog = new Logger(AnalyticsAgent.class);

  public static void logEvent(String event)
  {
    sLog.info("Analytics event: ", event);
  }

  public static void logEvent(String event, String paramName, String paramValue)
  {
    // The one parameter is framed in braces as name=value after the event name.
    sLog.info("Analytics event: ", event, " {", paramName, "=", paramValue, "}");
  }

  public static void logEvent(String event, AnalyticsParams params)
  {
    // The parameters go to the logger as the object itself, whose toString prints its map in
    // insertion order.
    sLog.info("Analytics event: ", event, " ", params);
  }

  public static void logServiceEvent(Context context, String event)
  {
    // The context is not used here; service events differ from plain events only in the text
    // prefix.
    sLog.info("Analytics service event: ", event);
  }

  public static void logServiceEvent(Context context,
                                     String event,
                                     String paramName,
                                     boolean paramValue)
  {
    sLog.info("Analytics service event: ", event, " {", paramName, "=", paramValue, "}");
  }

  public static void logServiceUserEvent(Context context, String event, AnalyticsParams params)
  {
    sLog.info("Analytics service user event: ", event, " ", params);
  }

  public static void onStartSession(Context context)
  {
    sLog.info("Analytics session started");
  }

  public static void onEndSession(Context context)
  {
    sLog.info("Analytics session ended");
  }
}
