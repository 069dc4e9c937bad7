package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;

/**
 * Sticky dispatch to deal with mailbox password expiry errors.
 */
public class PasswordIntent extends MailboxSticky
{
	private static final Logger sLog = new Logger( PasswordIntent.class );
	private static PasswordIntent sInstance;

	/**
	 * This is set true when a password expiry is user driven and false by sendAccountBlocked.
	 * clear and clearAll remove it.
	 */
	private static final String PREF_USER_DRIVEN_LOGOUT = "user_driven_logout";

	public static synchronized PasswordIntent get()
	{
		if( null == sInstance )
		{
			sInstance = new PasswordIntent();
		}

		return sInstance;
	}

	/**
	 * Send the account blocked intent.
	 */
	public synchronized void sendAccountBlocked(Context context, long mailboxId, String number)
	{
		// The entry is built as not user driven, so toNotification always produces the blocked
		// notification for it.
		PasswordMailbox blockedMailbox = new PasswordMailbox( mailboxId, number, false );
		blockedMailbox.mAccountBlocked = true;
		sendSticky( context, blockedMailbox );

		// Set the preference indicating that the last logout was not
		// user-driven - this may be over-ridden later
		Constants.putBoolean( context, PREF_USER_DRIVEN_LOGOUT, false );
	}

	@Override
	public synchronized void clearAll( Context context )
	{
		super.clearAll( context );

		// Removing the preference means a later send no longer inherits a user-driven state.
		Constants.remove( context, PREF_USER_DRIVEN_LOGOUT );
	}

	@Override
	public synchronized void clear( Context context, long mailboxId )
	{
		super.clear( context, mailboxId );

		Constants.remove( context, PREF_USER_DRIVEN_LOGOUT );
	}

	/**
	 * Called to set a password expired event
	 */
	public synchronized void send( Context context,
								   long mailboxId,
								   String number,
								   boolean userDriven )
	{
		sLog.info( "Send password expiry intent" );

		PasswordMailbox mailbox = (PasswordMailbox) triggered( context );

		if( null == mailbox )
		{
			sLog.debug( "No existing mailbox" );

			// If we don't have an existing mailbox, restore the user driven flag
			// saved by an earlier call.
			if( !userDriven && Constants.getBoolean( context, PREF_USER_DRIVEN_LOGOUT, false ) )
			{
				sLog.debug( "Restoring previously saved user action" );
				userDriven = true;
			}

			mailbox = new PasswordMailbox( mailboxId, number, userDriven );
			sendSticky( context, mailbox );
		}
		else
		{
			// An existing mailbox that is now user driven needs to be re-sent
			if( !mailbox.mUserDriven )
			{
				// An existing entry is never switched back to not user driven. A non-user-driven
				// send leaves it unchanged.
				if( userDriven )
				{
					sLog.debug( "Got an existing mailbox but need to update userdriven state" );
					// clear also removes the preference; it is written again below because
					// mUserDriven is now true.
					clear( context, mailboxId );
					mailbox.mUserDriven = true;
					sendSticky( context, mailbox );
				}
			}
		}

		// Store the previous user action globally so that we can pre-populate
		// it into any new mailboxes.
		if( mailbox.mUserDriven )
		{
			Constants.putBoolean( context, PREF_USER_DRIVEN_LOGOUT, true );
		}
	}

	/**
	 * Entry for a password expiry or account blocked notification. No notification is shown when the
	 * logout was user driven.
	 */
	public class PasswordMailbox extends Entry
	{
		private boolean mUserDriven;
		private boolean mAccountBlocked;

		PasswordMailbox( long mailboxId, String mailboxNumber, boolean isUserDriven )
		{
			super( mailboxId, mailboxNumber );
			mUserDriven = isUserDriven;
		}

		/**
		 * Returns a notification or null, under synchronization
		 */
		@Override
		protected Notification toNotification( EngineContext context )
		{
			// This takes the same lock as send, which changes mUserDriven on this entry.
			synchronized( PasswordIntent.this )
			{
				sLog.debug( "toNotification" );

				Notification note = null;

				// A user-driven entry yields null, so no notification is shown.
				if( !mUserDriven )
				{
					sLog.debug( "Password intent is non-user driven, create notification" );

					Intent fullIntent = buildIntent( context, null, null, mailboxId );

					if ( mAccountBlocked )
					{
						note = buildAccountBlockedNotification( context, fullIntent );
					}
					else
					{
						note = buildPasswordNeededNotification( context, fullIntent );
					}
				}

				return note;
			}
		}

		private Notification buildPasswordNeededNotification( EngineContext context, Intent fullIntent)
		{
			int notificationPromptId;

			// This preference selects PIN wording instead of password wording.
			if( Constants.getBoolean( context, "com.cysadex.cp.centraloffice.SyncPINAndPassword", false ) )
			{
				notificationPromptId = R.string.notification_pin_login;
			}
			else
			{
				notificationPromptId = R.string.notification_pw_login;
			}
			String expiredPasswordMessage = context.getString( notificationPromptId,
				CommPortalPhoneNumberUtil.getInstance( context ).formatNumberToDisplay( mailboxNumber ) );
			return buildNotification( context,
									  expiredPasswordMessage,
									  context.getString( R.string.notification_login_title ),
									  expiredPasswordMessage,
									  R.drawable.notify_icon_error,
									  true,
									  fullIntent,
									  null,
									  mailboxId );
		}

		private Notification buildAccountBlockedNotification( EngineContext context, Intent fullIntent)
		{
			String accountBlockedTitle = context.getString( R.string.notification_title_account_blocked,
															context.getString( R.string.BRAND_NAME ) );
			String accountBlockedBody = context.getString( R.string.notification_body_account_blocked );
			return buildNotification( context,
									  accountBlockedBody,
									  accountBlockedTitle,
									  accountBlockedBody,
									  R.drawable.notify_icon_error,
									  true,
									  fullIntent,
									  null,
									  mailboxId );
		}

		@Override
		public String toString()
		{
			return super.toString() + " User driven " + mUserDriven;
		}

		public boolean isBlocked()
		{
			return mAccountBlocked;
		}
	}
}
