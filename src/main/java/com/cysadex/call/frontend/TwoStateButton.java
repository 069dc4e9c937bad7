package com.cysadex.call.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * In-call button with an on and an off state (hold, mute, speaker).
 */
public class TwoStateButton extends Button
{
  public TwoStateButton(Context context)
  {
    super(context);
  }

  public TwoStateButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
