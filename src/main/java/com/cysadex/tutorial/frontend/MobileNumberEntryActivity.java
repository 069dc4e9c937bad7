/*
 * Lets the user save a mobile number to preferences or skip. Both paths go through done(), which
 * marks the entry screen as displayed, starts the Parcelable "nextIntent" extra if there is one,
 * and closes.
 */
package com.cysadex.tutorial.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

/**
 * Asks the user for their mobile number, then starts the "nextIntent" extra.
 */
public class MobileNumberEntryActivity extends Activity
{
  private static final Logger sLog = new Logger(MobileNumberEntryActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mobile_number_entry);

    findViewById(R.id.mobile_number_save).setOnClickListener(v -> {
      // The number is trimmed but not otherwise checked, so an empty field stores an empty string.
      String number = ((EditText) findViewById(R.id.mobile_number)).getText().toString().trim();
      sLog.user("Mobile number saved");
      Constants.putString(this, Constants.PREF_MOBILE_NUMBER, number);
      done();
    });
    findViewById(R.id.mobile_number_skip).setOnClickListener(v -> {
      sLog.user("Mobile number entry skipped");
      done();
    });
  }

  private void done()
  {
    // Set on save and on skip alike, so skipping also counts as the screen having been shown.
    Constants.putBoolean(this, "com.cysadex.cp.centraloffice.CellEntryDisplayed", true);
    Intent next = getIntent().getParcelableExtra("nextIntent");
    if (next != null)
    {
      startActivity(next);
    }
    finish();
  }
}
