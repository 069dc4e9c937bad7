package com.cysadex.engine.notifications;

import com.cysadex.engine.EngineContext;

/**
 * The tracker of the ongoing status (the triggered stickies), made by EngineContext.createNotifications.
 */
public class OngoingTracker extends AbstractNotificationTracker
{
  public OngoingTracker(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
