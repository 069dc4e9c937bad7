package com.cysadex.common.frontend;

import android.app.Activity;

/**
 * Base class of the app's plain activities.
 */
public class EnhancedActivity extends Activity
{
}
