package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;

/**
 * Starts an outgoing call through AccessionService and shows why it failed, if it did. The
 * launching intent's extras (Intent.EXTRA_PHONE_NUMBER, location, retry on native) are passed on
 * with the CALL action.
 */
public class MakeCallActivity extends Activity
{
  private static final Logger sLog = new Logger(MakeCallActivity.class);

  private static final String EXTRA_REASON = "reason";

  /**
   * Result bundle CallManager sends back to this activity when a call cannot be made.
   */
  public static Bundle createMakeCallResultBundle(String reason)
  {
    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_REASON, reason);
    return bundle;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A re-created activity has already sent its call.
    if (savedInstanceState != null)
    {
      return;
    }

    ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper()))
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        onMakeCallResult(resultCode, resultData);
      }
    };

    startService(new Intent(this, AccessionService.class)
        .setAction(Constants.ACTION_CALL)
        .putExtras(getIntent())
        .putExtra(Constants.EXTRA_RESULT_RECEIVER, receiver));
  }

  void onMakeCallResult(int resultCode, Bundle resultData)
  {
    if (resultCode == Constants.MAKE_CALL_SUCCESS || isFinishing())
    {
      finish();
      return;
    }

    String reason = (resultData == null) ? null : resultData.getString(EXTRA_REASON);
    sLog.info("Call failed: ", reason);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.call_failed_title)
        .setMessage(getString(R.string.call_failed_reason, reason))
        .setPositiveButton(R.string.global_OK, null)
        .create();
    // The activity exists only to show this, so it goes with the dialog.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        finish();
      }
    });
    dialog.show();
  }
}
