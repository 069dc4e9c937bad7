package com.cysadex.engine;

import android.content.Context;
import android.content.ContextWrapper;

import com.cysadex.call.SipManager;
import com.cysadex.call.SipStatusNotify;
import com.cysadex.call.SipStore;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.pjsip.PJSUA;

/**
 * The engine's context as the call code sees it: a Context that also hands out the SIP parts.
 */
public abstract class EngineContextInterface extends ContextWrapper
{
  public EngineContextInterface(Context base)
  {
    super(base);
  }

  public abstract BluetoothManager getBluetoothManager();

  public abstract PJSUA getPJSUA();

  public abstract SipManager getSipManager();

  public abstract SipStatusNotify getSipStatusNotify();

  public abstract SipStore getSipStore();

  public abstract ToastDisplayer newToastDisplayer();
}
