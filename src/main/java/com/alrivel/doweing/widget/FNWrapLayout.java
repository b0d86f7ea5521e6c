/*
 * Places children left to right and wraps to a new row when the next child would pass the right
 * padding. onMeasure measures each visible child unconstrained, computes its bounds and caches
 * them in childBounds keyed by the view. onLayout only applies those cached bounds, so it depends
 * on a measure pass having run first.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

//外層為verticla layout 裡面靠左為水平方向 layout & 自動warpping 的自定義 layout
public class FNWrapLayout extends LinearLayout {

    Hashtable childBounds = new Hashtable();
    int left, right;
    int rowTop;
    int bottom;

    private class ChildBounds {
        int left, top, right, bottom;
    }


    public FNWrapLayout(Context context) {
        super(context);
    }

    public FNWrapLayout(Context context, AttributeSet set) {
        super(context,set);
    }

    public FNWrapLayout(Context context, int theme, int set) {
        super(context);
    }

    /**
     * Returns the left edge of the i-th child in the current row by recursing back to the row
     * start: paddingLeft plus, for each earlier child, its width and a 5 px gap. With paddingLeft
     * 0 and widths 30 and 40, the third child sits at 5 + (5 + 0 + 30) + 40 = 80.
     */
    public int computeLeft(int i, int currIn) {
        if(i > 0) {
            return 5 + computeLeft(i - 1, currIn - 1) + this.getChildAt(currIn - 1).getMeasuredWidth();
        } else {
            return getPaddingLeft();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(0,0);
    }

    @Override
    protected void onLayout(final boolean p_changed, final int p_left, final int p_top, final int p_right, final int p_bottom) {
        final int count = getChildCount();
        for(int i = 0; i < count; i ++) {
            View v = this.getChildAt(i);
            ChildBounds b = (ChildBounds) childBounds.get(v);
            // GONE children and children without cached bounds are skipped. Coordinates are
            // relative to this layout.
            if(b != null && v.getVisibility() != GONE){
                v.layout(b.left, b.top, b.right, b.bottom);
            }
        }
    }

    @Override
    protected void onMeasure(final int p_widthMeasureSpec, final int p_heightMeasureSpec) {
        final int w = MeasureSpec.getSize(p_widthMeasureSpec);
        final int count = this.getChildCount();
        left = 0;
        right = 0;
        rowTop = 5;
        bottom = 0;
        int sum = 0;
        int startIn = 0;
        // top of the previously placed child's row, starts at 0
        int lastTop = 0;
        for(int i = 0; i < count; i ++) {
            View v = this.getChildAt(i);
            if(v.getVisibility() != GONE){
                v.measure(0,0);
                int width = v.getMeasuredWidth();
                int height = v.getMeasuredHeight();
                ChildBounds b = new ChildBounds();
                sum += v.getMeasuredWidth();
                left = computeLeft(i - startIn, i);
                right = left + v.getMeasuredWidth();
                // On overflow the child starts a new row at left 0. Its top is placed its own
                // height plus 5 below the previous row's top, and later children take their offset
                // from it.
                if(right + getPaddingRight() > w) {
                    left = 0;
                    right = left + v.getMeasuredWidth();
                    rowTop = lastTop + height + 5;
                    startIn = i;
                    sum = width;
                }
                bottom = rowTop + v.getMeasuredHeight();
                lastTop = rowTop;
                b.left = left;
                b.top = rowTop;

                b.right = right;
                b.bottom = bottom;
                childBounds.put(v, b);
            }
        }
        // Width is the spec size whatever its mode. Height is the bottom of the last placed child,
        // or 0 when no child is visible.
        this.setMeasuredDimension(w,bottom);
    }
}
