package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.cysadex.call.NetworkCallQuality;
import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;

/**
 * Sticky data for softphone registration state
 */
public class SoftphoneStatusIntent extends MailboxSticky
{
	private static final Logger sLog = new Logger( SoftphoneStatusIntent.class );
	private static SoftphoneStatusIntent sInstance;

	/* Keep track of PreCallTestResult to avoid unnecessary sticky broadcast trigger */
	private static NetworkCallQuality sLastPreCallTestResult = NetworkCallQuality.OK;

	public static synchronized SoftphoneStatusIntent get()
	{
		if( null == sInstance )
		{
			sInstance = new SoftphoneStatusIntent();
		}

		return sInstance;
	}

	private SoftphoneStatusMailbox getCurrentMailbox( Context context,
													  long mailboxId,
													  String mailboxNumber )
	{
		// An existing entry is updated in place. A new entry starts INACTIVE with no transport
		// failure.
		SoftphoneStatusMailbox mailbox = (SoftphoneStatusMailbox) triggered( context, mailboxId );
		if( mailbox == null )
		{
			mailbox = new SoftphoneStatusMailbox( mailboxId, mailboxNumber );
		}
		return mailbox;
	}

	/**
	 * Stores this new registration state, and sends out a sticky if it has changed
	 */
	synchronized public void send( Context context,
								   long mailboxId,
								   String mailboxNumber,
								   RegistrationState state )
	{
		sLog.debug( "send ", state, " for mailboxId ", mailboxId );
		SoftphoneStatusMailbox mailbox = getCurrentMailbox( context, mailboxId, mailboxNumber );
		// A sticky is re-sent only on a change, so a new entry sent INACTIVE sends nothing.
		if( state != mailbox.mState )
		{
			mailbox.mState = state;
			// A transport failure is only shown while ACTIVE. Resetting it on leaving ACTIVE means
			// a later return to ACTIVE shows no old failure.
			if( state != RegistrationState.ACTIVE )
			{
				mailbox.mTransportFailed = false;
			}
			sendSticky( context, mailbox );
		}
	}

	/**
	 * Triggers the sticky when the transport failure state of the supplied mailbox changes
	 */
	synchronized public void raiseTransportFailure( Context context,
													long mailboxId,
													String mailboxNumber,
													boolean failureOccurred )
	{
		sLog.debug( "raiseTransportFailure" );
		SoftphoneStatusMailbox mailbox = getCurrentMailbox( context, mailboxId, mailboxNumber );
		if( mailbox.mTransportFailed != failureOccurred )
		{
			mailbox.mTransportFailed = failureOccurred;
			sendSticky( context, mailbox );
		}
	}

	/**
	 * Stores this new pre-call test quality, and sends out a sticky if it has changed
	 */
	synchronized public void preCallTestResultChanged( Context context,
										  NetworkCallQuality testResult,
										  long mailboxId,
										  String mailboxNumber )
	{
		/* Avoid unnecessary sticky broadcast trigger */
		if( sLastPreCallTestResult != testResult )
		{
			sLastPreCallTestResult = testResult;
			// The result is not stored on the entry; re-sending makes the notification be rebuilt.
			sendSticky( context, getCurrentMailbox( context, mailboxId, mailboxNumber ) );
		}
	}

	/**
	 * Entry to wrap softphone status intent for display in notification bar. States which don't need a
	 * notification are not displayed in the notification bar.
	 */
	public class SoftphoneStatusMailbox extends Entry
	{
		private RegistrationState mState;
		private boolean mTransportFailed;

		SoftphoneStatusMailbox( long mailboxId, String mailboxNumber )
		{
			super( mailboxId, mailboxNumber );
			mState = RegistrationState.INACTIVE;
			mTransportFailed = false;
		}

		@Override
		protected Notification toNotification( EngineContext context )
		{
			return toNotification( context, false );
		}

		/**
		 * A transport failure while ACTIVE takes precedence over the state's own notification.
		 * force also shows ACTIVE, which otherwise depends on needsNotify.
		 */
		protected Notification toNotification( EngineContext context, boolean force )
		{
			Notification note = null;

			/*
			 * Account-level VoIP settings (including status broadcasts) should be ignored if
			 * this user is not allowed to use VoIP.
			 */
			if( Utils.isAccountVoipAllowed( context ) )
			{
				// This takes the same lock as send and raiseTransportFailure, which change mState
				// and mTransportFailed.
				synchronized( SoftphoneStatusIntent.this )
				{
					if( mTransportFailed && mState == RegistrationState.ACTIVE )
					{
						sLog.debug( "Needs notification for transport failure" );
						Intent intent = buildIntent( context, null, null, mailboxId );
						String brand = context.getString( R.string.BRAND_NAME );
						String notifyTitle = context.getString( R.string.notify_trans_fail_title, brand );
						String notifyText = context.getString( R.string.notify_trans_fail_text );

						note = buildNotification( context,
												  notifyText,
												  notifyTitle,
												  null,
												  R.drawable.notify_icon_issue,
												  true,
												  intent,
												  null,
												  mailboxId );
					}

					else if( mState.needsNotify() || (force && (mState == RegistrationState.ACTIVE)) )
					{
						sLog.debug( "Needs notification" );
						note = buildNotification( context,
												  mState.getNotificationBody( context ),
												  mState.getNotificationTitle( context ),
												  mState.getNotificationTicker( context ),
												  mState.getIcon(),
												  true,
												  buildIntent( context, null, null, mailboxId ),
												  null,
												  mailboxId );
					}
				}
			}

			return note;
		}

		public RegistrationState getState()
		{
			synchronized( SoftphoneStatusIntent.this )
			{
				return mState;
			}
		}
	}
}
