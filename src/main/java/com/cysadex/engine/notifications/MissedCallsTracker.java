package com.cysadex.engine.notifications;

import com.cysadex.engine.EngineContext;

/**
 * The tracker of missed calls (MissedCallIntent's entries), made by EngineContext.createNotifications.
 */
public class MissedCallsTracker extends AbstractNotificationTracker
{
  public MissedCallsTracker(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
