package com.cysadex.call.frontend;

/**
 * Lock screen for a second incoming call while another call is in progress.
 */
public class CallWaitingAnswerLockScreen extends AbstractAnswerCallLockScreen
{
  @Override
  void declineCall(boolean rejectWithMessage)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  protected int getLayout()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
