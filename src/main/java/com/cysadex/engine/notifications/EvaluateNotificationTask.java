package com.cysadex.engine.notifications;

import android.app.Notification;
import android.os.AsyncTask;

/**
 * Background task that turns a tracker's data into its notification and posts it through the
 * NotificationController.
 */
public class EvaluateNotificationTask extends AsyncTask<Void, Void, Notification>
{
  private final AbstractNotificationTracker mTracker;
  private final NotificationController mController;

  public EvaluateNotificationTask(AbstractNotificationTracker tracker,
                                  NotificationController controller)
  {
    mTracker = tracker;
    mController = controller;
  }

  @Override
  protected Notification doInBackground(Void... params)
  {
    // A superseded evaluation, or one the engine dropped on its way down, builds nothing
    return mTracker.isEvaluationTask(this) ? mTracker.evaluate() : null;
  }

  @Override
  protected void onPostExecute(Notification note)
  {
    // A later evaluation of the same tracker supersedes this one
    if (mTracker.isEvaluationTask(this))
    {
      if (null != note)
      {
        mController.setNotification(mTracker.getId(), note);
      }
      else
      {
        mController.clearNotification(mTracker.getId());
      }
    }
  }
}
