package com.cysadex.engine;

import java.io.Serializable;

/**
 * One service provider of the CDAP service provider list.
 */
public class ServiceProviderDetails implements Serializable
{
  private static final long serialVersionUID = 1L;
}
