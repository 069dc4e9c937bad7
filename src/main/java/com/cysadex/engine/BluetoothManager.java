package com.cysadex.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.cysadex.common.Logger;

/**
 * The engine's view of Bluetooth audio hardware, logged when a call comes in.
 */
public class BluetoothManager
{
  private static final Logger sLog = new Logger(BluetoothManager.class);

  private final Context mContext;

  public BluetoothManager(Context context)
  {
    mContext = context;
  }

  /**
   * Logs whether the device has Bluetooth, whether it is on and whether a headset is connected.
   */
  public void logHardware()
  {
    android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager)
      mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null)
    {
      sLog.info("Bluetooth: none");
      return;
    }
    try
    {
      sLog.info("Bluetooth: ", adapter.isEnabled() ? "on" : "off", ", headset ",
                adapter.getProfileConnectionState(BluetoothProfile.HEADSET));
    }
    catch (SecurityException e)
    {
      sLog.info("Bluetooth: no permission to read its state");
    }
  }
}
