package com.cysadex.call.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.cysadex.cp.centraloffice.R;

/**
 * In-call button with an on and an off state (hold, mute, speaker). The two states are told apart
 * by the button's colour.
 */
public class TwoStateButton extends Button
{
  private boolean mOn;

  public TwoStateButton(Context context)
  {
    super(context);
  }

  public TwoStateButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setOn(boolean on)
  {
    mOn = on;
    setBackgroundResource(on ? R.color.call_button_on : R.color.call_button);
  }

  public boolean isOn()
  {
    return mOn;
  }
}
