package com.cysadex.call.frontend;

/**
 * Decides which in-call buttons of InAudioCallActivity are offered for the current call.
 */
class ButtonsHelper
{
  public boolean isSwitchAllowed()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isVideoAllowed()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
