package com.cysadex.common.frontend;

import android.app.Fragment;

/**
 * Base class of fragments shown while the user is logged in.
 */
public class LoggedInFragment extends Fragment
{
}
