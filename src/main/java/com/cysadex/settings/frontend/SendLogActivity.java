package com.cysadex.settings.frontend;

import android.app.Activity;

/**
 * Sends the diagnostics log (extra "extra.is_critical_error" after a critical error).
 */
public class SendLogActivity extends Activity
{
}
