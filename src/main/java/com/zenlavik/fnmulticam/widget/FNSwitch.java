/*
 * A two-state switch drawn as a thumb view that slides over a background and can be dragged or
 * tapped. refresh() snaps the background and thumb to match checked. animHandler moves the thumb
 * by step pixels every 30 ms toward 0 (message 0) or maxX (message 1), then settles checked and
 * calls the listener. onMeasure derives the thumb width, maxX and step from an exact size; onTouch
 * drags the thumb and picks the end on release.
 */
package com.zenlavik.fnmulticam.widget;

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

import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.util.SwipeDetector;

public class FNSwitch extends LinearLayout implements View.OnTouchListener, Checkable {
    private boolean checked = false;
    private OnCheckedListener listener;
    /**
     * dragState is 0 when idle, 1 after a press on the thumb, and 2 once a drag has started.
     */
    private int dragState = 0, step;
    private View thumb;
    private float maxX, downX;
    private SwipeDetector touchTracker;

    /**
     * Each run moves the thumb one step and posts itself again after 30 ms, until the thumb is
     * within one step of the end, where refresh() snaps it. With an exact width of 200, onMeasure
     * gives a thumb of 121, maxX 79 and step 50. From 79, one step reaches 29; 29 is not above 50,
     * so the next run ends at 0.
     */
    private Handler animHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            float currentX = thumb.getTranslationX();
            switch (msg.what) {
                case 0:
                    if (currentX > step) {
                        thumb.setTranslationX(currentX - step);
                        // Clearing both message kinds before posting again keeps only one motion
                        // pending, so a later request in the other direction replaces this one.
                        removeMessages(1);
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 30);
                        return;
                    } else if (checked) {
                        checked = false;
                        playSoundEffect(SoundEffectConstants.CLICK);
                        if (listener != null) listener.onCheckedChanged(FNSwitch.this, false);
                    }
                    break;
                case 1:
                    if (currentX < (maxX - step)) {
                        thumb.setTranslationX(currentX + step);
                        removeMessages(1);
                        removeMessages(0);
                        sendEmptyMessageDelayed(1, 30);
                        return;
                    } else if (!checked) {
                        checked = true;
                        playSoundEffect(SoundEffectConstants.CLICK);
                        if (listener != null) listener.onCheckedChanged(FNSwitch.this, true);
                    }
                    break;
                default:
                    return;
            }
            refresh();
        }
    };

    public FNSwitch(Context context) {
        super(context);
        init();
    }

    public FNSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A fixed left-to-right direction keeps the thumb resting at the left in every locale, so
        // translation 0 means off and maxX means on.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        thumb = new View(getContext());
        thumb.setBackgroundResource(DrawableIds.mc_switch_thumb);
        thumb.setOnTouchListener(this);
        addView(thumb);
    }

    /**
     * checked is set before the animation starts, so at the end the handler finds it already
     * matching and does not call the listener. As a result, neither setChecked nor toggle notifies
     * it.
     */
    private void setCheckedInternal(boolean check, boolean anim) {
        this.checked = check;
        animHandler.removeMessages(1);
        animHandler.removeMessages(0);
        if (anim)
            animHandler.sendEmptyMessage(this.checked ? 1 : 0);
        else
            refresh();
    }

    private void refresh() {
        setBackgroundResource(checked ? DrawableIds.mc_switch_bg_on : DrawableIds.mc_switch_bg_off);
        thumb.setTranslationX(checked ? maxX : 0);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            LayoutParams lp = (LayoutParams) thumb.getLayoutParams();
            int thumbWidth = (int) (width * 0.60952383f);
            if (lp.height != height || lp.width != thumbWidth) {
                lp.height = height;
                lp.width = thumbWidth;
                maxX = width - thumbWidth;
                step = width / 4;
                thumb.setLayoutParams(lp);
                refresh();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new SwipeDetector is created for each gesture. The MOVE and UP branches use
                // it, so they rely on DOWN having arrived first.
                touchTracker = new SwipeDetector(v.getContext());
                touchTracker.handleTouchEvent(event);
                if (v == thumb) {
                    dragState = 1;
                    // Storing the finger's raw x minus the thumb's translation keeps the grab
                    // offset, so newX = rawX - downX moves the thumb with the finger.
                    downX = event.getRawX() - v.getTranslationX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchTracker.handleTouchEvent(event);
                if (dragState == 1) {
                    // The first move only stops the parent, such as a pager, from taking the
                    // gesture; the thumb starts following on the next move.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragState = 2;
                } else if (dragState == 2) {
                    float newX = event.getRawX() - downX;
                    if (newX < 0f || newX > maxX)
                        v.setTranslationX(newX < 0f ? 0 : maxX);
                    else
                        v.setTranslationX(newX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                int width = getWidth(), thumbWidth = thumb.getWidth();
                // After a horizontal drag, the end is chosen by which half the thumb sits in;
                // after a tap, the comparison is reversed so the thumb goes to the other side.
                // With width 200 and a thumb of 121, the threshold is 100 - 60 = 40. A tap with
                // the thumb at 0 fails 0 > 40 and sends 1, switching the switch on.
                if (touchTracker.isHorizontalMoved())
                    animHandler.sendEmptyMessage(thumb.getX() < (width / 2 - thumbWidth / 2) ? 0 : 1);
                else
                    animHandler.sendEmptyMessage(thumb.getX() > (width / 2 - thumbWidth / 2) ? 0 : 1);
                dragState = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragState = 0;
                break;
        }
        return true;
    }

    public void setChecked(boolean check) {
        setCheckedInternal(check, false);
    }

    public void setOnCheckedChangeListener(OnCheckedListener listener) {
        this.listener = listener;
    }

    public void toggle() {
        setCheckedInternal(!this.checked, true);
    }

    public interface OnCheckedListener {
        void onCheckedChanged(FNSwitch switchButton, boolean isChecked);
    }
}
