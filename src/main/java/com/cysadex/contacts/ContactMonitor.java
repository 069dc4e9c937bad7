package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.Logger;
import com.cysadex.engine.EngineContext;

/**
 * This class is responsible for monitoring for changes to contacts on the
 * device, and then broadcasting intents to be handled by other parts of the
 * app.
 */
public class ContactMonitor
{
    private static final Logger sLog =
                                new Logger(ContactMonitor.class);

    // A ContentObserver which is notified when the contact list changes.
    private final ContactsContentObserver mObserver;
    private EngineContext mContext;
    private final Handler mHandler;


    /**
     * new Handler binds to the calling thread's Looper, so this must be constructed on a thread
     * that has one. Change callbacks then run on that thread.
     */
    public ContactMonitor()
    {
        // The handler must exist before the observer that uses it.
        mHandler  = new Handler();
        mObserver = new ContactsContentObserver();
    }

    // Stores the context used for registering observers and broadcasting.
    public void onCreate(EngineContext context)
    {
        // This must be called before registerContentObservers, which uses this context.
        mContext = context;
    }

    // Called to register the content observers with the content resolver.
    public void registerContentObservers()
    {
        sLog.info("registerContentObservers");

        ContentResolver cr = mContext.getContentResolver();
        // Passing true also reports changes to URIs below the contacts URI.
        cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);

        // Also monitor the BG contacts URI so that changes there are
        // rebroadcast in our own app.
        cr.registerContentObserver(ContactsProvider.BG_CONTACTS_URI,
                                   true,
                                   mObserver);
    }

    // Called to unregister the content observer.
    public void onDestroy()
    {
        ContentResolver cr = mContext.getContentResolver();
        cr.unregisterContentObserver(mObserver);

        // After this the monitor needs onCreate again before it can register observers.
        mContext = null;
    }

    // Broadcasts that the contacts have changed, so that the app can update
    // the UI for contacts on the device.
    private void sendBroadcast()
    {
        LocalBroadcastManager broadcastManager =
                    LocalBroadcastManager.getInstance(mContext);
        Intent broadcast = new Intent("com.cysadex.cp.centraloffice.CONTACTS_CHANGED");
        broadcastManager.sendBroadcast(broadcast);
    }

    // Used to monitor contact notifications.
    class ContactsContentObserver extends ContentObserver
    {

        public ContactsContentObserver()
        {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
           // The older callback forwards with a null URI so both versions share one path.
           onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            // This will be called when anyone (including us) changes the
            // entries in the contacts db, e.g. through an account's sync
            // adapter or through an application directly calling
            // ContentResolver#insert (i.e. not just for our own sources).
            sLog.debug("Contact change notification: ", uri);
            super.onChange(selfChange);
            sendBroadcast();
            // Every change, including ones this app makes, clears the contact caches as well as
            // sending the local broadcast.
            ContactUtils.clearCaches();
        }
    }

}
