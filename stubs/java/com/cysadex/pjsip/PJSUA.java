// Stand-in for the native PJSIP engine (pjsua): the JNI library is not to be had, so this class
// takes its place in the app.
package com.cysadex.pjsip;

import android.content.Context;
import android.location.Location;

/**
 * The SIP engine: registration, calls and tones.
 */
public class PJSUA
{
  /**
   * Made by EngineContext.getPJSUA on first use.
   */
  public PJSUA(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  private static final String[] CALL_STATE_NAMES =
  {
    "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED"
  };

  /**
   * @return the PJSIP name of a call state, e.g. 6 gives "DISCONNECTED"
   */
  public static String callStateToString(int state)
  {
    if (state >= 0 && state < CALL_STATE_NAMES.length)
    {
      return CALL_STATE_NAMES[state];
    }
    return "UNKNOWN(" + state + ")";
  }

  /**
   * @return whether a VoIP call is in progress
   */
  public static boolean isActiveCall()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Re-reads the configuration (SMS over SIP); a re-register follows.
   */
  public void configure()
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Starts an outgoing call.
   *
   * @param callIdOut receives the call ID
   * @param idUriOut receives the SIP call ID
   * @return 0 on success, 70010 when no call slot is free
   */
  public int makeCall(String uri, Object options, int[] callIdOut, String[] idUriOut,
                      Location location)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return 0 on success
   */
  public int answerCall(int callId, Object options)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Sends a response with the given SIP status (e.g. 180) without answering.
   */
  public void answerCallWrapper(int callId, int sipStatus, Object options)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getRemoteUri(int callId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void hangupCall(int callId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void patchCall(int callId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void rejectCallAsBusy(int callId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void rejectCallNotAcceptable(int callId)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void setVideoAllowed(int callId, boolean allowed)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * Generator of the country's ringback tone.
   */
  public static class PjsTonegen
  {
    /**
     * @return a generator for the country calling code, or null when none can be made
     */
    public static PjsTonegen createPjsTonegen(int countryCode)
    {
      throw new UnsupportedOperationException("GAP");
    }

    public void startTone(int tone)
    {
      throw new UnsupportedOperationException("GAP");
    }

    public void stopTone()
    {
      throw new UnsupportedOperationException("GAP");
    }

    public void destroy()
    {
      throw new UnsupportedOperationException("GAP");
    }
  }
}
