package com.cysadex.vm.exceptions;

/**
 * A checked failure of an account operation (e.g. the mailbox or its class of service is not
 * available).
 */
public class AccountException extends Exception
{
  private static final long serialVersionUID = 1L;

  public AccountException(String message)
  {
    super(message);
  }
}
