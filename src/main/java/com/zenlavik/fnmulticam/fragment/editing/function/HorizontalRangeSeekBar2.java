/*
 * A custom View that draws a two-thumb range selector over a shaded track and lets the user drag
 * either thumb by touch. Progress values in 0..max map to pixel positions inside a 20px border on
 * each side, and onLayout recomputes those positions once onMeasure has stored the width. The
 * touch listener turns a drag into a new thumb x and clamps it to the track and to the allowed gap
 * between thumbs. It then converts the x back to progress and notifies an
 * OnHorizontalRangeSeekBarThumbListener. An optional red track thumb marks one more position,
 * which is set only from code.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavik.fnmulticam.ColorIds;

public class HorizontalRangeSeekBar2 extends View
{
  private OnHorizontalRangeSeekBarThumbListener thumbListener;
  private Paint thumbPaint;
  private Paint trackThumbPaint;
  private Paint shadowPaint;
  private Paint linePaint;
  private int width;
  private int height;
  /**
   * Fraction of the width that thumb positions can use once both 20px borders are removed:
   * (width-40)/width, set in onLayout.
   */
  private float trackRatio;
  /**
   * Reciprocal of trackRatio, used to turn a pixel offset back into full-width units when a drag
   * is converted to progress.
   */
  private float inverseRatio;
  private int max;
  private int startThumbProgress;
  private int endThumbProgress;
  private int trackThumbProgress;
  private int minLimit;
  private int maxLimit;
  /**
   * Pixel x of the start thumb's right edge; the thumb is drawn in the 20px to its left.
   */
  private float startThumbX;
  /**
   * Pixel x of the end thumb's left edge; the thumb is drawn in the 20px to its right.
   */
  private float endThumbX;
  private float trackThumbX;
  /**
   * Pixel equivalents of minLimit and maxLimit; a drag is accepted only if endThumbX - startThumbX
   * stays within them.
   */
  private float minDistance;
  private float maxDistance;
  private boolean startThumbPressed;
  private boolean endThumbPressed;
  /**
   * x of the previous touch event; moves are applied as deltas from it.
   */
  private float lastTouchX;
  /**
   * Clamp range for either thumb's x, set to 20 and width-20 in onMeasure.
   */
  private float minX;
  private float maxX;
  private boolean trackThumbVisible;
  private View.OnTouchListener touchListener = new View.OnTouchListener()
  {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Action codes 0, 2 and 1 are MotionEvent.ACTION_DOWN, ACTION_MOVE and ACTION_UP.
      int action = event.getAction();
      float x = event.getX();
      switch (action)
      {
      case 0:
        // The start thumb is drawn left of startThumbX and the end thumb right of endThumbX;
        // touches on the thumbs themselves are checked first, then a 20px margin around them.
        if ((x >= HorizontalRangeSeekBar2.this.startThumbX - 20.0F) && (x <= HorizontalRangeSeekBar2.this.startThumbX))
        {
          HorizontalRangeSeekBar2.this.startThumbPressed = true;
          HorizontalRangeSeekBar2.this.endThumbPressed = false;

        }
        else if ((x >= HorizontalRangeSeekBar2.this.endThumbX) && (x <= HorizontalRangeSeekBar2.this.endThumbX + 20.0F))
        {
          HorizontalRangeSeekBar2.this.startThumbPressed = false;
          HorizontalRangeSeekBar2.this.endThumbPressed = true;
        }
        else if (((x >= HorizontalRangeSeekBar2.this.startThumbX - 40.0F) && (x <= HorizontalRangeSeekBar2.this.startThumbX - 20.0F)) || ((x >= HorizontalRangeSeekBar2.this.startThumbX) && (x <= HorizontalRangeSeekBar2.this.startThumbX + 20.0F)))
        {
          HorizontalRangeSeekBar2.this.startThumbPressed = true;
          HorizontalRangeSeekBar2.this.endThumbPressed = false;
        }
        else if (((x >= HorizontalRangeSeekBar2.this.endThumbX - 20.0F) && (x <= HorizontalRangeSeekBar2.this.endThumbX)) || ((x >= HorizontalRangeSeekBar2.this.endThumbX + 20.0F) && (x <= HorizontalRangeSeekBar2.this.endThumbX + 40.0F)))
        {
          HorizontalRangeSeekBar2.this.startThumbPressed = false;
          HorizontalRangeSeekBar2.this.endThumbPressed = true;
        }

        // A down outside every band changes neither flag.
        HorizontalRangeSeekBar2.this.invalidate();
        HorizontalRangeSeekBar2.this.lastTouchX = x;
        break;

      case 2:
        // Movement since the last event. lastTouchX is updated even when the move is rejected
        // below, so a rejected step is lost rather than carried over.
        float dx = x - HorizontalRangeSeekBar2.this.lastTouchX;

        if (HorizontalRangeSeekBar2.this.startThumbPressed) {
          float startThumbXValue = HorizontalRangeSeekBar2.this.startThumbX + dx;
          if (startThumbXValue <= HorizontalRangeSeekBar2.this.minX) {
            startThumbXValue = HorizontalRangeSeekBar2.this.minX;
          }
          if (startThumbXValue >= HorizontalRangeSeekBar2.this.maxX) {
            startThumbXValue = HorizontalRangeSeekBar2.this.maxX;
          }
          // Commit only if the resulting gap stays between minDistance and maxDistance; otherwise
          // the start thumb keeps its old x for this event.
          if ((HorizontalRangeSeekBar2.this.endThumbX - startThumbXValue >= HorizontalRangeSeekBar2.this.minDistance) && (HorizontalRangeSeekBar2.this.endThumbX - startThumbXValue <= HorizontalRangeSeekBar2.this.maxDistance))
          {
            HorizontalRangeSeekBar2.this.startThumbX = startThumbXValue;

            // Inverse of setStartThumbProgress: progress = (x-20)*max/(width-40). E.g. width 440,
            // max 100, x 220: value = 200*1.1 = 220, progress = 100/440*220 = 50.
            float value = (HorizontalRangeSeekBar2.this.startThumbX - 20.0F) * HorizontalRangeSeekBar2.this.inverseRatio;

            int oldStartThumbProgress = HorizontalRangeSeekBar2.this.startThumbProgress;
            // round keeps one decimal and the int cast then truncates, so 49.96 becomes 50 but
            // 49.94 becomes 49.
            HorizontalRangeSeekBar2.this.startThumbProgress = ((int)HorizontalRangeSeekBar2.this.round((float) HorizontalRangeSeekBar2.this.max / HorizontalRangeSeekBar2.this.width * value));

            // Listeners hear only of changes in whole-number progress, not of every pixel moved.
            if ((HorizontalRangeSeekBar2.this.thumbListener != null) && (HorizontalRangeSeekBar2.this.startThumbProgress != oldStartThumbProgress))
            {
              OnHorizontalRangeSeekBarThumbListener listener = HorizontalRangeSeekBar2.this.thumbListener;
              HorizontalRangeSeekBar2 seekBar = HorizontalRangeSeekBar2.this;
              listener.onStartThumbChanged(seekBar, seekBar.startThumbProgress, HorizontalRangeSeekBar2.this.endThumbProgress);
            }
          }

        }
        else if (HorizontalRangeSeekBar2.this.endThumbPressed) {
          float endThumbXValue = HorizontalRangeSeekBar2.this.endThumbX + dx;
          if (endThumbXValue <= HorizontalRangeSeekBar2.this.minX) {
            endThumbXValue = HorizontalRangeSeekBar2.this.minX;
          }
          if (endThumbXValue >= HorizontalRangeSeekBar2.this.maxX) {
            endThumbXValue = HorizontalRangeSeekBar2.this.maxX;
          }
          // Same gap check as for the start thumb, measured from the moving end thumb.
          if ((endThumbXValue - HorizontalRangeSeekBar2.this.startThumbX >= HorizontalRangeSeekBar2.this.minDistance) && (endThumbXValue - HorizontalRangeSeekBar2.this.startThumbX <= HorizontalRangeSeekBar2.this.maxDistance))
          {
            HorizontalRangeSeekBar2.this.endThumbX = endThumbXValue;

            float value = (HorizontalRangeSeekBar2.this.endThumbX - 20.0F) * HorizontalRangeSeekBar2.this.inverseRatio;

            int oldEndThumbProgress = HorizontalRangeSeekBar2.this.endThumbProgress;
            HorizontalRangeSeekBar2.this.endThumbProgress = ((int)HorizontalRangeSeekBar2.this.round((float) HorizontalRangeSeekBar2.this.max / HorizontalRangeSeekBar2.this.width * value));

            if ((HorizontalRangeSeekBar2.this.thumbListener != null) && (HorizontalRangeSeekBar2.this.endThumbProgress != oldEndThumbProgress))
            {
              OnHorizontalRangeSeekBarThumbListener listener = HorizontalRangeSeekBar2.this.thumbListener;
              HorizontalRangeSeekBar2 seekBar = HorizontalRangeSeekBar2.this;
              listener.onEndThumbChanged(seekBar, seekBar.startThumbProgress, HorizontalRangeSeekBar2.this.endThumbProgress);
            }
          }

        }

        HorizontalRangeSeekBar2.this.invalidate();
        HorizontalRangeSeekBar2.this.lastTouchX = x;
        break;

      // Releasing clears both flags, so moves do nothing until a new down hits a thumb, and the
      // redraw removes the press shadow.
      case 1:
        HorizontalRangeSeekBar2.this.startThumbPressed = false;
        HorizontalRangeSeekBar2.this.endThumbPressed = false;
        HorizontalRangeSeekBar2.this.invalidate();
      }

      // Consumes the event only while a thumb is pressed, so a down that hits no thumb is not
      // consumed.
      return (HorizontalRangeSeekBar2.this.startThumbPressed) || (HorizontalRangeSeekBar2.this.endThumbPressed);
    }
  };

  public HorizontalRangeSeekBar2(Context context) {
    super(context);
    init();
  }

  private float round(float value) {
    // Rounds to one decimal, e.g. 12.345 becomes 123.45, then 123, then 12.3.
    return Math.round(value * 10.0F) / 10.0F;
  }

  private void init() {
    // Gives the progress-to-pixel conversions a nonzero divisor before any setMax call.
    max = 100;
    initPaints();
    setOnTouchListener(touchListener);
  }

  private void initPaints() {
    thumbPaint = new Paint();
    thumbPaint.setColor(Color.GREEN);
    trackThumbPaint = new Paint();
    trackThumbPaint.setColor(Color.RED);
    shadowPaint = new Paint();
    // The shadow colour from this colour resource is used both for the pressed-thumb overlay and
    // for the area outside the range.
    shadowPaint.setColor(getResources().getColor(ColorIds.mc_thumb_shadow_bg));
    linePaint = new Paint();
    linePaint.setColor(Color.GREEN);
  }

  public int getEndThumbProgress()
  {
    return endThumbProgress;
  }

  public int getMax() {
    return max;
  }

  public int getMaxLimit() {
    return maxLimit;
  }

  public int getMinLimit() {
    return minLimit;
  }

  public int getStartThumbProgress() {
    return startThumbProgress;
  }

  public int getTrackThumbProgress() {
    return trackThumbProgress;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // The track thumb is drawn first so the range thumbs paint over it; a pressed thumb is then
    // covered with the shadow paint.
    if (trackThumbVisible) {
      canvas.drawRect(trackThumbX - 20.0F, 0.0F, trackThumbX, getMeasuredHeight(), trackThumbPaint);
    }
    canvas.drawRect(startThumbX - 20.0F, 0.0F, startThumbX, getMeasuredHeight(), thumbPaint);
    if (startThumbPressed) {
      canvas.drawRect(startThumbX - 20.0F, 0.0F, startThumbX, getMeasuredHeight(), shadowPaint);
    }
    canvas.drawRect(endThumbX, 0.0F, endThumbX + 20.0F, getMeasuredHeight(), thumbPaint);
    if (endThumbPressed) {
      canvas.drawRect(endThumbX, 0.0F, endThumbX + 20.0F, getMeasuredHeight(), shadowPaint);
    }

    // Top and bottom 5px lines frame the selected span between the thumbs.
    canvas.drawRect(startThumbX, 0.0F, endThumbX, 5.0F, linePaint);
    canvas.drawRect(startThumbX, getMeasuredHeight() - 5, endThumbX, getMeasuredHeight(), linePaint);

    // Everything left of the start thumb and right of the end thumb is shaded to mark the
    // unselected part.
    canvas.drawRect(0.0F, 0.0F, startThumbX - 20.0F, getMeasuredHeight(), shadowPaint);
    canvas.drawRect(20.0F + endThumbX, 0.0F, getMeasuredWidth(), getMeasuredHeight(), shadowPaint);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
    // Runs only when size or position changed. The ratios depend on the width stored by onMeasure,
    // and re-running the setters recomputes the thumb positions and gap limits from the stored
    // progress values.
    if (changed) {
      // E.g. width 440 gives trackRatio 400/440 and inverseRatio 440/400 = 1.1.
      trackRatio = ((width - 40.0F) / width);
      inverseRatio = ((float) width / (width - 40));

      setMax(max);
      setStartThumbProgress(startThumbProgress);
      setEndThumbProgress(endThumbProgress);
      setMinLimit(minLimit);
      setMaxLimit(maxLimit);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    width = MeasureSpec.getSize(widthMeasureSpec);
    height = MeasureSpec.getSize(heightMeasureSpec);
    // Keeps each thumb's x in [20, width-20] so a 20px thumb fits inside the view.
    minX = 20.0F;
    maxX = (width - 20);
    setMeasuredDimension(width, height);
  }

  public void setEndThumbProgress(int endThumbProgress) {
    this.endThumbProgress = endThumbProgress;

    // Maps progress to pixels as progress*(width-40)/max + 20. E.g. width 440, max 100, progress
    // 50: 4.4*50*(400/440)+20 = 220.
    endThumbX = ((float) width / max * this.endThumbProgress * trackRatio + 20.0F);
    invalidate();
  }

  /**
   * Only stores max; positions and limits are recomputed only when the other setters or the next
   * changed layout run.
   */
  public void setMax(int max) {
    this.max = max;
  }

  public void setMaxLimit(int maxLimit) {
    this.maxLimit = maxLimit;

    // Reduces to maxLimit*(width-40)/max, the pixel length of maxLimit progress units. E.g. width
    // 440, max 100, maxLimit 60 gives 240px.
    maxDistance = ((float) (width - 40) / width * this.maxLimit * ((float) width / max));
  }

  public void setMinLimit(int minLimit) {
    this.minLimit = minLimit;

    // Same conversion as setMaxLimit: minLimit 10 on a 440px view with max 100 gives a 40px
    // minimum gap.
    minDistance = ((float) (width - 40) / width * this.minLimit * ((float) width / max));
  }

  public void setOnHorizontalRangeSeekBarThumbListener(OnHorizontalRangeSeekBarThumbListener listener) {
    thumbListener = listener;
  }

  public void setStartThumbProgress(int startThumbProgress) {
    this.startThumbProgress = startThumbProgress;

    startThumbX = ((float) width / max * this.startThumbProgress * trackRatio + 20.0F);
    invalidate();
  }

  public void setTrackThumbProgress(int trackThumbProgress) {
    this.trackThumbProgress = trackThumbProgress;

    // Same progress-to-pixel mapping as the range thumbs; the track thumb is drawn in the 20px
    // left of this x, and only while visible.
    trackThumbX = ((float) width / max * this.trackThumbProgress * trackRatio + 20.0F);
    invalidate();
  }

  public void setTrackThumbVisible(boolean visible) {
    trackThumbVisible = visible;
    invalidate();
  }
}
