package com.cysadex.call;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the audio system (AudioManager) into the in-call mode and routes call audio.
 */
public class AudioRouteManager
{
  private final AudioManager mAudioManager;

  private AudioRouteManager(Context context)
  {
    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public static AudioRouteManager getAudioRouteManager(Context context)
  {
    return new AudioRouteManager(context);
  }

  /**
   * Switches the audio system to in-call mode; called once per connected period.
   */
  public void requestInCallAudioMode()
  {
    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
  }
}
