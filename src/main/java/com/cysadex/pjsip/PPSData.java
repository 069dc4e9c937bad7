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
  /** Whether VoIP calls may be taken over mobile data. */
  public boolean mCellVoipAllowed;
  public boolean mVideoAllowed;
  /** Whether this client is the line's primary device. */
  public boolean mPrimary;
}
