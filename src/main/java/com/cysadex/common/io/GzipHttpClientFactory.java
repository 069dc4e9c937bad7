package com.cysadex.common.io;

import org.apache.http.client.HttpClient;

/**
 * Creates HTTP clients that accept gzip-compressed responses.
 */
public class GzipHttpClientFactory
{
  public HttpClient createHttpClient()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
