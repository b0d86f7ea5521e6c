/*
 * A TextView measured as a square of its larger side, with its drawing shifted by half the added
 * length so the text sits centred.
 */
package com.zenlavik.map.cluster.gaode.maps.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * A TextView that is always square.
 */
public class SquareTextView extends TextView {
    private int offsetX = 0;
    private int offsetY = 0;

    public SquareTextView(Context context) {
        super(context);
    }


    @Override
    public void draw(Canvas c) {
        // For example, a 80x40 measure gives offsetY 40, so the text is drawn 20 px lower inside
        // the 80x80 square.
        c.translate(offsetX / 2, offsetY / 2);
        super.draw(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int w = Math.max(measuredWidth, measuredHeight);

        // Only the axis that is shorter gets an offset; for an already square view both offsets
        // are 0.
        if (measuredWidth > measuredHeight) {
            offsetX = 0;
            offsetY = measuredWidth - measuredHeight;
        } else {
            offsetY = 0;
            offsetX = measuredHeight - measuredWidth;
        }

        setMeasuredDimension(w, w);
    }
}
