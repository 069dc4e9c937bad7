package com.cysadex.global.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.VisibleForTesting;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cdap.CDAPResultListener;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Environment;
import com.cysadex.common.Logger;
import com.cysadex.common.LoggerTracker;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.settings.frontend.SendLogActivity;
import com.cysadex.util.StartupTracker;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.CaptivePortalChecker;

import java.util.Date;

/**
 * Holds code used by the main activity.
 */
@Deprecated
public class MainTabHelper extends TabHelper implements CDAPResultListener {

    /**
     * Errors older than this are still uploaded but no longer open SendLogActivity. For example,
     * an error 120000 ms ago (2 minutes) opens the screen, and one 600000 ms ago does not.
     */
    private static final long CRITICAL_ERROR_DIAGS_INTERVAL = 300000; // 5 minutes
    private final ToastDisplayer mToaster;
    private final BrandingUtils mBrandingUtils;
    private static final Logger sLog = new Logger(MainTabHelper.class);
    private AlertDialog mDialog;   // Used when we are displaying a dialog and have to dismiss it
    private CaptivePortalChecker mCaptivePortalChecker;

    /**
     * Used during the activity result protocol when we change the default SMS
     * app.  This code is used so that we can check we definitely returned from
     * the default changing activity
     */
    private static final int CANCEL_DEFAULT_SMS = 1;
    /**
     * Static, so each prompt is offered at most once per process across all helper instances. Only
     * the shown code sets these flags, and it only ever sets them to true.
     */
    private static boolean sShownWifiDialog = false;
    private static boolean sShownBatteryDialog = false;

    /** Create a dialog showing that the user is not allowed to use the application.
     */
    public static class AppNotAllowedDialogFragment extends AccessionDialogFragment {
        private static final String ERROR_MESSAGE_KEY = "ERROR_MESSAGE";
        private static final String UPGRADE_KEY = "UPGRADE";
        private static final String TITLE_RES_KEY = "TITLE_RES";
        /**
         * Not part of the arguments Bundle. Every newInstance call overwrites it, so both buttons
         * act on the helper passed most recently.
         */
        private static MainTabHelper sHelper;

        /** Create a new instance of the dialog fragment.
         * @param errorMsg  The message is displayed as the dialog text
         * @param doUpgrade Whether to offer an upgrade button (only shown if an upgrade URL
         * is configured)
         * @param titleRes The title of the dialog
         * @param helper The helper used to remove the account
         */
        public static AppNotAllowedDialogFragment newInstance(String errorMsg,
                boolean doUpgrade,
                int titleRes,
                MainTabHelper helper) {
            // A helper cannot go into the Bundle, so only the message, upgrade flag and title
            // travel as arguments.
            sHelper = helper;
            AppNotAllowedDialogFragment frag = new AppNotAllowedDialogFragment();
            Bundle args = new Bundle();
            args.putString(ERROR_MESSAGE_KEY, errorMsg);
            args.putBoolean(UPGRADE_KEY, doUpgrade);
            args.putInt(TITLE_RES_KEY, titleRes);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A dialog restored with a new activity (or a restarted process) has no helper of that
            // activity: it goes, and that activity's helper shows a new one once it is bound.
            if (savedInstanceState != null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            Bundle args = getArguments();
            final String errorMsg = args.getString(ERROR_MESSAGE_KEY);
            final boolean doUpgrade = args.getBoolean(UPGRADE_KEY);
            final int titleRes = args.getInt(TITLE_RES_KEY);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(titleRes);
            builder.setMessage(errorMsg);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.alert_dialog_icon);

            // Runs on every onCreateDialog, so a dialog that is recreated logs this event again.
            AnalyticsAgent.logEvent("User booted", "Reason", errorMsg);

            // The app is not allowed, give the user a chance to upgrade or quit
            final String upgradeUrl = BrandingUtils.getInstance(getActivity()).getUpgradeUrl();
            // Both are needed. The PPS error path passes doUpgrade false, so it never gets this
            // button even when a URL is configured.
            if ((upgradeUrl != null) && doUpgrade) {
                sLog.debug("Upgrade URL present - display upgrade button");
                builder.setNeutralButton(R.string.login_upgrade,
                            new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sLog.user("Clicked upgrade button");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(upgradeUrl));
                        startActivity(intent);
                        // The account is removed after the browser is launched. finish() only
                        // schedules the close, so getActivity() is still usable on the following
                        // lines.
                        sHelper.removeAccount();    // Always cancel the account on upgrade
                        getActivity().finish(); // Finish this instance of the Main activity
                        // Clearing the stored message stops onTabsDetermined from showing the PPS
                        // dialog again on the next launch.
                        Constants.remove(getActivity(), "com.cysadex.cp.centraloffice.ErrorMessage");
                    }
                });
            }

            builder.setPositiveButton(R.string.global_OK,
                        new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sLog.user("Clicked OK");
                    getActivity().finish(); // Finish this instance of the Main activity
                    sHelper.removeAccount();
                    // Relaunches the splash screen with ForceAddAccount set, after the account
                    // removal has been requested.
                    Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
                    intent.putExtra("com.cysadex.cp.centraloffice.ForceAddAccount", true);
                    startActivity(intent);
                    Constants.remove(getActivity(), "com.cysadex.cp.centraloffice.ErrorMessage");
                }
            });

            return builder.create();
        }
    }

    public MainTabHelper(Activity activity) {
        super(activity);
        mToaster = new ToastDisplayer(activity);
        mBrandingUtils = BrandingUtils.getInstance(activity);
    }

    /**
     * The two checks are independent, so a single call can show both dialogs.
     */
    @Override
    public void onTabsDetermined(int numTabsToDisplay) {
        // Check to see if we have an error message due to PPS and display it
        if (Constants.contains(mActivity, "com.cysadex.cp.centraloffice.ErrorMessage")
                && !mActivity.isFinishing()) {
            sLog.warn("PPS has returned a fatal error");
            handleApplicationNotAllowed(Constants.getString(mActivity,
                    "com.cysadex.cp.centraloffice.ErrorMessage",
                    null),
                    false, // Don't display upgrade button
                    R.string.notification_error_title);
        }

        // Check that we have something to display, or show a warning if not. numTabsToDisplay will
        // be zero if the user wasn't allowed to use the application.
        if ((numTabsToDisplay == 0) && !mActivity.isFinishing()) {
            sLog.warn("User not allowed to use application");
            handleApplicationNotAllowed(mBrandingUtils.getAppNotAllowedText(),
                    true, // Display upgrade button
                    R.string.ERROR_NOT_CONFIGURED_TITLE);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here stops a dialog outliving its activity. Only the dialog last stored in
        // mDialog is covered: the error dialog or the logout-blocked dialog.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // The checker is kept in a field only so it can be cancelled here before the activity goes
        // away.
        if (mCaptivePortalChecker != null) {
            mCaptivePortalChecker.cancel(true);
            mCaptivePortalChecker = null;
        }

        super.onDestroy();
    }

    /**
     * If Android's Wi-Fi sleep policy allows Wi-Fi to sleep, prompt the user to
     * change the setting.
     */
    void checkWifiSleepPolicy() {
        if (!sShownWifiDialog
                && Utils.wifiMaySleep(mActivity.getContentResolver())) {
            AnalyticsAgent.logEvent("Bad wifi sleep policy");
            // Set before showing, so a user who ignores the prompt is not asked again in this
            // process.
            sShownWifiDialog = true;
            showDialog(R.string.startup_check_wifi_sleep_policy_title,
                    R.string.startup_check_wifi_sleep_policy_message,
                    Settings.ACTION_WIFI_SETTINGS,
                    "wifi sleep policy");
        }
    }

    /**
     * Display a pop-up to the user with the specified titleRes and messageRes.
     * Add an OK button to dismiss the pop-up and a 'GO TO SETTINGS' button which
     * navigates to the Android settings page specified by action.
     *
     * @param titleRes   The title to give the pop-up
     * @param messageRes The message to give the pop-up
     * @param action The Android settings page to redirect to if the user taps the 'GO TO SETTINGS' button
     * @param description Description of  dialog string for logging
     */
    private void showDialog(int titleRes,
                            int messageRes,
                            final String action,
                            final String description) {
        sLog.info("Warn user about ", description, " settings");
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
            .setTitle(titleRes)
            .setMessage(mActivity.getString(messageRes,
                                            mBrandingUtils.getName()))
            .setPositiveButton(android.R.string.ok,
                               new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sLog.user("Dismiss ", description, " popup");
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.goto_settings,
                               new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sLog.user("Go to settings for ", description, " popup");
                    dialog.dismiss();
                    mActivity.startActivity(new Intent(action));
                }
            })
            .create();
        // Tapping outside closes the dialog without opening settings.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * The battery optimization white-listing pop-up only applies to Marshmallow
     * or above devices. Check if the host device is Marshmallow or above and if
     * the app is already ignoring battery optimizations. If not, warn the user about
     * battery optimizations.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void checkBatteryOptimization() {
        // Returning before touching PowerManager is required, because
        // isIgnoringBatteryOptimizations only exists from Marshmallow on.
        if (sShownBatteryDialog || Environment.priorToMarshmallow()) {
            return;
        }

        PowerManager powerManager =
                (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // True when the app is already exempt from battery optimizations, in which case nothing is
        // shown.
        boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(
                                mActivity.getPackageName());

        if (!ignoringBatteryOptimizations) {
            try {
                // Persisted flag. The very first time, the system prompt opens directly. On later
                // process starts, the justification dialog comes first.
                boolean dialogShown = Constants.getBoolean(
                            mActivity,
                            "com.cysadex.cp.centraloffice.BattOptWhitelistDisp",
                            false);

                if (dialogShown) {
                    sLog.debug("Shown pop-up before - show justification this time");
                    createBatteryJustificationPopup();
                } else {
                    sLog.debug("Not shown pop-up before - don't show justification");
                    requestIgnoreBatteryOptimization();
                }

                // Both flags are set only if no ActivityNotFoundException was thrown. If the
                // system prompt cannot be opened, the next onCreate tries again.
                sShownBatteryDialog = true;
                Constants.putBoolean(mActivity,
                        "com.cysadex.cp.centraloffice.BattOptWhitelistDisp",
                        true);
            } catch (ActivityNotFoundException e) {
                sLog.error("Unable to show battery dialog ", e);
            }
        }
    }

    /**
     * Create a pop-up to justify showing the battery optimization
     * white-listing pop-up.
     *
     * In the event of the user tapping yes, requestIgnoreBatteryOptimization
     * will be called.
     */
    @VisibleForTesting
    void createBatteryJustificationPopup() {
        sLog.info("createBatteryJustificationPopup");
        AlertDialog.Builder alertDialogBuilder =
            new AlertDialog.Builder(mActivity);
        // Cancelable with only a Yes button, so back or an outside tap declines without opening
        // the system prompt.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(R.string.startup_check_battery_optimizations_title);
        // Formats with the BRAND_NAME string resource rather than mBrandingUtils.getName().
        alertDialogBuilder.setMessage(mActivity.getString(
                R.string.battery_optimization_justification_message,
                mActivity.getString(R.string.BRAND_NAME)));
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new
            DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestIgnoreBatteryOptimization();
                }
            });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Present the OS prompt for requesting permission to ignore battery
     * optimizations.
     */
    private void requestIgnoreBatteryOptimization() {
        sLog.info("requestIgnoreBatteryOptimization");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request action expects the app's own package as a "package:" URI.
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    /**
     * Check to see if a critical error has recently happened. If so, send logs
     * and start SendLogActivity.
     */
    public void checkForCriticalError() {
        // Callers must have a non-null mAccountInterface; onResume checks this before calling.
        sLog.debug("checkForCriticalError");
        LoggerTracker loggerTracker = LoggerTracker.getInstance(mActivity);
        long lastCriticalErrorTime = loggerTracker.getLastCriticalErrorTime();
        // Zero means no unhandled critical error is recorded.
        if (lastCriticalErrorTime != 0) {
            // Upload the critical error to SAS.
            sLog.debug("There has been a critical error - send logs to SAS");
            // The upload happens for every recorded error, however old it is.
            mAccountInterface.uploadCriticalErrorToSas(mMailboxId);

            // If the error was recent, start SendLogActivity.
            long currentTime = new Date().getTime();
            // If the clock has moved back, this difference is negative, which also counts as
            // recent.
            long timeSinceError = currentTime - lastCriticalErrorTime;
            if (timeSinceError < CRITICAL_ERROR_DIAGS_INTERVAL) {
                sLog.debug("There has been a critical error in the last ",
                           CRITICAL_ERROR_DIAGS_INTERVAL,
                           " milliseconds. Start SendLogActivity.");
                Intent i = new Intent(mActivity, SendLogActivity.class);
                i.putExtra("extra.is_critical_error", true);
                mActivity.startActivity(i);
            }

            // Reset LastCriticalErrorTime so the error is only handled once
            loggerTracker.resetLastCriticalErrorTime();
        }
    }

    /**
     * Display the EULA only if the user has not already read and agreed to the current version.
     * @return whether the EULA has been displayed
     */
    public boolean maybeDisplayEula(TabEnum tabToReturnTo) {
        boolean shouldDisplayEula =
                TermsActivity.isAppTermsActivityRequired(mActivity) ||
                TermsActivity.isCarrierTermsActivityRequired(mActivity);

        if (shouldDisplayEula) {
            sLog.info("Display new EULA to user");
            Intent i = new Intent(mActivity, TermsActivity.class);
            // App terms take priority. The carrier EULA flag is true only when the app terms are
            // already accepted.
            i.putExtra("ShowCarrierEula", !TermsActivity.isAppTermsActivityRequired(mActivity));

            if (tabToReturnTo != null) {
                i.putExtra("com.cysadex.cp.centraloffice.TabId", tabToReturnTo);
            }
            // Zero means no mailbox, so the extra is omitted.
            if (mMailboxId != 0) {
                i.putExtra("com.cysadex.cp.centraloffice.MailboxId", mMailboxId);
            }
            mActivity.startActivity(i);
            mActivity.finish();
        }

        return shouldDisplayEula;
    }

    /**
     * Notify the accession service about whether the user is interacting with the UI
     */
    public void notifyUserPresent() {
        // An AccountException from the VoIP check also skips the IM step below.
        if (mAccountInterface != null) {
            try {
                // Two separate service starts: register kicking only for VoIP, and the
                // user-present notice only when IM should be signed in.
                if (mAccountInterface.isVoipAllowed(mMailboxId)) {
                    mActivity.startService(new Intent(mActivity, AccessionService.class).
                            setAction("com.cysadex.cp.centraloffice.call.action.KICK_REGISTER"));
                }

                if (IMHelper.shouldBeSignedIn(mActivity)) {
                    mActivity.startService(new Intent(mActivity, AccessionService.class).
                        setAction(Intent.ACTION_USER_PRESENT));
                }
            } catch (AccountException e) {
                // Nothing to do here.
            }
        }
    }

    void notifyUserNotPresent() {
        if (mAccountInterface != null) {
            try {
                if (mAccountInterface.isVoipAllowed(mMailboxId)) {
                    Intent i = new Intent(mActivity, AccessionService.class);
                    i.setAction("com.cysadex.cp.centraloffice.call.action.USER_NOT_PRESENT");
                    mActivity.startService(i);
                }
            } catch (AccountException e) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Check to see whether we've been launched via the captive portal mechanism. If we have, spawn
     * an async task to check if we have connectivity again.
     */
    void checkCaptivePortal() {
        Intent launchIntent = mActivity.getIntent();
        // Only the presence of the extra matters; its value is not read.
        if (launchIntent.hasExtra("captive_portal")) {
            sLog.info("We were launched from the captive portal notification");
            mToaster.showToast(R.string.connecting, Toast.LENGTH_SHORT);
            mCaptivePortalChecker = new CaptivePortalChecker(mActivity, mAccountInterface, mMailboxId, mToaster);
            mCaptivePortalChecker.execute();
        }
    }

    /**
     * Tell the message list which mailbox is visible. The inbox only counts as visible
     * when it is the current tab.
     */
    public void updateVisibleMailbox(boolean isVisible, TabEnum currentTab) {
        if (mMessageListInterface != null) {
            // A null currentTab gives false, so the mailbox is then reported as not visible.
            isVisible = (isVisible && (TabEnum.INBOX.equals(currentTab)));
            mMessageListInterface.setVisibleMailbox(mMailboxId, 1, isVisible);
        }
    }

    /** Handle what happens if the user isn't allowed to use an application.
     */
    private void handleApplicationNotAllowed(String errorMsg,
                                             boolean doUpgrade,
                                             int titleRes) {
        // Passing this stores the helper statically in the fragment, where both dialog buttons use
        // it.
        AppNotAllowedDialogFragment dialog = AppNotAllowedDialogFragment.newInstance(errorMsg,
                                                                                     doUpgrade,
                                                                                     titleRes,
                                                                                     this);
        dialog.show(mActivity.getFragmentManager(), "");
    }

    @Override
    public void onResume(TabEnum tabToReturnTo) {
        if (mAccountInterface != null) {
            sLog.debug("Connected to service - check for critical error");
            checkForCriticalError();
        }

        // The return value is ignored, so the steps below still run even when the EULA has just
        // finished the activity.
        maybeDisplayEula(tabToReturnTo);

        // The helper registers itself as listener, so CDAP may call
        // notifyServiceProviderIdInvalid, which needs the account interface: before the service is
        // bound, the retrieval waits for the onResume that follows the connection.
        if (mAccountInterface != null) {
            CDAPRetrieval.getInstance(mActivity).retrieveServiceProviderBranding(this);
        }
        notifyUserPresent();
        AnalyticsAgent.logServiceEvent(mActivity, "SYS Running");
    }

    /** Called when CDAP reports that the service provider id is invalid.
     */
    @Override
    public void notifyServiceProviderIdInvalid() {
        sLog.warn("CDAP service provider id was invalid - logout");
        mAccountInterface.logoutAccount(mMailboxId, "CDAP Error");
    }

    /**
     * Maybe shows an error dialog depending on whether or not one was included in the intent.
     */
    void maybeShowErrorDialog() {
        sLog.debug("Maybe show an error dialog");
        final Intent intent = mActivity.getIntent();
        // The extra holds a string resource id. The -1 default is never used because hasExtra was
        // checked first.
        if (intent.hasExtra("error_message_id")) {
            sLog.info("We've got an error message to show");
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.error_dialog_title);
            builder.setMessage(intent.getIntExtra("error_message_id", -1));
            builder.setPositiveButton(R.string.global_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sLog.user("Clicked OK on error message dialog");
                            // Removing the extra means a later call with this same Intent object
                            // shows nothing. Dismissing by back or an outside tap leaves the extra
                            // in place.
                            intent.removeExtra("error_message_id");
                        }
            });

            final String statusUrl = mBrandingUtils.getStatusUrl();
            if (statusUrl != null) {
                sLog.debug("Got status URL");
                builder.setNeutralButton(R.string.details,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sLog.user("Clicked Details button");
                        Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse(statusUrl));
                                mActivity.startActivity(details);
                            }
                        });
            }
            // Stored so onDestroy can dismiss it. A later showDialog(int, int) replaces this
            // reference.
            mDialog = builder.create();
            mDialog.show();
        }
    }

    public void onPause() {
        notifyUserNotPresent();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each step below decides for itself whether to show anything, so several dialogs or
        // screens can open from one onCreate.
        maybeShowErrorDialog();
        checkCaptivePortal();
        checkWifiSleepPolicy();
        checkBatteryOptimization();
        StartupTracker.checkBackgroundStability(mActivity);
    }

    /** Remove the current account and ask the service to unregister and clear PPS data.
     */
    void removeAccount() {
        // The "number" column is the account name. It must match the name used when the account
        // was added, or AccountManager removes nothing.
        ContentValues mailboxData = mAccountInterface.getMailboxData(mMailboxId);
        String userName = mailboxData.getAsString("number");
        sLog.warn("Removing account ", userName);
        Account account = new Account(userName, Constants.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(mActivity);
        // No callback or handler, so the removal is asynchronous and its result is not observed.
        accountManager.removeAccount(account, null, null);

        // Runs right after the removal request, without waiting for it to finish.
        Intent i = new Intent(mActivity, AccessionService.class);
        i.setAction("com.cysadex.cp.centraloffice.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
        mActivity.startService(i);
    }

    public void logout() {
        continueLogout();
    }

    private void continueLogout() {
        boolean logoutNow = true;

        // If we're currently the only default messaging app, we won't be
        // allowed to change away. Let the user manually do a change
        // (or not if they want to stay logged in)
        if (Utils.isDefaultMessagingApp(mActivity)) {
            logoutNow = false;
            sLog.info("Currently the default SMS app, don't allow the user to logout unless they change that");
            Intent smsIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            smsIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                               Utils.getOtherDefaultSmsApp(mActivity));
            mActivity.startActivityForResult(smsIntent, CANCEL_DEFAULT_SMS);
        }

        if (logoutNow) {
            logoutImmediately();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // RESULT_OK alone is not relied on; the default-app check is repeated before logging out.
        if (requestCode == CANCEL_DEFAULT_SMS && resultCode == Activity.RESULT_OK) {
            if (!Utils.isDefaultMessagingApp(mActivity)) {
                logoutImmediately();
            }
        }
    }

    private void logoutImmediately() {
        AccessionMeetingInterface meetingInterface = null;
        // With no binder, the meeting check is skipped and only an active call can block logout.
        if (mBinder != null) {
            meetingInterface = mBinder.getMeetingInterface();
        }

        // Checked before the meeting, so an active call takes precedence in the message shown.
        if (PJSUA.isActiveCall()) {
            sLog.user("Selected logout - but not allowed when call in progress");
            showDialog(R.string.logout_block_when_call_in_progress_title,
                       R.string.logout_block_when_call_in_progress_message);
        } else if ((meetingInterface != null) && meetingInterface.isCurrentMeeting()) {
            sLog.user("Selected logout - but not allowed when meeting in progress");
            showDialog(R.string.meeting_in_progress_logout_title,
                       R.string.meeting_in_progress_logout_message);
        } else {
            sLog.user("Selected logout ", mAccountInterface);
            // With no account interface, selecting logout only writes the log line.
            if (mAccountInterface != null) {
                mAccountInterface.logoutAccount(mMailboxId, "User");
            }
        }
    }

    /**
     * Pops up a dialog with the given title and message. The dialog dismisses when the user
     * presses "OK".
     */
    void showDialog(int titleId, int messageId) {
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.global_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sLog.user("Clicked OK on logout blocked dialog");
                    }
                })
                .create();
        mDialog.show();
    }
}
