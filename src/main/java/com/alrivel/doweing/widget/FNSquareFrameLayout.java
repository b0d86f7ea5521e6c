/*
 * Measures with the width spec in both directions, so the parent's width alone decides both sides,
 * while the three constructors only pass their arguments to FrameLayout.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout as tall as it is wide, for the cells of the media grid.
 */
public class FNSquareFrameLayout extends FrameLayout {

    public FNSquareFrameLayout(Context context) {
        super(context);
    }

    public FNSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the width spec is exact, for example 120 px, the height is measured from that same
        // spec and also comes out 120 px, whatever height the parent offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
