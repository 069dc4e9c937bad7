package com.cysadex.common.frontend;

import android.accounts.AccountAuthenticatorActivity;

/**
 * Base class of the app's account-authenticator activities.
 */
public class EnhancedAccountAuthenticatorActivity extends AccountAuthenticatorActivity
{
}
