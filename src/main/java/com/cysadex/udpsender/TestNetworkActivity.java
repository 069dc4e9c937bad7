/*
 * Runs a network connection test on demand and shows its progress and statistics. The start
 * handler disables the clicked view, fades out the last result and starts a NetworkTestThread with
 * this activity as its callback target. The thread's calls to updateStatus, updateProgress,
 * onResultObtained and onTestComplete each move to the UI thread through runOnUiThread before
 * touching views. onTestComplete re-enables the start button, and onResultObtained fills the
 * statistics and animates the verdict in.
 */
package com.cysadex.udpsender;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysadex.call.NetworkCallQuality;
import com.cysadex.common.Logger;
import com.cysadex.common.frontend.EnhancedActivity;
import com.cysadex.cp.centraloffice.R;

public class TestNetworkActivity extends EnhancedActivity implements NetworkTester {
  private static final Logger sLog = new Logger(TestNetworkActivity.class);
  private ProgressBar mProgressBar;
  private TextView mProgressText;
  private Button mStartButton;
  private TextView mResult;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.test_network);
    mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    mStartButton = (Button) findViewById(R.id.startButton);
    mProgressText = (TextView) findViewById(R.id.progressText);
    // Progress from updateProgress is measured against PROGRESS_MAX, so half of it shows the bar
    // half full.
    mProgressBar.setMax(NetworkTestThread.PROGRESS_MAX);
    mResult = (TextView) findViewById(R.id.result);
    setTitle("Connection Test");
  }

  public void onStartClicked(View view) {
    sLog.user("Clicked Test Connection button");
    // Test the network connection in a separate thread
    view.setEnabled(false);
    mProgressBar.setProgress(0);

    // Hide the previous result with an animation.
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    // setFillAfter keeps the result transparent after the fade, until displayResults clears the
    // animation and slides the new result in.
    anim.setDuration(668L);
    anim.setFillAfter(true);
    mResult.startAnimation(anim);

    // Start the test.
    new NetworkTestThread(this, this, false).start();
  }

  /**
   * Fills the statistics views and slides the verdict in. The average is formatted to one decimal
   * and the deviation to two, so an average of 23.456 shows as 23.5ms. String.format uses the
   * default locale, so the decimal separator can differ between devices.
   */
  @SuppressLint("SetTextI18n")
  private void displayResults(NetworkTestThread.Result result) {
    ((TextView) findViewById(R.id.minRtt)).setText(result.getMinRtt() + "ms");
    ((TextView) findViewById(R.id.maxRtt)).setText(result.getMaxRtt() + "ms");
    ((TextView) findViewById(R.id.aveRtt)).setText(String.format("%.1fms", result.getAveRtt()));
    ((TextView) findViewById(R.id.sdRtt)).setText(String.format("%.2f", result.getSdRtt()));
    ((TextView) findViewById(R.id.overThres)).setText(String.valueOf(
                                                        result.getPercentageOverThreshold()));
    ((TextView) findViewById(R.id.percentLoss)).setText(String.valueOf(result.getLossPercent()));
    ((TextView) findViewById(R.id.rssi)).setText(String.valueOf(result.getRssi()));
    mResult.setText(result.isPassed() ? "Test passed" : "Test failed");
    // Clearing the fade first drops its fill-after state, so the text becomes visible again.
    mResult.clearAnimation();
    // Starts one parent width to the left and moves to its normal place with no vertical movement;
    // the bounce interpolator overshoots and then settles at the end.
    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f,
                                            Animation.RELATIVE_TO_PARENT, 0f,
                                            Animation.ABSOLUTE, 0f,
                                            Animation.ABSOLUTE, 0f);
    anim.setDuration(668L);
    anim.setInterpolator(new BounceInterpolator());
    anim.setStartOffset(10);
    mResult.startAnimation(anim);
  }

  @Override
  public void updateStatus(final String status) {
    // The tester can call these methods from its own thread, and views may only be changed on the
    // UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressText.setText(status);
      }
    });
  }

  @Override
  public void onResultChanged(NetworkCallQuality rating) {
  }

  @Override
  public void onTestComplete() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mStartButton.setEnabled(true);
      }
    });
  }

  @Override
  public void onResultObtained(final NetworkTestThread.Result result) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        displayResults(result);
      }
    });
  }

  @Override
  public void updateProgress(final int progress) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        sLog.debug("Progress ", progress, " of ", mProgressBar.getMax());
        mProgressBar.setProgress(progress);
      }
    });
  }
}
