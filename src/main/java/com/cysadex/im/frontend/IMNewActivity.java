package com.cysadex.im.frontend;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Logger;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidDisplayResult;
import com.cysadex.im.mms.AttachmentParcel;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;

/**
 * The activity for starting a new IM or SMS conversation.
 */
public class IMNewActivity extends LoggedInActivity implements
        ServiceConnection, IMChooserParent {
    // Request code for the activity in which the user decides whether
    // to make us the default sms app
    private static final int DEFAULT_SMS_REQ = 1;

    // Separates the recipients from the message body in an sms URI
    public static final String SMS_URI_BODY_SEPARATOR = "[?;]body=";

    private static final Logger sLog = new Logger(IMNewActivity.class);

    private IMLogoutReceiver mIMLogoutReceiver;

    @BindView(R.id.im_new_message_toolbar) Toolbar toolbar;

    private CommPortalPhoneNumberUtil mFormatter;

    private IMSystem mIMSystem;

    /**
     * Sets up the screen, then picks how to fill it: a shared item, an sms-style URI that may open
     * an existing conversation instead, or an empty new message. On recreation (savedInstanceState
     * non-null) none of this runs and the fragments keep their restored state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        setContentView(R.layout.im_new);
        ButterKnife.bind(this);
        setupToolbar();

        mIMSystem = IMSystemHolder.getIMSystem(this);

        Utils.maybeForcePortraitOrientation(this);

        mFormatter = CommPortalPhoneNumberUtil.getInstance(this);

        mIMLogoutReceiver = new IMLogoutReceiver(this);
        // Registered here and unregistered in onDestroy, so the activity reacts to the IM logout
        // broadcast for its whole lifetime.
        registerReceiver(mIMLogoutReceiver,
            new IntentFilter("com.cysadex.cp.centraloffice.im.action.LOGOUT"));

        if (savedInstanceState == null) {
            String action = intent.getAction();
            Uri uri = intent.getData();
            String body = intent
                    .getStringExtra(Intent.EXTRA_TEXT);
            // handleMediaSendIntent replaces the activity's intent, so it must run before
            // completeCreate, which reads getIntent().
            if (Intent.ACTION_SEND.equals(action)) {
                sLog.info("action equals ACTION_SEND");
                // This activity was brought up due to an ACTION_SEND
                // intent
                // (e.g. the 'share picture' menu)
                handleMediaSendIntent(intent);
                completeCreate();
            } else if (uri != null) {
                // External apps pass us a URI
                String schemeSpecific = uri.getSchemeSpecificPart();
                // Example: a scheme-specific part "123?body=Hi" splits into "123" and "Hi". With
                // "123?body=" split drops the trailing empty piece, so parts has length 1 and body
                // stays as EXTRA_TEXT. Only parts[1] is kept, so text after a second separator is
                // dropped.
                String[] parts = schemeSpecific.split(SMS_URI_BODY_SEPARATOR);
                if (parts.length > 1) {
                    schemeSpecific = parts[0];
                    body = parts[1];
                }
                // If we've been handed a semicolon-separated list then we
                // can only handle the first one for now.
                if (schemeSpecific.contains(";") || schemeSpecific.contains(",")) {
                    // Only the first recipient goes to formImAddressFromURIPart.
                    sLog.warn("URI contains multiple recipients - only one "
                            + "currently supported");
                    schemeSpecific = schemeSpecific.split("[;,]")[0];
                }

                final String imAddress = mIMSystem.formImAddressFromURIPart(schemeSpecific);
                final String finalBody = body;

                // The lookup queries the content resolver, so it runs off the UI thread;
                // onPostExecute then runs on the UI thread and either opens the existing
                // conversation or completes creation, never both.
                new AsyncTask<String, Void, Object[]>() {
                    @Override
                    protected Object[] doInBackground(String... params) {
                        String imAddress = params[0];
                        String body = params[1];
                        String jid = mIMSystem.imAddressToJid(imAddress);
                        String[] jids = new String[] { jid };
                        String conversationId = mIMSystem.conversationIdForJid(jid);
                        Uri chatUri = IMUtils.getChatUriForConversation(conversationId);
                        // Any row not marked deleted counts as an existing conversation; no row,
                        // or a null cursor, ends in returning null.
                        Cursor cursor = getContentResolver().query(
                                chatUri,
                                new String[] { "_id" },
                                "deleted=0",
                                null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    // A result was found, return all three.
                                    return new Object[] { jids, conversationId, body };
                                }
                            } finally {
                                // The cursor is closed on both the found and not-found paths.
                                CloseableUtils.safeClose(cursor);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object[] result) {
                        // result[0] is the one-element jid array, so any non-null result passes;
                        // result[1] is the conversation id and result[2] the body to prefill.
                        if (result != null && result[0] != null) {
                            // Conversation exists.
                            IMHelper.showConversationWithConversationId(
                                    IMNewActivity.this,
                                    null, // links
                                    (String) result[1],
                                    (String) result[2]);
                            // Finishing leaves the conversation screen without an empty
                            // new-message screen behind it.
                            finish();
                        } else {
                            completeCreate();
                        }
                    }
                }.execute(imAddress, finalBody);
            } else {
                completeCreate();
            }
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This gives null if we don't need to become the default SMS app, and otherwise an intent
        // for the activity that requests it.
        Intent intent = BrandingUtils.getInstance(this).needToBecomeDefaultSmsApp();

        // This check runs on every start, so returning to this screen asks again while an intent
        // is still returned.
        if (intent != null) {
            startActivityForResult(intent, DEFAULT_SMS_REQ);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The capability toggle is sent whatever the user chose; resultCode is not checked.
        if (requestCode == DEFAULT_SMS_REQ) {
            // We get here if we'd just prompted the user to choose the default sms app.

            // Tell the accession service to change its capabilities
            startService(new Intent(this, AccessionService.class)
                .setAction("com.cysadex.cp.centraloffice.TOGGLE_SMS_SIP_CAPABILITY"));

            // Checked again after the prompt: if still not the default sms app, this screen is
            // left for the main UI on the contacts tab.
            if (BrandingUtils.getInstance(this).needToBecomeDefaultSmsApp() != null) {
                // We still need to become the default sms app - restart from a clean state.
                Intent i = new Intent(this, PrimaryUIManager.getMainUIClass(this));
                i.putExtra("com.cysadex.cp.centraloffice.TabId", TabEnum.CONTACTS);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * This method works out what its extra stuff is.
     */
    private void handleMediaSendIntent(Intent intent) {
        // This could contain a Uri referring to an attachment.
        // Need to give this to TextSender
        Uri attach = intent.getParcelableExtra(
                Intent.EXTRA_STREAM);
        // Builds the replacement intent: the shared text plus, if accepted, the attachment as an
        // AttachmentParcel under "mms attachment extra", which completeCreate reads back.
        String attachType = intent.getType();
        String mimeType = null;
        // Disallow video and audio that we know are too large to be sent as an MMS; images have
        // no limit.
        if (attach != null) {
        	mimeType = AttachmentType.
	                mimeTypeFromUri(this, attach, attachType);
            AttachmentType aType = AttachmentType.fromMimeType(mimeType);
        	// limit and toastResId start at 0. IMAGE sets no toast but an unlimited limit, so it
        	// never reaches the too-large toast.
        	long limit = 0;
        	long size = IMProcessor.getAttachmentSize(this, attach);
        	int toastResId = 0;
        	sLog.info("attachment size: ", size);
            switch (aType) {
            case IMAGE:
                // No limit.
                limit = Long.MAX_VALUE;
                break;
            case VIDEO:
                // Compared with getAttachmentSize's result: strictly larger is dropped with a
                // toast, equal is kept.
                limit = 2097152L;
    			toastResId = R.string.mms_video_attachment_too_large_to_send;
    			sLog.info("maxSize: ", limit);
    			break;
            case AUDIO:
                limit = 2097152L;
                toastResId = R.string.mms_audio_attachment_too_large_to_send;
                break;
            case NONE:
            case UNKNOWN:
                // Should not be possible.  Set to null so it
                // gets removed below.
                attach = null;
                break;
            }
            // An over-limit attachment is dropped rather than the whole share refused; the text
            // part still goes through.
            if (attach != null && size > limit) {
                new ToastDisplayer(this).showToastTop(toastResId,
                        Toast.LENGTH_LONG);
                attach = null;
            }

            // Runs on mimeType even when the attachment was just dropped.
            TextSender.maybeShowGifWillBeSentAsImageToast(mimeType, this);
        }
        Intent replacementIntent = new Intent();
        // Shared text is carried over. The new intent has no action or data, so completeCreate
        // takes its non-URI path.
        replacementIntent.putExtra(Intent.EXTRA_TEXT,
                intent.getStringExtra(Intent.EXTRA_TEXT));
        if (attach != null) {
            sLog.info("handleMediaSendIntent with url ",
                    " mimeType ", mimeType, " was ", attachType);
            replacementIntent.putExtra("mms attachment extra",
                              new AttachmentParcel(attach.toString(),
                                                   mimeType,
                                                   IMProvider.filenameFromUri(
                                                       getContentResolver(), attach)));
        }
        // From here getIntent() returns this intent, not the one that started the activity.
        setIntent(replacementIntent);
    }

    /**
     * This method does the work that can be done when we know TextSender
     * is on the scene.
     */
    private void completeCreate() {
        // Both fragments are looked up by id and assumed present; the recipient fragment reports
        // recipient text changes to textSender.
        TextSender textSender =
                (TextSender) getFragmentManager().findFragmentById(
                        R.id.text_chat);
        // To fit the controls in on the screen, we hide the attachment
        // picker on startup - for now we use the keyboard.
        textSender.getView().findViewById(R.id.integrated_attachment_picker)
                .setVisibility(View.GONE);
        IMNewMsgFragment recipFrag = (IMNewMsgFragment)
                getFragmentManager().findFragmentById(
                    R.id.im_new_msg);
        recipFrag.setRecipientTextChangeListener(textSender);
        Intent i = getIntent();

        Uri uri = i.getData();
        String body = i.getStringExtra(Intent.EXTRA_TEXT);
        // Same URI parsing as onCreate, repeated because this also runs after the lookup found no
        // existing conversation.
        if (uri != null) {
            // External apps pass us a URI
            String schemeSpecific = uri.getSchemeSpecificPart();
            String[] parts = schemeSpecific.split(SMS_URI_BODY_SEPARATOR);
            if (parts.length > 1) {
                schemeSpecific = parts[0];
                body = parts[1];
            }
            String imAddress = mIMSystem.formImAddressFromURIPart(schemeSpecific);
            // Clearing first makes the URI recipient the only one.
            recipFrag.clearAddresses();
            recipFrag.useThisImAddress(imAddress);
            textSender.requestFocus();
        } else {
            ArrayList<IMRecipient> recips = i.getParcelableArrayListExtra(
                    "recipients");
            if (recips != null) {
                recipFrag.useTheseRecipients(recips);
                // clear_draft only has effect together with a recipients list.
                if (i.getBooleanExtra("clear_draft", false)) {
                    textSender.useThisTextAndAttachment(null, null, null, null);
                }
            }
        }
        AttachmentParcel mmsAttachment =
                i.getParcelableExtra("mms attachment extra");
        // If the body is null, but there was a parcel, we might
        // still want to use the attached item
        if ((body != null) || (mmsAttachment != null)) {
            textSender.useThisTextAndAttachment(body, mmsAttachment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        // Home finishes this screen directly, while the toolbar arrow goes through onBackPressed.
        case android.R.id.home:
            sLog.user("Home selected");
            finish();
            handled = true;
            break;
        default: {
            handled = super.onOptionsItemSelected(item);
        }
        }
        return handled;
    }

    @Override
    public void onViewContactPressed(IMRecipient recipient) {
        sLog.user("view contact pressed: ", recipient);

        // SMS recipients open by number, group contacts by contact id, anyone else by IM address.
        // An AccountException is only logged and no contact screen opens.
        try {
            if (recipient.isSms()) {
                mContactsInterface.getHelper().handleViewContactPressed(
                        this, mMailboxId, recipient.getNumber(), mAccountInterface);
            } else if (recipient.isGroupContact()) {
                GroupContactHelper gcHelper = new GroupContactHelper(this);
                gcHelper.startViewGroupContactActivity(recipient.getContactId(this), true);
            } else {
                JidDisplayResult jdr = new JidDisplayResult(
                        recipient.getNameForDisplay(mFormatter),
                        recipient.getAddress(),
                        recipient.getContactId(this));
                IMHelper.viewContact(this, jdr, true, false, false);
            }
        } catch (AccountException e) {
            sLog.info("Account error");
        }
    }

    @Override
    public void onAddContactPressed(String address) {
        try {
            // An AccountException is only logged and no add-contact screen opens.
            mContactsInterface.getHelper().handleAddToContactPressed(
                this, mMailboxId, address, -1, null, mAccountInterface);
        } catch (AccountException e) {
            sLog.info("Account error");
        }
    }

    /**
     * This method needs to be called when the Send button is pressed.
     * It asks the recipients fragment to tidy up its contacts.
     * @return false if a longer confirmation is required, and
     *         true if everything is fine or there is no recipients fragment.
     */
    public boolean tidyContactsWhenSendPressed() {
        IMNewMsgFragment newMsgFragment =
                (IMNewMsgFragment) getFragmentManager().findFragmentById(R.id.im_new_msg);
        if (newMsgFragment == null) {
            return true;
        }
        return newMsgFragment.tidyContactsWhenSendPressed();
    }

    /**
     * Has no effect until setUpViewTreeObserver attaches it to the root view.
     */
    final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {
            View top = findViewById(R.id.im_new_activity_root);

            int rootViewHeight = top.getRootView().getHeight();
            int thisViewHeight = top.getHeight();
            // Heights are in pixels. Example: root 1920, this view 1200 gives 720, above 100, so
            // the picker is hidden.
            int heightDiff = rootViewHeight - thisViewHeight;
            // A height difference of more than 100 is taken to mean
            // the keyboard is showing rather than the attachment picker.
            if (heightDiff > 100) {
                TextSender textSender =
                        (TextSender) getFragmentManager().findFragmentById(
                                R.id.text_chat);
                // We assume that the view will be VISIBLE to get to here
                final View picker =
                        textSender.getView().findViewById(R.id.integrated_attachment_picker);
                picker.setVisibility(View.GONE);
                textSender.scrollAttachmentToBottom();
            }
        }
    };

    private void setUpViewTreeObserver() {
        View top = findViewById(R.id.im_new_activity_root);
        top.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDestroy() {
        // Null if onCreate stopped before registering; Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (mIMLogoutReceiver != null) {
            unregisterReceiver(mIMLogoutReceiver);
        }
        super.onDestroy();
    }
}
