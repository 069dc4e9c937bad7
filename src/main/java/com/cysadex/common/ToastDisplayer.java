/*
 * Shows short messages as Android toasts through the context given at construction, either at the
 * default position or at a chosen gravity.
 */
package com.cysadex.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows toasts for a context.
 */
public class ToastDisplayer
{
  private final Context mContext;

  public ToastDisplayer(Context context)
  {
    mContext = context;
  }

  public void showToast(int resId, int duration)
  {
    Toast.makeText(mContext, resId, duration).show();
  }

  public void showToast(String text, int duration, int gravity, int yOffset)
  {
    Toast toast = Toast.makeText(mContext, text, duration);
    // The toast stays horizontally where the gravity puts it (x offset 0) and moves vertically by
    // yOffset pixels.
    toast.setGravity(gravity, 0, yOffset);
    toast.show();
  }

  public void showToastTop(int resId, int duration)
  {
    Toast toast = Toast.makeText(mContext, resId, duration);
    // Pins the toast to the top centre of the screen with no offset.
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    toast.show();
  }
}
