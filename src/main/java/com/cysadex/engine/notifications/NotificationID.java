package com.cysadex.engine.notifications;

/**
 * The app's notifications; each one's ordinal is its notification id.
 */
public enum NotificationID
{
  /** Holds ordinal 0, which is not a usable notification id (startForeground ignores id 0). */
  NONE,
  /** The ongoing notification of the engine service in the foreground. */
  ONGOING,
  /** New messages in the mailboxes. */
  NEW_MESSAGES,
  /** Missed calls. */
  MISSED_CALLS,
  /** Call and registration state. */
  CALL_STATE,
  /** PermissionsHelper's logged-out notification. */
  PERMISSIONS_LOGGED_OUT
}
