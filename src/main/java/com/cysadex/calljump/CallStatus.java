package com.cysadex.calljump;

import java.io.Serializable;

/**
 * The status of a call that can be pulled to this device (call jump), passed to the call pull
 * screen as an intent extra.
 */
public class CallStatus implements Serializable
{
  private static final long serialVersionUID = 1L;
}
