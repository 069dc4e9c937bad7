/*
 * Builds the in-call "more options" list dialog for InAudioCallActivity. It reads the option
 * labels from a string array and removes the switch and video labels when the activity's buttons
 * helper disallows them. The remaining labels are shown in an AlertDialog list. A tap is routed by
 * comparing the chosen label with the same string resources and calling the matching activity
 * handler, so the array entries and those resources must stay textually identical.
 */
package com.cysadex.call.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.cysadex.common.Logger;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.centraloffice.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InCallMoreDialogFragment extends AccessionDialogFragment {
  private static final Logger sLog = new Logger(InCallMoreDialogFragment.class);

  /**
   * Shows each label in the platform's select_dialog_item row layout.
   */
  private static class MoreOptionsAdapter extends ArrayAdapter<String> {
    final private TypedArray mIcons;

    public MoreOptionsAdapter(Context context, String[] items, TypedArray icons) {
      super(context, android.R.layout.select_dialog_item, items);
      mIcons = icons;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);

    final Context context = this.getActivity();
    // Because of this cast the fragment can only be hosted by an InAudioCallActivity; any other
    // host throws ClassCastException here.
    final InAudioCallActivity activity = (InAudioCallActivity)this.getActivity();
    Resources res = context.getResources();
    String[] allStringItems = res.getStringArray(R.array.in_call_more_options);
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and calling
    // remove on it would throw UnsupportedOperationException.
    List<String> listItems = new ArrayList<String>(Arrays.asList(allStringItems));

    String [] stringItems;
    TypedArray iconItems;

    if (!activity.mButtonsHelper.isSwitchAllowed()) {
      // remove drops the first entry equal to the label and leaves the list unchanged when no
      // entry matches.
      listItems.remove(res.getString(R.string.switch_btn));
    }

    if (!activity.mButtonsHelper.isVideoAllowed()) {
      listItems.remove(res.getString(R.string.video));
    }

    stringItems = listItems.toArray(new String[1]);
    iconItems = null;

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    MoreOptionsAdapter adapter = new MoreOptionsAdapter(context, stringItems, iconItems);

    builder.setTitle(R.string.more_options_title).setAdapter(adapter,  new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        sLog.user("Clicked on item ", item);
        Resources res = activity.getResources();
        // The click index points into stringItems, which is the filtered list. Positions shift
        // after removals, which is why the handler is chosen by text and not by position.
        if (stringItems[item].equals(res.getString(R.string.video))) {
          activity.onVideoClicked();
        }
        else if (stringItems[item].equals(res.getString(R.string.switch_btn))) {
          activity.onSwitchClicked();
        }
        else {
          sLog.error("Unknown item ", stringItems[item]);
        }
      }
    });
    return builder.create();
  }
}
