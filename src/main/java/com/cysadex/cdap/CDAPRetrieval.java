package com.cysadex.cdap;

import android.content.Context;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.io.GzipHttpClientFactory;

import java.util.Date;

/**
 * Retrieval mechanisms for CDAP, where service provider branding and
 * configuration is stored.
 */
public class CDAPRetrieval {
    private static final Logger sLog = new Logger(CDAPRetrieval.class);
    /**
     * getInstance always goes through this factory. The constructor is protected, so a factory
     * subclass can return a CDAPRetrieval subclass.
     */
    public static final CDAPRetrievalFactory sFactory = new CDAPRetrievalFactory();

    /** The length of time before we will force another check for CDAP branding */
    private static final long UPDATE_FREQUENCY = 172800000l; // 2 days

    private final Context mContext;

    protected CDAPRetrieval(Context context) {
        mContext = context;
    }

    /**
     * A new instance is created on every call, so nothing is shared between callers.
     */
    public static CDAPRetrieval getInstance(Context context) {
        return sFactory.getInstance(context);
    }

    /**
     * Starts the fetch on its own thread and returns without waiting for it.
     */
    public void retrieveServiceProviderList() {
        sLog.info("Starting CDAPListThread");

        new CDAPListThread(mContext,
                           new GzipHttpClientFactory(),
                           new CDAPURL(mContext)).start();
    }

    /**
     * Starts a CDAPBrandingThread, which tells listener of an invalid service provider id and
     * sends a CdapRequestComplete broadcast, when a service provider id is stored and then when
     * not yet logged in or when UPDATE_FREQUENCY has passed since the last update. Otherwise
     * nothing is started: without a stored id CDAP is not used.
     */
    public void retrieveServiceProviderBranding(CDAPResultListener listener) {
        if (!Constants.contains(mContext, "com.cysadex.cp.centraloffice.ServiceProviderID")) {
            sLog.debug("No stored service provider - not using CDAP");
            return;
        }
        long lastUpdateTime = Constants.getLong(mContext,
                          "com.cysadex.cp.centraloffice.LastCDAPUpdateTime",
                          0L);
        long now = new Date().getTime();
        boolean hasLoggedIn = Constants.getBoolean(mContext, "com.cysadex.cp.centraloffice.HasLoggedIn", false);

        if (!hasLoggedIn || now - lastUpdateTime > UPDATE_FREQUENCY) {
            new CDAPBrandingThread(mContext, new GzipHttpClientFactory(), new CDAPURL(mContext), listener).start();
            return;
        }
        sLog.debug("Didn't get CDAP branding - not enough time has passed ",
                   "since the last time we got it.");
    }

    /**
     * Factory for CDAPRetrieval instances.
     */
    public static class CDAPRetrievalFactory {
        /**
         * Return an instance of CDAPRetrieval.
         */
        protected CDAPRetrieval getInstance(Context context) {
            return new CDAPRetrieval(context);
        }
    }
}
