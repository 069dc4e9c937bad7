package com.cysadex.common.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.vm.frontend.ForwardReplyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible for getting and handling the SMS applications on
 * the device, and for sending a text message via one of these apps.
 */
public class SMSHelper
{
    private static final Logger sLog = new Logger(SMSHelper.class);
    private final Context mContext;

    // Accession uses the CommPortalPhoneNumberUtil library for normalising
    // phone numbers and creating pretty versions to display to the user.
    private final CommPortalPhoneNumberUtil mFormatter;

    public SMSHelper(Context context)
    {
        mContext = context;
        mFormatter = CommPortalPhoneNumberUtil.getInstance(mContext);
    }

    // Queries the device to get a list of the apps which can handle an
    // SMS intent. If IM is providing the SMS functionality in this app, we
    // don't want to include external apps in this list, so we return an empty
    // list. If we're not using IM for this app, we get the list of SMS apps
    // installed on the device.
    public List<ResolveInfo> getSmsApplications(Intent smsIntent)
    {
        // This starts as an immutable empty list rather than null, so callers can always call
        // isEmpty.
        List<ResolveInfo> smsApps = Collections.emptyList();
        if (!IMHelper.isIntegratedSmsEnabled(mContext))
        {
            smsApps = mContext.getPackageManager()
                              .queryIntentActivities(smsIntent, 0);
        }
        return smsApps;
    }

    /**
     * Opens either the in-app IM conversation or an external SMS app, depending on whether
     * integrated SMS is enabled. A contactId of 0 means the number has no known contact.
     */
    public void sendSms(long contactId, String destination)
    {
        if (IMHelper.isIntegratedSmsEnabled(mContext))
        {
            // We're using Accession's IM as SMS client - open the IM view for
            // the SMS conversation
            sLog.user("Open IM conversation view to send SMS to ",
                                                               destination);
            ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>();
            recipients.add(IMRecipient.fromSms(null, destination, mFormatter));
            if (contactId != 0)
            {
                IMHelper.showConversationWithContact(mContext, contactId,
                                                            recipients, null);
            }
            else
            {
                // recipients holds exactly one entry here, so index 0 is the destination just
                // added.
                String id = IMHelper.conversationIdForSmsNumber(mContext,
                                                      recipients.get(0).getNumber());
                IMHelper.showConversationNoContact(mContext, recipients, id);
            }
        }
        else
        {
            sLog.debug("Send SMS to ", destination);

            // Integrated SMS is off in this branch, so createSmsIntent returns a real intent
            // rather than null.
            Intent smsIntent = createSmsIntent(destination);

            List<ResolveInfo> smsApps = getSmsApplications(smsIntent);

            if (smsApps.isEmpty())
            {
                // Show the user an error message if they have no SMS
                // applications
                sLog.debug("No SMS applications");
                ApplicationChoosingHelper.showErrorMessage(mContext,
                        mContext.getString(R.string.no_client_title),
                        mContext.getString(R.string.no_sms_client_message));
            }
            else
            {
                // Launch the SMS app the user has picked (or display a list
                // of SMS apps and let the user choose one).
                HashMap<String, String> thisRecipient = new HashMap<String, String>();
                // The map is keyed by the display form of the number, with the raw destination as
                // its value.
                String display = mFormatter.formatNumberToDisplay(destination);
                thisRecipient.put(display, destination);

                ForwardReplyHelper forwardHelper = new ForwardReplyHelper(mContext,
                                                                     mContext.getString(R.string.send_sms),
                                                                     null,
                                                                     null,
                                                                     null,
                                                                     smsIntent,
                                                                     smsApps,
                                                                     thisRecipient,
                                                                     null,
                                                                     "Contact SMSd");

                forwardHelper.chooseApplication();
            }
        }
    }

    // Returns whether Accession supports SMS. If we've integrated SMS with IM,
    // then Accession supports SMS if the user should be signed in to the
    // server. If we haven't integrated SMS, we check if the device has
    // any applications which support the SMS intent.
    public boolean supportsSms()
    {
        // An empty destination is enough here, because only the "sms:" scheme matters when asking
        // which apps can handle the intent.
        return IMHelper.isIntegratedSmsEnabled(mContext) ?
               IMHelper.shouldBeSignedIn(mContext) :
               !getSmsApplications(createSmsIntent("")).isEmpty();
    }

    /**
     * Determines whether a list entry should have an associated SMS button
     *
     * @param number the phone number
     * @return true if SMS is supported and the number contains no '#'
     */
    public boolean shouldEnableSmsButtonForNumber(String number)
    {
        // A null number logs an exception with a stack trace and returns false instead of
        // throwing.
        boolean enable = false;
        if (number != null)
        {
            // Numbers containing '#' never get an SMS button.
            if (supportsSms() && !number.contains("#"))
            {
                enable = true;
            }
        }
        else
        {
            sLog.exception("Asked whether to enable SMS button for null number!",
                           new Exception());
        }

        return enable;
    }

    // Returns an SMS Intent for a given number when the device doesn't support
    // IM as SMS client or null if it does.
    public Intent createSmsIntent(String destination)
    {
        Intent intent;
        // In integrated mode there is no intent to return; the null tells callers that IM handles
        // SMS instead.
        if (IMHelper.isIntegratedSmsEnabled(mContext))
        {
            intent = null;
        }
        else
        {
            // The destination is appended as is, so "12345" gives the URI "sms:12345".
            intent = new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("sms:" + destination));
        }
        return intent;
    }

}
