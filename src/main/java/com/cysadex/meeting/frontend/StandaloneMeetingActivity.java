package com.cysadex.meeting.frontend;

import android.app.Activity;

/**
 * Screen for joining a meeting without being logged in.
 */
public class StandaloneMeetingActivity extends Activity
{
}
