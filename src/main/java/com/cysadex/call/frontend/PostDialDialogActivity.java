/*
 * Shows a confirmation dialog for the tones queued after a dialled number. On OK it asks
 * AccessionService to continue post-dial, passing along the launching intent's extras. The dialog
 * is the activity's only content: any dismissal finishes the activity, and foreground state is
 * reported to ForegroundTracker on resume and pause.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.common.Logger;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.ForegroundTracker;

public class PostDialDialogActivity extends Activity {
  /**
   * Intent extra key for the tone string, which is shown as the dialog message and sent on
   * together with the other extras.
   */
  public static final String EXTRA_DIAL_STRING = "dial string";
  private static final Logger sLog = new Logger(PostDialDialogActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sLog.debug("Dial string: ", getIntent().getStringExtra(EXTRA_DIAL_STRING));
    // Id 1 is the only id onCreateDialog builds; any other id falls through to the platform's
    // default.
    showDialog(1);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ForegroundTracker.get().onActivityResumed();
  }

  @Override
  protected void onPause() {
    // The tracker is told before super.onPause, mirroring onResume, where it is told after
    // super.onResume, so each reported resume is paired with one pause.
    ForegroundTracker.get().onActivityPaused();
    super.onPause();
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle config) {
    if (id == 1) {
      String dialString = getIntent().getStringExtra(EXTRA_DIAL_STRING);
      AlertDialog dlg = new AlertDialog.Builder(this)
          .setTitle("Send these tones?")
          .setMessage(dialString)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // putExtras copies every extra from the launching intent, including the dial string,
            // so the service receives whatever the launcher supplied.
            startService(new Intent(PostDialDialogActivity.this, AccessionService.class)
                .setAction("com.cysadex.cp.centraloffice.call.action.CONTINUE_POSTDIAL")
                .putExtras(getIntent()));
            dialog.dismiss();
          }
        })
        .create();
      // Both buttons dismiss the dialog, and a back-press cancel also ends in dismissal, so this
      // listener is the single place where the activity finishes.
      dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          finish();
        }
      });
      return dlg;
    }
    return super.onCreateDialog(id, config);
  }
}
