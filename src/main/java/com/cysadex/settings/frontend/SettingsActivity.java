package com.cysadex.settings.frontend;

import android.app.Activity;

/**
 * The settings screen.
 */
public class SettingsActivity extends Activity
{
}
