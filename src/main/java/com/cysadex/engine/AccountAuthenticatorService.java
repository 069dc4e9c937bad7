/*
 * Gives Android's account manager an authenticator backed by a single shared AccountAuthenticator,
 * created in onCreate and exposed through onBind as a binder. Callbacks that need the user return
 * a bundle holding only an Intent for the system to launch: usually the login screen, or the
 * splash screen when an account of the type already exists. Each such intent carries the caller's
 * AccountAuthenticatorResponse so the launched activity can report the result back.
 */
package com.cysadex.engine;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.login.frontend.LoginActivity;

// This service provides the account related functions that are necessary for the system to be able
// to create an account for our user, prevent multiple accounts being created, and provide the
// login flow for account specific authentication tokens.
public class AccountAuthenticatorService extends Service {

    /**
     * Set once in onCreate and never cleared; onBind depends on the lifecycle calling onCreate
     * before any bind.
     */
    private static AccountAuthenticator sAccountAuthenticator;
    private static final Object sAccountAuthenticatorLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized(sAccountAuthenticatorLock) {
            if (sAccountAuthenticator == null) {
                // The application context is passed so the long-lived singleton does not hold on
                // to this service instance.
                sAccountAuthenticator =
                        AccountAuthenticator.getInstance(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAccountAuthenticator.getIBinder();
    }

    static class AccountAuthenticator extends AbstractAccountAuthenticator {

        private final Context mContext;
        private static final Logger sLog = new Logger(AccountAuthenticator.class);

        private static AccountAuthenticator sInstance;

        /** Return the singleton instance of AccountAuthenticator. */
        static synchronized AccountAuthenticator getInstance(Context context) {
            // Only the context from the first call is kept; contexts passed in later calls are
            // ignored.
            if (sInstance == null) {
                sInstance = new AccountAuthenticator(context);
            }
            return sInstance;
        }

        private AccountAuthenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                String accountType) {
            // We don't allow any editing
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                String accountType, String authTokenType, String[] requiredFeatures,
                Bundle options) throws NetworkErrorException {
            sLog.info("addAccount ", android.os.Process.myUid(), " type ", accountType, " authTokenType ", authTokenType);
            // This is called when we want to add an account
            AccountManager manager = AccountManager.get(mContext);
            // Any existing account of this type sends the user to the splash screen instead of the
            // login screen, so this path never adds a second account.
            Account[] accounts = manager.getAccountsByType(accountType);
            Intent i;
            // There should only be one account.
            if ((accounts != null) && (accounts.length > 0)) {
                sLog.warn("User trying to add multiple accounts");
                i = new Intent(mContext, SplashScreenActivity.class);
            } else {
                sLog.debug("Adding account where we know EAS details");
                i = LoginActivity.createIntent(mContext, options);
                // Brings an existing login activity to the top instead of stacking another copy.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            // Both branches attach the response and token type; a result bundle containing only
            // KEY_INTENT tells the account manager to start that activity.
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            i.putExtra(Constants.KEY_AUTHTOKEN_TYPE, authTokenType);
            Bundle b = new Bundle(1);
            b.putParcelable(AccountManager.KEY_INTENT, i);
            return b;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                Account account, Bundle options) {
            sLog.info("Confirm credentials for account ", account);
            Intent i = LoginActivity.createIntent(mContext, options);
            // The account name is passed to the login screen as the mailbox number.
            i.putExtra("mailboxNumber", account.name);
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle b = new Bundle(1);
            b.putParcelable(AccountManager.KEY_INTENT, i);
            return b;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                Account account, String authTokenType, Bundle options) {
            // This is called when we want to verify this account
            sLog.info("getAuthToken for account ", account);

            Intent i = LoginActivity.createIntent(mContext, options);
            i.putExtra("mailboxNumber", account.name);
            i.putExtra(Constants.KEY_AUTHTOKEN_TYPE, authTokenType);
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            Bundle b = new Bundle(1);
            b.putParcelable(AccountManager.KEY_INTENT, i);
            return b;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            sLog.info("getAuthTokenLabel for ", authTokenType);
            // Returns the same branded label regardless of the token type.
            return BrandingUtils.getInstance(mContext).getAccountTypeLabel();
        }

        // No, we don't support this feature
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                Account account, String[] features) throws NetworkErrorException {
            final Bundle result = new Bundle();
            // Reports false for every requested feature list, including an empty one.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                Account account, String authTokenType, Bundle options) {
            // Launch the login page to allow the user to update the details
            sLog.info("updateCredentials for ", account);
            // Unlike the other login intents here, this one does not add
            // FLAG_ACTIVITY_REORDER_TO_FRONT.
            Intent i = LoginActivity.createIntent(mContext, options);
            i.putExtra("mailboxNumber", account.name);
            i.putExtra(Constants.KEY_AUTHTOKEN_TYPE, authTokenType);
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle b = new Bundle(1);
            b.putParcelable(AccountManager.KEY_INTENT, i);
            return b;
        }
    }
}
