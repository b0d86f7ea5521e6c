/*
 * Draws a grey base line inset by the thumb radius. Once the duration is positive, it draws over
 * that line a yellow segment with white thumbs between the start and end times, and a small red
 * dot at the play position. Times are in the same units as the duration and map linearly onto the
 * usable width, clamped to its ends. A touch picks one thumb on ACTION_DOWN, moves it on each MOVE
 * and UP, and reports it to the listener, while the setters only store a value and redraw.
 * configureThumbs decides which thumbs are drawn and which react to touch.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Play bar of the editing screen over a duration in ms, with a start thumb (index 0), an end
 * thumb (index 1) and the play position (index 2). Dragging a thumb reports its place as a
 * percentage of the duration; a negative duration leaves the bar empty and inert.
 */
public class FNRangeSeekBar extends View {
    /**
     * Thumb radius in px. The line is inset by the same amount at both ends, so thumbs at 0% and
     * 100% stay inside the view.
     */
    private static final int THUMB_RADIUS = 20;

    private FNRangeSeekBarListener listener;
    private Paint linePaint;
    private Paint rangePaint;
    private Paint thumbPaint;
    private Paint trackPaint;
    /**
     * -1 means not set; every drawing and touch step checks duration > 0 first.
     */
    private float duration = -1;
    private float startTime = -1;
    private float endTime = -1;
    private float trackTime = -1;
    private boolean trackVisible = true;
    private boolean rangeVisible = false;
    /**
     * -1 while no drag is under way, otherwise the index of the dragged thumb as given in the
     * class comment.
     */
    private int draggedThumb = -1;

    public FNRangeSeekBar(Context context) {
        super(context);
        initPaint();
    }

    public FNRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(6);
        rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangePaint.setColor(Color.YELLOW);
        rangePaint.setStrokeWidth(6);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.RED);
    }

    public void setOnRangeSeekBarListener(FNRangeSeekBarListener listener) {
        this.listener = listener;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
        invalidate();
    }

    /**
     * No check against endTime here; only a drag keeps start at or before end.
     */
    public void setStartTime(float startTime) {
        this.startTime = startTime;
        invalidate();
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
        invalidate();
    }

    /** Moves the play position while the video plays. */
    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
        invalidate();
    }

    /** Puts the play position where a trim thumb was dropped. */
    public void setTrackPosition(float trackPosition) {
        setTrackTime(trackPosition);
    }

    /**
     * Shows the play position thumb and/or the two range thumbs.
     */
    public void configureThumbs(boolean trackVisible, boolean rangeVisible) {
        this.trackVisible = trackVisible;
        this.rangeVisible = rangeVisible;
        invalidate();
    }

    /**
     * Example: width 440 gives 400 usable px, and time 2500 of duration 10000 is 25%, so x = 20 +
     * 100 = 120. Times past either end sit on that end, and a zero or negative duration puts
     * everything at the left edge.
     */
    private float toX(float time) {
        float usable = getWidth() - 2 * THUMB_RADIUS;
        return THUMB_RADIUS + (duration > 0 ? Math.max(0, Math.min(1, time / duration)) : 0) * usable;
    }

    /**
     * Inverse of toX, in percent from 0 to 100; for example x 220 on width 440 gives 50. A view no
     * wider than two radii always gives 0.
     */
    private float toPercent(float x) {
        float usable = getWidth() - 2 * THUMB_RADIUS;
        return usable > 0 ? Math.max(0, Math.min(100, (x - THUMB_RADIUS) * 100f / usable)) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        // The base line is drawn even when there is no duration yet.
        canvas.drawLine(THUMB_RADIUS, cy, getWidth() - THUMB_RADIUS, cy, linePaint);
        if (duration <= 0)
            return;
        if (rangeVisible) {
            canvas.drawLine(toX(startTime), cy, toX(endTime), cy, rangePaint);
            canvas.drawCircle(toX(startTime), cy, THUMB_RADIUS, thumbPaint);
            canvas.drawCircle(toX(endTime), cy, THUMB_RADIUS, thumbPaint);
        }
        // Drawn last so the dot sits on top of the range thumbs.
        if (trackVisible)
            canvas.drawCircle(toX(trackTime), cy, THUMB_RADIUS / 2f, trackPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the view receives none of that gesture's later
        // events.
        if (duration <= 0 || !isEnabled())
            return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The range thumbs win over the play position when they are shown and near.
                draggedThumb = 2;
                if (rangeVisible) {
                    float toStart = Math.abs(x - toX(startTime));
                    float toEnd = Math.abs(x - toX(endTime));
                    // A range thumb is taken only within 40 px of the touch. If both are that
                    // close the nearer one wins, and a tie goes to start.
                    if (Math.min(toStart, toEnd) <= 2 * THUMB_RADIUS)
                        draggedThumb = toStart <= toEnd ? 0 : 1;
                }
                // With the play position hidden, a touch away from the range thumbs is not taken.
                if (draggedThumb == 2 && !trackVisible)
                    draggedThumb = -1;
                // ACTION_DOWN only chooses a thumb; nothing moves or is reported until the first
                // MOVE or UP.
                return draggedThumb != -1;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggedThumb == -1)
                    return false;
                float percent = toPercent(x);
                // Example: x 220 on width 440 is 50%, and with duration 10000 the time is 5000.
                float time = percent * duration / 100f;
                // Start is clamped to at most end and end to at least start, so the thumbs can
                // meet but never cross.
                if (draggedThumb == 0)
                    startTime = Math.min(time, endTime);
                else if (draggedThumb == 1)
                    endTime = Math.max(time, startTime);
                else
                    trackTime = time;
                // For range thumbs the percent is recomputed from the clamped time, so it matches
                // where the thumb stopped. For example, with end at 4000 of 10000, dragging start
                // to 50% reports 40.
                if (draggedThumb != 2)
                    percent = (draggedThumb == 0 ? startTime : endTime) * 100f / duration;
                invalidate();
                if (listener != null)
                    listener.onProgressChanged(this, draggedThumb, percent);
                // UP still moves and reports the thumb before the drag ends.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    draggedThumb = -1;
                return true;
            default:
                // Any other action, such as a cancel, ends the drag without a report.
                draggedThumb = -1;
                return false;
        }
    }
}
