/*
 * Builds and holds the engine's shared parts for the service as one Context. The constructor
 * starts the SIP and IM looper threads and makes the mailbox database and the account interface.
 * The SIP manager, the notifications and the contact monitor are made only by their create calls.
 * PJSUA, SipStore, SipStatusNotify, BluetoothManager and IMProcessor are made on first get.
 * onDestroy stops the notifications, runs the SIP manager's teardown on its own thread and quits
 * both loopers.
 */
package com.cysadex.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.cysadex.call.SipManager;
import com.cysadex.call.SipStatusNotify;
import com.cysadex.call.SipStore;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.contacts.ContactMonitor;
import com.cysadex.engine.notifications.AbstractNotificationTracker;
import com.cysadex.engine.notifications.MissedCallNotificationTracker;
import com.cysadex.engine.notifications.NewMessageNotificationTracker;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.engine.notifications.OngoingNotificationTracker;
import com.cysadex.global.App;
import com.cysadex.im.IMProcessor;
import com.cysadex.pjsip.PJSUA;

/**
 * The engine's context around AccessionService: owns the SIP and IM loopers, the SIP and IM
 * engines, the mailbox database and manager, the contact monitor and the notifications.
 */
public class EngineContext extends EngineContextInterface
{
  /**
   * Started in the constructor, so getSipLooper and getImLooper can hand out loopers right away.
   */
  private final HandlerThread mSipThread = new HandlerThread("SipThread");
  private final HandlerThread mImThread = new HandlerThread("IMThread");
  private final MailboxDBAdapter mDb;
  private final MailboxManager mMailboxManager = new MailboxManager();
  private final AccountManagement mAccountInterface;

  private SipStore mSipStore;
  private PJSUA mPjsua;
  private SipManager mSipManager;
  private SipStatusNotify mSipStatusNotify;
  private BluetoothManager mBluetoothManager;
  private IMProcessor mIMProcessor;
  private ContactMonitor mContactMonitor;
  private NotificationController mNotificationController;
  private AbstractNotificationTracker mNewTracker;
  private AbstractNotificationTracker mMissedTracker;
  private AbstractNotificationTracker mOngoingTracker;

  public EngineContext(Context base)
  {
    super(base);
    mSipThread.start();
    mImThread.start();
    mDb = new MailboxDBAdapter(this);
    mAccountInterface = new AccountManagement(this);
    // App hands out this same instance as getAccountInterface.
    App.getInstance().setAccountInterface(mAccountInterface);
  }

  /**
   * The account interface that LocalBinder and App hand out.
   */
  public AccountManagement getAccountInterface()
  {
    return mAccountInterface;
  }

  /**
   * Creates the contact monitor, watching the contacts at once if the app may read them
   * (otherwise from registerContactsContentObservers, when the permission is granted).
   */
  public void createContactMonitor()
  {
    mContactMonitor = new ContactMonitor();
    mContactMonitor.onCreate(this);
    // Without the permission the monitor is created but is not yet observing;
    // registerContactsContentObservers starts it later.
    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    {
      mContactMonitor.registerContentObservers();
    }
  }

  public void createNotifications()
  {
    // The trackers are made before the controller, so by the time its onCreate runs with this
    // context, the tracker getters no longer return null.
    mNewTracker = new NewMessageNotificationTracker(this);
    mMissedTracker = new MissedCallNotificationTracker(this);
    mOngoingTracker = new OngoingNotificationTracker(this);
    mNotificationController = new NotificationController();
    mNotificationController.onCreate(this);
  }

  public SipManager createSipManager()
  {
    mSipManager = new SipManager(this);
    return mSipManager;
  }

  public void destroyContactMonitor()
  {
    // Nulling the field makes a second call do nothing.
    if (mContactMonitor != null)
    {
      mContactMonitor.onDestroy();
      mContactMonitor = null;
    }
  }

  public void destroyIMProcessor()
  {
    // The next getIMProcessor makes a fresh processor.
    mIMProcessor = null;
  }

  @Override
  public BluetoothManager getBluetoothManager()
  {
    if (mBluetoothManager == null)
    {
      mBluetoothManager = new BluetoothManager(this);
    }
    return mBluetoothManager;
  }

  public MailboxDBAdapter getDb()
  {
    return mDb;
  }

  /**
   * HandlerThread.getLooper returns null once the thread has ended after onDestroy.
   */
  public Looper getImLooper()
  {
    return mImThread.getLooper();
  }

  /**
   * @return the IM processor, made on first use (again after destroyIMProcessor)
   */
  public IMProcessor getIMProcessor()
  {
    if (mIMProcessor == null)
    {
      mIMProcessor = new IMProcessor(this);
    }
    return mIMProcessor;
  }

  public MailboxManager getMailboxManager()
  {
    return mMailboxManager;
  }

  public AbstractNotificationTracker getMissedNotificationTracker()
  {
    return mMissedTracker;
  }

  public AbstractNotificationTracker getNewNotificationTracker()
  {
    return mNewTracker;
  }

  /**
   * @return the notification controller, or null before createNotifications
   */
  public NotificationController getNotificationController()
  {
    return mNotificationController;
  }

  public AbstractNotificationTracker getOngoingNotificationTracker()
  {
    return mOngoingTracker;
  }

  @Override
  public PJSUA getPJSUA()
  {
    if (mPjsua == null)
    {
      // Made on the first call and kept until onDestroy drops it.
      mPjsua = new PJSUA(this);
    }
    return mPjsua;
  }

  public Looper getSipLooper()
  {
    return mSipThread.getLooper();
  }

  /**
   * @return the SIP manager, or null until createSipManager
   */
  @Override
  public SipManager getSipManager()
  {
    return mSipManager;
  }

  @Override
  public SipStatusNotify getSipStatusNotify()
  {
    if (mSipStatusNotify == null)
    {
      mSipStatusNotify = new SipStatusNotify(this);
    }
    return mSipStatusNotify;
  }

  @Override
  public SipStore getSipStore()
  {
    if (mSipStore == null)
    {
      // The store from SipStore.getInstance is kept here after the first call.
      mSipStore = SipStore.getInstance(this);
    }
    return mSipStore;
  }

  @Override
  public ToastDisplayer newToastDisplayer()
  {
    // A new displayer on every call.
    return new ToastDisplayer(this);
  }

  /**
   * Stops the notifications and the SIP and IM loopers and drops what this context made.
   */
  public void onDestroy()
  {
    // The trackers are set together with the controller in createNotifications, so this check
    // covers them too.
    if (mNotificationController != null)
    {
      // An evaluation still running finds it is no longer its tracker's and posts nothing.
      mNewTracker.setEvaluationTask(null);
      mMissedTracker.setEvaluationTask(null);
      mOngoingTracker.setEvaluationTask(null);
      mNotificationController.onDestroy();
      mNotificationController = null;
    }
    if (mSipManager != null)
    {
      // Copied to a final local because the field is nulled below before the posted task runs.
      final SipManager sipManager = mSipManager;
      // The teardown runs on the SIP thread rather than the caller's thread.
      new Handler(getSipLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          sipManager.onDestroy();
        }
      });
    }
    // quitSafely still runs messages already queued, including the SIP manager's teardown posted
    // just above, and then ends the thread.
    mSipThread.quitSafely();
    mImThread.quitSafely();
    // After this, getSipManager returns null again, as it does before createSipManager.
    mSipManager = null;
    mIMProcessor = null;
    mPjsua = null;
  }

  public void registerContactsContentObservers()
  {
    // Needs createContactMonitor to have run first; mContactMonitor is null before that call and
    // after destroyContactMonitor.
    mContactMonitor.registerContentObservers();
  }
}
