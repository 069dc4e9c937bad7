package com.cysadex.common.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import us.zoom.androidlib.util.TimeZoneUtil;

/**
 * Provides a dialog fragment for setting the time zone.
 * <p>
 * Activities using this dialog should implement {@link TimeZoneDialogCallback}.
 */
public class TimeZoneDialogFragment extends AccessionDialogFragment
{
    private static Logger sLog =
            new Logger(TimeZoneDialogFragment.class);
    private TimeZoneDialogCallback mCallback;

    private static final String KEY_TITLE = "title";
    private static final String KEY_DEFAULT_ZONE_ID = "default_zone_id";

    /**
     * Creates a new instance of TimeZoneDialogFragment.
     *
     * @param title The title for the dialog.
     * @param defaultTimeZone The time zone initially selected.
     * @return A new instance of TimeZoneDialogFragment, with the appropriate
     *     arguments set.
     */
    public static TimeZoneDialogFragment newInstance(final String title,
                                                     final TimeZone defaultTimeZone)
    {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        // defaultTimeZone must not be null. Only its ID is stored, because the arguments Bundle
        // has to survive fragment recreation.
        args.putString(KEY_DEFAULT_ZONE_ID, defaultTimeZone.getID());

        TimeZoneDialogFragment f = new TimeZoneDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A failed cast is only logged. mCallback stays null and the dialog still opens.
            mCallback = (TimeZoneDialogCallback)getActivity();
        }
        catch (ClassCastException e)
        {
            // The Activity using this class has not implemented
            // TimeZoneDialogCallback, which is needed to call back to it.
            sLog.exception("Activity must implement TimeZoneDialogCallback",
                            e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(KEY_TITLE));
        final List<HashMap<String, Object>> zones =
                TimeZoneUtil.getZones(getActivity());
        // TimeZoneUtil.getZones returns a list of HashMaps with information
        // about time zones - including the timezone ID. This field is used to
        // set the time zone from the dialog.
        final List<String> zoneIDs = new ArrayList<String>(zones.size());
        // zoneIDs keeps the same order as zones, so the position passed as "which" to the click
        // listener indexes straight into it.
        for (final HashMap<String, Object> zone : zones)
        {
            zoneIDs.add((String) zone.get("id"));
        }
        // indexOf gives -1 when the default ID is not in the list, and a checked item of -1 shows
        // the list with nothing selected.
        final int currentZoneIndex =
                zoneIDs.indexOf(args.getString(KEY_DEFAULT_ZONE_ID));
        // The list shows the raw zone IDs, not display names.
        builder.setSingleChoiceItems(zoneIDs.toArray(new String[zoneIDs.size()]),
                                     currentZoneIndex,
                                     new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mCallback.onTimeZoneSelected(dialog,
                                             TimeZone.getTimeZone(zoneIDs.get(which)));
                // Picking a zone reports it and closes the dialog at once; there is no confirm
                // button.
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.global_Cancel,
                                  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel closes the dialog without calling the callback, so no selection is
                // reported.
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * An interface that Activities using this dialog should implement.
     */
    public interface TimeZoneDialogCallback
    {
        /**
         * Called with the new time zone, if a new time zone is chosen.
         * @param dialog The DialogInterface associated with this callback.
         * @param newTimeZone The time zone chosen by the user.
         */
        public void onTimeZoneSelected(final DialogInterface dialog,
                                       final TimeZone newTimeZone);
    }
}
