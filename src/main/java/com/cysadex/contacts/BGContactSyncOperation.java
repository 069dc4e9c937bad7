package com.cysadex.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.frontend.IMHelper;

/**
 * Class holding the information needed to sync a mailbox's BG line contacts
 * with the device. This doesn't actually do the sync - that's
 * done in the service.
 */
public class BGContactSyncOperation extends ContactSyncOperation
{
    private static final Logger sLog = new Logger(BGContactSyncOperation.class);

    // Source ID of the BG lines group.
    public static final String BG_LINE_GROUP = "bglines";
    private final EngineContext mContext;

    // Whether to add BG contacts as IM contacts
    private final boolean mIncludeInRoster;

    // Accession uses the CommPortalPhoneNumberUtil library for normalising
    // phone numbers
    private final CommPortalPhoneNumberUtil mFormatter;

    public BGContactSyncOperation(EngineContext context,
                                  Contact[] contacts,
                                  String accountName)
    {
        // The BG lines group is created hidden, unlike the visible CP contacts group.
        super(R.string.contacts_bg_line,
              BG_LINE_GROUP,
              false,
              contacts,
              accountName);
        mContext = context;

        // This is read once here, so a later change to the setting does not affect this operation.
        mIncludeInRoster = IMHelper.includeBGContactsInIMRoster(mContext);
        mFormatter = CommPortalPhoneNumberUtil.getInstance(mContext);
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    // We exclude the user's main line from BG lines in the address book, even
    // though they're included in the database.
    boolean excludeContact(Contact contact)
    {
        // Compare the normalised work number with the mailbox number.
        final String number = contact.getWorkPhone();
        // The account name must be held in the same normalised form for the match to succeed.
        final String normalisedNumber =
                             mFormatter.formatNumberToSendToCommPortal(number);
        return mMailboxNumber.equals(normalisedNumber);
    }

    // If the feature is enabled, we add the line as an IM contact.
    void maybeAddToImRoster(Contact contact)
    {
        if (mIncludeInRoster)
        {
            // The JID is the normalised work number.
            final String workNumber = contact.getWorkPhone();
            final String jid =
                 mFormatter.formatNumberToSendToCommPortal(workNumber);

            sLog.info("Ensuring ", jid, " is an IM contact ",
                      contact.getFamilyName(), ", ",
                      contact.getGivenName(), " : ",
                      contact.getFullName());

            // With a null handler, onReceiveResult runs on whichever thread sends the result.
            ResultReceiver callback = new ResultReceiver(null)
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle result)
                {
                    // resultCode must be a valid ChatConnectionResult ordinal; any other value
                    // throws here.
                    ChatConnectionResult res =
                                ChatConnectionResult.values()[resultCode];
                    if (!res.isSuccess())
                    {
                        sLog.warn("Failed to add contact ", jid, " to roster ",
                                  res);
                    }
                }
            };


            // The roster add is asynchronous. Its outcome is only logged, and only when it fails.
            mContext.startService(new Intent(mContext,
                                             AccessionService.class)
                         .setAction("com.cysadex.cp.centraloffice.im.action.ADD_TO_ROSTER")
                         .putExtra("receiver", callback)
                         .putExtra("remote jid", jid)
                         .putExtra("nickname",
                                   contact.getFullName()));
        }
    }

    @Override
    String[] getSelectionArgs()
    {
        return new String[] { "BGLine" };
    }

    @Override
    Contact createContact(Long rawContactId, String sourceId, Cursor c)
    {
        // The source ID is not used for BG contacts.
        return new BGContact(rawContactId, c);
    }

    @Override
    String getSelection()
    {
        // Paired with getSelectionArgs, this selects rows whose sync1 column equals "BGLine".
        return "sync1 = ?";
    }
}
