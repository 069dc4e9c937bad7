package com.cysadex.engine.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;

/**
 * Shows the call and registration state in the notification bar: while calls can't be made
 * (registration inactive) or while a call is in progress.
 */
public class CallStateNotifier
{
  private static final Logger sLog = new Logger(CallStateNotifier.class);

  private final EngineContext mContext;
  private final NotificationManager mNotificationManager;

  private RegistrationState mRegistrationState;
  private int mCallState = -1;
  /** The status text of the last CALL_STATUS intent, if any. */
  private String mCallStatus;

  public CallStateNotifier(EngineContext context)
  {
    mContext = context;
    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public synchronized void clear()
  {
    mRegistrationState = null;
    mCallState = -1;
    mCallStatus = null;
    mNotificationManager.cancel(getId().ordinal());
  }

  /**
   * A CALL_STATUS intent: its status text is shown while the notification is up.
   */
  public synchronized void evaluate(Intent intent)
  {
    mCallStatus = intent.getStringExtra(Constants.EXTRA_CALL_STATUS);
    update();
  }

  public NotificationID getId()
  {
    return NotificationID.CALL_STATE;
  }

  public synchronized void registrationStateChange(RegistrationState state)
  {
    mRegistrationState = state;
    update();
  }

  public synchronized void softphoneCallStateChange(int callState)
  {
    mCallState = callState;
    update();
  }

  private void update()
  {
    // CALLING to CONFIRMED are calls in progress
    boolean inCall = mCallState >= Constants.CALL_STATE_CALLING && mCallState <= Constants.CALL_STATE_CONFIRMED;
    boolean unregistered = null != mRegistrationState && mRegistrationState.needsNotify();
    if (!inCall && !unregistered)
    {
      mNotificationManager.cancel(getId().ordinal());
      return;
    }

    RegistrationState state = (null == mRegistrationState) ? RegistrationState.ACTIVE : mRegistrationState;
    String title = state.getNotificationTitle(mContext);
    String body;
    if (inCall)
    {
      body = mContext.getString(Constants.CALL_STATE_INCOMING == mCallState ? R.string.call_state_ringing
                                                                             : R.string.call_state_in_call);
    }
    else
    {
      body = (null != mCallStatus) ? mCallStatus : state.getNotificationBody(mContext);
    }
    sLog.debug("Call state notification: ", title, " ", body);

    // The state is not a mailbox's: the intent opens the app with no mailbox (-1)
    Notification note = MailboxSticky.buildNotification(mContext, NotificationChannelManager.CALL_CHANNEL, body, title, title,
                                                        state.getIcon(), inCall,
                                                        MailboxSticky.buildIntent(mContext, -1),
                                                        null, -1);
    mNotificationManager.notify(getId().ordinal(), note);
  }
}
