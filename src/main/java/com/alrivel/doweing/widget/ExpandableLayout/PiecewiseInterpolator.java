/*
 * Maps an animation fraction to an output by linear interpolation between sample points, which a
 * subclass passes in and which are spaced evenly over 0 to 1.
 */
package com.alrivel.doweing.widget.ExpandableLayout;

import android.view.animation.Interpolator;

abstract class PiecewiseInterpolator implements Interpolator {

    private final float[] values;
    private final float step;

    /**
     * @param values points in 0...1 interval (y-axis for f(x))
     */
    public PiecewiseInterpolator(float[] values) {
        this.values = values;

        step = 1f / (this.values.length - 1);
    }

    @Override
    public float getInterpolation(float t) {
        if (t >= 1) return 1f;
        if (t <= 0) return 0f;

        // Finds the segment containing t and blends its two ends; with five values (step 0.25) and
        // t = 0.6, position is 2 and ratio 0.4, so the result is values[2] + 0.4 × (values[3] −
        // values[2]).
        int position = Math.min((int) (t * (values.length - 1)), values.length - 2);
        float quantizedT = position * step;
        float diff = t - quantizedT;
        float ratio = diff / step;
        float result = values[position] + ratio * (values[position + 1] - values[position]);

        return result;
    }
}
