package com.cysadex.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.WorkRequestManager;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Sync operation for all CP contacts in a visible group. It is bounded by the server's contact
 * limit and tracks locally added contacts that are still pending.
 */
public class CPContactSyncOperation extends ContactSyncOperation
{
    private static final Logger sLog = new Logger(CPContactSyncOperation.class);
    // Data about the user and their mailbox.
    private final ContentValues mMailboxData;

    private final EngineContext mEngineContext;
    private final long mMailboxId;
    private final ContactCorrelator mContactCorrelator;
    private final Context mContext;

    private static final String ALL_CONTACTS = "allcontacts";

    public CPContactSyncOperation(EngineContext context,
                                  Contact[] contacts,
                                  long mailboxId,
                                  String accountName)
        throws AccountException
    {
        super(R.string.contacts,
              ALL_CONTACTS,
              true, // Group is visible
              contacts,
              accountName);
        mEngineContext = context;
        mContext = context;

        mMailboxId = mailboxId;

        // Get information about the user and their mailbox
        Cursor cursor = mEngineContext.getDb().getMailboxData(mailboxId);
        // The mailbox data is a snapshot taken here, so later database changes are not seen by
        // isServerFull.
        mMailboxData = DBUtils.cursorToContent(cursor);

        WorkRequestManager mgr = mEngineContext.getMailboxManager().
                                        findWorkRequestManager(mMailboxId);
        sLog.debug("Have work request manager");
        // The work request manager is used without a null check, so one must exist for this
        // mailbox.
        mContactCorrelator = mgr.getContactCorrelator();
    }

    /**
     * Instances built here have no contacts, mailbox data or correlator. isServerFull,
     * getPendingContact, completePendingContact and updateServer must not be called on them.
     */
    public CPContactSyncOperation(Context context, String accountName)
    {
        // Set up the object with default values.
        // This version does not assign a mContactCorrelator.
        super(R.string.contacts,
              ALL_CONTACTS,
              true,
              accountName);
        mContext = context;
        mEngineContext = null;
        mMailboxData = null;
        mContactCorrelator = null;
        mMailboxId = -1;
    }

    // Returns the context used by this service.
    public Context getContext()
    {
        return mContext;
    }

    // Checks we have not hit the limit in the address book set by the server.
    public boolean isServerFull()
    {
        // Requires the mailbox data to hold cos_max_num_contacts and mContacts to be set. Reaching
        // the limit already counts as full, e.g. 500 contacts against a limit of 500.
        sLog.debug("see if server is full");

        // Get the server limit from the account data
        int maxNumContacts =
                mMailboxData.getAsInteger("cos_max_num_contacts");

        // We are full if we have reached the server limit
        return (mContacts.length >= maxNumContacts);
    }

    // Get a contact from the list of contacts which have been locally added
    // (but such that the operation is not yet complete).
    Contact getPendingContact(Contact contact)
    {
        return mContactCorrelator.findMatchingContact(contact);
    }

    // Removes a pending contact from the contact correlator.
    void completePendingContact(Contact contact)
    {
        mContactCorrelator.removeContact(contact);
    }

    // Calls into the mailbox manager to poll for updates
    void updateServer()
    {
        mEngineContext.getMailboxManager().kick(mMailboxId,
                                                3072);
    }

    // Records in the settings store that a locally-added contact has been
    // deleted.
    void deletedLocalContact()
    {
        // This only sets the flag and nothing here clears it. apply writes it asynchronously.
        mContext.getSharedPreferences("com.cysadex.cp.centraloffice.ContactDeleted",
                                      Context.MODE_PRIVATE)
                .edit()
                .putBoolean("com.cysadex.cp.centraloffice.ContactDeleted", true)
                .apply();
    }

    // Creates a Contact from a passed-in raw contact ID and source ID and a cursor pointing to a
    // location of that contact in the db.
    Contact createContact(Long rawContactId, String sourceId, Cursor c)
    {
        return new CPContact(rawContactId, sourceId, c);
    }

    // We want all CP contacts which our app has added.
    @Override
    String getSelection()
    {
        // Picks rows with no sync1 value. BG lines carry "BGLine" in sync1, so they are left out.
        return "sync1 is null";
    }

    @Override
    String[] getSelectionArgs()
    {
        return null;
    }
}
