package com.cysadex.cdap;

/**
 * Error reported by the CDAP server (an error status or an error in its response).
 */
public class CDAPException extends Exception
{
  public CDAPException(String message)
  {
    super(message);
  }
}
