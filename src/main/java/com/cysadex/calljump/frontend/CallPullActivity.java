/*
 * Shows who a pullable call is with, from the CallStatus extra, and on a tap of the pull button
 * hands the status's pull number and the mailbox id to MakeCallActivity, then closes.
 */
package com.cysadex.calljump.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.calljump.CallStatus;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

/**
 * Screen that pulls a call shown by a CallStatus extra to this device: the pull is a call to the
 * status's pull number, which MakeCallActivity sends to AccessionService.
 */
public class CallPullActivity extends Activity
{
  private static final Logger sLog = new Logger(CallPullActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.call_pull);

    // Final so that the click listener can read it.
    final CallStatus status = (CallStatus) getIntent().getSerializableExtra(Constants.EXTRA_CALL_STATUS);
    // Falls back to MAILBOX_ID_LOGGED_OUT when the intent has no mailbox id, and the value is
    // passed on unchanged.
    final long mailboxId = getIntent().getLongExtra(Constants.EXTRA_MAILBOX_ID,
                                                    Constants.MAILBOX_ID_LOGGED_OUT);
    ((TextView) findViewById(R.id.call_pull_party)).setText(
      getString(R.string.call_pull_party, status.getRemoteParty()));
    findViewById(R.id.call_pull_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sLog.user("Pull call with ", status.getRemoteParty());
        startActivity(new Intent(CallPullActivity.this, MakeCallActivity.class)
                       .putExtra(Intent.EXTRA_PHONE_NUMBER, status.getPullNumber())
                       .putExtra(Constants.EXTRA_MAILBOX_ID, mailboxId));
        // Closes right after the handoff, so the call's outcome and any failure dialog belong to
        // MakeCallActivity.
        finish();
      }
    });
  }
}
