package com.cysadex.call.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cysadex.call.CompletionListener;

/**
 * Drag-to-complete control of the answer lock screens: reports drag start, cancel and completion
 * to its CompletionListener.
 */
public class DragTrack extends View
{
  public DragTrack(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    throw new UnsupportedOperationException("GAP");
  }

  public void setListener(CompletionListener listener)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
