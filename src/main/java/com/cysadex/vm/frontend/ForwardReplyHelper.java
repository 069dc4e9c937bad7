/*
 * Routes a prepared forward or reply intent to one application chosen from a resolved list.
 * chooseApplication sends straight away when the list has exactly one entry. Otherwise it shows a
 * dialog of the applications' labels, and the tapped entry is sent. send logs, records the
 * analytics event, then starts a copy of the stored intent aimed explicitly at the chosen
 * activity. All state is set once in the constructor and only read afterwards.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Lets the user choose which application sends a forward or reply (e.g. an SMS) to the given
 * recipients.
 */
public class ForwardReplyHelper
{
  private static final Logger sLog = new Logger(ForwardReplyHelper.class);

  /**
   * Used for the package manager, the dialog and starting the activity, so it must be able to show
   * an AlertDialog when more than one application is offered.
   */
  private final Context mContext;
  private final String mTitle;
  /**
   * Template for every send; send copies it before setting the class name, so this intent itself
   * is never retargeted.
   */
  private final Intent mIntent;
  private final List<ResolveInfo> mApplications;
  /**
   * Read only for the log line in send; its keys are the display forms.
   */
  private final HashMap<String, String> mRecipients;
  private final String mAnalyticsEvent;

  /**
   * @param recipients display form of each recipient's number mapped to the raw number
   */
  public ForwardReplyHelper(Context context,
                            String title,
                            Object arg3,
                            Object arg4,
                            Object arg5,
                            Intent intent,
                            List<ResolveInfo> applications,
                            HashMap<String, String> recipients,
                            Object arg9,
                            String analyticsEvent)
  {
    mContext = context;
    mTitle = title;
    mIntent = intent;
    mApplications = applications;
    mRecipients = recipients;
    mAnalyticsEvent = analyticsEvent;
  }

  /**
   * Sends the intent to the only application that takes it, or asks the user which one.
   */
  public void chooseApplication()
  {
    // A single candidate skips the dialog entirely, so the user is never asked to pick from one.
    if (mApplications.size() == 1)
    {
      send(mApplications.get(0));
      return;
    }

    final PackageManager packageManager = mContext.getPackageManager();
    // labels[i] belongs to mApplications.get(i), so the index the dialog reports in onClick maps
    // straight back to the application.
    CharSequence[] labels = new CharSequence[mApplications.size()];
    for (int i = 0; i < labels.length; i++)
    {
      labels[i] = mApplications.get(i).loadLabel(packageManager);
    }
    new AlertDialog.Builder(mContext)
      .setTitle(mTitle)
      .setItems(labels, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          send(mApplications.get(which));
        }
      })
      .show();
  }

  private void send(ResolveInfo application)
  {
    sLog.user("Send to ", mRecipients.keySet(), " with ", application.activityInfo.packageName);
    AnalyticsAgent.logEvent(mAnalyticsEvent);
    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when mContext is not an Activity, which
    // Android requires.
    mContext.startActivity(new Intent(mIntent)
                             .setClassName(application.activityInfo.packageName, application.activityInfo.name)
                             .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
