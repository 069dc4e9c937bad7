package com.cysadex.tutorial.frontend;

import android.app.Activity;

/**
 * Asks the user for their mobile number, then starts the "nextIntent" extra.
 */
public class MobileNumberEntryActivity extends Activity
{
}
