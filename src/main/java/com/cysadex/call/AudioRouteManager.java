package com.cysadex.call;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the audio system (AudioManager) into the in-call mode and routes call audio.
 */
public class AudioRouteManager
{
  private static AudioRouteManager sInstance;

  private final AudioManager mAudioManager;

  private AudioRouteManager(Context context)
  {
    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public static synchronized AudioRouteManager getAudioRouteManager(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new AudioRouteManager(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * Switches the audio system to in-call mode; called once per connected period.
   */
  public void requestInCallAudioMode()
  {
    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
  }
}
