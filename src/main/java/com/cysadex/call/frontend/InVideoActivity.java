package com.cysadex.call.frontend;

import android.app.Activity;
import android.view.View;

/**
 * Screen of a video call. Its click handlers are wired by InVideoActivity_ViewBinding; each click
 * sends the matching call action to AccessionService.
 */
public class InVideoActivity extends Activity
{
  void onVideoButtonClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onVideoTextClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onMoreClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onCameraClicked(View view)
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onDownArrowInVideoCallClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onKeypadClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onHideKeypadClicked(View view)
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onMeetingClicked(View view)
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onMuteClicked(View view)
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onSpeakerClicked(View view)
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onAudioRouteClicked(View view)
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onHangupClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
