/*
 * Connects the in-call audio screen's views to InAudioCallActivity. The constructor looks up
 * seventeen views in a source view and stores five of them in the activity's fields. It gives
 * every one of the seventeen a debouncing click listener that calls the matching activity handler.
 * Each looked-up view is also kept in its own private field so that unbind can later detach its
 * listener. The object is bound after construction and cleared after unbind, which may run only
 * once, and every view is required, so construction must run on the UI thread after the activity's
 * layout is in place.
 */
package com.cysadex.call.frontend;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.centraloffice.R;

/**
 * Keeps the activity and each clicked view from construction until unbind, so that listeners can
 * be removed even from views the activity has no field for.
 */
public class InAudioCallActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null here marks the bindings as already
   * cleared.
   */
  private InAudioCallActivity target;

  /**
   * Each view field below holds one looked-up view for the life of the binding, only so that
   * unbind can remove its click listener and drop the reference.
   */
  private View view2131362915;

  private View view2131363250;

  private View view2131363878;

  private View view2131363183;

  private View view2131363050;

  private View view2131364339;

  private View view2131362904;

  private View view2131362907;

  private View view2131363099;

  private View view2131362464;

  private View view2131361874;

  private View view2131363220;

  private View view2131363244;

  private View view2131361912;

  private View view2131363912;

  private View view2131363916;

  private View view2131362799;

  @UiThread
  public InAudioCallActivity_ViewBinding(InAudioCallActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set,
    // or findRequiredView fails on the first id.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InAudioCallActivity_ViewBinding(final InAudioCallActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an IllegalStateException carrying the quoted description when the id
    // is absent, and castView throws when the view is not a TwoStateButton. A layout change
    // therefore breaks binding at once rather than leaving a null field.
    view = Utils.findRequiredView(source, R.id.holdButton, "field 'holdButton' and method 'onHoldClicked'");
    target.holdButton = Utils.castView(view, R.id.holdButton, "field 'holdButton'", TwoStateButton.class);
    // The view is saved before its listener is attached, so unbind can later detach this exact
    // listener.
    view2131362915 = view;
    // DebouncingOnClickListener filters out repeated clicks that come in rapid succession, so a
    // quick double tap reaches onHoldClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHoldClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.muteButton, "field 'muteButton' and method 'onMuteClicked'");
    target.muteButton = Utils.castView(view, R.id.muteButton, "field 'muteButton'", TwoStateButton.class);
    view2131363250 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.speakerButton, "field 'speakerButton' and method 'onSpeakerClicked'");
    target.speakerButton = Utils.castView(view, R.id.speakerButton, "field 'speakerButton'", TwoStateButton.class);
    view2131363878 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.meetingButton, "field 'meetingButton' and method 'onMeetingClicked'");
    // The meeting button is checked as a plain Button, unlike the three TwoStateButton fields
    // above it.
    target.meetingButton = Utils.castView(view, R.id.meetingButton, "field 'meetingButton'", Button.class);
    view2131363183 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMeetingClicked();
      }
    });
    // Here a tap on the downward arrow calls onCloseButtonPressed; the video screen's binding
    // wires the same id to a different handler.
    view = Utils.findRequiredView(source, R.id.in_video_arrow_downward, "field 'downArrow' and method 'onCloseButtonPressed'");
    target.downArrow = Utils.castView(view, R.id.in_video_arrow_downward, "field 'downArrow'", ImageView.class);
    view2131363050 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseButtonPressed();
      }
    });
    // From here on the views are bound for clicks only: the activity gets no field for them, and
    // each description names only the method.
    view = Utils.findRequiredView(source, R.id.videoButton, "method 'onVideoClicked'");
    view2131364339 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hangupButton, "method 'onHangupClicked'");
    view2131362904 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangupClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hide_keypad_button, "method 'onHideKeypadClicked'");
    view2131362907 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // This is the only handler in this binding that receives the clicked view; every other
        // handler here takes no arguments.
        target.onHideKeypadClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.keypadButton, "method 'onKeypadClicked'");
    view2131363099 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeypadClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.completeTransferButton, "method 'onCompleteTransferClicked'");
    view2131362464 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompleteTransferClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.addTransferButton, "method 'onAddCallClicked'");
    view2131361874 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.mergeCallsButton, "method 'onMergeCallClicked'");
    view2131363220 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMergeCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.moreButton, "method 'onMoreClicked'");
    view2131363244 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.audioRouteButton, "method 'onAudioRouteClicked'");
    view2131361912 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAudioRouteClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.swap_calls_wrapper, "method 'onSwapCall'");
    view2131363912 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwapCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchButton, "method 'onSwitchClicked'");
    view2131363916 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.favoritesButton, "method 'onFavsClicked'");
    view2131362799 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavsClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copies the target to a local so the activity's fields can still be cleared after this.target
    // is nulled. The null check makes a second unbind fail with IllegalStateException instead of
    // touching views that were already released.
    InAudioCallActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears only the five fields the constructor assigned, so the activity must not use them
    // after unbind.
    target.holdButton = null;
    target.muteButton = null;
    target.speakerButton = null;
    target.meetingButton = null;
    target.downArrow = null;

    // Removing each listener drops the anonymous listener's captured reference to the activity
    // before the view field is nulled. A view whose listener stayed set would keep the activity
    // reachable.
    view2131362915.setOnClickListener(null);
    view2131362915 = null;
    view2131363250.setOnClickListener(null);
    view2131363250 = null;
    view2131363878.setOnClickListener(null);
    view2131363878 = null;
    view2131363183.setOnClickListener(null);
    view2131363183 = null;
    view2131363050.setOnClickListener(null);
    view2131363050 = null;
    view2131364339.setOnClickListener(null);
    view2131364339 = null;
    view2131362904.setOnClickListener(null);
    view2131362904 = null;
    view2131362907.setOnClickListener(null);
    view2131362907 = null;
    view2131363099.setOnClickListener(null);
    view2131363099 = null;
    view2131362464.setOnClickListener(null);
    view2131362464 = null;
    view2131361874.setOnClickListener(null);
    view2131361874 = null;
    view2131363220.setOnClickListener(null);
    view2131363220 = null;
    view2131363244.setOnClickListener(null);
    view2131363244 = null;
    view2131361912.setOnClickListener(null);
    view2131361912 = null;
    view2131363912.setOnClickListener(null);
    view2131363912 = null;
    view2131363916.setOnClickListener(null);
    view2131363916 = null;
    view2131362799.setOnClickListener(null);
    view2131362799 = null;
  }
}
