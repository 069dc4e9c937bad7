package com.cysadex.engine.notifications;

import android.content.Intent;

import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.engine.EngineContext;

/**
 * Shows the call and registration state in the notification bar.
 */
public class CallStateNotifier
{
  public CallStateNotifier(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void clear()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void evaluate(Intent intent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public NotificationID getId()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void registrationStateChange(RegistrationState state)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void softphoneCallStateChange(int callState)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
