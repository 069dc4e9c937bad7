/*
 * Runs a long-lived Android service that owns the engine context and the mailbox database, and
 * routes each incoming intent by its action string to a SIP/call, IM or meeting handler. onCreate
 * builds the context and binder first, then starts the service, enters the foreground, opens the
 * database, starts the mailbox manager and creates the handlers; onStartCommand relies on all of
 * these already existing. startService also sets an inexact repeating alarm that sends a start
 * command every fifteen minutes, and stopService cancels it. The service also acts as Smack's
 * logger factory, and at creation it logs the user out if a required permission is missing.
 */
package com.cysadex.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.NotificationCompat;

import com.cysadex.call.RingToneInstaller;
import com.cysadex.call.SipIntentHandler;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.LoggingService;
import com.cysadex.common.Utils;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.im.AndroidSmackLogger;
import com.cysadex.im.IMIntentHandler;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.meeting.AccessionMeetingIntentHandler;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.CloseableUtils;

import org.jivesoftware.smack.log.LoggingFactory;
import org.jivesoftware.smack.log.LoggingManager;
import org.jivesoftware.smack.log.SmackLogger;

public class AccessionService extends LoggingService
                              implements LoggingFactory {

    private static final Logger sLog = new Logger(AccessionService.class);
    /**
     * When set, getEngineContext returns this shared context instead of building a new
     * EngineContext; when null, each onCreate makes a fresh one.
     */
    @VisibleForTesting static EngineContext sTestContext;

    // Local service variables
    private LocalBinderInterface mBinder;
    private EngineContext mContext;
    private MailboxDBAdapter mDb;
    private MailboxManager mMailboxManager;
    private IMIntentHandler mImIntentHandler;
    private SipIntentHandler mSipIntentHandler;
    private AccessionMeetingIntentHandler mMeetingIntentHandler;

    private EngineContext getEngineContext() {
        if (sTestContext == null) {
            return new EngineContext(this);
        } else {
            return sTestContext;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        sLog.info("Service bound");
        return mBinder;
    }

    @Override
    public void onCreate() {
        sLog.info("Service created");
        super.onCreate();

        mContext = getEngineContext();
        // The binder must exist before forceLogOutIfPermissionsRevoked runs, because that method
        // logs out through mBinder.getAccountInterface().
        mBinder = new LocalBinder(mContext);

        startService(mContext);
        // This runs before createNotifications, so the controller usually has no ongoing
        // notification yet and startForeground falls back to a blank one.
        startForeground();

        mDb = mContext.getDb();
        // Opened here and closed in onDestroy; handleSyncMessagesAction looks up mailbox ids
        // through this handle.
        mDb.open();

        mContext.createContactMonitor();

        mMailboxManager = mContext.getMailboxManager();
        mMailboxManager.onCreate(mContext);

        mContext.createNotifications();
        RingToneInstaller.checkInstalled(mContext);

        // Set up XMPP Logging
        LoggingManager.setLoggingFactory(this);
        mImIntentHandler = new IMIntentHandler(mContext);
        mSipIntentHandler = new SipIntentHandler(mContext);
        mMeetingIntentHandler = new AccessionMeetingIntentHandler(mContext);
        // Runs last because it needs mContext, mBinder and the open database state set up above.
        forceLogOutIfPermissionsRevoked();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sLog.info("onStartCommand ", flags, " ", startId, " ", intent);

        // Every start command re-enters the foreground, and the check at the end may leave it
        // again.
        startForeground();
        // The alarm intent from startService has no action, so it arrives here with action null
        // and only reaches the foreground check below.
        String action = (intent != null) ? intent.getAction() : null;

        if (action != null) {
            // Branches are tested top to bottom using prefix and exact matches; for example,
            // "com.cysadex.cp.centraloffice.call.action.UNREGISTER" matches the call prefix, goes
            // to the SIP handler, and on VoWiFi-only clients also stops the service.
            if (action.startsWith("com.cysadex.cp.centraloffice.pjsip") ||
                action.startsWith("com.cysadex.cp.centraloffice.call") ||
                "com.cysadex.cp.centraloffice.AccRemoved".equals(action) ||
                "android.intent.action.MEDIA_BUTTON".equals(action) ) {
                mSipIntentHandler.send(intent, startId);
                if (BrandingUtils.isVoWiFiOnlyClient() &&
                    action.equals("com.cysadex.cp.centraloffice.call.action.UNREGISTER")) {
                    // VoWiFi-only clients stop the service on unregister
                    stopSelf();
                }
            } else if (action.startsWith("com.cysadex.cp.centraloffice.meeting")) {
                mMeetingIntentHandler.send(intent, startId);
            } else if("android.net.conn.CONNECTIVITY_CHANGE".equals(action) ||
                      "android.intent.action.USER_PRESENT".equals(action)) {
                // Send connectivity changes to both the IM handler and the SIP handler.
                mImIntentHandler.send(intent, startId);
                mSipIntentHandler.send(intent, startId);
            } else if ((action.startsWith("com.cysadex.cp.centraloffice.im") ||
                       "android.provider.Telephony.SMS_DELIVER".equals(action) ||
                       "android.provider.Telephony.WAP_PUSH_DELIVER".equals(action) ||
                       "android.intent.action.RESPOND_VIA_MESSAGE".equals(action) ||
                       "com.klinker.android.messaging.MMS_SENT".equals(action)) &&
                       IMHelper.isIMEnabled(getApplicationContext())) {
                // Reached only while IM is enabled; with IM disabled, these actions match none of
                // the later tests and are logged as unhandled.
                mImIntentHandler.send(intent, startId);
            } else if ("android.provider.action.DEFAULT_SMS_PACKAGE_CHANGED".equals(action) ||
                       "com.cysadex.cp.centraloffice.TOGGLE_SMS_SIP_CAPABILITY".equals(action)) {
                mSipIntentHandler.send(intent, startId);
            } else if ("com.cysadex.cp.centraloffice.SYNC_ACCOUNT_MESSAGES_ACTION".equals(action)) {
                handleSyncMessagesAction(intent);
            } else if ("contacts_permission_granted".equals(action))  {
                mContext.registerContactsContentObservers();
                RingToneInstaller.checkInstalledAfterPermissions(mContext);
            } else {
                sLog.error("Unhandled intent: ", intent, " flags: ", flags, " startId: ", startId);
            }
        }

        // Once nothing needs the foreground, the service keeps running in the background until
        // stopped.
        if (!Utils.needServiceInForeground(mContext)) {
            sLog.info("Stop service running in the foreground");
            stopForeground();
        }
        // Not sticky: if the process is killed, the system does not recreate the service on its
        // own; the next alarm or intent starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        sLog.info("Service destroyed");
        super.onDestroy();
        mImIntentHandler.onDestroy();
        mContext.onDestroy();
        mMailboxManager.onDestroy();
        mMailboxManager = null;
        mContext.destroyContactMonitor();
        mDb = CloseableUtils.safeClose(mDb);
    }

    /**
     * Sends a start request, creates the default notification channels on Android O and later,
     * then replaces any earlier repeating alarm with a new one.
     */
    static void startService(Context context) {
        context.startService(new Intent(context, AccessionService.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelManager.createDefaultChannels(context);
        }

        AlarmManager alarm = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        PendingIntent alarmSender = PendingIntent.getService(context,
                                             0,
                                             new Intent(context, AccessionService.class),
                                             PendingIntent.FLAG_UPDATE_CURRENT);
        // The PendingIntent built above matches any earlier one (same component, request code 0),
        // so cancelling it first leaves exactly one repeating alarm.
        alarm.cancel(alarmSender);

        long firstTime = SystemClock.elapsedRealtime();
        // The first alarm fires fifteen minutes from now on the elapsed-realtime clock;
        // ELAPSED_REALTIME does not wake a sleeping device, and the inexact timing lets the system
        // batch alarms.
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                  firstTime + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                                  AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmSender);
    }

    /**
     * Builds the same PendingIntent as startService so that cancel removes that alarm, then stops
     * the service.
     */
    static void stopService(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        PendingIntent alarmSender = PendingIntent.getService(context,
                                                              0,
                                                              new Intent(context, AccessionService.class),
                                                              PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(alarmSender);

        context.stopService(new Intent(context, AccessionService.class));
    }

    // Implement enough of LoggingFactory in order to set up XMPP logging.
    @Override
    public SmackLogger getLogger(Class<?> classType) { return new AndroidSmackLogger(classType); }

    /**
     * Skips action routing completely and always hands the intent to the SIP handler, using
     * startId 0.
     */
    public void receiveIntent(Intent intent) {
        sLog.info("Receive intent ", intent);
        mSipIntentHandler.send(intent, 0);
    }

    /**
     * Null intents are ignored; the delay is passed unchanged to the SIP handler's sendDelayed.
     */
    public void onDelayedStartCommand(Intent intent, int startId, long withDelay) {
        if (intent != null) {
            sLog.info("onDelayedStartCommand with intent: ", intent.getAction(),
                      " withDelay: ", withDelay);
            mSipIntentHandler.sendDelayed(intent, startId, withDelay);
        }
    }

    public void cancelDelayedStartCommand(Intent intent) {
        if (intent != null) {
            // Cancels a pending delayed send for this intent in the SIP handler.
            mSipIntentHandler.cancel(intent);
        }
    }

    // Handle sync messages intent, kick the MailboxManager for the given account
    private void handleSyncMessagesAction(Intent intent) {
        String mailboxNumber = intent.getStringExtra("com.cysadex.cp.centraloffice.MailboxNumber");
        sLog.debug("handleSyncMessagesAction for account ", mailboxNumber);
        // An id of -1 means no mailbox matches the number, so nothing is kicked.
        long mailboxId = mDb.getMailboxId(mailboxNumber);
        if (mailboxId != -1L) {
            // The two categories are combined with bitwise OR, so a single kick asks for both a
            // mailbox sync and a message sync.
            mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.CATEGORY_MAILBOX
                                                         | WorkRequestManager.CATEGORY_MESSAGES);
        }
    }

    private void forceLogOutIfPermissionsRevoked() {
        PermissionsHelper permissionsHelper = new PermissionsHelper(mContext, null);
        boolean permissionsGranted = permissionsHelper.haveAllRequiredPermissions();

        long mailboxId = Utils.getMailboxIdInSharedPrefs(mContext);
        // The user counts as logged in whenever the stored mailbox id differs from the logged-out
        // sentinel.
        boolean isLoggedIn = mailboxId != Constants.MAILBOX_ID_LOGGED_OUT;

        if (!permissionsGranted && isLoggedIn) {
            sLog.info("Logging the user out as they have revoked one or more permissions");
            permissionsHelper.showLoggedOutNotification();
            mBinder.getAccountInterface().logoutAccount(mailboxId,
                    "Permissions Revoked");
        }
    }

    /**
     * On Android O and later, uses the controller's ongoing notification, or builds a blank one on
     * "persistent_channel" when the controller or its notification is missing. Below O it does
     * nothing.
     */
    private void startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationController notificationController = mContext.getNotificationController();
            Notification ongoingNotification = notificationController == null ? null
                    : notificationController.getOngoingNotification();

            if (ongoingNotification == null) {
                sLog.info("No ongoing notification found - raise blank one");
                ongoingNotification = new NotificationCompat.Builder(mContext, "persistent_channel")
                        .build();
            }

            // The ONGOING ordinal is used as the id, so the foreground notification and the app's
            // ongoing notification share the same id.
            startForeground(NotificationID.ONGOING.ordinal(), ongoingNotification);
        }
    }

    private void stopForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }
    }
}
