/*
 * Tracks one touch gesture against the system touch slop. An ACTION_DOWN must come first: it sets
 * the raw screen origin and clears every flag. Each later ACTION_MOVE latches whether the pointer
 * has passed the slop on either axis, and records which side of the origin it is on. The static id
 * generator shares no state with the tracking.
 */
package com.alrivel.doweing.util;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

public class TouchDirectionTracker {

    /**
     * Counter behind generateViewId on older platforms; it is static, so all callers draw from one
     * sequence.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    /**
     * Pixel distance, scaled for display density, that a move must exceed before it counts as
     * movement.
     */
    private int touchSlop;
    private boolean horizontalMoved;
    private boolean verticalMoved;
    private boolean movedLeft;
    private boolean movedRight;
    private boolean movedUp;
    private boolean movedDown;
    private float downX;
    private float downY;

    /**
     * Below API 17 the compare-and-set loop retries until it claims the current value, so
     * concurrent callers get distinct ids. For example, with the counter at 0x00FFFFFF it returns
     * 0x00FFFFFF and stores 1. Newer platforms use the framework generator.
     */
    public static int generateViewId() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (; ; ) {
                final int result = sNextId.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public TouchDirectionTracker(Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    public int getTouchSlop() {
        return touchSlop;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                horizontalMoved = false;
                verticalMoved = false;
                movedLeft = false;
                movedRight = false;
                movedUp = false;
                movedDown = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float rawX = event.getRawX();
                final float rawY = event.getRawY();
                // Once set, an axis flag stays true until the next down. With slop 8 and down at
                // x=100, a move to x=109 gives dx 9 and latches it; moving back to 100 keeps it
                // true.
                if (!horizontalMoved) {
                    final float dx = Math.abs(event.getRawX() - downX);
                    horizontalMoved = (dx > touchSlop);
                }
                if (!verticalMoved) {
                    final float dy = Math.abs(event.getRawY() - downY);
                    verticalMoved = (dy > touchSlop);
                }
                // These use no slop and track the side last reached. From x=100, a move to 90 sets
                // left; a move to 110 then sets right and clears left. A move to exactly 100 keeps
                // the previous side.
                if (!movedLeft) {
                    movedLeft = (rawX < downX);
                    if (movedLeft) {
                        movedRight = false;
                    }
                }
                if (!movedRight) {
                    movedRight = (rawX > downX);
                    if (movedRight) {
                        movedLeft = false;
                    }
                }
                if (!movedUp) {
                    movedUp = (rawY < downY);
                    if (movedUp) {
                        movedDown = false;
                    }
                }
                if (!movedDown) {
                    movedDown = (rawY > downY);
                    if (movedDown) {
                        movedUp = false;
                    }
                }
                break;
        }
    }

    /**
     * True once either axis has passed the slop since the last down.
     */
    public boolean hasMoved() {
        return horizontalMoved || verticalMoved;
    }

    public boolean isHorizontalMoved() {
        return horizontalMoved;
    }
}
