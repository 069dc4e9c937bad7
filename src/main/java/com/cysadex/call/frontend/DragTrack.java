/*
 * Draws a rounded track with the view's content description centred on it and a circular thumb,
 * and turns a horizontal drag of the thumb into start, cancel or completion callbacks. A touch
 * must begin on the thumb at the left end. Each move shifts the thumb by the finger's travel,
 * clamped to the track. Lifting at or beyond nine tenths of the travel completes; any other end
 * cancels, and either way the thumb springs back to the start.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cysadex.call.CompletionListener;
import com.cysadex.cp.centraloffice.R;

/**
 * Drag-to-complete control of the answer lock screens: reports drag start, cancel and completion
 * to its CompletionListener. The thumb is a circle at the start of the track; dragging it to the
 * far end completes, letting go anywhere else cancels and puts it back.
 */
public class DragTrack extends View
{
  /** Fraction of the track the thumb must cover to complete. */
  private static final float COMPLETE_FRACTION = 0.9f;

  private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private CompletionListener mListener;
  private boolean mDragging;
  private float mDownX;
  private float mOffset;

  public DragTrack(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mTrackPaint.setColor(ContextCompat.getColor(context, R.color.drag_track));
    mThumbPaint.setColor(ContextCompat.getColor(context, R.color.drag_thumb));
    mTextPaint.setColor(ContextCompat.getColor(context, R.color.text_on_dark));
    mTextPaint.setTextAlign(Paint.Align.CENTER);
    mTextPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
  }

  public void setListener(CompletionListener listener)
  {
    mListener = listener;
  }

  /**
   * The thumb is as wide as the view is tall, so it travels the width minus the height; a 300 by
   * 60 px view gives 240, and a view no wider than it is tall gives 0.
   */
  private float maxOffset()
  {
    return Math.max(0, getWidth() - getHeight());
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    float h = getHeight();
    float r = h / 2;
    canvas.drawRoundRect(0, 0, getWidth(), h, r, r, mTrackPaint);
    CharSequence label = getContentDescription();
    if (label != null)
    {
      // Ascent is negative, so subtracting half of ascent plus descent from the middle puts the
      // text's visual centre on the track's centre line.
      canvas.drawText(label.toString(), getWidth() / 2f,
                      r - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
    // The radius is 85% of half the height, which leaves a margin between the thumb and the
    // track's edge.
    canvas.drawCircle(mOffset + r, r, r * 0.85f, mThumbPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        // Only a touch on the thumb starts a drag.
        if (event.getX() > getHeight())
        {
          return false;
        }
        mDragging = true;
        // mOffset is always 0 at this point because every up or cancel resets it, so the offset
        // becomes the finger's travel from here.
        mDownX = event.getX();
        if (mListener != null)
        {
          mListener.onStart();
        }
        return true;

      case MotionEvent.ACTION_MOVE:
        if (mDragging)
        {
          // Example: a down at x 30 and a move to x 260 on a 240 px travel gives an offset of 230;
          // moving left of the start gives 0.
          mOffset = Math.min(maxOffset(), Math.max(0, event.getX() - mDownX));
          invalidate();
        }
        return mDragging;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (!mDragging)
        {
          return false;
        }
        mDragging = false;
        // Only a lift completes, never a cancel. The maxOffset check keeps a track with no travel
        // from completing at offset 0. With 240 px of travel the thumb needs at least 216.
        boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP && maxOffset() > 0 &&
                           mOffset >= maxOffset() * COMPLETE_FRACTION;
        // The offset is reset before the listener runs, so the thumb is redrawn at the start
        // whatever the listener does next.
        mOffset = 0;
        invalidate();
        if (mListener != null)
        {
          if (complete)
          {
            mListener.onCompletion();
          }
          else
          {
            mListener.onCancel();
          }
        }
        return true;

      default:
        return false;
    }
  }
}
