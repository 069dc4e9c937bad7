/*
 * Takes a number and password, checks them with the server on a background thread, and on success
 * stores the account and mailbox and gives the result to the account authenticator. onCreate fills
 * the fields from the intent and binds to AccessionService; that binding supplies
 * mAccountInterface, which the success path uses to make the new mailbox current. login checks the
 * fields and disables the button while the request runs. onSignInAnswer, back on the UI thread,
 * either shows an error or registers the account, stores the mailbox, tells the engine and
 * finishes with the result bundle.
 */
package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagement;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.engine.notifications.PasswordIntent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

/**
 * The login screen (number and password) that the account authenticator's flows end in. The
 * operator's server checks the number and password; on success the account and the mailbox are
 * stored and the authenticator response gets the account and the mailbox id, which
 * StartLoginActivity's callback routes on from.
 */
public class LoginActivity extends EnhancedAccountAuthenticatorActivity implements ServiceConnection
{
  private static final Logger sLog = new Logger(LoginActivity.class);

  private EditText mNumber;
  private EditText mPassword;
  private TextView mError;
  private View mLoginButton;
  /**
   * Set in onServiceConnected and cleared on disconnect; null until the bind completes.
   */
  private AccountManagementInterface mAccountInterface;

  /**
   * Creates the login intent for the given AccountManager options (the dynamic-link values, if
   * any).
   */
  public static Intent createIntent(Context context, Bundle options)
  {
    Intent i = new Intent(context, LoginActivity.class);
    if (options != null)
    {
      // Options become intent extras unchanged, so keys such as the dynamic-link subscriber and
      // password are read back in onCreate.
      i.putExtras(options);
    }
    return i;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);

    mNumber = (EditText) findViewById(R.id.login_number);
    mPassword = (EditText) findViewById(R.id.login_password);
    mError = (TextView) findViewById(R.id.login_error);
    mLoginButton = findViewById(R.id.login_button);

    // The account being confirmed or updated gives the number; else a login link may.
    String number = getIntent().getStringExtra("mailboxNumber");
    if (number == null)
    {
      number = getIntent().getStringExtra(StartLoginActivity.DYNAMIC_LINK_SUBSCRIBER_KEY);
    }
    mNumber.setText(number);
    mPassword.setText(getIntent().getStringExtra(StartLoginActivity.DYNAMIC_LINK_PASSWORD_KEY));
    mLoginButton.setOnClickListener(v -> login());

    // Bound for the screen's whole life and paired with unbindService in onDestroy.
    bindService(new Intent(this, AccessionService.class), this, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy()
  {
    unbindService(this);
    super.onDestroy();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    mAccountInterface = ((LocalBinderInterface) binder).getAccountInterface();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    mAccountInterface = null;
  }

  private void login()
  {
    // The number is trimmed; the password is sent exactly as typed, spaces included.
    final String number = mNumber.getText().toString().trim();
    final String password = mPassword.getText().toString();
    if (number.isEmpty())
    {
      mNumber.setError(getString(R.string.login_error_no_number));
      return;
    }
    if (password.isEmpty())
    {
      mPassword.setError(getString(R.string.login_error_no_password));
      return;
    }

    sLog.user("Login pressed for ", number);
    mError.setVisibility(View.GONE);
    // Disabled so a second press cannot start another request while this one runs; onSignInAnswer
    // enables it again.
    mLoginButton.setEnabled(false);
    // The sign-in request to the server runs off the UI thread.
    new Thread(() -> {
      JSONObject answer = null;
      // If signIn returns null without throwing, this refused message is shown; an IOException or
      // JSONException switches it to the no-server message.
      int error = R.string.login_error_refused;
      try
      {
        answer = AccountManagement.signIn(this, number, password);
      }
      catch (IOException | JSONException e)
      {
        sLog.exception("Sign-in failed", e);
        error = R.string.login_error_no_server;
      }
      final JSONObject signIn = answer;
      final int errorId = error;
      // Views may be touched only on the UI thread, so the answer is posted back with final copies
      // of the values.
      runOnUiThread(() -> onSignInAnswer(number, password, signIn, errorId));
    }, "SignIn").start();
  }

  private void onSignInAnswer(String number, String password, JSONObject signIn, int errorId)
  {
    mLoginButton.setEnabled(true);
    if (signIn == null)
    {
      sLog.info("Login failed for ", number);
      // errorId picks between the refused and the no-server message.
      mError.setText(errorId);
      mError.setVisibility(View.VISIBLE);
      return;
    }

    sLog.info("Login succeeded for ", number);
    AccountManager manager = AccountManager.get(this);
    Account account = new Account(number, Constants.ACCOUNT_TYPE);
    // An account of this type and name that already exists only gets the new password; otherwise
    // one is added with no user data.
    if (Arrays.asList(manager.getAccountsByType(Constants.ACCOUNT_TYPE)).contains(account))
    {
      manager.setPassword(account, password);
    }
    else
    {
      manager.addAccountExplicitly(account, password, null);
    }
    // Android then runs the account's sync adapter (SyncAdapterService), now and periodically.
    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

    MailboxDBAdapter db = new MailboxDBAdapter(this);
    db.open();
    // The id returned here goes to the engine interface, the login-request clear, the engine start
    // and the result bundle.
    long mailboxId = db.storeMailbox(signIn, password);
    db.close();
    mAccountInterface.setCurrentMailbox(mailboxId);
    // The password is good again: the mailbox no longer asks for a login.
    PasswordIntent.get().clear(this, mailboxId);
    // The engine takes the mailbox's SIP settings and registers.
    startService(new Intent(Constants.ACTION_CP_LOGGED_IN, null, this, AccessionService.class)
                     .putExtra(Constants.EXTRA_MAILBOX_ID, mailboxId));
    // Records that a login has succeeded.
    Constants.putBoolean(this, Constants.PREF_HAS_LOGGED_IN, true);

    Bundle result = new Bundle();
    result.putString(AccountManager.KEY_ACCOUNT_NAME, number);
    result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
    result.putLong("com.cysadex.cp.centraloffice.MailboxId", mailboxId);
    // The password is returned as the auth token only when the caller asked for a token type.
    if (getIntent().getStringExtra(Constants.KEY_AUTHTOKEN_TYPE) != null)
    {
      result.putString(AccountManager.KEY_AUTHTOKEN, password);
    }
    setAccountAuthenticatorResult(result);
    finish();
  }
}
