package com.cysadex.calljump;

import java.io.Serializable;

/**
 * The status of a call that can be pulled to this device (call jump), passed to the call pull
 * screen as an intent extra: who the call is with, and the number that pulls it here.
 */
public class CallStatus implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String mRemoteParty;
  private final String mPullNumber;

  public CallStatus(String remoteParty, String pullNumber)
  {
    mRemoteParty = remoteParty;
    mPullNumber = pullNumber;
  }

  public String getRemoteParty()
  {
    return mRemoteParty;
  }

  public String getPullNumber()
  {
    return mPullNumber;
  }
}
