/*
 * A two-state toggle built as a LinearLayout track holding one child View as the thumb, which
 * slides by translationX between 0 and maxTranslation. onMeasure sizes the thumb and derives the
 * travel and step from the exact width. Touches on the track or the thumb go to onTouch, which
 * drags the thumb and, on release, posts message 0 (off) or 1 (on) to animHandler. The handler
 * steps the thumb every 30 ms, then commits checked, plays a click, notifies the listener and
 * snaps the visuals. setChecked and toggle go through applyChecked, which sets checked first, so
 * the handler finds no change and the listener is not called for them.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.TouchDirectionTracker;

/**
 * Use only in LTR(left to right) context
 */
public class FNSwitch extends LinearLayout implements View.OnTouchListener, Checkable {

    // constants
    private static final float TRACK_THUMB_RATIO = 0.60952383F; // thumb width relative to track width
    private static final int STATUS_DRAGGING_MOTION = 1;
    private static final int STATUS_DRAGGING_THUMB = 2;

    // resources
    private View thumb;
    private OnCheckedChangeListener listener;

    // variables
    private TouchDirectionTracker gestureTracker;
    /**
     * Both stay 0 until onMeasure sees an exact width and height.
     */
    private float maxTranslation;
    private int stepSize;
    private boolean checked = false;
    /**
     * 0 means no thumb drag. ACTION_DOWN on the thumb sets STATUS_DRAGGING_MOTION, the first
     * ACTION_MOVE promotes it to STATUS_DRAGGING_THUMB, and ACTION_UP resets it to 0.
     */
    private int dragStatus = 0;
    /**
     * Raw screen X of the press minus the thumb's translation at that moment, so a later
     * translation of rawX - touchStartX keeps the finger's offset on the thumb.
     */
    private float touchStartX;

    // animation handlers
    private Handler animHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            float tx = thumb.getTranslationX();

            switch (msg.what) {
                case 0:
                    // Steps left by stepSize while more than one step remains. Both message types
                    // are cancelled first so only one animation chain stays queued, and a reversed
                    // direction stops the old chain. With w = 100 (stepSize 25, maxTranslation
                    // 40), going off from 40 takes one step to 15, then the final branch snaps to
                    // 0.
                    if (tx > stepSize) {
                        thumb.setTranslationX(tx - stepSize);
                        removeMessages(1);
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 30);
                        return;
                    }

                    // checked false
                    if (checked) {
                        checked = false;
                        playSoundEffect(SoundEffectConstants.CLICK);
                        if (listener != null) {
                            listener.onCheckedChanged(FNSwitch.this, false);
                        }
                    }
                    break;

                case 1:
                    // Mirror of case 0, moving toward maxTranslation. From 0 with w = 100, one
                    // step reaches 25; 25 is not below 15, so checked becomes true and
                    // updateVisuals snaps the thumb to 40.
                    if (tx < maxTranslation - stepSize) {
                        thumb.setTranslationX(tx + stepSize);
                        removeMessages(1);
                        removeMessages(0);
                        sendEmptyMessageDelayed(1, 30);
                        return;
                    }

                    // checked true
                    if (!checked) {
                        checked = true;
                        playSoundEffect(SoundEffectConstants.CLICK);
                        if (listener != null) {
                            listener.onCheckedChanged(FNSwitch.this, true);
                        }
                    }
                    break;

                default:
                    // Unknown messages return before updateVisuals, so the thumb stays where it
                    // is.
                    return;
            }
            updateVisuals();
        }
    };


    // constructor
    public FNSwitch(Context context) {
        super(context);
        initViews();
    }

    public FNSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    // view initialization
    private void initViews() {
        // Forced to LTR because the translations and the centre test in onTouch assume the thumb's
        // 0 position is at the left.
        setLayoutDirection(LAYOUT_DIRECTION_LTR); // left to right
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        thumb = new View(getContext());
        thumb.setBackgroundResource(R.drawable.switch_thumb);
        // The thumb shares the track's listener, so onTouch tells them apart by comparing v with
        // thumb.
        thumb.setOnTouchListener(this);

        addView(thumb);
    }

    /**
     * Cancels any running animation first. When animated, checked is already set before the
     * handler runs.
     */
    private void applyChecked(boolean isChecked, boolean animated) {
        checked = isChecked;
        animHandler.removeMessages(1);
        animHandler.removeMessages(0);
        if (animated) {
            animHandler.sendEmptyMessage(checked? 1: 0);
        } else {
            updateVisuals();
        }
    }

    private void updateVisuals() {
        setBackgroundResource(checked? R.drawable.switch_bg_on : R.drawable.switch_bg_off);
        thumb.setTranslationX(checked? maxTranslation: 0);
    }


    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Thumb size and travel are derived only when both dimensions are exact; otherwise the
        // previous values are kept. Example: w = 100 and h = 40 give a 60 by 40 thumb (60.95
        // truncated), maxTranslation 40 and stepSize 25.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {

            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            LayoutParams lp = (LayoutParams) thumb.getLayoutParams();
            int tw = (int) (w * TRACK_THUMB_RATIO);
            // Recomputes only when the size changes, so repeated measures at the same size don't
            // reset the thumb through updateVisuals.
            if (lp.height != h || lp.width != tw) {
                lp.height = h;
                lp.width = tw;
                maxTranslation = w - tw;
                stepSize = w / 4;

                thumb.setLayoutParams(lp);
                updateVisuals();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Handler handler;
                int next;
                int w = getWidth();
                int tw = thumb.getWidth();
                // cx is the thumb's left edge when it sits centred, using integer division; w =
                // 100 and tw = 60 give 20.
                float cx = w / 2 - tw / 2;

                // A tap without horizontal movement flips the state: a thumb right of centre heads
                // to off, otherwise to on. After a horizontal drag, the side of centre the thumb
                // rests on decides instead.
                if (!gestureTracker.isHorizontalMoved()) {
                    if (thumb.getX() > cx) {
                        next = 0;
                        handler = animHandler;
                    } else {
                        next = 1;
                        handler = animHandler;
                    }
                } else {
                    if (thumb.getX() < cx) {
                        next = 0;
                        handler = animHandler;
                    } else {
                        next = 1;
                        handler = animHandler;
                    }
                }
                handler.sendEmptyMessage(next);

                dragStatus = 0;
                break;

            case MotionEvent.ACTION_DOWN:
                // A fresh tracker is made per gesture. Only a press on the thumb arms dragging, so
                // a press on the bare track can end only through the tap or position decision on
                // release.
                gestureTracker = new TouchDirectionTracker(v.getContext());
                gestureTracker.onTouchEvent(event);
                if (v == thumb) {
                    dragStatus = STATUS_DRAGGING_MOTION;
                    touchStartX = event.getRawX() - v.getTranslationX();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                gestureTracker.onTouchEvent(event);

                // lock out parent touch events
                if (dragStatus == STATUS_DRAGGING_MOTION) {
                    // The first move only stops the parent from intercepting; the thumb starts
                    // following from the next move.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragStatus = STATUS_DRAGGING_THUMB;

                // drag the thumb
                } else if (dragStatus == STATUS_DRAGGING_THUMB) {
                    float tx = event.getRawX() - touchStartX;

                    if (tx < 0.0f) {
                        v.setTranslationX(0);
                    } else if (tx > maxTranslation) {
                        v.setTranslationX(maxTranslation);
                    } else {
                        v.setTranslationX(tx);
                    }
                }
                break;
        }

        // Every event is consumed, so the gesture's later events, including the release, keep
        // arriving here.
        return true;
    }

    @Override
    public void setChecked(boolean isChecked) {
        applyChecked(isChecked, false);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        applyChecked(!checked, true);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FNSwitch toggleSwitch, boolean isChecked);
    }
}
