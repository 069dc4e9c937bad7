package com.cysadex.vm.exceptions;

/**
 * Thrown when an activity is started without an extra it requires.
 */
public class MissingExtraException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public MissingExtraException(String extraName)
  {
    super("Missing mandatory extra: " + extraName);
  }
}
