package com.cysadex.main.ui;

import android.app.Activity;

/**
 * The main screen, showing the tabs.
 */
public class MainActivity extends Activity
{
}
