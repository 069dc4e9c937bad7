package com.cysadex.common.frontend;

import android.app.DialogFragment;

/**
 * Base class of the app's dialog fragments.
 */
public class AccessionDialogFragment extends DialogFragment
{
}
