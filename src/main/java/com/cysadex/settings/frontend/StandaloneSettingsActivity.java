package com.cysadex.settings.frontend;

import android.app.Activity;

/**
 * The settings screen used as the main screen of a VoWiFi-only client.
 */
public class StandaloneSettingsActivity extends Activity
{
}
