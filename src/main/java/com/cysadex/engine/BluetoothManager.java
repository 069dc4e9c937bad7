package com.cysadex.engine;

/**
 * The engine's view of Bluetooth audio hardware, logged when a call comes in.
 */
public class BluetoothManager
{
  public void logHardware()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
