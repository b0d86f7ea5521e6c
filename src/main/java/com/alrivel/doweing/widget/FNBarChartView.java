/*
 * Shows a row of bars that animate to random heights in a repeating loop. The bars are ImageViews
 * created once in the constructor from styled attributes and placed horizontally along the bottom.
 * Each bar is wrapped in a BarHolder, so an ObjectAnimator can drive a "height" property through
 * setHeight and getHeight. startAnimation picks new heights and posts this Runnable to run after
 * animationDuration. run starts the next round while running is true, and stopAnimation clears the
 * flag and animates every bar down to 1 px.
 */
package com.alrivel.doweing.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrivel.doweing.Styleables;
import com.zenlavik.nv.camera.R;

import java.util.Random;

public class FNBarChartView extends LinearLayout implements Runnable {
    /**
     * These defaults are overwritten by readAttributes. barCount falls back to 0 there, so without
     * barsCount no bars are created.
     */
    private int barCount = 1;
    private int barWidth = 20;
    private int maxRandomHeight = 0;
    private int barMarginLeft = 5;
    private int animationDuration = 500;
    private int barBackgroundResId;
    private int barColor;
    private boolean running = false;
    private BarHolder[] bars;

    /**
     * ObjectAnimator finds setHeight and getHeight by reflection from the property name "height",
     * so these public method names must stay as they are.
     */
    private static class BarHolder{
        public View view;
        public BarHolder(View view) {
            this.view = view;
        }

        /**
         * Changes the layout height directly. requestLayout is needed so the new size is measured
         * and drawn.
         */
        public void setHeight(int height) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }

        public int getHeight() {
            return view.getLayoutParams().height;
        }
    }

    public FNBarChartView(Context context) {
        this(context, null);
    }

    public FNBarChartView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public FNBarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        createBars();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Bottom gravity in a horizontal row makes the bars grow upward from a shared baseline.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.BarChartView);
        barCount = a.getInt(R.styleable.BarChartView_barsCount, 0);
        barWidth = a.getDimensionPixelSize(R.styleable.BarChartView_barsWidth, 0);
        maxRandomHeight = a.getDimensionPixelSize(R.styleable.BarChartView_barsMaxHeight, 0);
        barMarginLeft = a.getDimensionPixelSize(R.styleable.BarChartView_barMarginLeft, 0);
        // animationDuration is both the length of each bar animation and the delay before the next
        // round, so rounds follow each other without a gap.
        animationDuration = a.getInt(R.styleable.BarChartView_barsDuration, 500);
        barBackgroundResId = a.getResourceId(R.styleable.BarChartView_barsSrc, 0);
        barColor = a.getColor(R.styleable.BarChartView_barColor, Color.RED);
        a.recycle();
    }

    private void animateBar(BarHolder bar, int height) {
        View v = bar.view;
        v.clearAnimation();
        // With a single target value, ObjectAnimator reads the start value from getHeight, so each
        // bar moves on from its current height.
        ObjectAnimator animator = ObjectAnimator.ofInt(bar, "height", height);
        animator.setDuration(animationDuration);
        animator.start();
    }

    private void createBars() {
        if(barCount <= 0) {
            return;
        }

        bars = new BarHolder[barCount];
        for(int i=0; i < barCount; i++) {
            ImageView view = new ImageView(getContext());
            // A background resource takes priority. barColor (red by default) is used only when
            // barsSrc is missing.
            if(barBackgroundResId != 0) {
                view.setBackgroundResource(barBackgroundResId);
            }
            else {
                view.setBackgroundColor(barColor);
            }

            // Bars start 100 px tall until their first animation.
            LayoutParams params = new LayoutParams(barWidth, 100);
            params.setMargins(barMarginLeft, 0, 0, 0);
            view.setLayoutParams(params);
            addView(view);
            BarHolder holder = new BarHolder(view);
            bars[i] = holder;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void startAnimation() {
        // With no bars, this does nothing and running stays false.
        if(bars == null || bars.length <= 0) return;
        running = true;
        Random rand = new Random();
        for(int i=0; i<bars.length; i++) {
            // nextInt needs a positive bound, so the bound is at least 1. Heights range
            // from 0 to maxRandomHeight - 1, or stay 0 when maxRandomHeight is 0 (the default).
            animateBar(bars[i], rand.nextInt(Math.max(1, maxRandomHeight)));
        }
        // Cancels any pending round first, so calling this while already running does not queue
        // two loops.
        removeCallbacks(this);
        postDelayed(this, animationDuration);
    }

    public boolean isAnimating() {
        return running;
    }

    public void stopAnimation() {
        running = false;
        if(bars == null) return;
        for(int i=0; i<bars.length; i++) {
            // Every bar shrinks to 1 px. A round that is already posted still runs once, but run
            // sees that running is false and stops.
            animateBar(bars[i], 1);
        }
    }

    @Override
    public void run() {
        if(running) {
            startAnimation();
        }
    }
}
