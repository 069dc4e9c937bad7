package com.cysadex.call.frontend;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Screen of an audio call. Its views and click handlers are wired by
 * InAudioCallActivity_ViewBinding; each click sends the matching call action to AccessionService.
 */
public class InAudioCallActivity extends Activity
{
  TwoStateButton holdButton;
  TwoStateButton muteButton;
  TwoStateButton speakerButton;
  Button meetingButton;
  ImageView downArrow;

  ButtonsHelper mButtonsHelper;

  void onHoldClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onMuteClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onSpeakerClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onMeetingClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onCloseButtonPressed()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onVideoClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onHangupClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onHideKeypadClicked(View view)
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onKeypadClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onCompleteTransferClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onAddCallClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onMergeCallClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onMoreClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onAudioRouteClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onSwapCall()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onSwitchClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }

  void onFavsClicked()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
