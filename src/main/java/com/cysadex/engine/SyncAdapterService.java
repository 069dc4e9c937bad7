package com.cysadex.engine;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;

/**
 * The sync adapter of the app's account type (res/xml/syncadapter.xml). Android runs it once
 * LoginActivity has turned automatic sync on for the account, and then periodically; each sync
 * has AccessionService fetch the account's mailbox (SYNC_ACCOUNT_MESSAGES_ACTION).
 */
public class SyncAdapterService extends Service
{
  private static final Logger sLog = new Logger(SyncAdapterService.class);

  private SyncAdapter mSyncAdapter;

  @Override
  public void onCreate()
  {
    super.onCreate();
    mSyncAdapter = new SyncAdapter(getApplicationContext());
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return mSyncAdapter.getSyncAdapterBinder();
  }

  private static class SyncAdapter extends AbstractThreadedSyncAdapter
  {
    SyncAdapter(Context context)
    {
      // Auto-initialize: a new account becomes syncable.
      super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult)
    {
      sLog.info("Sync for account ", account.name);
      getContext().startService(
        new Intent(Constants.SYNC_ACCOUNT_MESSAGES_ACTION, null, getContext(), AccessionService.class)
          .putExtra(Constants.EXTRA_MAILBOX_NUMBER, account.name));
    }
  }
}
