package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.calljump.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.engine.AccessionService;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

/**
 * Manager for the Primary UI, the default UI for the application.
 *
 * This class provides ways of switching to the Primary UI and controlling which tab
 * is in the front. It also provides ways of switching back to the current call, or to the pull
 * view when there is a different call to pull. It also saves the current tab so that
 * it can be restored later.
 */
public class PrimaryUIManager {
    private static final Logger sLog = new Logger(PrimaryUIManager.class);
    private static final String CURRENT_TAB_KEY = "current_tab";

    /**
     * Clears any saved tab information.
     */
    public static void clearDefaultTab(Context context) {
        Constants.remove(context, CURRENT_TAB_KEY);
    }

    /**
     * Saves the tab that we have just come from, so we can come back to it later.
     */
    public static void saveDefaultTab(Context context, TabEnum tab) {
        // Stores the enum constant's name, so tab must not be null.
        Constants.putString(context, CURRENT_TAB_KEY, tab.name());
    }

    /**
     * Return the saved tab, or null if none has been saved.
     */
    public static TabEnum getDefaultTab(Context context) {
        TabEnum tabToShow = null;
        String savedTabName = Constants.getString(context, CURRENT_TAB_KEY, null);
        if (savedTabName != null) {
            sLog.debug("Using saved tab: ", savedTabName);
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // TabEnum constant.
            tabToShow = TabEnum.valueOf(savedTabName);
        }

        return tabToShow;
    }

    /**
     * Shows the tab specified in tabEnum.
     */
    public static void showTab(Activity context,
                               TabEnum tabEnum,
                               long mailboxId,
                               int flags) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.cysadex.cp.centraloffice.TabId", tabEnum);
        showWithExtras(context, getMainUIClass(context), bundle, mailboxId, flags);
    }

    private static void showWithExtras(Activity context,
                                       Class<?> activityClass,
                                       Bundle bundle,
                                       long mailboxId,
                                       int flags) {

        // The mailbox id is always added. showUI passes MAILBOX_ID_LOGGED_OUT.
        Intent intent = new Intent(context, activityClass);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        intent.putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId);

        // Any positive value brings an existing instance to the front
        if (flags > 0) {
            // Only the sign of flags is used; its value is never passed to addFlags. Zero or
            // negative adds no flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        context.startActivity(intent);
    }

    /**
     * Shows the default UI for the application.
     */
    public static void showDefaultUI(Activity context,
                                     long mailboxId) {
        showWithExtras(context, getMainUIClass(context), null, mailboxId, 0);
    }

    /**
     * Shows the UI class.
     */
    public static void showUI(Activity context,
                              Class<?> activityClass,
                              int flags) {
        showWithExtras(context, activityClass, null, Constants.MAILBOX_ID_LOGGED_OUT, flags);
    }

    /**
     * Order gives precedence: a VoWiFi-only client always gets settings, even if the standalone
     * meeting preference is set. MainActivity is used otherwise.
     */
    public static Class<?> getMainUIClass(final Context context) {
        sLog.info("Getting main UI class");

        Class<?> mainUiClass = null;
        if (BrandingUtils.isVoWiFiOnlyClient()) {
            mainUiClass = StandaloneSettingsActivity.class;
        } else if (Constants.getBoolean(context, "standalone accession meeting", false)) {
            mainUiClass = StandaloneMeetingActivity.class;
        } else {
            mainUiClass = MainActivity.class;
        }

        sLog.info("Returning main UI class as " + mainUiClass);
        return mainUiClass;
    }

    /**
     * Returns the user to the current call.
     */
    public static void returnToCurrentCall(Activity context) {
        // Each request carries its send time in milliseconds, so repeated requests carry different
        // extra values.
        context.startService(
                new Intent(context, AccessionService.class).setAction(
                        "com.cysadex.cp.centraloffice.call.action.RETURN_TO_CALL")
                        .putExtra(
                                "com.cysadex.cp.centraloffice.pjsipRETURN_TO_CALL",
                                System.currentTimeMillis()));
    }

    /**
     * Shows the call pull screen for the given call status.
     */
    public static void pullCall(Activity context, long mailboxId, CallStatus status) {
        context.startActivity(
                new Intent(context, CallPullActivity.class)
                        .putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId)
                        .putExtra("com.cysadex.cp.centraloffice.CallStatus", status));
    }
}
