package com.cysadex.engine.notifications;

import android.os.AsyncTask;

/**
 * Background task that turns a tracker's data into its notification and posts it through the
 * NotificationController.
 */
public class EvaluateNotificationTask extends AsyncTask<Void, Void, Void>
{
  public EvaluateNotificationTask(AbstractNotificationTracker tracker,
                                  NotificationController controller)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
