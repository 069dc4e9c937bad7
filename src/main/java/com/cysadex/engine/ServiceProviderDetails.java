package com.cysadex.engine;

import java.io.Serializable;

/**
 * One service provider of the CDAP service provider list.
 */
public class ServiceProviderDetails implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String mId;
  private final String mName;

  public ServiceProviderDetails(String id, String name)
  {
    mId = id;
    mName = name;
  }

  /** The id stored as the service provider id (Constants.PREF_SERVICE_PROVIDER_ID). */
  public String getId()
  {
    return mId;
  }

  public String getName()
  {
    return mName;
  }

  /** The name, as a list of providers shows it. */
  @Override
  public String toString()
  {
    return mName;
  }
}
