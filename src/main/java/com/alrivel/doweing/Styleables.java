/*
 * Exposes two attribute arrays of the generated R class of another package under this package, so
 * views here need not import that R.
 */
package com.alrivel.doweing;

import com.zenlavik.nv.camera.R;

/**
 * Holder of the attribute arrays custom views read with obtainStyledAttributes; the views read the
 * values by index, in the order of the declare-styleable.
 */
public class Styleables {
    public static final int[] BarChartView = R.styleable.BarChartView;
    public static final int[] ResizeAnimationImageView = R.styleable.ResizeAnimationImageView;
}
