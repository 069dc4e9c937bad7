package com.cysadex.cdap;

import android.content.Context;

import com.cysadex.common.Logger;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.engine.ServiceProviderDetails;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the list of service providers from the CDAP server on its own thread and broadcasts it.
 */
public class CDAPListThread extends CDAPThread
{
  private static final Logger sLog = new Logger(CDAPListThread.class);

  public CDAPListThread(Context context,
                        GzipHttpClientFactory gzipHttpClientFactory,
                        CDAPURL cdapUrl)
  {
    mContext = context;
    mGzipHttpClientFactory = gzipHttpClientFactory;
    mCdapUrlInterface = cdapUrl;
  }

  /**
   * The list is a JSON array of objects with "id" and "name"; it is broadcast keyed by id.
   */
  @Override
  public void run()
  {
    HashMap<String, ServiceProviderDetails> spList = null;
    CDAPResults result;

    try
    {
      JSONArray providers = new JSONArray(
          fetchData(mCdapUrlInterface.getCDAPUrl("list"), mGzipHttpClientFactory));
      spList = new HashMap<String, ServiceProviderDetails>();

      for (int i = 0; i < providers.length(); i++)
      {
        JSONObject provider = providers.getJSONObject(i);
        String id = provider.getString("id");
        spList.put(id, new ServiceProviderDetails(id, provider.getString("name")));
      }

      sLog.info("Got ", spList.size(), " service providers from CDAP");
      result = CDAPResults.CDAP_LIST_SUCCESS;
    }
    catch (Exception e)
    {
      spList = null;
      result = handleException(e);
    }

    broadcastResult(result, spList);
  }
}
