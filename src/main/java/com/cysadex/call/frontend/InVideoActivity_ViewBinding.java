/*
 * Connects twelve clickable views to InVideoActivity's handlers. The constructor finds each
 * required view in a source view, keeps it in a private field and attaches a debouncing click
 * listener that calls one activity method. No activity fields are assigned, so unbind only
 * detaches the listeners, drops the view references and marks the binding cleared. Construction
 * belongs on the UI thread once the layout exists, and unbind may be called only once.
 */
package com.cysadex.call.frontend;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.centraloffice.R;

public class InVideoActivity_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which is how a repeated unbind is detected.
   */
  private InVideoActivity target;

  /**
   * These fields exist only so that unbind can reach each view again to detach its listener.
   */
  private View view2131363820;

  private View view2131363164;

  private View view2131363051;

  private View view2131362296;

  private View view2131363050;

  private View view2131363099;

  private View view2131362907;

  private View view2131363183;

  private View view2131363250;

  private View view2131363878;

  private View view2131361912;

  private View view2131362904;

  @UiThread
  public InVideoActivity_ViewBinding(InVideoActivity target) {
    // Searches from the decor view, so setContentView must already have run, or the first required
    // lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InVideoActivity_ViewBinding(final InVideoActivity target, View source) {
    this.target = target;

    View view;
    // A missing id makes findRequiredView throw an IllegalStateException naming the quoted method,
    // so every id listed here must exist in the layout this activity uses.
    view = Utils.findRequiredView(source, R.id.sendVideoButton, "method 'onVideoButtonClicked'");
    view2131363820 = view;
    // Each listener debounces rapid repeat taps before calling its handler, and it captures the
    // final target, which ties the activity to the view until unbind clears the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.localVideoSurround, "method 'onVideoTextClicked'");
    view2131363164 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoTextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.in_video_more_button, "method 'onMoreClicked'");
    view2131363051 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.changeCameraButton, "method 'onCameraClicked'");
    view2131362296 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The camera, hide keypad, meeting, mute, speaker and audio route handlers receive the
        // clicked view, so their signatures must keep a View parameter.
        target.onCameraClicked(p0);
      }
    });
    // This arrow id is shared with the audio screen, but here it calls
    // onDownArrowInVideoCallClicked.
    view = Utils.findRequiredView(source, R.id.in_video_arrow_downward, "method 'onDownArrowInVideoCallClicked'");
    view2131363050 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownArrowInVideoCallClicked();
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
    view = Utils.findRequiredView(source, R.id.hide_keypad_button, "method 'onHideKeypadClicked'");
    view2131362907 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHideKeypadClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.meetingButton, "method 'onMeetingClicked'");
    view2131363183 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMeetingClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.muteButton, "method 'onMuteClicked'");
    view2131363250 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.speakerButton, "method 'onSpeakerClicked'");
    view2131363878 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.audioRouteButton, "method 'onAudioRouteClicked'");
    view2131361912 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAudioRouteClicked(p0);
      }
    });
    // Hangup is bound last, and unbind releases the views in the same order the constructor binds
    // them.
    view = Utils.findRequiredView(source, R.id.hangupButton, "method 'onHangupClicked'");
    view2131362904 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangupClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Unlike the audio binding, this clears the field directly, because no activity fields need
    // clearing afterwards; a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Detaching each listener releases its captured activity reference before the view field is
    // nulled.
    view2131363820.setOnClickListener(null);
    view2131363820 = null;
    view2131363164.setOnClickListener(null);
    view2131363164 = null;
    view2131363051.setOnClickListener(null);
    view2131363051 = null;
    view2131362296.setOnClickListener(null);
    view2131362296 = null;
    view2131363050.setOnClickListener(null);
    view2131363050 = null;
    view2131363099.setOnClickListener(null);
    view2131363099 = null;
    view2131362907.setOnClickListener(null);
    view2131362907 = null;
    view2131363183.setOnClickListener(null);
    view2131363183 = null;
    view2131363250.setOnClickListener(null);
    view2131363250 = null;
    view2131363878.setOnClickListener(null);
    view2131363878 = null;
    view2131361912.setOnClickListener(null);
    view2131361912 = null;
    view2131362904.setOnClickListener(null);
    view2131362904 = null;
  }
}
