package com.cysadex.call;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.global.App;
import com.cysadex.pjsip.PPSData;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Runs on the SIP looper: registers through PJSUA with the SipStore/PPS settings and hands every
 * call action to the call manager.
 */
public class SipManager
{
  private static final Logger sLog = new Logger(SipManager.class);

  /** The REGISTER expiry asked for, in seconds, as sign-in gives none. */
  private static final int REGISTER_TIMEOUT = 3600;

  /** How long after a transport failure registering is tried again, in ms. */
  private static final int REREGISTER_DELAY = 30000;

  private final EngineContext mContext;
  private final SipStore mStore;
  private final Handler mHandler;
  private CallManager mCallManager;
  private PhoneStateListener mCellCallListener;
  private PowerManager.WakeLock mCallWakeLock;
  private boolean mRegistered;
  /** The call event of the last network loss during calls, until the network is back. */
  private CallEvent mNetworkLostEvent;

  private final Runnable mRegisterRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      register();
    }
  };

  /**
   * The call manager is made on the SIP looper, here when that is the caller's thread, else as
   * the looper's next message.
   */
  public SipManager(EngineContext context)
  {
    mContext = context;
    mStore = context.getSipStore();
    mHandler = new Handler(context.getSipLooper());
    if (Looper.myLooper() == context.getSipLooper())
    {
      onSipLooper();
    }
    else
    {
      mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          onSipLooper();
        }
      });
    }
  }

  private void onSipLooper()
  {
    mCallManager = new CallManager(mContext, mHandler);

    // A mobile call holds the VoIP calls while it is off hook and gives them back when it ends.
    mCellCallListener = new PhoneStateListener()
    {
      @Override
      public void onCallStateChanged(int state, String phoneNumber)
      {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK)
        {
          mCallManager.onActiveCellCall();
        }
        else if (state == TelephonyManager.CALL_STATE_IDLE)
        {
          mCallManager.onInactiveCellCall();
        }
      }
    };
    ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
      .listen(mCellCallListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  CallManager getCallManager()
  {
    return mCallManager;
  }

  /**
   * Releases the call manager and what it listens to; the engine context is going.
   */
  public void onDestroy()
  {
    mHandler.removeCallbacks(mRegisterRunnable);
    if (mCellCallListener != null)
    {
      ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
        .listen(mCellCallListener, PhoneStateListener.LISTEN_NONE);
    }
    if (mCallManager != null)
    {
      mCallManager.onDestroy();
    }
    exitCall();
  }

  /**
   * Called when the first call is tracked; pairs with exitCall(). Keeps the CPU awake during
   * calls.
   */
  public void enterCall()
  {
    if (mCallWakeLock == null)
    {
      PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
      mCallWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "centraloffice:call");
      mCallWakeLock.acquire();
    }
  }

  /**
   * Called when the last tracked call has gone: the wake lock and the in-call audio mode end.
   */
  public void exitCall()
  {
    if (mCallWakeLock != null)
    {
      mCallWakeLock.release();
      mCallWakeLock = null;
      ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
        .setMode(AudioManager.MODE_NORMAL);
    }
  }

  /**
   * @return whether this client registers as the line's own SIP user (the mailbox number), not as
   * a further device on it
   */
  public boolean isPrimary()
  {
    PPSData pps = mStore.getPPSData();
    return (pps == null) || (pps.mUserName != null && pps.mUserName.equals(mStore.getCPUsername()));
  }

  /**
   * @return whether the mailbox's SIP settings allow video on calls
   */
  public boolean isVideoAllowed()
  {
    PPSData pps = mStore.getPPSData();
    return pps != null && pps.mVideoAllowed;
  }

  public void makeCall(Intent intent)
  {
    mCallManager.makeCall(intent);
  }

  /**
   * The mailbox has signed in: its SIP settings are stored and registering starts.
   */
  public void onCommPortalLogin(Intent intent)
  {
    long mailboxId = intent.getLongExtra(Constants.EXTRA_MAILBOX_ID,
                                         Utils.getMailboxIdInSharedPrefs(mContext));
    sLog.info("CommPortal login of mailbox ", mailboxId);
    if (loadPPSData(mailboxId))
    {
      register();
    }
  }

  /**
   * Reads the SIP settings of the current mailbox again and registers with them.
   */
  public void onGetPPSConfig()
  {
    if (loadPPSData(Utils.getMailboxIdInSharedPrefs(mContext)))
    {
      register();
    }
  }

  /**
   * Stores the SIP settings that sign-in kept in the mailbox's record.
   *
   * @return whether the mailbox has SIP settings
   */
  private boolean loadPPSData(long mailboxId)
  {
    AccountManagementInterface accounts = App.getInstance().getAccountInterface();
    ContentValues mailbox = accounts.getMailboxData(mailboxId);
    try
    {
      if (mailbox == null || mailbox.getAsString("sip_user") == null ||
          !accounts.isVoipAllowed(mailboxId))
      {
        sLog.warn("No SIP service for mailbox ", mailboxId);
        return false;
      }
    }
    catch (AccountException e)
    {
      sLog.exception("No such mailbox: ", e);
      return false;
    }
    PPSData pps = new PPSData();
    pps.mUserName = mailbox.getAsString("sip_user");
    pps.mPassword = mailbox.getAsString("sip_password");
    pps.mDomain = mailbox.getAsString("sip_domain");
    pps.mProxy = mailbox.getAsString("sip_proxy");
    pps.mRegisterTimeout = REGISTER_TIMEOUT;
    pps.mVideoAllowed = "1".equals(mailbox.getAsString("sip_video"));
    mStore.setCPUsername(mailbox.getAsString("number"));
    mStore.setPPSData(pps);
    return true;
  }

  /**
   * @param delay ms to wait before registering, 0 to register now
   */
  public void onRegisterRequest(int delay)
  {
    mHandler.removeCallbacks(mRegisterRunnable);
    if (delay > 0)
    {
      mHandler.postDelayed(mRegisterRunnable, delay);
    }
    else
    {
      register();
    }
  }

  private void register()
  {
    PPSData pps = mStore.getPPSData();
    if (pps == null)
    {
      sLog.warn("No PPS data - cannot register");
      mContext.getSipStatusNotify().registerNotify(RegistrationStateListener.RegistrationState.INACTIVE);
      return;
    }
    mContext.getPJSUA().register(pps);
  }

  /**
   * @param clearPpsData false keeps the PPS data, true clears it
   */
  public void onUnregisterRequest(boolean clearPpsData)
  {
    mHandler.removeCallbacks(mRegisterRunnable);
    mContext.getPJSUA().unregister();
    if (clearPpsData)
    {
      mStore.clearPPSData();
    }
  }

  public void onAccountRemoved(Intent intent)
  {
    sLog.info("Account removed");
    mCallManager.hangupAllCalls();
    onUnregisterRequest(true);
    mStore.clear();
  }

  public void onRegState(Intent intent)
  {
    int code = intent.getIntExtra(Constants.EXTRA_REG_STATE, 0);
    mRegistered = intent.getBooleanExtra(Constants.EXTRA_REG_IS_REG, false) && code / 100 == 2;
    sLog.info("Registration state ", code, " registered ", mRegistered);
    mContext.getSipStatusNotify().registerNotify(mRegistered ?
                                                 RegistrationStateListener.RegistrationState.ACTIVE :
                                                 RegistrationStateListener.RegistrationState.INACTIVE);
  }

  public void onTransportFailed()
  {
    sLog.warn("SIP transport failed");
    SoftphoneStatusIntent.get().raiseTransportFailure(mContext,
                                                      Utils.getMailboxIdInSharedPrefs(mContext),
                                                      mStore.getCPUsername(), true);
    onRegisterRequest(REREGISTER_DELAY);
  }

  public void onTransportConnected(Intent intent)
  {
    sLog.info("SIP transport connected from ", intent.getStringExtra(Constants.EXTRA_LOCAL_ADDRESS));
    SoftphoneStatusIntent.get().raiseTransportFailure(mContext,
                                                      Utils.getMailboxIdInSharedPrefs(mContext),
                                                      mStore.getCPUsername(), false);
  }

  /**
   * Losing the network marks the calls; getting it back records the outage, renews the calls'
   * media and registers again.
   */
  public void onConnectivityChange(Intent intent)
  {
    boolean lost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    if (lost)
    {
      if (mNetworkLostEvent == null && mCallManager.isActiveCall())
      {
        mNetworkLostEvent =
          (intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1) ==
           ConnectivityManager.TYPE_WIFI) ? CallEvent.LOST_WIFI_CONNECTION :
                                            CallEvent.LOST_3G_CONNECTION;
        mCallManager.markAllCallsEventHit(mNetworkLostEvent, "Call network lost");
      }
    }
    else
    {
      if (mNetworkLostEvent != null)
      {
        mCallManager.cancelAllCallsEvent(mNetworkLostEvent);
        mNetworkLostEvent = null;
        mCallManager.patchAllCalls();
      }
      if (mStore.getPPSData() != null)
      {
        onRegisterRequest(0);
      }
    }
  }

  /**
   * The user is back (or asked for a register kick): register again unless registered.
   */
  public void onUserPresent()
  {
    if (!mRegistered && mStore.getPPSData() != null)
    {
      onRegisterRequest(0);
    }
  }

  public void onUserNotPresent()
  {
    sLog.debug("User not present");
  }

  public void onIncomingCall(Intent intent)
  {
    mCallManager.onIncomingCall(intent);
  }

  public void onCallState(Intent intent)
  {
    mCallManager.onCallState(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                             intent.getIntExtra(Constants.EXTRA_CALL_STATE, 0),
                             intent.getIntExtra(Constants.EXTRA_LAST_STATUS, 0),
                             -1,
                             intent.getExtras());
  }

  public void onMediaState(Intent intent)
  {
    mCallManager.onMediaState(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                              intent.getIntExtra(Constants.EXTRA_MEDIA_STATE, 0),
                              intent.getIntExtra(Constants.EXTRA_MEDIA_DIR, 0));
  }

  public void onReturnToCall(Intent intent)
  {
    mCallManager.updateCurrentCall(intent.getLongExtra(Constants.EXTRA_RETURN_TO_CALL,
                                                       CallManager.NO_CALL), true);
  }

  /**
   * Merges the call (CALL_ID) with the held call (HELD_CALL_ID).
   */
  public void onMergeCalls(Intent intent)
  {
    mCallManager.mergeCalls(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                            intent.getIntExtra(Constants.EXTRA_HELD_CALL_ID, CallManager.NO_CALL));
    mCallManager.updateCallNotifications();
  }

  /**
   * Transfers the call (CALL_ID) to the held call (HELD_CALL_ID).
   */
  public void onAttendedCallTransfer(Intent intent)
  {
    mCallManager.attendedCallTransfer(
      intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
      intent.getIntExtra(Constants.EXTRA_HELD_CALL_ID, CallManager.NO_CALL));
  }

  public void onMute(Intent intent)
  {
    mCallManager.setMute(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                         intent.getBooleanExtra(Constants.EXTRA_MUTE, false));
  }

  /**
   * The call's (CALL_ID) video is taken from the other camera.
   */
  public void onChangeCamera(Intent intent)
  {
    mContext.getPJSUA().changeCamera(intent.getIntExtra(Constants.EXTRA_CALL_ID,
                                                        CallManager.NO_CALL));
  }

  public void onCallHold(Intent intent)
  {
    mCallManager.setCallHold(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                             intent.getBooleanExtra(Constants.EXTRA_CALL_HOLD, false));
    mCallManager.updateCallNotifications();
  }

  public void onHangup(Intent intent)
  {
    mCallManager.hangup(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL));
  }

  public void onHangupAllCalls()
  {
    mCallManager.hangupAllCalls();
  }

  /**
   * Makes the call (CALL_ID) the current one, holding the others or, with DROP_OTHERS, hanging
   * them up.
   */
  public void onSwitchToCall(Intent intent)
  {
    mCallManager.switchToCall(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                              intent.getBooleanExtra(Constants.EXTRA_DROP_OTHERS, false));
  }

  public void onMediaButton(Intent intent)
  {
    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    if (event != null)
    {
      mCallManager.onMediaButton(event);
    }
  }

  public void onContinuePostDial(Intent intent)
  {
    mCallManager.onContinuePostDial(intent);
  }

  public void onReject(Intent intent)
  {
    mCallManager.reject(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL));
  }

  /**
   * Works out the call screen again, bringing a background call forward if no other is shown.
   */
  public void onResolveCalls(Intent intent)
  {
    mCallManager.updateCurrentCall(CallManager.NO_CALL, true);
  }

  public void onBackgroundCall(Intent intent)
  {
    mCallManager.backgroundCall(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                                true);
  }

  /**
   * Brings the call (CALL_ID) back from the background, holding the others.
   */
  public void onForegroundCall(Intent intent)
  {
    mCallManager.switchToCall(intent.getIntExtra(Constants.EXTRA_CALL_ID, CallManager.NO_CALL),
                              false);
  }
}
