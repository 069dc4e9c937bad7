package com.cysadex.cdap;

/**
 * Gives the CDAP server URL for a request type ("list", "poll", "branding").
 */
public interface CDAPURLInterface
{
  String getCDAPUrl(String requestType);
}
