package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import com.cysadex.common.Constants;
import com.cysadex.contacts.FakeContactsProvider;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagement;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.engine.SyncAdapterService;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.global.App;
import com.cysadex.permissions.PermissionsHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import operator.OperatorServer;

/**
 * Shared test helper: the operator server stand-in on a free port with stubs/server/data (the
 * app's setting pointing at it), a signed-in mailbox of one of its accounts, and AccessionService
 * run through Robolectric. Use: start(), signIn(...), startService(), send(...), sync(...), idle(),
 * stop().
 */
public final class EngineTestSupport
{
  /** The accounts in stubs/server/data/accounts. */
  public static final String ALICE = "5550100", ALICE_PASSWORD = "alice-pw";
  public static final String BOB = "5550101", BOB_PASSWORD = "bob-pw";

  public final Application app = RuntimeEnvironment.getApplication();
  public final OperatorServer server;
  private ServiceController<AccessionService> mService;
  private int mStartId;

  private EngineTestSupport(OperatorServer server)
  {
    this.server = server;
  }

  /** Starts the server stand-in and points Constants.PREF_OPERATOR_SERVER_URL at it. */
  public static EngineTestSupport start() throws Exception
  {
    EngineTestSupport support = new EngineTestSupport(OperatorServer.start(0, new File("stubs/server/data")));
    Constants.putString(support.app, Constants.PREF_OPERATOR_SERVER_URL, support.server.baseUrl());
    return support;
  }

  /**
   * Signs in through the server's /login as the login screen does: adds the Android account,
   * stores the mailbox, makes it the current one, records that the user has logged in and grants
   * the permissions the engine needs.
   *
   * @return the mailbox id
   */
  public long signIn(String number, String password) throws Exception
  {
    JSONObject answer = AccountManagement.signIn(app, number, password);
    AccountManager.get(app).addAccountExplicitly(new Account(number, Constants.ACCOUNT_TYPE), password, null);
    MailboxDBAdapter db = new MailboxDBAdapter(app);
    db.open();
    long id = db.storeMailbox(answer, password);
    db.close();
    Constants.putLong(app, Constants.PREF_MAILBOX_ID, id);
    Constants.putBoolean(app, Constants.PREF_HAS_LOGGED_IN, true);
    shadowOf(app).grantPermissions(PermissionsHelper.REQUIRED_PERMISSIONS);
    return id;
  }

  /** Creates AccessionService as Android does and returns it. */
  public AccessionService startService()
  {
    mService = Robolectric.buildService(AccessionService.class).create();
    return mService.get();
  }

  /** Starts the service and has the app's bindService to AccessionService connect to it. */
  public AccessionService bindService()
  {
    AccessionService service = startService();
    shadowOf(app).setComponentNameAndServiceForBindService(
      new ComponentName(app, AccessionService.class), service.onBind(null));
    return service;
  }

  /** The service's engine context. */
  public EngineContext engine() throws Exception
  {
    Field field = AccessionService.class.getDeclaredField("mContext");
    field.setAccessible(true);
    return (EngineContext) field.get(mService.get());
  }

  /** Hands an intent to the service as startService does. */
  public void send(Intent intent)
  {
    mService.get().onStartCommand(intent, 0, ++mStartId);
  }

  /**
   * Hands the intent (if any) to the service, then what the app and the engine start the service
   * with in turn (the SIP stand-in's reports, the screens' actions), until all is quiet.
   */
  public void pump(Intent intent) throws Exception
  {
    if (intent != null)
    {
      send(intent);
    }
    boolean more = true;
    while (more)
    {
      idle();
      more = false;
      Intent sent;
      while ((sent = shadowOf(app).getNextStartedService()) != null)
      {
        if (sent.getAction() != null &&
            sent.getComponent() != null &&
            AccessionService.class.getName().equals(sent.getComponent().getClassName()))
        {
          send(sent);
          more = true;
        }
      }
    }
  }

  /**
   * Plays Android's part in a sync of the number's account: the system binds the app's sync adapter
   * and starts its sync (the phone's contacts provider, whose authority it syncs, is the fake one);
   * then what the sync starts the service with is handed to it.
   */
  public void sync(String number) throws Exception
  {
    FakeContactsProvider.install();
    CountDownLatch done = new CountDownLatch(1);
    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncAdapterService.class).onBind(null)).startSync(
      new ISyncContext.Stub()
      {
        @Override
        public void sendHeartbeat()
        {
        }

        @Override
        public void onFinished(SyncResult result)
        {
          done.countDown();
        }
      }, ContactsContract.AUTHORITY, new Account(number, Constants.ACCOUNT_TYPE), new Bundle());
    ShadowBinder.setCallingUid(Process.myUid());
    done.await(10, TimeUnit.SECONDS);
    pump(null);
  }

  /** Runs the SIP, IM, background and main loopers until they are idle. */
  public void idle() throws Exception
  {
    HandlerThread background = App.getInstance().getCommonBackgroundHandlerThread();
    for (int i = 0; i < 2; i++)
    {
      shadowOf(engine().getSipLooper()).idle();
      shadowOf(engine().getImLooper()).idle();
      if (background.isAlive())
      {
        shadowOf(background.getLooper()).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Hangs up the calls, destroys the service (if started) and stops the server. The SIP engine
   * and the stickies live as long as the process: no call or missed call is left to the next test.
   */
  public void stop()
  {
    if (mService != null)
    {
      try
      {
        pump(new Intent(Constants.ACTION_HANGUP_ALL_CALLS));
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
      mService.destroy();
    }
    MissedCallIntent.get().clearAll(app);
    server.stop();
  }
}
