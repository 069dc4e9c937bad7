/*
 * Keeps one lazily created sticky dispatcher that reports a mailbox with no security email set.
 * send wraps the mailbox in a SetSecurityEmail entry and hands it to sendSticky, and clearOnLogout
 * removes that mailbox's entry. Each entry builds an error notification whose tap opens the
 * settings screen.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.settings.frontend.SettingsActivity;

/**
 * Security email notification dispatch.
 */
public class SecurityEmailIntent extends MailboxSticky
{
	private static SecurityEmailIntent sInstance;

	private static final Logger sLog = new Logger( SecurityEmailIntent.class );

	/**
	 * Returns the instance for the security email notification
	 */
	public synchronized static SecurityEmailIntent get()
	{
		// get is static synchronized, so this check-then-create runs under the class lock and
		// concurrent first callers still share one instance.
		if( null == sInstance )
		{
			sLog.debug( "Creating new instance of SecurityEmailIntent" );
			sInstance = new SecurityEmailIntent();
		}

		return sInstance;
	}

	/**
	 * Called to clear notification on a single mailbox.
	 */
	public synchronized void clearOnLogout( Context context,
											long mailboxId )
	{
		// Delegates to the inherited per-mailbox clear, holding this instance's lock while it
		// runs.
		clear( context, mailboxId );
	}

	/**
	 * Called to report that no security email is set. This sends a sticky.
	 */
	public void send( final Context context, long mailboxId, String number )
	{
		sLog.debug( "Sending security email notification intent" );

		sendSticky( context, new SetSecurityEmail( mailboxId, number ) );
	}

	/**
	 * Notification logic and posting to notification bar.
	 */
	public static class SetSecurityEmail extends Entry
	{
		SetSecurityEmail( long mailboxId,
						  String mailboxNumber )
		{
			super( mailboxId, mailboxNumber );
		}

		@Override
		protected Notification toNotification( EngineContext context )
		{
			sLog.debug( "Creating missing security email notification" );

			String errorTitle = context.getString( R.string.security_email_not_set_title );
			errorTitle = qualifyTitle( context, errorTitle, mailboxNumber );
			String errorBody = context.getString( R.string.security_email_not_set_text );

			// The tap intent targets SettingsActivity directly rather than coming from
			// buildIntent, so tapping leads to where the email can be set.
			Intent intent = new Intent( context, SettingsActivity.class );
			return buildNotification( context,
									  errorBody,
									  errorTitle,
									  errorBody,
									  R.drawable.notify_icon_mailbox_issue,
									  true,
									  intent,
									  null,
									  mailboxId );
		}
	}

}
