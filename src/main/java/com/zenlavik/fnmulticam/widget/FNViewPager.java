/*
 * A ViewPager whose swiping can be switched off. While canSelect is false it neither intercepts
 * nor handles touches, so its children still receive them and the page stays put; page changes
 * made from code are not blocked.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FNViewPager extends ViewPager {

    private boolean canSelect = true;

    public FNViewPager(Context context) {
        super(context);
    }

    public FNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isCanSelect() {
        return canSelect;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(canSelect){
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits so ViewPager never sees the event while swiping is disabled.
        return canSelect && super.onTouchEvent(event);
    }

    public void setCanSelect(boolean select) {
        this.canSelect = select;
    }
}
