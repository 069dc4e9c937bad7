package com.cysadex.contacts;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.cp.centraloffice.R;

/**
 * Class holding the information needed to sync a given set of contacts
 * with the device. This doesn't actually do the sync - that's
 * done in the service.
 */
public abstract class ContactSyncOperation
{
    // List of the contacts that need to be added to the contacts database.
    protected final Contact[] mContacts;

    // Name for the group the contacts should be added to.
    protected final int mGroupTitle;
    /**
     * Source ID marking the group, e.g. "bglines" or "allcontacts" from the subclasses.
     */
    protected final String mGroupSourceId;

    // Whether the group should be visible when we create it.
    protected final boolean mIsGroupVisible;

    // The account name (i.e. phone number) associated with this sync operation.
    protected final String mMailboxNumber;

    /**
     * The array is stored as given, not copied, so later changes by the caller show through.
     */
    public ContactSyncOperation(int groupTitle,
                                String groupSourceId,
                                boolean isGroupVisible,
                                Contact[] contacts,
                                String mailboxNumber)
    {
        mGroupTitle = groupTitle;
        mGroupSourceId = groupSourceId;
        mIsGroupVisible = isGroupVisible;
        mContacts = contacts;
        mMailboxNumber = mailboxNumber;
    }

    public ContactSyncOperation(int groupTitle,
                                String groupSourceId,
                                boolean isGroupVisible,
                                String mailboxNumber)
    {
        // If we are not creating contacts, we don't need to have the list of
        // contacts, so can set that to null.
        mGroupTitle = groupTitle;
        mGroupSourceId = groupSourceId;
        mIsGroupVisible = isGroupVisible;
        // getContacts returns null for operations built with this constructor.
        mContacts = null;
        mMailboxNumber = mailboxNumber;
    }

    // Returns the context used by this service.
    abstract Context getContext();

    // Creates a Contact object from a passed-in id and cursor
    abstract Contact createContact(Long rawContactId,
                                   String sourceId,
                                   Cursor c);

    // Functions for helping select the correct contacts.
    abstract String getSelection();
    /**
     * This must match getSelection: one argument per ? in it, or null when it has none.
     */
    abstract String[] getSelectionArgs();

    // Accessor for returning the contacts in an operation
    Contact[] getContacts()
    {
        // This may be null for operations created without contacts.
        return mContacts;
    }

    // Accessor for returning the group title in an operation
    String getGroupTitle()
    {
        Context c = getContext();
        // The group title resource takes the brand name as its format argument.
        return c.getString(mGroupTitle, c.getString(R.string.BRAND_NAME));
    }

    // Accessor for returning the group sync ID in an operation
    String getGroupSourceId()
    {
        return mGroupSourceId;
    }

    // Accessor for returning whether the group is visible in an operation
    boolean isGroupVisible()
    {
        return mIsGroupVisible;
    }

    // Returns the account name that this sync is being done for.
    String getAccountName()
    {
        return mMailboxNumber;
    }

    // Not needed for BG contacts, so implemented by default to do nothing.
    void updateServer() {}
    void deletedLocalContact() {}
    void completePendingContact(Contact contact) {}

    // For BG contacts, contacts should only be added if they don't
    // match the user's mailbox number. For CP contacts, this isn't needed,
    // so we implement this by default to continue always.
    boolean excludeContact(Contact contact)
    {
        return false;
    }

    // Implemented by default not to do anything for the BG line contacts.
    // The CP contact list is limited by the number of contacts specified in
    // the server profile.
    boolean isServerFull()
    {
        return false;
    }

    // Not needed in BG contacts, so don't look for a pending contact.
    // In CP contacts, locally-added contacts that are still pending are
    // looked up.
    Contact getPendingContact(Contact contact)
    {
        // Null means no pending match was found.
        return null;
    }

    // Not needed in CP contacts, so implemented by default to do nothing.
    // BG contacts may be added to the IM roster.
    void maybeAddToImRoster(Contact contact) {}
}
