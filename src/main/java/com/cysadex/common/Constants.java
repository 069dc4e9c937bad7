/*
 * Gathers the intent action names, extra and preference keys, content URIs and integer codes that
 * the rest of the application shares, and wraps one private SharedPreferences file with static
 * getters and setters. Many names are built by appending a suffix to AUTHORITY, while others
 * repeat the same prefix as a literal or are short bare words, so two names only match if their
 * final strings are identical character for character. Every getter and setter, along with
 * contains and remove, goes through getPrefs, so all of them read and write the single file named
 * by PREFERENCES_NAME. dumpSharedPreferences lists the app's shared_prefs directory and hands each
 * file to logPrefs, which asks isSecretKey about each key to decide whether its value is printed
 * or replaced by a placeholder.
 */
package com.cysadex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.Map;

/**
 * Holds only static members, so callers use Constants.NAME and the accessors without an instance.
 * String fields built only from literals and other such fields are compile-time constants, while
 * ACCOUNT_TYPE and the Uri fields are set when the class loads.
 */
public class Constants
{
    // Authorities for the content providers
    public static final String AUTHORITY = "com.cysadex.cp.centraloffice";
    /**
     * These four authorities and RATING_AUTHORITY spell out AUTHORITY plus a suffix as literals,
     * so editing AUTHORITY leaves them unchanged. The same goes for ACCOUNT_TYPE: its regex strips
     * only a literal "com.cysadex.cp." or "com.cysadex.vm." prefix (the dots are escaped), and for
     * any other authority, such as "org.example.app", it leaves the text as is and only appends
     * ".account".
     */
    public static final String CALL_AUTHORITY = "com.cysadex.cp.centraloffice.call";
    public static final String MEETING_AUTHORITY = "com.cysadex.cp.centraloffice.meeting";
    public static final String IM_AUTHORITY = "com.cysadex.cp.centraloffice.im";
    public static final String PJSIP_AUTHORITY = "com.cysadex.cp.centraloffice.pjsip";
    public static final String RATING_AUTHORITY = "com.cysadex.cp.centraloffice.rating";

    // Account type, derived from the authority with the "cp"/"vm" segment removed
    public static final String ACCOUNT_TYPE = AUTHORITY.replaceAll("com\\.cysadex\\.(cp|vm)\\.", "com.cysadex.") + ".account";
    /**
     * ACCOUNT_TYPE above is computed when the class loads, not fixed at compile time. With the
     * current AUTHORITY the regex turns "com.cysadex.cp.centraloffice" into
     * "com.cysadex.centraloffice", which gives "com.cysadex.centraloffice.account". This
     * field must stay above the URIs built from it. Uri is not a compile-time constant, so these
     * fields are set in textual order, and a URI declared earlier would be built from a base that
     * is still null.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // Content URIs for the mailbox provider
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "mailbox");
    public static final Uri INBOX_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "inbox");
    public static final Uri TRASH_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "trash");

    /**
     * A negative sentinel typed as long, so it compares directly with long mailbox ids without a
     * cast.
     */
    public static final long MAILBOX_ID_LOGGED_OUT = -1;

    public final static String DOING_WORK_ACTION = "com.cysadex.cp.centraloffice.DOING_WORK";

    /**
     * Sender and receiver match on the whole string, so the mixed-case spelling
     * "NumMissedCallsChanged" is part of the contract, unlike the upper-case names used by most
     * actions further down.
     */
    public final static String ACTION_NUM_MISSED_CALLS_CHANGED = "com.cysadex.cp.centraloffice.NumMissedCallsChanged";

    public final static String ACTION_NUM_IM_NOTIFICATIONS_CHANGED = "com.cysadex.cp.centraloffice.NumIMNotificationsChanged";

    /**
     * Written as literals that start with the CALL_AUTHORITY value followed by ".action.", the
     * same shape as the AUTHORITY + ".call.action." names further down, but not derived from any
     * field.
     */
    public static final String ACTION_CPU_BOUND_BROADCAST = "com.cysadex.cp.centraloffice.call.action.CPU_BOUND";

    public static final String ACTION_USER_NOT_PRESENT = "com.cysadex.cp.centraloffice.call.action.USER_NOT_PRESENT";

    /**
     * Resolves to "com.cysadex.cp.centraloffice.call.action.LOGGED_IN". LOGGED_IN_ACTION further
     * down has no ".call.action" segment, so a receiver registered for one of the two never gets
     * the other.
     */
    public static final String ACTION_CP_LOGGED_IN = AUTHORITY +".call.action.LOGGED_IN";

    /**
     * Concatenation gives "com.cysadex.cp.centraloffice.pjsipRETURN_TO_CALL", with no dot before
     * "pjsip". Extras are looked up by exact key, so readers must use this constant and not a
     * retyped dotted form. It is also a different string from the ACTION_RETURN_TO_CALL action.
     */
    public static final String EXTRA_RETURN_TO_CALL = AUTHORITY + ".pjsipRETURN_TO_CALL";

    public static final String NOTIFICATION_BROADCAST_ACTION = "com.cysadex.cp.centraloffice.NOTIF_BROADCAST";

    // Details of the call status
    public static final String EXTRA_CALL_STATUS = "com.cysadex.cp.centraloffice.CallStatus";
    public static final String EXTRA_MAILBOX_NUMBER = "com.cysadex.cp.centraloffice.MailboxNumber";
    /**
     * Same string as PREF_MAILBOX_ID. Intent extras and preference keys live in separate maps, so
     * the shared value does not make them collide.
     */
    public static final String EXTRA_MAILBOX_ID = "com.cysadex.cp.centraloffice.MailboxId";
    /**
     * A bare key that differs from EXTRA_MAILBOX_ID just above, so a value put under one of them
     * is not found under the other.
     */
    public static final String EXTRA_MAILBOXID = "mailbox_id";

    // The auth token type that AccountAuthenticatorService hands to LoginActivity
    public static final String KEY_AUTHTOKEN_TYPE = "com.cysadex.cp.centraloffice.AuthTokenType";

    public static final String EXTRA_NULL = "com.cysadex.cp.centraloffice.Null";

    // CDAP service processing
    public static final String PREF_CDAP_USING_PASSWORD_RESET = "com.cysadex.cp.centraloffice.UsingPasswordReset";
    public static final String PREF_CDAP_VOIP_ALLOWED = "com.cysadex.cp.centraloffice.VoipAllowed";
    public static final String PREF_CDAP_IM_TLS_DISABLED = "com.cysadex.cp.centraloffice.IMTLSDisabled";
    public static final String PREF_USE_DEV_CDAP = "com.cysadex.cp.centraloffice.UseDevCdap";

    // CDAP request completed
    public static final String ACTION_CDAP_REQUEST_COMPLETE = "com.cysadex.cp.centraloffice.CdapRequestComplete";
    public static final String EXTRA_CDAP_RESULT = "com.cysadex.cp.centraloffice.CdapResult";
    public static final String EXTRA_CDAP_LIST = "com.cysadex.cp.centraloffice.CdapList";

    // CallManager requests
    public static final String COS_CHANGED_ACTION = "com.cysadex.cp.centraloffice.COS_CHANGED";
    public static final String MAILBOXES_CHANGED_ACTION = "com.cysadex.cp.centraloffice.MAILBOXES_CHANGED";
    public static final String CONTACTS_CHANGED_ACTION = "com.cysadex.cp.centraloffice.CONTACTS_CHANGED";
    public static final String CALL_MANAGER_CHANGED_ACTION = "com.cysadex.cp.centraloffice.CALL_MANAGER_CHANGED";
    public static final String CONTACTS_SYNC_IN_PROGRESS_ACTION = "com.cysadex.cp.centraloffice.CONTACTS_SYNC_IN_PROGRESS";
    public static final String CALL_STATUS_ACTION = "com.cysadex.cp.centraloffice.CALL_STATUS";
    public static final String SYNC_ACCOUNT_MESSAGES_ACTION = "com.cysadex.cp.centraloffice.SYNC_ACCOUNT_MESSAGES_ACTION";

    public static final String EXTRA_ACCOUNT_SUPPORTED = "com.cysadex.cp.centraloffice.AccountSupported";

    public static final String EXTRA_USER_CHANGED_FORWARD = "com.cysadex.cp.centraloffice.UserChangedForward";
    public static final String EXTRA_FORWARDING_NUMBER = "com.cysadex.cp.centraloffice.CallManagerForwardingNumber";
    public static final String EXTRA_PROFILE_NAME = "com.cysadex.cp.centraloffice.CallManagerProfileName";
    public static final String EXTRA_ECM_FORWARD_NO_ANSWER = "com.cysadex.cp.centraloffice.EcmForwardNoAnswer";

    // Use for CTD
    public static final String EXTRA_CTD_TARGET_NUMBER = "com.cysadex.cp.centraloffice.CTDTargetNumber";
    public static final String EXTRA_CTD_TARGET_STRING = "com.cysadex.cp.centraloffice.CTDTargetString";
    public static final String EXTRA_CTD_SOURCE_NUMBER = "com.cysadex.cp.centraloffice.CTDSourceNumber";
    public static final String EXTRA_CTD_SOURCE_NAME = "com.cysadex.cp.centraloffice.CTDSourceName";
    /**
     * Unlike the prefixed number and name keys just above, these two are bare words, matched
     * exactly as "ctdaccount" and "ctdstatus".
     */
    public static final String EXTRA_CTD_ACCOUNT_ID = "ctdaccount";
    public static final String EXTRA_CTD_STATUS = "ctdstatus";
    public static final String TOGGLE_SMS_SIP_CAPABILITY_ACTION = "com.cysadex.cp.centraloffice.TOGGLE_SMS_SIP_CAPABILITY";

    // CTD status values
    public static final int EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE = 1;
    /**
     * The CTD status codes run from 1 to 16 with no gaps and none at 0, so an int extra read with
     * a default of 0 because it was absent maps to no named status.
     */
    public static final int EXTRA_CTD_STATUS_CALLING_SOURCE = 2;
    public static final int EXTRA_CTD_STATUS_SOURCE_NO_ANSWER = 3;
    public static final int EXTRA_CTD_STATUS_SOURCE_BUSY = 4;
    public static final int EXTRA_CTD_STATUS_CALLING_TARGET = 5;
    public static final int EXTRA_CTD_STATUS_TARGET_NO_ANSWER = 6;
    public static final int EXTRA_CTD_STATUS_TARGET_BUSY = 7;
    public static final int EXTRA_CTD_STATUS_CONNECTED = 8;
    public static final int EXTRA_CTD_STATUS_USER_TERMINATED = 9;
    public static final int EXTRA_CTD_STATUS_CALL_ENDED = 10;
    public static final int EXTRA_CTD_STATUS_CODING_ERROR = 11;
    public static final int EXTRA_CTD_STATUS_UNKNOWN = 12;
    /**
     * UNKNOWN is 12 but is not the largest value, since 13 to 16 follow it, so a range check that
     * treats UNKNOWN as the upper bound would reject the last four statuses.
     */
    public static final int EXTRA_CTD_STATUS_CALL_FAILED = 13;
    public static final int EXTRA_CTD_STATUS_CALL_AUTONOMOUS = 14;
    public static final int EXTRA_CTD_STATUS_SOURCE_NOT_VALID = 15;
    /**
     * 16 is the largest CTD status. A new status needs a fresh number so that the existing codes
     * keep their meaning wherever they are compared.
     */
    public static final int EXTRA_CTD_STATUS_TARGET_NOT_VALID = 16;

    // *** Shared preferences ***

    // Name of the SharedPreferences file used by this application
    public static final String PREFERENCES_NAME = "com.cysadex.cp.centraloffice.VMSharedPrefs";

    // Keys used to store URLs in the shared preferences
    public static final String PREF_PROVISIONING_URL_BASE = "com.cysadex.cp.centraloffice.ProvisioningUrl";
    public static final String PREF_STATUS_URL_BASE = "com.cysadex.cp.centraloffice.StatusUrl";
    public static final String PREF_UNAVAILABLE_TEXT_BASE = "com.cysadex.cp.centraloffice.UnavailableText";
    public static final String PREF_UPGRADE_URL_BASE = "com.cysadex.cp.centraloffice.UpgradeUrl";
    public static final String PREF_CREATE_ACCOUNT_URL_BASE = "com.cysadex.cp.centraloffice.CreateAccountUrl";
    public static final String PREF_FORGOTTEN_DETAILS_URL_BASE = "com.cysadex.cp.centraloffice.ForgottenDetailsUrl";
    // Base URL of the operator's servers; R.string.operator_server_url when unset
    public static final String PREF_OPERATOR_SERVER_URL = "com.cysadex.cp.centraloffice.OperatorServerUrl";

    /**
     * Stored under the literal key "remember password", space included. SharedPreferences accepts
     * any string as a key, but lookups must match the space and case exactly.
     */
    public static final String PREF_REMEMBER_PASSWORD = "remember password";

    public static final String PREF_SIGNED_OUT = "signed out";

    public static final String PREF_HAS_LOGGED_IN = "com.cysadex.cp.centraloffice.HasLoggedIn";

    public static final String PREF_TUTORIALS_DISPLAYED = "com.cysadex.cp.centraloffice.TutorialsDisplayed";

    // Audio route for voicemail playback
    public static final String PREF_VM_AUDIO_ROUTE = "com.cysadex.cp.centraloffice.VMAudioRoute";

    // Used to tell if this is the first time logging in
    public static final String PREF_FIRST_LOGIN = "com.cysadex.cp.centraloffice.FirstLogin";

    // Used to remember when the pause settings dialog is meant to be active until
    public static final String PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL = "com.cysadex.cp.centraloffice.RepeatedKillsPauseUntil";

    public static final String PREF_SERVICE_PROVIDER_ID = "com.cysadex.cp.centraloffice.ServiceProviderID";
    public static final String PREF_AIRTIME_CHARGES = "com.cysadex.cp.centraloffice.AirtimeCharges";
    /**
     * Differs from PREF_AGREED_EULA further down ("PrefsCarrierEULA" against "PrefsEULA"), so the
     * carrier agreement and the general agreement are kept as separate entries.
     */
    public static final String PREF_AGREED_CARRIER_EULA = "com.cysadex.cp.centraloffice.PrefsCarrierEULA";

    // Used to log information on failed login
    public static final String PREF_ERROR_MESSAGE = "com.cysadex.cp.centraloffice.ErrorMessage";
    public static final String PREF_MCC_MNC_VALUES = "com.cysadex.cp.centraloffice.MccMncValues";
    public static final String PREF_ERROR_REPORT_EMAIL = "com.cysadex.cp.centraloffice.ErrorReportEmail";

    public static final String PREF_CONTACT_DELETED = "com.cysadex.cp.centraloffice.ContactDeleted";

    public static final String PREF_SHOW_MY_PHONES_HINT = "com.cysadex.cp.centraloffice.ShowMyPhonesHint";

    // Identity restriction settings
    public static final String PREF_TERMINATING_IDENTITY_RESTRICTION_ENABLED = "com.cysadex.cp.centraloffice.TirEnabled";
    public static final String PREF_ORIGINATING_IDENTITY_RESTRICTION_ENABLED = "com.cysadex.cp.centraloffice.OirEnabled";

    public static final String PREF_MAILBOX_ID = "com.cysadex.cp.centraloffice.MailboxId";

    // The region code in use by the carrier
    public static final String PREF_REGION_CODE = "com.cysadex.cp.centraloffice.RegionCode";

    // The name of the service provider
    public static final String PREF_SPNAME_BASE = "com.cysadex.cp.centraloffice.SPName";

    public static final String PREF_BRANDING_REVISION = "com.cysadex.cp.centraloffice.BrandingRevision";

    // EULA revisions
    public static final String PREF_CARRIER_EULA_REVISION = "com.cysadex.cp.centraloffice.EULARevision";
    public static final String PREF_APP_EULA_REVISION = "com.cysadex.cp.centraloffice.AppEULARevision";

    public static final String PREF_AGREED_SIGNUP = "com.cysadex.cp.centraloffice.Signup";

    public static final String PREF_AGREED_EULA = "com.cysadex.cp.centraloffice.PrefsEULA";

    // Whether we have displayed the battery optimization whitelist dialog
    public static final String PREF_BATTERY_OPTIMIZATION_WHITELIST_DISPLAYED = "com.cysadex.cp.centraloffice.BattOptWhitelistDisp";

    // Whether we have asked to become the default messaging app
    public static final String PREF_HAVE_ASKED_TO_BECOME_DEFAULT_MESSAGING_APP = "com.cysadex.cp.centraloffice.DefaultMessagingAppRequest";

    /**
     * A bare key with no package prefix. Every accessor shares one file, so a bare key like this
     * must not equal any other key stored in it.
     */
    public static final String PREF_MOBILE_NUMBER = "mobilenumber";

    public static final String PREF_VOWIFI = "com.cysadex.cp.centraloffice.VoWiFi";

    public static final String PREF_CELL_ENTRY_DISPLAYED = "com.cysadex.cp.centraloffice.CellEntryDisplayed";

    public static final String PREF_OUTGOING_CALL_NETWORK_TEST = "com.cysadex.cp.centraloffice.OutgoingCallNetwork";

    // Determines whether autopush-to-cell is enabled.
    public static final String PREF_SETTINGS_AUTO_PUSH_TO_CELL = "com.cysadex.cp.centraloffice.AutoPushToCell";

    public static final String PREF_SETTINGS_3G_CALLS = "com.cysadex.cp.centraloffice.UserStored3GCalls";

    /**
     * Bare, lower-case key, while its analytics neighbour below carries the full package prefix,
     * so the two follow different naming schemes within the same file.
     */
    public static final String PREF_LAST_DAILY_ANALYTICS_DAY = "lastdailyanalyticsday";
    public static final String PREF_ANALYTICS_ENABLED = "com.cysadex.cp.centraloffice.AnalyticsEnabled";

    public static final String PREF_DEFAULT_SMS_APP = "defaultSmsApp";

    // The last time a new CDAP config was applied
    public static final String PREF_LAST_CDAP_UPDATE_TIME = "com.cysadex.cp.centraloffice.LastCDAPUpdateTime";
    public static final String PREF_NUM_CP_CONTACTS = "com.cysadex.cp.centraloffice.NumberCpContacts";

    /**
     * "access number" (with a space) and the prefixed AccessUrl key are two separate entries even
     * though they are grouped together here.
     */
    public static final String PREF_ACCESS_NUMBER = "access number";
    public static final String PREF_ACCESS_URL_BASE = "com.cysadex.cp.centraloffice.AccessUrl";

    // Whether audio processing hardware is enabled
    public static final String PREF_AUDIO_PROCESSING_HARDWARE_ENABLED = "com.cysadex.cp.centraloffice.AudioProcessingHardwareEnabled";

    // Whether audio processing software is enabled
    public static final String PREF_AUDIO_PROCESSING_SOFTWARE_ENABLED = "com.cysadex.cp.centraloffice.AudioProcessingSoftwareEnabled";

    // Whether user prefers contacts without an account to be shown
    public static final String PREF_DISPLAY_CONTACTS_WITHOUT_ACCOUNT = "com.cysadex.cp.centraloffice.DisplayContactsWithoutAccount";

    public static final String PREF_SPEAKER_ON = "com.cysadex.cp.centraloffice.SpeakerOn";

    public static final String PREF_HIDE_CONTACTS_ACCOUNTS = "com.cysadex.cp.centraloffice.HideContactsAccounts";

    // Whether the enterprise CDAP allows group messaging
    public static final String PREF_GROUP_IM_ENABLED = "isGroupIMAllowed";

    public static final String PREF_SETTINGS_GROUP_MESSAGES_AS_MMS = "com.cysadex.cp.centraloffice.GroupMessageAsMMS";

    // Whether the enterprise CDAP allows IM
    public static final String PREF_IM_ENABLED = "isIMAllowed";

    // Whether the enterprise CDAP allows integrated SMS
    public static final String PREF_INTEGRATED_SMS_ENABLED = "isIntegratedSmsAllowed";

    // IM related prefs.
    public static final String PREF_LAST_LOGGED_IN_IM_ADDRESS = "com.cysadex.cp.centraloffice.LastLoggedInImAddress";
    public static final String PREF_LAST_ARCHIVED_MESSAGE_RECEIVED = "com.cysadex.cp.centraloffice.LastArchivedMessageReceived";
    /**
     * Short camel-case keys with no prefix, unlike the prefixed IM keys around them, so lookups
     * must use exactly "avatarPath" and "avatarHash".
     */
    public static final String PREF_AVATAR_PATH = "avatarPath";
    public static final String PREF_AVATAR_HASH = "avatarHash";
    public static final String NO_AVATAR_PATH = "noAvatarPath";
    public static final String PREF_SYNC_PIN_AND_PASSWORD = "com.cysadex.cp.centraloffice.SyncPINAndPassword";

    public static final String PREF_SIP_CALL_ID = "SipCallID";

    public static final String PREF_SEEN_IM_HINT = "com.cysadex.cp.centraloffice.SeenIMHint";

    public static final String PREF_IM_ADDRESS = "im_address";
    /**
     * isSecretKey checks for this key, so dumpSharedPreferences prints "<hidden>" in place of its
     * value.
     */
    public static final String PREF_IM_PASSWORD = "im_password";
    // The IM (XMPP) server's host and port; R.string.im_server_host / im_server_port when unset
    public static final String PREF_IM_SERVER_HOST = "com.cysadex.cp.centraloffice.ImServerHost";
    /**
     * Stored apart from the host key, so either can be set or cleared without touching the other.
     */
    public static final String PREF_IM_SERVER_PORT = "com.cysadex.cp.centraloffice.ImServerPort";
    // Whether SMS go out as SIP messages (the SMS-over-SIP capability)
    public static final String PREF_SMS_OVER_SIP = "com.cysadex.cp.centraloffice.SmsOverSip";
    public static final String PREF_DONT_ASK_FOR_BAN_PARTICIPANT = "com.cysadex.cp.centraloffice.DontAskBanParticipant";
    public static final String PREF_DONT_ASK_FOR_LEAVE_CONVERSATION = "com.cysadex.cp.centraloffice.DontAskLeaveConversation";
    public static final String PREF_DONT_ASK_FOR_DELETE_CONVERSATION = "com.cysadex.cp.centraloffice.DontAskDeleteConversation";

    // Supported placing of calls
    public static final String ACTION_CALL = AUTHORITY + ".call.action.CALL";
    /**
     * Resolves to "com.cysadex.cp.centraloffice.call.action.RESOLVE_CALLS". ACTION_CALL above
     * follows the same pattern and ends in ".call.action.CALL", the CALL_AUTHORITY value plus
     * ".action.CALL".
     */
    public static final String ACTION_RESOLVE_CALLS = AUTHORITY + ".call.action.RESOLVE_CALLS";
    public static final String ACTION_CONTINUE_POSTDIAL = AUTHORITY + ".call.action.CONTINUE_POSTDIAL";

    /**
     * A zero result means success and a one means error, so a caller that gets the int default of
     * 0 reads it as success.
     */
    public static final int MAKE_CALL_SUCCESS = 0;
    public static final int MAKE_CALL_ERROR = 1;

    public static final String ACTION_CREATE_GROUP_CONTACT = AUTHORITY + ".imaction.CREATE_GROUP_CONTACT";
    /**
     * The string repeats the field's ACTION_ prefix, ending in
     * ".imaction.ACTION_EDIT_GROUP_CONTACT", while the create action ends in
     * ".imaction.CREATE_GROUP_CONTACT". Both use the ".imaction." segment, not the ".im.action."
     * segment used by the ACTION_IM_ names.
     */
    public static final String ACTION_EDIT_GROUP_CONTACT = AUTHORITY + ".imaction.ACTION_EDIT_GROUP_CONTACT";
    /**
     * Bare upper-case extra keys with no package prefix, paired with the two group-contact actions
     * above.
     */
    public static final String EXTRA_GROUP_CONTACT_NAME = "GROUP_CONTACT_NAME";
    public static final String EXTRA_GROUP_CONTACT_MEMBER = "GROUP_CONTACT_MEMBER";
    public static final String EXTRA_GROUP_CONTACT_EDIT = "GROUP_CONTACT_EDIT";
    public static final String EXTRA_GROUP_CONTACT_ID = "GROUP_CONTACT_ID";

    public static final int NO_CALL = -1;
    /**
     * Same value as NO_CALL, so an int holding -1 cannot show which of the two meanings was
     * intended.
     */
    public static final int CALL_TYPE_ERROR = -1;

    public static final String EXTRA_CALL_COMPLETED_ELSEWHERE = AUTHORITY + ".EXTRA_CALL_COMPLETED_ELSEWHERE";

    public static final String EXTRA_IS_GEOLOCATION_CALL = AUTHORITY + ".Geolocation";
    public static final String EXTRA_IS_EMERGENCY_CALL = AUTHORITY + ".EmergencyCall";
    public static final String EXTRA_RETRY_CALL_ON_NATIVE = AUTHORITY + ".RetryCallOnNative";
    /**
     * A bare key containing spaces among AUTHORITY-prefixed neighbours, so it is matched exactly
     * as "user driven login".
     */
    public static final String EXTRA_USER_DRIVEN_LOGIN = "user driven login";
    public static final String EXTRA_RETRY_WITHOUT_LOCATION = AUTHORITY + ".RetryWithoutLocation";
    public static final String EXTRA_LOCATION = AUTHORITY + ".Location";

    public static final String EXTRA_CALL_TRANSFER = AUTHORITY + ".call.CALL_TRANSFER";

    public static final String EXTRA_INHIBIT_CLICK_HANDLER = "inhibit_click_handler";

    public static final String EXTRA_SYNC_DONE = "syncdone";

    /**
     * Resolves to "com.cysadex.cp.centraloffice.ForceAddAccount", a dotted suffix directly on
     * AUTHORITY with no ".call" or ".im" segment.
     */
    public static final String EXTRA_FORCE_ADD_ACCOUNT = AUTHORITY + ".ForceAddAccount";

    // Extras used by activities and tabs
    public static final String EXTRA_ADD_MY_PHONE = AUTHORITY + ".AddMyPhone";
    public static final String EXTRA_CHANGE_SECURITY_EMAIL = AUTHORITY + ".ChangeSecurityEmail";
    public static final String EXTRA_FILE_PATH = AUTHORITY + ".FilePath";
    public static final String EXTRA_FOLDER = AUTHORITY + ".Folder";
    public static final String EXTRA_IS_APP_INITIALIZATION = AUTHORITY + ".IsAppInitialization";
    public static final String EXTRA_IS_FIRST_ACTIVITY = AUTHORITY + ".IsFirstActivity";
    public static final String EXTRA_IS_TRASH = AUTHORITY + ".IsTrash";
    /**
     * The string ends in ".PlayPressed", not ".PlayOnLoad", so anyone matching on the raw string
     * has to use the stored spelling, not the field name.
     */
    public static final String EXTRA_PLAY_ON_LOAD = AUTHORITY + ".PlayPressed";
    /**
     * These two differ only in their suffixes: ".TabIdToFocus" and ".TabId". The field name
     * TAB_TO_OPEN does not appear in its string.
     */
    public static final String EXTRA_TAB_TO_FOCUS = AUTHORITY + ".TabIdToFocus";
    public static final String EXTRA_TAB_TO_OPEN = AUTHORITY + ".TabId";
    public static final String EXTRA_WORK_ITEM_CATEGORIES = AUTHORITY + ".WorkItemCategories";
    /**
     * From here to the end of this group the keys are bare lower-case words, unlike the
     * AUTHORITY-prefixed keys above them.
     */
    public static final String EXTRA_WORK_ITEM_NAME = "work_item_name";
    public static final String EXTRA_USER_CLICKED_NOTIFICATION = "user_clicked_notification";
    public static final String EXTRA_CAPTIVE_PORTAL = "captive_portal";
    public static final String EXTRA_REMOVE_ACCOUNT = "remove account";
    public static final String EXTRA_RES_ID = "resid";

    // Contact extras
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_CONTACT_LOOKUP_URI = AUTHORITY + ".ContactLookupUri";
    /**
     * The field names end in _KEY, but the strings do not. For example, this one is
     * "com.cysadex.cp.centraloffice.ContactNameKey" only because "Key" is part of the suffix,
     * while the given-name key ends in ".ContactGivenName".
     */
    public static final String EXTRA_CONTACT_NAME_KEY = AUTHORITY + ".ContactNameKey";
    public static final String EXTRA_CONTACT_GIVEN_NAME_KEY = AUTHORITY + ".ContactGivenName";
    public static final String EXTRA_CONTACT_FAMILY_NAME_KEY = AUTHORITY + ".ContactFamilyName";
    public static final String EXTRA_CONTACT_NUMBER_KEY = AUTHORITY + ".ContactNumber";
    public static final String EXTRA_CONTACT_NUMBER_TYPE_KEY = AUTHORITY + ".ContactNumberType";
    public static final String EXTRA_CHAT_ADDRESS_KEY = AUTHORITY + ".ChatAddressKey";
    /**
     * Bare and containing spaces: "with numbers only".
     */
    public static final String EXTRA_NUMBERS_ONLY = "with numbers only";

    /**
     * Each call action below resolves to AUTHORITY + ".call.action." + a name. For example,
     * ACTION_HANGUP is "com.cysadex.cp.centraloffice.call.action.HANGUP".
     */
    public static final String ACTION_RETURN_TO_CALL = AUTHORITY + ".call.action.RETURN_TO_CALL";
    public static final String ACTION_HANGUP = AUTHORITY + ".call.action.HANGUP";
    public static final String ACTION_HANGUP_ALL_CALLS = AUTHORITY + ".call.action.HANGUP_ALL_CALLS";
    public static final String ACTION_REJECT = AUTHORITY + ".call.action.REJECT";
    public static final String ACTION_CALL_HOLD = AUTHORITY + ".call.action.CALL_HOLD";
    public static final String ACTION_MUTE_CALL = AUTHORITY + ".call.action.MUTE";
    public static final String ACTION_CHANGE_CAMERA = AUTHORITY + ".call.action.CHANGE_CAMERA";
    public static final String ACTION_KICK_REGISTER = AUTHORITY + ".call.action.KICK_REGISTER";
    public static final String ACTION_REGISTER = AUTHORITY + ".call.action.REGISTER";
    public static final String ACTION_UNREGISTER = AUTHORITY + ".call.action.UNREGISTER";
    public static final String ACTION_UNREGISTER_AND_CLEAR_PPS_DATA = AUTHORITY + ".call.action.UNREGISTER_AND_CLEAR_PPS_DATA";
    public static final String ACTION_MERGE_CALLS = AUTHORITY + ".call.action.MERGE_CALLS";
    public static final String ACTION_ATTENDED_CALL_TRANSFER = AUTHORITY + ".call.action.ATTENDED_CALL_TRANSFER";
    public static final String ACTION_BACKGROUND_CALL = AUTHORITY + ".call.action.BACKGROUND_CALL";
    public static final String ACTION_FOREGROUND_CALL = AUTHORITY + ".call.action.FOREGROUND_CALL";
    public static final String ACTION_SWITCH_CALL = AUTHORITY + ".call.action.SWITCH_CALL";
    public static final String ACTION_GET_PPS_CONFIG = AUTHORITY + ".call.action.GET_PPS_CONFIG";
    /**
     * The string ends in ".PPS_CONFIG_GOT", which differs from the field name's RETRIEVE, so
     * matching code must use the string value.
     */
    public static final String ACTION_PPS_CONFIG_RETRIEVE = AUTHORITY + ".call.action.PPS_CONFIG_GOT";

    /**
     * Resolves to "com.cysadex.cp.centraloffice.pjsip.CALL_ID", with a dot before "pjsip", unlike
     * EXTRA_RETURN_TO_CALL.
     */
    public static final String EXTRA_CALL_ID = AUTHORITY + ".pjsip.CALL_ID";

    /**
     * Mixed-case suffixes under ".pjsip." ("CallInProgress", "NoCallsInProgress"), so the exact
     * case must be kept wherever they are matched.
     */
    public static final String CALL_IN_PROGRESS_ACTION = AUTHORITY + ".pjsip.CallInProgress";
    public static final String NO_CALLS_IN_PROGRESS_ACTION = AUTHORITY + ".pjsip.NoCallsInProgress";

    // Video
    public static final String VIDEO_ENABLED_ACTION = "video_enabled";
    /**
     * Both video keys are bare snake-case strings, "video_enabled" for the action and
     * "is_video_enabled" for the extra, with no package prefix.
     */
    public static final String IS_VIDEO_ENABLED_EXTRA = "is_video_enabled";

    // Anonymous caller identity
    public static final String ANON_URI_STRING = "\"Anonymous\" <sip:anonymous@anonymous.invalid>";

    // Rating actions
    public static final String ACTION_RATING_ICON_DISMISSAL = AUTHORITY + ".rating.action.RATING_ICON_DISMISSAL";
    /**
     * Rating actions use AUTHORITY + ".rating.action.", whose start matches RATING_AUTHORITY's
     * value plus ".action.".
     */
    public static final String ACTION_RESPOND_WITH_NEVER_AGAIN = AUTHORITY + ".rating.action.RESPOND_WITH_NEVER_AGAIN";
    public static final String ACTION_RESPOND_WITH_NO = AUTHORITY + ".rating.action.RESPOND_WITH_NO";

    public static final String EXTRA_REGISTRATION_LOGGING = "registration_log";
    public static final String OTP_REG_STATE_CHANGE = "otp_reg_state_change";
    /**
     * The string's suffix after ".meeting.action." does not match the field name, so string
     * comparisons must use this constant.
     */
    public static final String ACTION_SDK_INITIALISED = AUTHORITY + ".meeting.action.ZOOM_SDK_INIT";
    public static final String EXTRA_AUTH_USER_NAME = "auth_user_name";
    public static final String EXTRA_USER_SIGNED_OUT = "user signed out";
    /**
     * Concatenated with no dot, these become "com.cysadex.cp.centralofficesdk initialised" and
     * "com.cysadex.cp.centralofficesdk permanently failed", spaces included.
     */
    public static final String EXTRA_SDK_INIT_SUCCESS = AUTHORITY + "sdk initialised";
    public static final String EXTRA_SDK_PERM_FAIL = AUTHORITY + "sdk permanently failed";

    public static final String EXTRA_URI = "uri";
    /**
     * An extra literally named "data". It is stored among the extras and is separate from an
     * Intent's data URI set with setData.
     */
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_RESPONSE = "response";

    // Intent extras for the IM service
    public static final String EXTRA_IN_PROGRESS = "in_progress";
    public static final String EXTRA_ITEM_ID = "item id";
    public static final String EXTRA_MESSAGE_ID = "message id";
    public static final String EXTRA_REMOTE_JID = "remote jid";
    public static final String EXTRA_REMOTE_JIDS = "remote jids";
    public static final String EXTRA_EDITED_JID = "edited jid";
    public static final String EXTRA_NICK = "nick";
    /**
     * The stored key is "error_message_id" even though the field is named EXTRA_ERROR_MESSAGE.
     */
    public static final String EXTRA_ERROR_MESSAGE = "error_message_id";
    public static final String EXTRA_SEND_AS = "send_as";
    public static final String EXTRA_FILE_URI = "file uri";
    public static final String EXTRA_ATTACHMENT = "attachment";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_CHAT_STATE = "chat state";
    public static final String EXTRA_FILE_TRANSFER_ID = "file transfer id";
    public static final String EXTRA_CONVERSATION_ID = "conversation id";
    public static final String EXTRA_CONVERSATION_IDS = "conversation ids";
    public static final String EXTRA_CONVERSATION_SUMMARY_TYPE = "conversation_summary_type";
    public static final String EXTRA_READ_ONLY = "read only";
    public static final String EXTRA_PREVENT_CHAT = "prevent chat";
    /**
     * These two carry the AUTHORITY prefix, unlike the bare keys around them. EXTRA_MSG_ID
     * ("...centraloffice.MessageId") and EXTRA_MESSAGE_ID ("message id") are therefore different
     * keys.
     */
    public static final String EXTRA_ABOUT_NUMBER = AUTHORITY + ".AboutNumber";
    public static final String EXTRA_MSG_ID = AUTHORITY + ".MessageId";
    public static final String EXTRA_FROM_NOTIFICATION = "from notification";
    public static final String EXTRA_START_DIALOG_TAG = "start dialog";
    public static final String EXTRA_NICKNAME = "nickname";
    public static final String EXTRA_FEEDBACK_NOTIFICATION = "notification action";
    /**
     * The field is generic, but the stored key is "login result".
     */
    public static final String EXTRA_RESULT = "login result";
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_SMS_RESPONSE_TARGET = "sms response target";
    public static final String EXTRA_SMS_FROM = "sms from";
    public static final String EXTRA_SMS_STATUS_CODE = "sms status code";
    public static final String EXTRA_SMS_STATUS_REASON = "sms status reason";
    public static final String EXTRA_MMS_ATTACHMENT = "mms attachment extra";
    /**
     * Camel case with no spaces ("MmsContentUri"), unlike the space-separated SMS and MMS keys
     * around it.
     */
    public static final String EXTRA_MMS_CONTENT_URI = "MmsContentUri";
    public static final String EXTRA_SMS_MESSAGE = "sms message";
    public static final String EXTRA_MMS_STATUS_CODE = "mms status code";
    /**
     * The stored key is "sms in reply to", which differs from the field name.
     */
    public static final String EXTRA_SMS_CALL_ID = "sms in reply to";

    // Ways in which a message can be sent
    public static final int SEND_AS_NOT_YET_DECIDED = 0;
    /**
     * Zero means no choice made yet, so an int read with a default of 0 comes back as undecided,
     * and the four concrete send modes are 1 to 4.
     */
    public static final int SEND_AS_INDIVIDUAL_IM = 1;
    public static final int SEND_AS_GROUP_CHAT = 2;
    public static final int SEND_AS_SMS = 3;
    public static final int SEND_AS_MMS = 4;

    /**
     * Resolves to "com.cysadex.cp.centraloffice.im.result.LOGIN", with ".im.result." instead of
     * the ".im.action." used by the IM actions below.
     */
    public static final String CHAT_LOGIN_RESULT = AUTHORITY + ".im.result.LOGIN";

    public static final String XMPP_RESOURCE_ID = "xmpp resource id";

    // Meeting actions
    public static final String ACTION_INVITE_TO_MEETING = "com.cysadex.cp.centraloffice.intent.action.MeetingInvite";
    /**
     * Meeting actions use three different middle segments: ".intent.action." here,
     * ".meetingaction." for reject, join, return and end, and ".meeting.action." for dial-out,
     * cancel and the later ones. Each string must be matched as written.
     */
    public static final String ACTION_REJECT_MEETING = "com.cysadex.cp.centraloffice.meetingaction.REJECT_MEETING";
    public static final String ACTION_REJECTED_MEETING = "com.cysadex.cp.centraloffice.meetingaction.REJECTED_MEETING";
    public static final String ACTION_JOIN_EXISTING_MEETING = "com.cysadex.cp.centraloffice.meetingaction.JOIN_EXISTING_MEETING";
    public static final String ACTION_JOIN_NEW_MEETING = "com.cysadex.cp.centraloffice.meetingaction.JOIN_NEW_MEETING";
    /**
     * Differs from ACTION_CANCEL_MEETING below in both segment and word:
     * ".meetingaction.CANCELED_MEETING" against ".meeting.action.CANCEL_MEETING".
     */
    public static final String ACTION_CANCELED_MEETING = "com.cysadex.cp.centraloffice.meetingaction.CANCELED_MEETING";
    public static final String ACTION_MEETING_STATE_CHANGE = "com.cysadex.cp.centraloffice.meetingaction.MEETING_STATE_CHANGE";
    public static final String ACTION_DIAL_OUT_STATE_CHANGE = "com.cysadex.cp.centraloffice.meeting.action.DIAL_OUT_STATE_CHANGE";
    public static final String ACTION_RETURN_TO_MEETING ="com.cysadex.cp.centraloffice.meetingaction.RETURN_TO_MEETING";
    public static final String ACTION_END_CURRENT_MEETING = "com.cysadex.cp.centraloffice.meetingaction.END_CURRENT_MEETING";
    public static final String ACTION_CANCEL_MEETING = "com.cysadex.cp.centraloffice.meeting.action.CANCEL_MEETING";
    public static final String ACTION_GET_MEETING_VALUES = "com.cysadex.cp.centraloffice.meeting.action.BROADCAST_CURRENT_VALUES";
    public static final String ACTION_MEETING_WAITING = "com.cysadex.cp.centraloffice.meeting.action.MEETING_WAITING";
    public static final String ACTION_PARTICIPANT_JOINED_MEETING = "com.cysadex.cp.centraloffice.meeting.action.PARTICIPANT_JOINED_MEETING";
    /**
     * Resolves to "com.cysadex.cp.centraloffice.im.action.WAKE". The three actions after it use
     * ".imaction." with no dot between "im" and "action".
     */
    public static final String ACTION_IM_KEEPALIVE = AUTHORITY + ".im.action.WAKE";
    public static final String ACTION_BAN_GROUP_CHAT_PARTICIPANT = AUTHORITY + ".imaction.BAN_GROUP_CHAT_PARTICIPANT";
    public static final String ACTION_SHOW_BAN_FAILED_ERROR = AUTHORITY + ".imaction.SHOW_BAN_FAILED_ERROR";
    public static final String ACTION_QUERY_ARCHIVE = AUTHORITY + ".imaction.QUERY_ARCHIVE";

    // Extra used for inviting participants in the meeting dialog
    public static final String EXTRA_MEETING_INVITE_TAB = "meeting invite tab";
    public static final String EXTRA_MEETING_INVITEES = "meeting invitees";
    /**
     * The invite tabs are numbered from 1, so a missing int extra read with a default of 0 selects
     * neither tab.
     */
    public static final int MEETING_INVITE_IM_TAB = 1;
    public static final int MEETING_INVITE_URL_TAB = 2;

    // Meeting connection states
    public static final int MEETING_DISCONNECTED = 0;
    /**
     * Connection states climb from 0 (disconnected) to 2 (joined), so the int default of 0 reads
     * as disconnected.
     */
    public static final int MEETING_JOINING = 1;
    public static final int MEETING_JOINED = 2;

    // Extras used to pass meeting details
    public static final String EXTRA_MEETING_ID = "meeting id";
    public static final String EXTRA_SCHEDULED_MEETING = "meeting";
    public static final String EXTRA_SCHEDULED_MEETINGS = "scheduled meetings";

    // Values used to display and access details of currently-ongoing meetings
    public static final String EXTRA_IS_WAITING_MEETING = AUTHORITY + "meeting is waiting";
    /**
     * Bare key with a hyphen and a space, "dial-out state".
     */
    public static final String EXTRA_DIAL_OUT_STATE = "dial-out state";
    public static final String EXTRA_MEETING_STATE = "meeting state";
    /**
     * Preference keys with spaces and no prefix, "accession meeting display name" and "standalone
     * accession meeting", stored alongside the prefixed keys in the same file.
     */
    public static final String PREF_AMEET_DISPLAY_NAME = "accession meeting display name";
    public static final String PREF_STANDALONE_MEETING = "standalone accession meeting";

    // Values used for storing/retrieving meeting option data
    public static final String PREF_AMEET_OPTIONS_BASE = AUTHORITY + ".AMeetOptions";
    /**
     * Every option key is the base plus a suffix. This one is
     * "com.cysadex.cp.centraloffice.AMeetOptions.Key".
     */
    public static final String PREF_AMEET_OPTIONS_KEY = PREF_AMEET_OPTIONS_BASE + ".Key";
    /**
     * isSecretKey checks for this key, so its value is hidden in dumpSharedPreferences output.
     */
    public static final String PREF_AMEET_OPTIONS_SECRET = PREF_AMEET_OPTIONS_BASE + ".Secret";
    public static final String PREF_AMEET_OPTIONS_VANITY_URL = PREF_AMEET_OPTIONS_BASE + ".VanityUrl";
    public static final String PREF_AMEET_OPTIONS_DIAL_OUT_ENABLED = PREF_AMEET_OPTIONS_BASE + ".DialOutEnabled";
    public static final String PREF_AMEET_OPTIONS_DIAL_IN_INFO_1 = PREF_AMEET_OPTIONS_BASE + ".DialIn1";
    public static final String PREF_AMEET_OPTIONS_DIAL_IN_INFO_2 = PREF_AMEET_OPTIONS_BASE + ".DialIn2";
    /**
     * Although named for scheduling, these keys share the options base, for example
     * "com.cysadex.cp.centraloffice.AMeetOptions.HostVideoOff".
     */
    public static final String PREF_SCHEDULE_MEETING_HOST_VIDEO_OFF = PREF_AMEET_OPTIONS_BASE + ".HostVideoOff";
    public static final String PREF_SCHEDULE_MEETING_PARTICIPANT_VIDEO_OFF = PREF_AMEET_OPTIONS_BASE + ".ParticipantVideoOff";
    public static final String PREF_SCHEDULE_MEETING_AUDIO_OPTION = PREF_AMEET_OPTIONS_BASE + ".AudioOption";
    public static final String PREF_SCHEDULE_MEETING_JOIN_BEFORE_HOST = PREF_AMEET_OPTIONS_BASE + ".JoinBeforeHost";

    //Values used for storing/retrieving SDK OTP data
    public static final String PREF_DYNAMIC_CDAP_ID = "com.cysadex.cp.centraloffice.dynamicCdapId";
    /**
     * Masked by isSecretKey in the preferences dump, together with the IM password and the options
     * secret.
     */
    public static final String PREF_DYNAMIC_PASSWORD = "com.cysadex.cp.centraloffice.dynamicPassword";
    public static final String PREF_DYNAMIC_SUBSCRIBER = "com.cysadex.cp.centraloffice.dynamicSubscriber";
    /**
     * Bare camel-case key, unlike the three prefixed OTP keys above it.
     */
    public static final String PREF_OTP_AUTH_COMPLETE = "otpAuthComplete";

    /**
     * Each resolves to AUTHORITY + ".im.action." + a name. For example, ACTION_LOGIN is
     * "com.cysadex.cp.centraloffice.im.action.LOGIN".
     */
    public static final String ACTION_IM_NOTIF = AUTHORITY + ".im.action.IM_NOTIF";
    public static final String ACTION_CHAT_STATE_CHANGED = AUTHORITY + ".im.action.CHAT_STATE_CHANGED";
    public static final String ACTION_INFORM_CURRENT_CHAT = AUTHORITY + ".im.action.INFORM_CURRENT_CHAT";
    public static final String ACTION_RECEIVE_FILE_TRANSFER = AUTHORITY + ".im.action.RECEIVE_FILE";
    public static final String ACTION_SEND_FILE_TRANSFER = AUTHORITY + ".im.action.SEND_FILE";
    public static final String ACTION_RESEND_FILE_TRANSFER = AUTHORITY + ".im.action.RESEND_FILE";
    public static final String ACTION_LEAVE_GROUP_CHAT = AUTHORITY + ".im.action.LEAVE_GROUP_CHAT";
    public static final String ACTION_CREATE_GROUP_CHAT = AUTHORITY + ".im.action.CREATE_GROUP_CHAT";
    public static final String ACTION_INVITE_GROUP_CHAT_PARTICIPANTS = AUTHORITY + ".im.action.INVITE_GROUP_CHAT_PARTICIPANTS";
    public static final String ACTION_HANDLE_NON_RESPONDING_INVITEES = AUTHORITY + ".im.action.HANDLE_NON_RESPONDING_INVITEES";
    public static final String ACTION_SET_GROUP_CHAT_SUBJECT = AUTHORITY + ".im.action.SET_GROUP_CHAT_SUBJECT";
    public static final String ACTION_LOGIN = AUTHORITY + ".im.action.LOGIN";
    public static final String ACTION_LOGOUT = AUTHORITY + ".im.action.LOGOUT";
    public static final String ACTION_COMPLETE_LOGIN = AUTHORITY + ".im.action.COMPLETE_LOGIN";
    public static final String ACTION_SEND_MESSAGE = AUTHORITY + ".im.action.SEND_MESSAGE";
    public static final String ACTION_RESEND_MESSAGE = AUTHORITY + ".im.action.RESEND_MESSAGE";
    public static final String ACTION_SEND_ROSTER_RESPONSE = AUTHORITY + ".im.action.SEND_ROSTER_RESPONSE";
    public static final String ACTION_LOCATION = AUTHORITY + ".im.action.LOCATION";
    public static final String ACTION_ON_NATIVE_SENT = AUTHORITY + ".im.action.ON_NATIVE_SENT";
    public static final String ACTION_ON_SIP_RESPONSE = AUTHORITY + ".im.action.ON_SIP_RESPONSE";
    /**
     * These are written as literals, but with the current AUTHORITY they equal AUTHORITY +
     * ".im.action." + the name, so they follow the same pattern as the fields above. Changing
     * AUTHORITY would only change the derived ones.
     */
    public static final String ACTION_ADD_TO_ROSTER = "com.cysadex.cp.centraloffice.im.action.ADD_TO_ROSTER";
    public static final String ACTION_REMOVE_FROM_ROSTER = "com.cysadex.cp.centraloffice.im.action.REMOVE_FROM_ROSTER";
    public static final String ACTION_DELETE_MESSAGE = "com.cysadex.cp.centraloffice.im.action.DELETE_MESSAGE";
    public static final String ACTION_DELETE_CONVERSATION = "com.cysadex.cp.centraloffice.im.action.DELETE_CONVERSATION";
    /**
     * The string uses the shortened "ACK_ROSTER_REQUESTS" and "ACK_CHATS", not the field names'
     * ACKNOWLEDGE.
     */
    public static final String ACTION_ACKNOWLEDGE_ROSTER_REQUESTS = "com.cysadex.cp.centraloffice.im.action.ACK_ROSTER_REQUESTS";
    public static final String ACTION_ACKNOWLEDGE_CHATS = "com.cysadex.cp.centraloffice.im.action.ACK_CHATS";
    public static final String ACTION_INCOMING_SIP_SMS = "com.cysadex.cp.centraloffice.im.action.INCOMING_SIP_SMS";
    public static final String ACTION_MMS_RECEIVED = "com.cysadex.cp.centraloffice.im.action.MMS_RECEIVED";

    public static final String EXTRA_IS_MEETING = "is meeting";
    public static final String EXTRA_PARTICIPANT_NAME = "participant name";

    /**
     * Resolves to "com.cysadex.cp.centraloffice.call.DROP_OTHERS", with ".call." and no
     * ".action.".
     */
    public static final String EXTRA_DROP_OTHERS = AUTHORITY + ".call.DROP_OTHERS";

    // Extras for the user_name and password
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_PASSWORD = "password";

    // The integer values by which call states are represented
    public static final int CALL_STATE_LOCAL_HANGUP = 100;

    // Extra used for distinguishing copy from forward
    public static final String EXTRA_ACTION_COPY = "action copy";
    /**
     * Bare keys with spaces, "action copy" and "text to copy".
     */
    public static final String EXTRA_TEXT_TO_COPY = "text to copy";

    // Extras used with broadcast intents from PJSIP
    public static final String EXTRA_CALL_STATE = AUTHORITY+".pjsip.CALL_STATE";
    /**
     * PJSIP extras resolve to AUTHORITY + ".pjsip." + a name. For example, this is
     * "com.cysadex.cp.centraloffice.pjsip.CALL_DURATION".
     */
    public static final String EXTRA_CALL_DURATION = AUTHORITY+".pjsip.CALL_DURATION";
    public static final String EXTRA_CALL_HOLD = AUTHORITY+".pjsip.CALL_HOLD";
    public static final String EXTRA_MUTE = AUTHORITY+".pjsip.MUTE";
    /**
     * These two have no dots around "pjsip" and give
     * "com.cysadex.cp.centraloffice.pjsipSEND_VIDEO" and "...pjsipSHOW_DIALOG", so readers must
     * use these constants.
     */
    public static final String EXTRA_CALL_SEND_VIDEO = AUTHORITY+"pjsipSEND_VIDEO";
    public static final String EXTRA_CALL_SHOW_DIALOG = AUTHORITY+"pjsipSHOW_DIALOG";
    public static final String EXTRA_MERGED_CALL_ID = AUTHORITY+".pjsip.MERGED_CALL_ID";
    public static final String EXTRA_HELD_CALL_ID = AUTHORITY+".pjsip.HELD_CALL_ID";
    /**
     * The stored suffix is ".pjsip.EXTRA_ID_INFO", not "ID_URI" as the field name suggests.
     */
    public static final String EXTRA_ID_URI = AUTHORITY+".pjsip.EXTRA_ID_INFO";
    public static final String EXTRA_MEDIA_STATE = AUTHORITY+".pjsip.MEDIA_STATE";
    public static final String EXTRA_REMOTE_VIDEO = AUTHORITY+".pjsip.REMOTE_VIDEO";
    public static final String EXTRA_CALL_STATS = AUTHORITY+".pjsip.CALL_STATS";
    public static final String EXTRA_CALL_VIDEO_STATS = AUTHORITY+".pjsip.CALL_VIDEO_STATS";
    public static final String EXTRA_MEDIA_DIR = AUTHORITY+".pjsip.MEDIA_DIR";
    public static final String EXTRA_SIP_CALL_ID = AUTHORITY+".pjsip.SIP_CALL_ID";
    public static final String EXTRA_OUTGOING_UNANSWERED = AUTHORITY+".pjsip.OUTGOING_UNANSWERED";
    public static final String EXTRA_LOCAL_ADDRESS = AUTHORITY+".pjsip.LOCAL_ADDRESS";
    public static final String EXTRA_PROXY_INDEX = AUTHORITY+".pjsip.PROXY_INDEX";
    public static final String EXTRA_ALERT_INFO = AUTHORITY+".pjsip.ALERT_INFO";
    public static final String EXTRA_LAST_STATUS = AUTHORITY+".pjsip.LAST_STATUS";
    public static final String EXTRA_REG_STATE = AUTHORITY+".pjsip.REG_STATE";
    public static final String EXTRA_REG_IS_REG = AUTHORITY+".pjsip.IS_REG";
    public static final String EXTRA_REG_EXPIRES = AUTHORITY+".pjsip.REG_EXPIRES";
    /**
     * The registration result code extra is just "code", with no prefix, unlike the other
     * registration extras above it.
     */
    public static final String EXTRA_REG_RESULT_CODE = "code";

    /**
     * "CallEvent" is bare, while REJECTING_EXTRA below resolves to
     * "com.cysadex.cp.centraloffice.pjsip.Rejecting".
     */
    public static final String CALL_EVENT_EXTRA = "CallEvent";
    public static final String REJECTING_EXTRA = AUTHORITY+".pjsip.Rejecting";

    // Final states for media
    public static final int MEDIA_STATUS_NONE = 0;
    /**
     * Media states run from 0 to 4, with 0 meaning none, so an unset int reads as no media.
     */
    public static final int MEDIA_STATUS_ACTIVE = 1;
    public static final int MEDIA_STATUS_LOCAL_HOLD = 2;
    public static final int MEDIA_STATUS_REMOTE_HOLD = 3;
    public static final int MEDIA_STATUS_ERROR = 4;

    // The different directions media can stream in
    public static final int MEDIA_DIR_TX = 1;       // Transmit only
    public static final int MEDIA_DIR_RX = 2;       // Receive only
    /**
     * 3 equals MEDIA_DIR_TX | MEDIA_DIR_RX (1 | 2), so a direction can be tested bit by bit, for
     * example (dir & MEDIA_DIR_RX) != 0 for both RX and BOTH.
     */
    public static final int MEDIA_DIR_BOTH = 3;     // Both

    // Activity result constants
    public static final int RESULT_HANDLED = 0;
    /**
     * These are not the platform's Activity results: RESULT_HANDLED (0) has the same value as
     * Activity.RESULT_CANCELED, and RESULT_UNHANDLED (1) equals Activity.RESULT_FIRST_USER.
     */
    public static final int RESULT_UNHANDLED = 1;

    // Activity broadcast actions
    public static final String MESSAGE_LIST_CHANGED_ACTION = "com.cysadex.cp.centraloffice.MESSAGE_LIST_CHANGED";
    public static final String MESSAGES_CHANGED_ACTION = "com.cysadex.cp.centraloffice.MESSAGES_CHANGED";
    public static final String SETTINGS_CHANGED_ACTION = "com.cysadex.cp.centraloffice.SETTINGS_CHANGED";
    /**
     * Bare camel-case action names with no package prefix, unlike the prefixed actions around
     * them.
     */
    public static final String NOTIFY_CALL_EVENT_ACTION = "NotifyPersistentCallEvent";
    public static final String CANCEL_PERSISTENT_CALL_EVENT_ACTION = "CancelPersistentCallEvent";
    public static final String DESTROY_VM_NOTIFICATION_ACTION = "com.cysadex.cp.centraloffice.DESTROY_VM_NOTIFICATION";
    public static final String DESTROY_CALL_NOTIFICATION_ACTION = "com.cysadex.cp.centraloffice.DESTROY_CALL_NOTIFICATION";
    public static final String ACTION_ACCOUNT_REMOVED = "com.cysadex.cp.centraloffice.AccRemoved";

    // BroadcastIntent PJSIP constants
    public static final String ACTION_BROADCAST_REG_STATE = AUTHORITY+".pjsip.action.REG_STATE";
    /**
     * Each resolves to AUTHORITY + ".pjsip.action." + a name. For example, this one is
     * "com.cysadex.cp.centraloffice.pjsip.action.REG_STATE", which is distinct from the
     * EXTRA_REG_STATE key ".pjsip.REG_STATE".
     */
    public static final String ACTION_BROADCAST_CALL_STATE = AUTHORITY+".pjsip.action.CALL_STATE";
    public static final String ACTION_BROADCAST_INCOMING_CALL = AUTHORITY+".pjsip.action.INCOMING_CALL";
    public static final String ACTION_BROADCAST_TRANS_FAIL = AUTHORITY+".pjsip.action.TRANS_FAIL";
    public static final String ACTION_BROADCAST_MEDIA_STATE = AUTHORITY+".pjsip.action.MEDIA_STATE";
    public static final String ACTION_BROADCAST_TRANS_CONNECTED = AUTHORITY+".pjsip.action.TRANS_CONNECTED";

    // BroadcastIntent Call Status Constants
    public static final String CALL_LIST_CHANGED_ACTION = "com.cysadex.cp.centraloffice.CALL_LIST_CHANGED";
    /**
     * "com.cysadex.cp.centraloffice.LOGGED_IN" is a different action from ACTION_CP_LOGGED_IN,
     * which has ".call.action." in the middle.
     */
    public static final String LOGGED_IN_ACTION = "com.cysadex.cp.centraloffice.LOGGED_IN";
    public static final String CTD_STATUS_CHANGED_ACTION = "com.cysadex.cp.centraloffice.CTD_STATUS_CHANGED";

    public static final String CONTACTS_DISPLAY_OPTIONS_CHANGED_ACTION = "com.cysadex.cp.centraloffice.CONTACTS_DISPLAY_OPTIONS_CHANGED";

    public static final String USER_CHANGED_CALL_MANAGER_ACTION = "com.cysadex.cp.centraloffice.USER_CHANGED_CALL_MANAGER";
    public static final String FORWARDING_NUMBER_REJECTED_ACTION = "com.cysadex.cp.centraloffice.FORWARDING_NUMBER_REJECTED";
    public static final String RESTORE_MESSAGE_FAILED_ACTION = "com.cysadex.cp.centraloffice.RESTORE_MESSAGE_FAILED";

    // Contacts Permission
    public static final String CONTACTS_PERMISSION_GRANTED = "contacts_permission_granted";

    // Call state constants
    public static final int CALL_STATE_NULL = 0;
    /**
     * Call states run from 0 to 6. CALL_STATE_LOCAL_HANGUP (100) sits outside that range, so it
     * cannot be confused with any of them.
     */
    public static final int CALL_STATE_CALLING = 1;
    public static final int CALL_STATE_INCOMING = 2;
    public static final int CALL_STATE_EARLY = 3;
    public static final int CALL_STATE_CONNECTING = 4;
    public static final int CALL_STATE_CONFIRMED = 5;
    public static final int CALL_STATE_DISCONNECTED = 6;

    // *** Shared preference accessors ***

    public static String getString(Context context, String key)
    {
        // Passes null as the default, so the result is null both when the key is absent and when
        // nothing has been stored yet. Callers that need a fallback use the three-argument
        // overload.
        return getPrefs(context).getString(key, null);
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        // As with every typed getter, SharedPreferences throws ClassCastException if the key holds
        // a value of another type.
        return getPrefs(context).getString(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue)
    {
        // A value written with putInt is stored as an Integer, and reading it here throws
        // ClassCastException instead of widening it, so a key must always be written and read with
        // the same type.
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue)
    {
        // Returns defaultValue only when the key is absent. A stored 0 comes back as 0.
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        // Same rule as above: a key written as a String, such as "true", makes this throw instead
        // of converting it.
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putString(Context context, String key, String value)
    {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after this call already sees the new value. A null value has the same effect as
        // remove.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putLong(Context context, String key, long value)
    {
        // Uses the same apply pattern as putString, so a later getLong with the same key must
        // expect a long.
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void putInt(Context context, String key, int value)
    {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        // Each put opens its own editor and applies one change. Several values set in a row are
        // written one at a time, not as a single commit.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean contains(Context context, String key)
    {
        // Tells an absent key apart from one stored with the same value as a getter's default,
        // which the typed getters cannot do.
        return getPrefs(context).contains(key);
    }

    public static void remove(Context context, String key)
    {
        // After removal, every getter returns its default and contains returns false for the key.
        getPrefs(context).edit().remove(key).apply();
    }

    public static SharedPreferences getPrefs(Context context)
    {
        // Called on every access. Context.getSharedPreferences returns the same cached instance
        // for a given name within the process, so changes applied through one call are seen by the
        // next.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a text dump of every shared preferences file of the application,
     * with secret values hidden.
     */
    public static String dumpSharedPreferences(Context context)
    {
        // Collects the whole dump in memory and returns it as one string, so output already built
        // survives a failure partway through.
        StringBuilder builder = new StringBuilder();
        try
        {
            // Points at the shared_prefs folder under the app's data directory, where each
            // preferences file is stored as <name>.xml.
            File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            // When the folder is missing or is not a directory, nothing is appended and the method
            // returns an empty string.
            if (prefsDir.exists() && prefsDir.isDirectory())
            {
                // File.list gives names in no guaranteed order, so files can appear in any order
                // in the dump. It returns null on an I/O error, and the loop below then throws a
                // NullPointerException, which the catch records.
                String[] fileNames = prefsDir.list();
                for (String fileName : fileNames)
                {
                    // Each file adds a header line followed by one indented line per key.
                    logPrefs(context, builder, fileName);
                }
            }
        }
        catch (Exception e)
        {
            // Whatever was appended before the failure stays in the builder, and the exception's
            // toString follows this prefix.
            builder.append("Exception while logging shared preferences: ");
            builder.append(e);
        }
        return builder.toString();
    }

    /**
     * Opens a preferences file by the name derived from its file name and appends every entry,
     * printing values for ordinary keys and a placeholder for secret ones.
     */
    private static void logPrefs(Context context, StringBuilder builder, String fileName)
    {
        // replace removes every ".xml" in the name, not only the suffix.
        // "com.cysadex.cp.centraloffice.VMSharedPrefs.xml" becomes the PREFERENCES_NAME value,
        // which is the form getSharedPreferences expects. A file name without ".xml" is passed on
        // unchanged.
        String prefsName = fileName.replace(".xml", "");
        // The header line is the preferences name without ".xml", followed by a newline.
        builder.append(prefsName);
        builder.append("\n");
        // getAll returns a copy of the file's entries at this moment, so changes made while the
        // dump runs do not affect this loop.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().entrySet())
        {
            String key = entry.getKey();
            // The secret check goes by key name alone, so a key with a masked name is hidden in
            // whichever file it appears.
            if (!isSecretKey(key))
            {
                // %-66s pads the key on the right to 66 characters, so values line up in one
                // column. For example, "avatarHash" (10 characters) gets 56 trailing spaces and
                // then one separating space before the value. Longer keys are not cut and push
                // their value further right.
                builder.append(String.format("  %-66s %s\n", key, entry.getValue()));
                // continue skips the placeholder line, so each key produces exactly one output
                // line.
                continue;
            }
            // The value is left out entirely, and only the padded key and "<hidden>" are written.
            builder.append(String.format("  %-66s <hidden>\n", key));
        }
    }

    // Keys whose values must not appear in the dump
    private static boolean isSecretKey(String key)
    {
        // Exact, case-sensitive matching against the three keys, so only entries with exactly
        // these names are masked.
        return key.equals(PREF_IM_PASSWORD)
               || key.equals(PREF_DYNAMIC_PASSWORD)
               || key.equals(PREF_AMEET_OPTIONS_SECRET);
    }
}
