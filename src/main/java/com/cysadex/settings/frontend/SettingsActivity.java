package com.cysadex.settings.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.frontend.TextAndCheckboxView;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.udpsender.TestNetworkActivity;

/**
 * The settings screen: the on/off preferences that the app reads, each a TextAndCheckboxView
 * row, and the network test, Send log and About screens.
 */
public class SettingsActivity extends Activity
{
  private static final Logger sLog = new Logger(SettingsActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);

    bind(R.id.settings_3g_calls, Constants.PREF_SETTINGS_3G_CALLS, true, null);
    // The SIP engine and IM read this again when told.
    bind(R.id.settings_sms_over_sip, Constants.PREF_SMS_OVER_SIP, false,
         "com.cysadex.cp.centraloffice.TOGGLE_SMS_SIP_CAPABILITY");
    bind(R.id.settings_bg_contacts_in_roster, "com.cysadex.cp.centraloffice.IncludeBGContactsInRoster",
         true, null);
    bind(R.id.settings_outgoing_call_network, "com.cysadex.cp.centraloffice.OutgoingCallNetwork",
         false, null);

    open(R.id.settings_network_test, TestNetworkActivity.class);
    open(R.id.settings_send_log, SendLogActivity.class);
    open(R.id.settings_about, AboutActivity.class);
  }

  /**
   * A tap on the button opens the screen.
   */
  private void open(int buttonId, final Class<? extends Activity> screen)
  {
    findViewById(buttonId).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(SettingsActivity.this, screen));
      }
    });
  }

  /**
   * Shows the preference in its row and stores each change (sending the action to
   * AccessionService, when there is one).
   */
  private void bind(int rowId, final String key, boolean defaultValue, final String action)
  {
    final TextAndCheckboxView row = (TextAndCheckboxView) findViewById(rowId);
    row.setChecked(Constants.getBoolean(this, key, defaultValue));
    row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked)
      {
        sLog.user("Setting ", key, " to ", checked);
        Constants.putBoolean(SettingsActivity.this, key, checked);
        if (action != null)
        {
          startService(new Intent(SettingsActivity.this, AccessionService.class).setAction(action));
        }
      }
    });
    row.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        row.toggle();
      }
    });
  }
}
