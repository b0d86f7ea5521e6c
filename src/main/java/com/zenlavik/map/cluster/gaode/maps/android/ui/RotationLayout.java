/*
 * A FrameLayout that draws its children turned by whole quarter turns. setViewRotation stores the
 * turn count, onMeasure swaps the reported width and height for odd turns, and dispatchDraw
 * transforms the canvas before drawing the children.
 */
package com.zenlavik.map.cluster.gaode.maps.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A specialized FrameLayout that can rotate child views in multiples of 90 degrees.
 */
public class RotationLayout extends FrameLayout {
    /**
     * The number of quarter turns, set only by setViewRotation; 0 draws the children unchanged.
     */
    private int quarterTurns;

    public RotationLayout(Context context) {
        super(context);
    }

    public RotationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (quarterTurns == 0) {
            super.dispatchDraw(canvas);
        } else {
            // Each branch rotates the canvas and shifts it so that the turned children land inside
            // this view's swapped bounds.
            if (quarterTurns == 1) {
                canvas.translate(getWidth(), 0);
                canvas.rotate(90, getWidth() / 2, 0);
                canvas.translate(getHeight() / 2, getWidth() / 2);
            } else if (quarterTurns == 2) {
                canvas.rotate(180, getWidth() / 2, getHeight() / 2);
            } else {
                canvas.translate(0, getHeight());
                canvas.rotate(270, getWidth() / 2, 0);
                canvas.translate(getHeight() / 2, -getWidth() / 2);
            }

            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (quarterTurns == 1 || quarterTurns == 3) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Children are measured unturned, then the reported size is swapped; for example,
            // 100x40 content reports 40x100.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setViewRotation(int degrees) {
        // Adding 360 maps -90 to 270 (3 turns) and 450 to 90 (1 turn). Values between multiples
        // round down, so 135 gives 1.
        degrees = (degrees + 360) % 360;
        quarterTurns = degrees / 90;
    }
}
