/*
 * Shared base for threads that fetch data from the CDAP server and report back over a local
 * broadcast. A subclass must assign the three protected fields before starting. Its run() then
 * calls fetchData to get a response body, maps any exception to a result with handleException, and
 * ends with broadcastResult. The branding thread passes a null list, so only its result code is
 * sent.
 */
package com.cysadex.cdap;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.Logger;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.engine.ServiceProviderDetails;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Superclass for CDAP threads responsible for getting data from the CDAP
 * server.
 */
public abstract class CDAPThread extends Thread {
    private static final Logger sLog = new Logger(CDAPThread.class);

    /**
     * These fields are never set here, so they stay null until a subclass constructor assigns
     * them; broadcastResult needs mContext.
     */
    protected Context mContext;
    protected GzipHttpClientFactory mGzipHttpClientFactory;
    protected CDAPURLInterface mCdapUrlInterface;

    /**
     * Only the ordinal of these constants is broadcast, so reordering or inserting constants
     * changes the number that receivers see.
     */
    public enum CDAPResults {
        CDAP_LIST_SUCCESS,
        CDAP_BRANDING_SUCCESS,
        CDAP_CONNECTION_ERROR,
        CDAP_JSON_ERROR,
        CDAP_SERVER_ERROR,
        CDAP_DISK_WRITE_ERROR,
        CDAP_UNEXPECTED_ERROR
    }

    protected String fetchData(String url, GzipHttpClientFactory gzipHttpClientFactory)
            throws JSONException, IOException, CDAPException {
        sLog.debug("fetchData");
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpClient = gzipHttpClientFactory.createHttpClient();
        // Every fetch's client is shut down, which also releases its connection.
        try {
            HttpResponse response = httpClient.execute(httpGet);
            sLog.debug("Execute returned from ", httpGet.getURI());

            int httpResponseCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, even another 2xx, becomes a CDAPException, which
            // handleException maps to CDAP_SERVER_ERROR.
            if (httpResponseCode != HttpStatus.SC_OK) {
                throw new CDAPException("Server returned error response " + httpResponseCode);
            }

            // The body is read fully into a string here, before the finally block shuts down the
            // connection manager, which closes the connection it comes from.
            return EntityUtils.toString(response.getEntity());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    protected CDAPResults handleException(Exception e) {
        // If we have had an exception, handle it appropriately
        CDAPResults result;

        // The instanceof checks run in this order, so an exception that matches more than one type
        // gets the first result that fits.
        if (e instanceof IOException) {
            sLog.warn("Connection error attempting to connect to CDAP server");
            result = CDAPResults.CDAP_CONNECTION_ERROR;
        }
        else if (e instanceof JSONException) {
            sLog.exception("JSONException in data from CDAP server", e);
            result = CDAPResults.CDAP_JSON_ERROR;
        }
        else if (e instanceof CDAPException) {
            sLog.error("CDAP server error");
            result = CDAPResults.CDAP_SERVER_ERROR;
        }
        else {
            sLog.exception("Unexpected exception getting CDAP config", e);
            result = CDAPResults.CDAP_UNEXPECTED_ERROR;
        }

        return result;
    }

    protected void broadcastResult(
            CDAPResults result,
            HashMap<String, ServiceProviderDetails> spList) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("com.cysadex.cp.centraloffice.CdapRequestComplete");
        intent.putExtra("com.cysadex.cp.centraloffice.CdapResult", result.ordinal());
        // When the list is null the extra is left out, so receivers must handle its absence.
        if (spList != null) {
            intent.putExtra("com.cysadex.cp.centraloffice.CdapList", spList);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
