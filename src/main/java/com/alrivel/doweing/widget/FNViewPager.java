/*
 * A ViewPager whose swiping can be switched off. It also catches an IllegalArgumentException
 * thrown while deciding whether to intercept, logs it and treats the event as not intercepted.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.util.Logger;

/**
 * 修改自定義ViewPager解決縮放圖片異常問題
 */
public class FNViewPager extends ViewPager {

    private static final String TAG = FNViewPager.class.getSimpleName();
    private boolean scrollable = true;

    public FNViewPager(Context context) {
        super(context);
    }

    public FNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        try {
            intercepted = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "縮放圖片異常: " + e.getMessage());
            e.printStackTrace();
        }

        // With scrollable false, the pager neither intercepts nor handles touches, so children
        // receive every event and the pages cannot be swiped.
        return scrollable && intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollable && super.onTouchEvent(event);
    }

    public void setScrollable(boolean scroll) {
        this.scrollable = scroll;
    }
}
