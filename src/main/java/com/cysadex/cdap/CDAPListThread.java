package com.cysadex.cdap;

import android.content.Context;

import com.cysadex.common.io.GzipHttpClientFactory;

/**
 * Fetches the list of service providers from the CDAP server on its own thread and broadcasts it.
 */
public class CDAPListThread extends CDAPThread
{
  public CDAPListThread(Context context,
                        GzipHttpClientFactory gzipHttpClientFactory,
                        CDAPURL cdapUrl)
  {
    mContext = context;
    mGzipHttpClientFactory = gzipHttpClientFactory;
    mCdapUrlInterface = cdapUrl;
  }

  @Override
  public void run()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
