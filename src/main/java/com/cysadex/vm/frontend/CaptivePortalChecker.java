package com.cysadex.vm.frontend;

import android.app.Activity;
import android.os.AsyncTask;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.AccountManagementInterface;

/**
 * Background check whether the network is behind a captive portal (a sign-in page), telling the
 * user if it is.
 */
public class CaptivePortalChecker extends AsyncTask<Void, Void, Void>
{
  public CaptivePortalChecker(Activity activity,
                              AccountManagementInterface accountInterface,
                              long mailboxId,
                              ToastDisplayer toaster)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
