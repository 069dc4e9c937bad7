package com.cysadex.engine.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.engine.EngineContext;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.util.CloseableUtils;

/**
 * Sets and clears icons in the notifications bar.
 */
public class NotificationController
{
	private NotificationManager mNotificationManager;
	private EngineContext mContext;

	private static final Logger sLog = new Logger( NotificationController.class );

	private AbstractNotificationTracker mNewTracker;     // We always have one of these, tracks new messages
	private AbstractNotificationTracker mMissedTracker;  // We always have one of these, tracks missed calls

	private AbstractNotificationTracker mOngoingTracker; // Special tracker to display persistent call intents

	/**
	 * Displays call status changes in the notification bar.
	 */
	private CallStateNotifier mCallStateNotifier;

	// Optimization - create the intent filter objects once and re-use, rather than every time onCreate() is called
	private static IntentFilter sDestroyFilter;
	private static IntentFilter sCreateFilter;
	private static IntentFilter sCallStateFilter;

	// Receiver to detect calls to clear the notifications.
	private final BroadcastReceiver mDestroyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context,
							   Intent intent )
		{
			sLog.debug( "onReceive ", intent );

			// Both actions carry the mailbox id as an extra; it is -1 when the extra is absent.
			if( "com.cysadex.cp.centraloffice.DESTROY_CALL_NOTIFICATION".equals( intent.getAction() ) )
			{
				sLog.user( "Pressed clear for call notification" );
				long mailboxId = intent.getLongExtra( "com.cysadex.cp.centraloffice.MailboxId", -1 );
				MissedCallIntent.get().clear( context, mailboxId );
			}
			else if( "com.cysadex.cp.centraloffice.DESTROY_VM_NOTIFICATION".equals( intent.getAction() ) )
			{
				sLog.user( "Pressed clear for vm notification" );
				long mailboxId = intent.getLongExtra( "com.cysadex.cp.centraloffice.MailboxId", -1 );
				// A voicemail dismissal only records the mailbox's visible time in the database;
				// no sticky is cleared here.
				mContext.getDb().updateMailboxVisibleTime( mailboxId );
			}
		}
	};

	// Receiver to update the new/missed tracker when something changes
	private final BroadcastReceiver mCreateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context,
							   Intent intent )
		{
			sLog.debug( "onReceive ", intent );

			// Only the new-messages tracker follows mailbox and message changes; the missed and
			// ongoing trackers are re-evaluated on NOTIF_BROADCAST.
			evaluateNotifications( mNewTracker );
		}
	};

	// Receiver to catch changes in call status
	private final BroadcastReceiver mCallStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context,
							   Intent intent )
		{
			String action = intent.getAction();
			sLog.debug( "Call state received action ", action );

			if( "com.cysadex.cp.centraloffice.CALL_STATUS".equals( action ) )
			{
				sLog.info( "Global call state changed" );
				mCallStateNotifier.evaluate( intent );
			}
			else if( "com.cysadex.cp.centraloffice.NOTIF_BROADCAST".equals( action ) )
			{
				sLog.info( "Generic notification broadcast intent" );

				// The cast requires every SoftphoneStatusIntent entry to be a
				// SoftphoneStatusMailbox; the result is null when none is triggered.
				SoftphoneStatusIntent.SoftphoneStatusMailbox softphone = (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered( mContext );
				if( null != softphone )
				{
					mCallStateNotifier.registrationStateChange( softphone.getState() );
				}

				// The trackers are evaluated as background tasks, and a null tracker (after
				// onDestroy) is skipped.
				evaluateNotifications( mOngoingTracker );
				evaluateNotifications( mMissedTracker );
			}
			else if( "com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE".equals( action ) )
			{
				// The pjsip layer tells us about call state changes through this intent as well
				int pjCallState = intent.getIntExtra( "com.cysadex.cp.centraloffice.pjsip.CALL_STATE", -1 );
				// The state is -1 when the extra is absent.
				sLog.info( "Call state changed: ", PJSUA.callStateToString( pjCallState ) );
				mCallStateNotifier.softphoneCallStateChange( pjCallState );
			}
		}
	};

	/**
	 * Sets up the notification trackers and registers the receivers.
	 * Register core handlers to handle clearing the notifications.
	 */
	public void onCreate( EngineContext engineContext )
	{
		// All fields must be set before any receiver is registered, because the receivers use the
		// context, the trackers and the call state notifier.
		mContext = engineContext;
		mNotificationManager = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
		mNewTracker = mContext.getNewNotificationTracker();
		mMissedTracker = mContext.getMissedNotificationTracker();
		mOngoingTracker = mContext.getOngoingNotificationTracker();
		mCallStateNotifier = new CallStateNotifier( mContext );

		// Register shared receivers - i.e. ones that dispatch based on mailboxId held by intent
		if( null == sDestroyFilter )
		{
			sDestroyFilter = new IntentFilter();
			sDestroyFilter.addAction( "com.cysadex.cp.centraloffice.DESTROY_CALL_NOTIFICATION" );
			sDestroyFilter.addAction( "com.cysadex.cp.centraloffice.DESTROY_VM_NOTIFICATION" );
		}

		// This receiver is registered on the context, while the others use LocalBroadcastManager.
		// onDestroy must unregister each one the same way.
		mContext.registerReceiver( mDestroyReceiver, sDestroyFilter );

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance( mContext );

		if( null == sCreateFilter )
		{
			sCreateFilter = new IntentFilter();
			sCreateFilter.addAction( "com.cysadex.cp.centraloffice.MAILBOXES_CHANGED" );
			sCreateFilter.addAction( "com.cysadex.cp.centraloffice.MESSAGES_CHANGED" );

			// Once a scheme is set, only intents whose data URI matches this scheme and authority
			// are delivered; intents with no data never match.
			sCreateFilter.addDataScheme( Constants.CONTENT_URI.getScheme() );

			// Gets the authority for uri specified in Constants
			sCreateFilter.addDataAuthority( Constants.CONTENT_URI.getAuthority(), null );
		}

		localBroadcastManager.registerReceiver( mCreateReceiver, sCreateFilter );

		if( null == sCallStateFilter )
		{
			sCallStateFilter = new IntentFilter();
			sCallStateFilter.addAction( "com.cysadex.cp.centraloffice.CALL_STATUS" );
			sCallStateFilter.addAction( "com.cysadex.cp.centraloffice.NOTIF_BROADCAST" );
			sCallStateFilter.addAction( "com.cysadex.cp.centraloffice.pjsip.action.CALL_STATE" );
		}

		localBroadcastManager.registerReceiver( mCallStateReceiver, sCallStateFilter );

		// Now check to see if there are any mailboxes - if not we will clear all existing notifications (in case they
		// are left over in the status bar).
		Cursor cursor = null;
		try
		{
			// Query all mailboxes
			cursor = mContext.getDb().getAllMailboxes();

			// Notifications are cleared only when there are no mailboxes at all.
			if( 0 == cursor.getCount() )
			{
				clearAllNotifications();
			}
		}
		finally
		{
			CloseableUtils.safeClose( cursor );
		}
	}

	/**
	 * Remove all previously set notifications from the notification bar for this mailbox.
	 * @param mailboxId The mailbox which has just logged out
	 */
	public void onLogout( long mailboxId )
	{
		// Clear the errors for the mailbox
		ErrorsIntent.get().clearCFSError( mContext, mailboxId );
		ErrorsIntent.get().clearEASError( mContext, mailboxId );

		// Tell the stickies
		FullIntent.get().clear( mContext, mailboxId );
		InitIntent.get().clearOnLogout( mContext, mailboxId );
		SecurityEmailIntent.get().clearOnLogout( mContext, mailboxId );

		// Ensure the status notifications are also stopped
		SoftphoneStatusIntent.get().clear( mContext, mailboxId );
		CallManagerStatusIntent.get().clear( mContext, mailboxId );

		// Clear the call state notifier
		mCallStateNotifier.clear();
	}

	/**
	 * Handle destruction of the notification controller - unregister shared receivers
	 */
	public void onDestroy()
	{
		sLog.debug( "onDestroy" );

		// This is only valid after onCreate. mContext is used here and is kept afterwards.
		mContext.unregisterReceiver( mDestroyReceiver );

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance( mContext );

		localBroadcastManager.unregisterReceiver( mCreateReceiver );
		localBroadcastManager.unregisterReceiver( mCallStateReceiver );

		// After this, evaluateNotifications ignores the trackers and getOngoingNotification
		// returns null. Calls that dereference the trackers directly must not follow.
		mNotificationManager = null;

		mNewTracker = null;
		mMissedTracker = null;
		mOngoingTracker = null;
	}

	/**
	 * Clear all the notifications for all mailboxes.
	 */
	private void clearAllNotifications()
	{
		sLog.info( "Clear all notifications" );

		// List the stickies
		MailboxSticky stickies[] = { ErrorsIntent.get(),
									 FullIntent.get(),
									 InitIntent.get(),
									 SecurityEmailIntent.get(),
									 MissedCallIntent.get(),
									 NetworkStatusIntent.get(),
									 PasswordIntent.get(),
									 SoftphoneStatusIntent.get(),
									 CallManagerStatusIntent.get() };

		// Clear again any applicable broadcasts / stickies for all mailboxes
		for( MailboxSticky sticky : stickies )
		{
			sticky.clearAll( mContext );
		}

		mCallStateNotifier.clear();

		// Notification ids are NotificationID ordinals, so reordering that enum changes the id
		// each notification is posted and cancelled under.
		mNotificationManager.cancel( mNewTracker.getId().ordinal() );
		mNotificationManager.cancel( mMissedTracker.getId().ordinal() );
		mNotificationManager.cancel( mOngoingTracker.getId().ordinal() );
		mNotificationManager.cancel( mCallStateNotifier.getId().ordinal() );
	}

	/**
	 * Evaluate the notifications of a tracker in a background task, converting info in the db into real
	 * notifications and putting them in the status bar.
	 */
	void evaluateNotifications( AbstractNotificationTracker tracker )
	{
		if( null != tracker )
		{
			EvaluateNotificationTask eval = new EvaluateNotificationTask( tracker, this );
			// The tracker is handed the task before it is executed, so the tracker holds the task
			// that is running.
			tracker.setEvaluationTask( eval );

			eval.execute();
		}
	}

	/**
	 * Set a notification in the notification bar at <b>id</b>
	 */
	@SuppressWarnings("deprecation")
	protected void setNotification(NotificationID id, Notification note)
	{
		sLog.info( "Set notification: ", id );
		mNotificationManager.notify( id.ordinal(), note );
	}

	/**
	 * Clear a notification in the notification bar
	 */
	protected void clearNotification(NotificationID id)
	{
		sLog.info( "Clear notification: ", id );
		mNotificationManager.cancel( id.ordinal() );
	}

	/**
	 * Get the ongoing notification.
	 */
	public Notification getOngoingNotification()
	{
		return (null == mOngoingTracker ? null : mOngoingTracker.getNotification());
	}

	/**
	 * Must be called between onCreate and onDestroy; the trackers are dereferenced without a null
	 * check.
	 */
	public void updateMailboxId(long oldMailboxId, long mailboxId) {
		sLog.info("Update mailbox ID from " + oldMailboxId + " to " + mailboxId);
		mNewTracker.updateMailboxId(oldMailboxId, mailboxId);
		mMissedTracker.updateMailboxId(oldMailboxId, mailboxId);
		mOngoingTracker.updateMailboxId(oldMailboxId, mailboxId);
	}
}
