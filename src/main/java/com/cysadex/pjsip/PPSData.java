package com.cysadex.pjsip;

/**
 * SIP settings from the provisioning (PPS) server.
 */
public class PPSData
{
  /** The SIP user (authentication and address user part). */
  public String mUserName;
  public String mPassword;
  /** The SIP domain (registrar and the host part of dialled URIs). */
  public String mDomain;
  /** The outbound proxy, or null to send to the domain. */
  public String mProxy;
  /** The SIP REGISTER expiry in seconds. */
  public int mRegisterTimeout;
  /** Whether calls may carry video. */
  public boolean mVideoAllowed;
}
