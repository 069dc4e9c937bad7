/*
 * Checks SettingsActivity's rows against their boolean preferences: each TextAndCheckboxView shows
 * its stored value, and a click on its clickable area stores the flipped value. The SMS row also
 * starts a service with a toggle action. The network test row starts TestNetworkActivity.
 */
package com.cysadex.settings.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cysadex.common.Constants;
import com.cysadex.common.frontend.TextAndCheckboxView;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.udpsender.TestNetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
  @Test
  public void eachRowShowsItsPreferenceAndATapStoresTheChange()
  {
    Application app = RuntimeEnvironment.getApplication();
    // Stored before the activity is built, so the row reads false at setup.
    Constants.putBoolean(app, Constants.PREF_SETTINGS_3G_CALLS, false);
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    TextAndCheckboxView calls = (TextAndCheckboxView) activity.findViewById(R.id.settings_3g_calls);
    assertFalse(calls.isChecked());
    // The click goes to the inner clickable area, not to the row view itself.
    calls.findViewById(R.id.checkbox_clickable_area).performClick();
    assertTrue(Constants.getBoolean(app, Constants.PREF_SETTINGS_3G_CALLS, false));

    // SMS over SIP is read again by the engine when told
    TextAndCheckboxView sms = (TextAndCheckboxView) activity.findViewById(R.id.settings_sms_over_sip);
    // No value is stored first, so this relies on the preference being false or unset in a fresh
    // application.
    assertFalse(sms.isChecked());
    sms.findViewById(R.id.checkbox_clickable_area).performClick();
    assertTrue(Constants.getBoolean(app, Constants.PREF_SMS_OVER_SIP, false));
    // The started service is taken from the shadow application's record; only its action is
    // compared.
    assertEquals("com.cysadex.cp.centraloffice.TOGGLE_SMS_SIP_CAPABILITY",
                 shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void theNetworkTestRowOpensTheNetworkTest()
  {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    activity.findViewById(R.id.settings_network_test).performClick();
    assertEquals(TestNetworkActivity.class.getName(),
                 shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
