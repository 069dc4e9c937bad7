package com.cysadex.call;

import android.content.Context;

/**
 * Puts the audio system (AudioManager) into the in-call mode and routes call audio.
 */
public class AudioRouteManager
{
  public static AudioRouteManager getAudioRouteManager(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Switches the audio system to in-call mode; called once per connected period.
   */
  public void requestInCallAudioMode()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
