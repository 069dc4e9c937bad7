package com.cysadex.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string parameters of an analytics event, kept in insertion order.
 */
public class AnalyticsParams
{
  private final Map<String, String> mParams = new LinkedHashMap<String, String>();

  public void add(String name, String value)
  {
    mParams.put(name, value);
  }

  public void put(String name, String value)
  {
    mParams.put(name, value);
  }

  @Override
  public String toString()
  {
    return mParams.toString();
  }
}
