/*
 * Follows one touch gesture in raw screen coordinates. ACTION_DOWN records the start point and
 * clears every flag. Each ACTION_MOVE then updates whether the finger has passed the system touch
 * slop on either axis, and on which side of the start point it now lies. The getters read these
 * flags, so they reflect the gesture up to the last event passed to handleTouchEvent. A separate
 * static helper hands out unique view ids.
 */
package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

public class SwipeDetector {
    private int touchSlop;
    private float downX, downY;
    private boolean horizontalMoved, verticalMoved, movedLeft, movedRight, movedUp, movedDown;

    public SwipeDetector(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        this.touchSlop = vc.getScaledTouchSlop();
    }

    public int getTouchSlop() {
        return this.touchSlop;
    }

    /**
     * Starts at 1, so 0 is never handed out. It is shared across threads, so updates go through
     * compare-and-set.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);
    public static int newViewId() {
        if (Build.VERSION.SDK_INT < 17) {
            for (; ; ) {
                final int result = viewIdCounter.get();
                int newValue = result + 1;
                // Wraps back to 1 after 0x00FFFFFF, so generated ids stay in the low 24 bits. If
                // another thread changed the counter first, compareAndSet fails and the loop
                // retries with the new value.
                if (newValue > 0x00FFFFFF)
                    newValue = 1;
                if (viewIdCounter.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public void handleTouchEvent(MotionEvent motionEvent) {
        // The raw action is compared without masking, so events for extra pointers match no case
        // and are ignored.
        switch(motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                horizontalMoved = false;
                verticalMoved = false;
                movedLeft = false;
                movedRight = false;
                movedUp = false;
                movedDown = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = motionEvent.getRawX();
                float curY = motionEvent.getRawY();
                // Once the distance exceeds the slop on an axis, that flag stays set until the
                // next ACTION_DOWN.
                if (!horizontalMoved)
                    horizontalMoved = Math.abs(motionEvent.getRawX() - downX) > touchSlop;
                if (!verticalMoved)
                    verticalMoved = Math.abs(motionEvent.getRawY() - downY) > touchSlop;
                // The direction flags use no slop, so a one-pixel move counts. They follow the
                // side of the start point that the finger is on now. Example: moving left and then
                // back past the start sets movedRight and clears movedLeft. When the position
                // equals the start, both flags keep their previous values.
                if (!movedLeft) {
                    movedLeft = curX < downX;
                    if (movedLeft) {
                        movedRight = false;
                    }
                }
                if (!movedRight) {
                    movedRight = curX > downX;
                    if (movedRight) {
                        movedLeft = false;
                    }
                }
                // Setting movedUp breaks out early, so the movedDown check is skipped for this
                // event.
                if (!movedUp) {
                    movedUp = curY < downY;
                    if (movedUp) {
                        movedDown = false;
                        break;
                    }
                }
                if (!movedDown) {
                    movedDown = curY > downY;
                    if (movedDown) {
                        movedUp = false;
                        break;
                    }
                }
                break;
        }
    }

    public boolean isSwipingLeft() {
        return movedLeft;
    }
    public boolean isSwipingRight() {
        return movedRight;
    }
    public boolean hasMoved() {
        return horizontalMoved || verticalMoved;
    }
    public boolean isHorizontalMoved() {
        return horizontalMoved;
    }
}
