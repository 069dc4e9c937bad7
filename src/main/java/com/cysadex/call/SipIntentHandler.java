/*
 * Routes each incoming intent to the SipManager method that matches its action string, running on
 * the SIP looper that the constructor hands to the base handler. The SipManager is fetched from
 * the shared EngineContext on every intent and is only rebuilt when the intent is a login or a
 * CommPortal username is still stored. Otherwise the intent is dropped. After that one guard, a
 * single chain of action comparisons picks exactly one handler. Actions that match nothing are
 * ignored after the opening log line.
 */
package com.cysadex.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.provider.Telephony;

import com.cysadex.common.IntentHandler;
import com.cysadex.common.Logger;
import com.cysadex.engine.EngineContext;

/**
 * Dispatches intents on the SIP Looper using the SipManager
 */
@SuppressLint("HandlerLeak")
public final class SipIntentHandler extends IntentHandler
{
  private static final Logger sLog = new Logger(SipIntentHandler.class);

  public SipIntentHandler(EngineContext context)
  {
    // Passing the context's SIP looper to the base class means every onHandleIntent call runs on
    // that looper's thread, one at a time.
    super(context.getSipLooper(), context);
  }

  @Override
  protected void onHandleIntent(Intent intent, int messageId)
  {
    String action = intent.getAction();
    sLog.info("Intent with action " , action);
    // This may be null when the SipManager has been torn down, for example after logout, so the
    // check below decides whether it may be recreated.
    SipManager sipMgr = mContext.getSipManager();

    if (sipMgr == null)
    {
      sLog.info("onHandleIntent: intent when SipManager destroyed: ", intent);

      // Recreate the SipManager on login, or if we still have a CommPortal user.
      if ("com.cysadex.cp.centraloffice.call.action.LOGGED_IN".equals(action) ||
          (mContext.getSipStore().getCPUsername() != null))
      {
        sLog.info("Creating a new SipManager");
        sipMgr = mContext.createSipManager();
      }
    }

    // This covers both an intent that was not allowed to recreate the manager and a recreation
    // that still left it null. Because this is the first branch of the chain, every later branch
    // can use sipMgr without a null check.
    if (sipMgr == null)
    {
      // Drop the intent
      sLog.warn("Throw away intent with action ", action,
                " since no SipManager");
    }
    else if ("com.cysadex.cp.centraloffice.call.action.CALL".equals(action))
    {
      sipMgr.makeCall(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.LOGGED_IN".equals(action))
    {
      sipMgr.onCommPortalLogin(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.GET_PPS_CONFIG".equals(action))
    {
      sLog.info("Intent to get PPS config");
      sipMgr.onGetPPSConfig();
    }
    else if ("com.cysadex.cp.centraloffice.call.action.REGISTER".equals(action))
    {
      sLog.info("Intent to Register");
      // The optional "registration_log" extra only adds a reason to the log. Registration is
      // requested with 0 whether or not the extra is present.
      String logMessage = intent.getStringExtra("registration_log");
      if (logMessage != null)
      {
        sLog.info("Register due to: ", logMessage);
      }
      sipMgr.onRegisterRequest(0);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.UNREGISTER".equals(action))
    {
      // Both unregister actions share one method. The flag is false here and true below, where PPS
      // data is also cleared.
      sipMgr.onUnregisterRequest(false);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.UNREGISTER_AND_CLEAR_PPS_DATA".equals(action))
    {
      sipMgr.onUnregisterRequest(true);
    }
    else if ("com.cysadex.cp.centraloffice.pjsip.action.INCOMING_CALL".equals(action))
    {
      sipMgr.onIncomingCall(intent);
    }
    else if ("com.cysadex.cp.centraloffice.pjsip.action.REG_STATE".equals(action))
    {
      sipMgr.onRegState(intent);
    }
    else if ("com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE".equals(action))
    {
      sipMgr.onCallState(intent);
    }
    else if ("com.cysadex.cp.centraloffice.pjsip.action.MEDIA_STATE".equals(action))
    {
      sipMgr.onMediaState(intent);
    }
    else if ("com.cysadex.cp.centraloffice.pjsip.action.TRANS_FAIL".equals(action))
    {
      sipMgr.onTransportFailed();
    }
    else if ("com.cysadex.cp.centraloffice.pjsip.action.TRANS_CONNECTED".equals(action))
    {
      sipMgr.onTransportConnected(intent);
    }
    else if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
    {
      sipMgr.onConnectivityChange(intent);
    }
    else if ("com.cysadex.cp.centraloffice.AccRemoved".equals(action))
    {
      sipMgr.onAccountRemoved(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.RETURN_TO_CALL".equals(action))
    {
      sLog.logUserClickedNotification(intent);
      sipMgr.onReturnToCall(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.MERGE_CALLS".equals(action))
    {
      sipMgr.onMergeCalls(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.ATTENDED_CALL_TRANSFER".equals(action))
    {
      sipMgr.onAttendedCallTransfer(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.MUTE".equals(action))
    {
      sipMgr.onMute(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.CHANGE_CAMERA".equals(action))
    {
      sipMgr.onChangeCamera(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.CALL_HOLD".equals(action))
    {
      sipMgr.onCallHold(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.HANGUP".equals(action))
    {
      sipMgr.onHangup(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.HANGUP_ALL_CALLS".equals(action))
    {
      sipMgr.onHangupAllCalls();
    }
    else if ("com.cysadex.cp.centraloffice.call.action.SWITCH_CALL".equals(action))
    {
      sipMgr.onSwitchToCall(intent);
    }
    else if (Intent.ACTION_USER_PRESENT.equals(action) || "com.cysadex.cp.centraloffice.call.action.KICK_REGISTER".equals(action))
    {
      sipMgr.onUserPresent();
    }
    else if ("com.cysadex.cp.centraloffice.call.action.USER_NOT_PRESENT".equals(action))
    {
      sipMgr.onUserNotPresent();
    }
    else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
    {
      sipMgr.onMediaButton(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.CONTINUE_POSTDIAL".equals(action))
    {
      sipMgr.onContinuePostDial(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.REJECT".equals(action))
    {
      sipMgr.onReject(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.RESOLVE_CALLS".equals(action))
    {
      sipMgr.onResolveCalls(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.BACKGROUND_CALL".equals(action))
    {
      sipMgr.onBackgroundCall(intent);
    }
    else if ("com.cysadex.cp.centraloffice.call.action.FOREGROUND_CALL".equals(action))
    {
      sipMgr.onForegroundCall(intent);
    }
    else if (Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED.equals(action) || "com.cysadex.cp.centraloffice.TOGGLE_SMS_SIP_CAPABILITY".equals(action))
    {
      // Either the system or the user has changed whether we should handle SMSs as SIP
      // messages. Reconfigure PJSUA so that it picks up this config change and re-register
      // with the server.
      mContext.getPJSUA().configure();
      sipMgr.onRegisterRequest(0);
    }
  }
}
