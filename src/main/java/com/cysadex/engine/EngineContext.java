package com.cysadex.engine;

import android.content.Context;
import android.os.Looper;

import com.cysadex.call.SipManager;
import com.cysadex.call.SipStatusNotify;
import com.cysadex.call.SipStore;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.notifications.AbstractNotificationTracker;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.im.IMProcessor;
import com.cysadex.pjsip.PJSUA;

/**
 * The engine's context around AccessionService: owns the SIP and IM loopers, the SIP and IM
 * engines, the mailbox database and manager, the contact monitor and the notifications.
 */
public class EngineContext extends EngineContextInterface
{
  public EngineContext(Context base)
  {
    super(base);
    throw new UnsupportedOperationException("GAP");
  }

  public void createContactMonitor()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void createNotifications()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public SipManager createSipManager()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void destroyContactMonitor()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void destroyIMProcessor()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public BluetoothManager getBluetoothManager()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public MailboxDBAdapter getDb()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public Looper getImLooper()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public IMProcessor getIMProcessor()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public MailboxManager getMailboxManager()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public AbstractNotificationTracker getMissedNotificationTracker()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public AbstractNotificationTracker getNewNotificationTracker()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public NotificationController getNotificationController()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public AbstractNotificationTracker getOngoingNotificationTracker()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public PJSUA getPJSUA()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public Looper getSipLooper()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public SipManager getSipManager()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public SipStatusNotify getSipStatusNotify()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public SipStore getSipStore()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public ToastDisplayer newToastDisplayer()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void onDestroy()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void registerContactsContentObservers()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
