package com.cysadex.cdap;

/**
 * Hears the outcome of a CDAP branding check.
 */
public interface CDAPResultListener
{
  /**
   * The CDAP server does not recognise the stored service provider id.
   */
  void notifyServiceProviderIdInvalid();
}
