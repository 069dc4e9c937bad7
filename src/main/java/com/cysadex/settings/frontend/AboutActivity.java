package com.cysadex.settings.frontend;

import android.app.Activity;

/**
 * The About screen.
 */
public class AboutActivity extends Activity
{
}
