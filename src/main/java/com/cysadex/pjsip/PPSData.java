package com.cysadex.pjsip;

/**
 * SIP settings from the provisioning (PPS) server.
 */
public class PPSData
{
  /** The SIP REGISTER expiry in seconds. */
  public int mRegisterTimeout;
}
