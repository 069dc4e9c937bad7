package com.cysadex.calljump.frontend;

import android.app.Activity;

/**
 * Screen that pulls a call shown by a CallStatus extra to this device.
 */
public class CallPullActivity extends Activity
{
}
