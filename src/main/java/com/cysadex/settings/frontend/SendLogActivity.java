/*
 * Shows a send-log screen whose text depends on the boolean extra "extra.is_critical_error" (false
 * when absent). A tap on the button asks the engine's account interface to upload the critical
 * error for the mailbox id stored in shared preferences, shows a toast saying whether the request
 * was made, and closes the screen.
 */
package com.cysadex.settings.frontend;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.App;

/**
 * Sends the diagnostics log (extra "extra.is_critical_error" after a critical error) to the
 * operator's log upload, through the engine's account interface.
 */
public class SendLogActivity extends Activity
{
  private static final Logger sLog = new Logger(SendLogActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.send_log);

    ((TextView) findViewById(R.id.send_log_text)).setText(
      getIntent().getBooleanExtra("extra.is_critical_error", false) ? R.string.send_log_critical_error
                                                                    : R.string.send_log_text);
    findViewById(R.id.send_log_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sLog.user("Send log");
        AccountManagementInterface accountInterface = App.getInstance().getAccountInterface();
        // The account interface can be null here; then nothing is uploaded, the toast reports the
        // log as not sent, and the screen still closes.
        if (accountInterface != null)
        {
          // The call's outcome is not checked, so "sent" means only that the upload was requested.
          accountInterface.uploadCriticalErrorToSas(Utils.getMailboxIdInSharedPrefs(SendLogActivity.this));
        }
        Toast.makeText(SendLogActivity.this,
                       accountInterface != null ? R.string.send_log_sent : R.string.send_log_not_sent,
                       Toast.LENGTH_SHORT).show();
        finish();
      }
    });
  }
}
