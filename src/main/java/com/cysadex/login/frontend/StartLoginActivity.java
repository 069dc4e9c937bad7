/*
 * Drives the pre-login screens. Each concrete subclass passes its Type. launchNextActivity binds
 * the accession service, and the connection callback stores the binder and account interface, then
 * runs onServicesConnected to pick the next screen: meeting link handling, landing page, signup,
 * terms, add-account or an existing mailbox. Deep-link values, parsed by fetchUrlParams or
 * received as intent extras, are held in the dynamic* fields and forwarded to later screens and to
 * the AccountManager add or confirm requests, whose outcome returns through run.
 * launchMailboxOrTutorials starts the next main screen and broadcasts the logged-in action, which
 * mConnReceiver turns into onLoginSuccess and finish.
 */
package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.SipStore;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.cdap.CDAPThread;
import com.cysadex.cdap.frontend.ServiceProviderSelectionActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.login.LoginFlow;
import com.cysadex.meeting.AccessionMeetingSdk;
import com.cysadex.meeting.AccessionMeetingUtils;
import com.cysadex.qrscanner.ScannerActivity;
import com.cysadex.settings.frontend.AboutActivity;
import com.cysadex.tutorial.frontend.MobileNumberEntryActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;
import com.cysadex.vm.exceptions.AccountException;

import java.io.IOException;
import java.util.Set;

/**
 * Base for the pre-login screens; it is also the AccountManager callback for its own add-account
 * and confirm-credentials requests, so their outcome arrives in run.
 */
public abstract class StartLoginActivity extends EnhancedAccountAuthenticatorActivity implements AccountManagerCallback<Bundle> {
    private static final Logger sLog = new Logger(StartLoginActivity.class);
    /**
     * Marker at the start of a link's CDAP ID that turns on the dev CDAP flag; fetchUrlParams
     * strips it before the ID is used anywhere.
     */
    private static final String CDAP_ID_DEV_PREFIX = "cdapdev_";
    /**
     * Bundle and intent extra keys shared by getBundleWithLoginData, onCreate and the screens that
     * receive the link values.
     */
    public static final String DYNAMIC_LINK_ANDROID_ID_KEY = "DYNAMIC_LINK_ANDROID_ID_KEY";
    public static final String DYNAMIC_LINK_SUBSCRIBER_KEY = "DYNAMIC_LINK_SUBSCRIBER_KEY";
    public static final String DYNAMIC_LINK_PASSWORD_KEY = "DYNAMIC_LINK_PASSWORD_KEY";
    /**
     * Shared by every instance; it only casts the service binder, so the bound service must hand
     * back a LocalBinderInterface living in this process.
     */
    public final static BinderFactory sBinderFactory = new BinderFactory();
    protected AccountManagementInterface mAccountInterface;
    protected TabEnum mTabToOpen;
    protected LocalBinderInterface mBinder;
    /**
     * True from a successful bindService call until unbindServices, so a second launchNextActivity
     * reuses the connection instead of binding again.
     */
    protected boolean mServiceBound;
    /**
     * Login values from a deep link, null when none supplied them; addAccount and
     * confirmCredentials pass them on only when dynamicCdapId is non-null.
     */
    protected String dynamicCdapId;
    protected String dynamicSubscriber;
    protected String dynamicPassword;
    protected BrandingUtils mBrandingUtils;
    protected CDAPRetrieval mCDAPRetrieval;
    /**
     * Fixed at construction by the subclass; SPLASHSCREEN changes the outcome of
     * onServicesConnected and launchActivity.
     */
    protected final Type mActivityType;
    /**
     * Process-wide flow state from onCreate; holds the simple class name of the last non-splash
     * login screen started, which onServicesConnected reads.
     */
    private LoginFlow loginFlow;

    /**
     * Does this StartLoginActivity correspond to the provider being chosen by a dynamic link?
     */
    private boolean providerSelectedByDynamicLink;

    public enum Type {
        SPLASHSCREEN,
        LANDING_PAGE,
        CHOOSE_PROVIDER,
        POST_CDAP,
        FIND_LOGIN_DETAILS,
        QR_SCANNER,
    }

    /**
     * Subclasses call this with their own Type so the shared decisions below can tell the screens
     * apart.
     */
    public StartLoginActivity(final Type activityType) {
        super();
        mActivityType = activityType;
    }

    /**
     * Logs an analytics event whose parameter, in this class, is "Not required", "True" or "False"
     * for whether a link-supplied provider was needed and fetched.
     */
    public static void logDynamicLinkProvider(String usedDynamicLink) {
        AnalyticsParams parameters = new AnalyticsParams();
        parameters.add("service provider identified\u2019", usedDynamicLink);
        AnalyticsAgent.logEvent("App launched using CDAP login link", parameters);
    }

    /**
     * Reads android_id, subscriber and password from a deep link, matching names regardless of
     * case, then applies the CDAP ID: it sets or clears the dev CDAP flag and starts a branding
     * fetch when no provider ID is stored yet. A link with no or an empty android_id changes no
     * preference and starts no fetch.
     */
    protected void fetchUrlParams(Uri deepLink) {

        // Parse the deep link to get any auto filled in information.
        Set<String> queryParams = deepLink.getQueryParameterNames();
        for (String queryParam : queryParams) {

            if ("android_id".equalsIgnoreCase(queryParam)) {
                dynamicCdapId = deepLink.getQueryParameter(queryParam);
                sLog.info("Deep link CDAP ID = " + dynamicCdapId);
            } else if ("subscriber".equalsIgnoreCase(queryParam)) {
                dynamicSubscriber = deepLink.getQueryParameter(queryParam);
                sLog.info("Deep link subscriber number = " + dynamicSubscriber);
            } else if ("password".equalsIgnoreCase(queryParam)) {
                dynamicPassword = deepLink.getQueryParameter(queryParam);
            }
        }

        // Only a non-empty CDAP ID touches the dev flag, so a link carrying just subscriber and
        // password leaves the earlier flag value in place.
        if (!TextUtils.isEmpty(dynamicCdapId)) {
            if (dynamicCdapId.startsWith(CDAP_ID_DEV_PREFIX)) {
                // This strips the prefix: "cdapdev_abc" becomes "abc", and the dev CDAP flag is
                // set.
                dynamicCdapId = dynamicCdapId.substring(CDAP_ID_DEV_PREFIX.length());
                Constants.putBoolean(this, "com.cysadex.cp.centraloffice.UseDevCdap", true);
            } else {
                Constants.putBoolean(this, "com.cysadex.cp.centraloffice.UseDevCdap", false);
            }
            // A stored provider ID is reported as not needing the link; otherwise the link's
            // provider is stored and its branding fetched.
            if (Constants.contains(this, "com.cysadex.cp.centraloffice.ServiceProviderID")) {
                // The link's ID is not fetched here, but dynamicCdapId still holds it and is
                // forwarded with the subscriber and password to later screens.
                logDynamicLinkProvider("Not required");
            } else {
                // Overwrites the stored provider ID, shows the progress dialog and requests
                // branding; the result is handled by mCdapResultReceiver when it is registered.
                retrieveBranding(dynamicCdapId);
            }
        }
    }

    /**
     * Binds to the services; once connected, launches the next activity:
     * either login, service provider selection, or the main activity.
     */
    public void launchNextActivity() {
        bindServices();
    }

    /**
     * Either reuses an existing binding by running the screen choice at once, or binds and waits
     * for onServiceConnected; when bindService returns false no connection callback follows and
     * mServiceBound stays false.
     */
    private void bindServices() {
        if (mServiceBound) {
            onServicesConnected();
        } else {
            mServiceBound = bindService(
                    new Intent(this, AccessionService.class),
                    mAccessionServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only while a binding exists and clears the flag, so a second call, such as the one
     * in onDestroy after an earlier unbind, does nothing.
     */
    public void unbindServices() {
        if (mServiceBound) {
            super.unbindService(mAccessionServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * A mailbox needs a fresh login when VoIP is allowed but no PPS data is stored, or when a
     * password notification entry is triggered for it; either condition alone is enough.
     */
    private boolean requiresLogin(long mailboxId) {

        MailboxSticky.Entry passwordData =
                PasswordIntent.get().triggered(this, mailboxId);
        boolean passwordRequired =
                (Utils.isAccountVoipAllowed(this) && SipStore.getInstance(this).getPPSData() == null)
                        || passwordData != null;
        return passwordRequired;
    }

    /**
     * Opens the mailbox when no login is needed; otherwise makes it current and asks
     * AccountManager to confirm its credentials, or adds an account when the mailbox has no stored
     * data.
     */
    private void launchMailbox(long id) {
        if (!requiresLogin(id)) {
            launchMailboxOrTutorials(id, mAccountInterface, mTabToOpen, this, getIntent().getExtras(),
                    getIntent().getData());
        } else {
            // Force user to login again
            ContentValues mailboxData = mAccountInterface.getMailboxData(id);
            // Without stored data there is no account name for confirmCredentials, so a new
            // account is added instead.
            if (mailboxData == null) {
                sLog.warn("No mailbox data found for mailbox ", id);
                addAccount();
            } else {
                sLog.info("Force user to login again to mailbox ", id);
                mAccountInterface.setCurrentMailbox(id);
                confirmCredentials(mailboxData, this, this);
            }
        }
    }

    /**
     * Chooses the next screen once the account interface exists; with mAccountInterface null
     * nothing happens, not even finishing the splash screen. Branches are tried in order (meeting
     * link, landing page, signup, terms, then mailbox selection) and the first match wins.
     */
    private void onServicesConnected() {
        if (mAccountInterface != null) {

            ContentValues currentMailbox = mAccountInterface.getCurrentMailbox();
            boolean hasCurrentMailbox = currentMailbox != null;
            // Stays at MAILBOX_ID_LOGGED_OUT unless a current mailbox row supplies its _id.
            long currentMailboxId = Constants.MAILBOX_ID_LOGGED_OUT;
            boolean meetingUrlHandled = false;

            if (hasCurrentMailbox) {
                currentMailboxId = currentMailbox.getAsLong("_id");
            }

            sLog.info(
                hasCurrentMailbox ? "Has " : "Doesn't have ",
                "current mailbox ",
                hasCurrentMailbox ? currentMailboxId : "");


            // A VoWiFi-only client keeps its mailbox only while the otpAuthComplete preference is
            // true; otherwise the mailbox is deleted and the rest of this method treats the user
            // as having none.
            if (BrandingUtils.isVoWiFiOnlyClient() &&
                    hasCurrentMailbox &&
                    !Constants.getBoolean(this, "otpAuthComplete", false)) {

                // This is a VoWifi only client, and we don't have authenticated credentials
                sLog.info("VoWifi client no longer authenticated, deleting mailbox, id = " + currentMailboxId);
                mAccountInterface.deleteMailbox(currentMailboxId);
                hasCurrentMailbox = false;
                currentMailboxId = Constants.MAILBOX_ID_LOGGED_OUT;

            }

            // Falls back to whether a current mailbox exists when the HasLoggedIn preference was
            // never written.
            boolean hasLoggedIn = Constants.getBoolean(this, "com.cysadex.cp.centraloffice.HasLoggedIn", hasCurrentMailbox);
            boolean hasStoredServiceProvider =
                    hasLoggedIn && Constants.contains(this, "com.cysadex.cp.centraloffice.ServiceProviderID");
            sLog.info(hasStoredServiceProvider ? "Found" : "No", " stored service provider");

            sLog.info("Not", " using CDAP");

            boolean accessionMeetingAllowed = mBrandingUtils.isAccessionMeetingAllowed();

            // Normal login path. If this is the splashscreen, check if we want to do incoming/outgoing signup
            Intent intent = getIntent();

            // Set to true if extra is used
            boolean intentHasMailboxId = intent.hasExtra("com.cysadex.cp.centraloffice.MailboxId");

            // Check if this is a link to a web meeting:
            boolean hasValidMeetingIdFromIntent =
                    AccessionMeetingUtils.hasValidMeetingIdFromIntent(intent, this);

            // User won't be logged into the system if we are in the process of
            // adding an account, or we forced the user to add the account again
            boolean loggedInToCurrentMailbox = hasCurrentMailbox && !requiresLogin(currentMailboxId);

            // True when the last login screen recorded by onStart was FindLoginDetailsActivity,
            // which keeps the splash screen from sending the user to the landing page.
            boolean findLoginDetailsScreenShown = loginFlow.getLoginActivityShown() != null
                    && loginFlow.getLoginActivityShown().equals(FindLoginDetailsActivity.class.getSimpleName());

            // Link to web meeting
            if (accessionMeetingAllowed
                    && mBinder.getMeetingInterface() != null
                    && hasValidMeetingIdFromIntent) {
                // Passes on whether the user is logged in to the current mailbox and whether this
                // is the splash screen; the splash screen is then left open by the check at the
                // end.
                AccessionMeetingUtils.handleMeetingUrl(
                        this, intent, mBinder.getMeetingInterface(),
                        loggedInToCurrentMailbox, currentMailboxId, mAccountInterface,
                        (mActivityType == Type.SPLASHSCREEN));
                meetingUrlHandled = true;

            } else if (accessionMeetingAllowed &&
                    (!hasCurrentMailbox || requiresLogin(currentMailboxId))
                    && mActivityType == Type.SPLASHSCREEN
                    && !findLoginDetailsScreenShown) {
                sLog.info("Need to select action - login or join meeting");
                // Reached only on the splash screen with meetings allowed, no usable login and the
                // find-login-details screen not last shown; the link values travel with the
                // landing page intent.
                Intent landingPageIntent = LandingPageActivity.createIntent(this,
                        dynamicCdapId, dynamicSubscriber, dynamicPassword);
                launchActivity(landingPageIntent);

            } else if (IncomingOutgoingSignupActivity.isSignupActivityRequired(this)) {
                sLog.info("Need incoming/outgoing signup");
                Intent signupIntent = IncomingOutgoingSignupActivity.createIntent(this,
                        dynamicCdapId, dynamicSubscriber, dynamicPassword);
                signupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchActivity(signupIntent);

            } else if (TermsActivity.isAppTermsActivityRequired(this) || TermsActivity.isCarrierTermsActivityRequired(this)) {
                sLog.info("Need to agree to terms");
                Intent termsIntent = new Intent(this, TermsActivity.class);
                // ShowCarrierEula is true only when the app terms are not required, that is when
                // only the carrier terms remain.
                termsIntent.putExtra("ShowCarrierEula", !TermsActivity.isAppTermsActivityRequired(this));
                termsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchActivity(termsIntent);

            } else {
                // A MailboxId extra of MAILBOX_ID_LOGGED_OUT is treated as absent.
                if (intentHasMailboxId
                        && intent.getLongExtra("com.cysadex.cp.centraloffice.MailboxId",
                                               Constants.MAILBOX_ID_LOGGED_OUT)
                           != Constants.MAILBOX_ID_LOGGED_OUT) {
                    // Intent has asked to open a particular mailbox
                    long mailboxId = intent.getLongExtra("com.cysadex.cp.centraloffice.MailboxId",
                                                         Constants.MAILBOX_ID_LOGGED_OUT);
                    // For example, an extra of 5 opens mailbox 5 here even when another mailbox is
                    // current; launchMailbox still checks whether it needs a fresh login.
                    sLog.info("Mailbox ID on Intent: ", mailboxId);
                    launchMailbox(mailboxId);
                } else if (!hasCurrentMailbox) {
                    // Otherwise, if there is no account yet, ask user to add account
                    sLog.info("No mailbox, need to add account");
                    addAccount();
                } else if (intent.getBooleanExtra("com.cysadex.cp.centraloffice.ForceAddAccount", false)) {
                    // ForceAddAccount makes an account be added even though a current mailbox
                    // exists.
                    sLog.info("Add account as CoS has changed");
                    addAccount();
                } else if (currentMailboxId != Constants.MAILBOX_ID_LOGGED_OUT) {
                    sLog.info("Already have mailbox - launch it");
                    launchMailbox(currentMailboxId);
                } else {
                    // Reached when a current mailbox row exists but its _id equals
                    // MAILBOX_ID_LOGGED_OUT.
                    addAccount();

                }
            }

            // The splash screen closes after every branch except a handled meeting link, which
            // leaves it running.
            if (mActivityType == Type.SPLASHSCREEN && !meetingUrlHandled) {
                finish();
            }
        }
    }

    // Called on progressing to the next activity in the flow
    public void launchActivity(Intent intent) {
        sLog.info("Launch activity: ", intent);
        // IsFirstActivity tells the started screen whether the splash screen launched it; the
        // caller's intent itself gets this extra.
        startActivity(intent.putExtra("com.cysadex.cp.centraloffice.IsFirstActivity", mActivityType == Type.SPLASHSCREEN));
    }

    /**
     * Asks AccountManager to add an account of this app's type, passing this activity so the
     * authenticator's screen is started directly; link values go as options only when a CDAP ID
     * came from a link, and the outcome arrives in run.
     */
    protected void addAccount() {
        sLog.info("Adding a new account");
        Bundle addSubscriberArgs = getBundleWithLoginData();
        AccountManager.get(this).addAccount(
                Constants.ACCOUNT_TYPE,
                Constants.ACCOUNT_TYPE,
                /* requiredFeatures */ null,
                /* addAccountOptions */ dynamicCdapId == null ? null : addSubscriberArgs,
                this,
                /* callback */ this, null);
    }

    /**
     * Builds the AccountManager options bundle; it is empty when no CDAP ID came from a link, and
     * subscriber or password inside it may be null.
     */
    @NonNull
    private Bundle getBundleWithLoginData() {
        Bundle addSubscriberArgs = new Bundle();
        if (dynamicCdapId != null) {
            addSubscriberArgs.putString(DYNAMIC_LINK_ANDROID_ID_KEY, dynamicCdapId);
            addSubscriberArgs.putString(DYNAMIC_LINK_SUBSCRIBER_KEY, dynamicSubscriber);
            addSubscriberArgs.putString(DYNAMIC_LINK_PASSWORD_KEY, dynamicPassword);
        }
        return addSubscriberArgs;
    }

    /**
     * Asks AccountManager to re-confirm the account named by the mailbox's number column, passing
     * link values as options the same way addAccount does; the callback receives the result.
     */
    private void confirmCredentials(ContentValues mailboxData,
            Activity activity,
            AccountManagerCallback<Bundle> callback) {
        String accountName = mailboxData.getAsString("number");
        sLog.info("Make user login again for account ", accountName);
        Account account = new Account(accountName,
                Constants.ACCOUNT_TYPE);
        Bundle addSubscriberArgs = getBundleWithLoginData();

        AccountManager.get(activity).confirmCredentials(
                account,
                dynamicCdapId == null ? null : addSubscriberArgs,
                activity, callback, null);
    }

    /**
     * Replaces the stored provider ID with the link's ID and removes the stored branding revision
     * before requesting branding; progress dialog 20 stays up until mCdapResultReceiver removes
     * it.
     */
    protected void retrieveBranding(String cdapId) {
        // Override the current service provider ID
        sLog.user("Service provider id from dynamic link: ", cdapId);
        Constants.putString(
                this, "com.cysadex.cp.centraloffice.ServiceProviderID", cdapId);
        Constants.remove(this, "com.cysadex.cp.centraloffice.BrandingRevision");
        showDialog(20);

        mCDAPRetrieval.retrieveServiceProviderBranding(null);
    }

    /**
     * After branding arrives, initialises the meeting SDK, logs that the link's provider was
     * fetched, and runs the binding flow again to choose the next screen.
     */
    private void onCDAPBrandingSuccess() {
        sLog.debug("Successfully retrieved service provider branding");
        AccessionMeetingSdk.getInstance().initialize(this);
        logDynamicLinkProvider("True");
        providerSelectedByDynamicLink = true;
        launchNextActivity();

        // finish the scanner activity on cdap success
        if (this instanceof ScannerActivity) {
            // A ScannerActivity closes itself on success; other screens stay until the flow
            // finishes them.
            finish();
        }

    }

    /**
     * Fallback when branding for the link's ID fails: the user picks a provider by hand.
     */
    private void launchServiceProviderActivity() {
        sLog.info("Failed fetching branding for service provider id received from dynamic link");
        launchActivity(ServiceProviderSelectionActivity.createIntent(this));
    }


    /**
     * Handles the branding result broadcast; onStart registers it only for
     * FindLoginDetailsActivity, so the preference copy below runs in that same case.
     */
    private final BroadcastReceiver mCdapResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // The extra holds a CDAPResults ordinal; when it is missing, the ordinal of
            // CDAP_UNEXPECTED_ERROR is used and the failure branch runs.
            CDAPThread.CDAPResults result = CDAPThread.CDAPResults.values()[i.getIntExtra("com.cysadex.cp.centraloffice.CdapResult",
                    CDAPThread.CDAPResults.CDAP_UNEXPECTED_ERROR.ordinal())];
            sLog.info("Received CDAP result: ", result);
            // Removes the progress dialog shown by retrieveBranding whatever the result.
            removeDialog(20);
            // This screen gets its link values through preferences; they are loaded and then
            // removed so a later result does not reuse them.
            if (StartLoginActivity.this instanceof FindLoginDetailsActivity) {
                dynamicCdapId = Constants.getString(StartLoginActivity.this, "com.cysadex.cp.centraloffice.dynamicCdapId");
                dynamicSubscriber = Constants.getString(StartLoginActivity.this, "com.cysadex.cp.centraloffice.dynamicSubscriber");
                dynamicPassword = Constants.getString(StartLoginActivity.this, "com.cysadex.cp.centraloffice.dynamicPassword");
                Constants.remove(StartLoginActivity.this, "com.cysadex.cp.centraloffice.dynamicCdapId");
                Constants.remove(StartLoginActivity.this, "com.cysadex.cp.centraloffice.dynamicSubscriber");
                Constants.remove(StartLoginActivity.this, "com.cysadex.cp.centraloffice.dynamicPassword");
            }
            switch (result) {
                case CDAP_BRANDING_SUCCESS:
                    onCDAPBrandingSuccess();
                    sLog.info("CDAP retrieval successful");
                    break;
                // A provider list result needs no navigation here.
                case CDAP_LIST_SUCCESS:
                    sLog.info("CDAP retrieval successful");
                    break;
                // Any other result, including the missing-extra default, sends the user to manual
                // provider selection.
                default:
                    logDynamicLinkProvider("False");
                    sLog.info("CDAP retrieval was not successful, reason: " + result.name()
                            + " CDAP ID = " + dynamicCdapId
                            + ", taking user to CDAP selection screen");
                    launchServiceProviderActivity();
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Drops the logged-in receiver registered in onCreate; the service is unbound after the
        // superclass teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnReceiver);
        super.onDestroy();
        unbindServices();
    }

    @Override
    protected void onStart() {
        AnalyticsAgent.onStartSession(this);

        // Listen for CDAP results only if the user is on
        // the Find Login Details screen.
        if (this instanceof FindLoginDetailsActivity) {
            // Registered on each start and removed in onStop, so results sent while stopped do not
            // reach this screen.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mCdapResultReceiver, new IntentFilter("com.cysadex.cp.centraloffice.CdapRequestComplete"));
        }

        // Records the current screen in LoginFlow; the splash screen is left out so the last real
        // login screen stays recorded.
        if (!(this instanceof SplashScreenActivity)) {
            loginFlow.setLoginActivityShown(this.getClass().getSimpleName());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        AnalyticsAgent.onEndSession(this);
        // Runs on every stop, also for screens that never registered this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCdapResultReceiver);
        super.onStop();
    }

    /**
     * Sets up singletons, registers for the logged-in broadcast for the whole activity lifetime
     * and copies link values forwarded by an earlier screen, all before super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBrandingUtils = BrandingUtils.getInstance(this);
        mCDAPRetrieval = CDAPRetrieval.getInstance(this);
        loginFlow = LoginFlow.getInstance();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mConnReceiver,
                new IntentFilter("com.cysadex.cp.centraloffice.LOGGED_IN"));

        // When DYNAMIC_LINK_ANDROID_ID_KEY is present all three values are copied; subscriber and
        // password become null if their extras are absent.
        if (getIntent().hasExtra(DYNAMIC_LINK_ANDROID_ID_KEY)) {
            dynamicCdapId = getIntent().getStringExtra(DYNAMIC_LINK_ANDROID_ID_KEY);
            dynamicSubscriber = getIntent().getStringExtra(DYNAMIC_LINK_SUBSCRIBER_KEY);
            dynamicPassword = getIntent().getStringExtra(DYNAMIC_LINK_PASSWORD_KEY);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 20 is the progress dialog shown while branding is fetched.
        if (id == 20) {
            return createProgressDialog();
        } else {
            return super.onCreateDialog(id);
        }
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so back does not dismiss it; mCdapResultReceiver removes it.
        progDialog.setCancelable(false);
        return progDialog;
    }


    private final ServiceConnection mAccessionServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            sLog.info("onServiceConnected: ", className, ", ", service);

            // The binder is cast, the account interface taken from it, and only then is the screen
            // chosen, because onServicesConnected uses both mBinder and mAccountInterface.
            mBinder = sBinderFactory.get(service);
            mAccountInterface = mBinder.getAccountInterface();
            onServicesConnected();
        }

        public void onServiceDisconnected(ComponentName className) {

            sLog.info("onServiceDisconnected: ", className);
            // Only the account interface is cleared, so onServicesConnected does nothing until a
            // reconnect; mBinder and mServiceBound keep their values.
            mAccountInterface = null;
        }
    };

    /**
     * Receives the LOGGED_IN broadcast that launchMailboxOrTutorials sends from any screen in this
     * process, and ends this screen through onLoginSuccess.
     */
    final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            sLog.info("Successful log in");
            onLoginSuccess();
        }
    };

    /**
     * Callback for addAccount and confirmCredentials; AccountManager calls it once the request is
     * done, so getResult returns at once or throws. The bundle's MailboxId, 0 when absent, is
     * opened.
     */
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            sLog.debug("Waiting for result from AccountManager for", this, "...");
            Bundle result = future.getResult();
            sLog.info("AccountManager has returned for ", this, "!");
            long mailboxId = result.getLong("com.cysadex.cp.centraloffice.MailboxId");
            launchMailboxOrTutorials(mailboxId, mAccountInterface, mTabToOpen, this, null, null);

            // onLoginSuccess can also run from mConnReceiver, since the launch above broadcasts
            // LOGGED_IN.
            onLoginSuccess();
        } catch (OperationCanceledException e) {
            // A cancel by the user reports wasCancelled true; authenticator and I/O failures
            // report false.
            sLog.info("User cancelled login, exiting");
            onLoginFailed(true);
        } catch (AuthenticatorException e) {
            sLog.info("Failed to login, exiting: ", e);
            onLoginFailed(false);
        } catch (IOException e) {
            sLog.info("IOException, exiting: ", e);
            onLoginFailed(false);
        }
    }

    /**
     * Starts the IM service if applicable and closes this screen; subclasses may extend it.
     */
    protected void onLoginSuccess() {
        sLog.info("Login success");
        IMHelper.maybeStartIMService(this);
        finish();
    }

    /**
     * Only logs here; subclasses may override it to react to cancel or failure.
     */
    protected void onLoginFailed(boolean wasCancelled) {
        sLog.info("Login ", wasCancelled ? "cancelled" : "failed");
    }



    /**
     * Inflates the pre-login menu and tints its items; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        sLog.debug("Creating menu bar");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.prelogin_menu, menu);

        FrontendUtils.tintMenuItems(this, menu);
        return true;
    }

    /**
     * The about item opens AboutActivity; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.prelogin_menu_about:
            sLog.user("Menu option for about menu pressed");
            Intent about = new Intent(this, AboutActivity.class);
            startActivity(about);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Converts the service's binder by a plain cast; a binder of another type fails with
     * ClassCastException.
     */
    static class BinderFactory {
        LocalBinderInterface get(IBinder service) {
            return (LocalBinderInterface) service;
        }
    }

    /**
     * Makes the mailbox current and starts the next screen: tutorials when TutorialActivity wants
     * them and they were not yet shown, otherwise the main UI with the tab, caller extras and
     * data. If telephony and push-to-cell allow it and the cell prompt was not yet shown, mobile
     * number entry is started instead with that intent as nextIntent. Then LOGGED_IN is broadcast
     * with the mailbox id.
     */
    public static void launchMailboxOrTutorials(long mailboxId, AccountManagementInterface accountInterface, TabEnum tabToOpen, Context context, Bundle intentExtras, Uri intentData) {
        sLog.info("launchMailboxOrTutorials");
        accountInterface.setCurrentMailbox(mailboxId);

        boolean launchTutorials = false;
        boolean tutorialsDisplayed = false;
        try {
            // A value of another type stored under this key throws ClassCastException and counts
            // as tutorials not displayed.
            tutorialsDisplayed = Constants.getBoolean(context, "com.cysadex.cp.centraloffice.TutorialsDisplayed", tutorialsDisplayed);
        } catch (ClassCastException e) {
            sLog.warn("Tutorials displayed in older version - displaying again");
            tutorialsDisplayed = false;
        }
        // Defaults to tutorialsDisplayed, so with nothing stored a user who has seen the tutorials
        // is not asked for a cell number, and one who has not is.
        boolean promptedForCellNumber = Constants.getBoolean(context, "com.cysadex.cp.centraloffice.CellEntryDisplayed", tutorialsDisplayed);

        if (TutorialActivity.displayTutorials(context, accountInterface, mailboxId) && !tutorialsDisplayed) {
            sLog.info("Launch tutorials");
            launchTutorials = true;
        }

        // Launch from tutorial page if necessary, otherwise go straight to the main pages
        Intent i;
        if (launchTutorials) {
            i = new Intent(context, TutorialActivity.class)
                    .putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId)
                    .putExtra("com.cysadex.cp.centraloffice.IsAppInitialization", true);
        } else {
            sLog.info("Launch MainTabActivity");
            // The main UI class is chosen at run time by PrimaryUIManager.
            i = new Intent(context, PrimaryUIManager.getMainUIClass(context));
            if (tabToOpen != null) {
                i.putExtra("com.cysadex.cp.centraloffice.TabId", tabToOpen);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            i.putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId);
            if (intentExtras != null) {
                // Caller extras are added after MailboxId, so a caller extra under that key wins:
                // with 7 there, the 5 put above is replaced.
                i.putExtras(intentExtras);
            }
            if (intentData != null) {
                i.setData(intentData);
            }

        }

        // Display cell number page, if relevant
        boolean launchMobileEntryActivity = false;
        try {
            // An AccountException from the push-to-cell check is logged and the cell number screen
            // is skipped.
            if (NativeTelephonyUtils.supportsTelephony(context) &&
                    accountInterface.isPushToCellAllowed(mailboxId) &&
                    !promptedForCellNumber) {
                launchMobileEntryActivity = true;
            }
        } catch (AccountException e) {
            sLog.exception("Unexpected Account Exception: ", e);
        }

        if (launchMobileEntryActivity) {
            sLog.info("Launch mobile number entry");
            // The chosen tutorial or main intent rides along as nextIntent on the mobile number
            // entry intent.
            Intent cellIntent = new Intent(context, MobileNumberEntryActivity.class)
                    .putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId)
                    .putExtra("com.cysadex.cp.centraloffice.IsAppInitialization", true)
                    .putExtra("com.cysadex.cp.centraloffice.IsFirstActivity", true)
                    .putExtra("nextIntent", i);
            i = cellIntent;
        }


        context.startActivity(i);
        // Sent after the start request; every StartLoginActivity with mConnReceiver registered
        // then finishes through onLoginSuccess.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.cysadex.cp.centraloffice.LOGGED_IN").putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId));
    }
}
