/*
 * Builds a small view tree with padding, width, margin and text size in design pixels, runs
 * ResponsiveScaler over it on a screen qualified as 540dp at mdpi, which is 540 pixels wide, and
 * checks each value afterward.
 */
package com.alrivel.doweing.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Screens are laid out in pixels of a 1080x1920 portrait design; the scaler maps a whole view
 * tree to the real screen by the width ratio, keeping tiny non-zero sizes at least one pixel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
public class ResponsiveScalerTest {

    @Test
    public void scalesTheTreeByTheWidthRatio() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        root.setPadding(40, 40, 40, 40);
        TextView child = new TextView(context);
        child.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1080, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        root.addView(child, params);

        // Design width 1080 against a 540 px screen gives a ratio of 0.5: padding 40 becomes 20,
        // width 1080 becomes 540 and text 48 px becomes 24.
        new ResponsiveScaler(context, 1080, 1920, 0).scaleTree(root);

        // 540 px wide screen: half the design size
        assertEquals(20, root.getPaddingLeft());
        assertEquals(540, child.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, child.getLayoutParams().height);
        // The 1 px margin would scale to 0.5 and is held at 1; WRAP_CONTENT is a flag value, not a
        // size, and is left as it was.
        assertEquals(1, ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin);
        assertEquals(24f, child.getTextSize(), 0.01f);
    }
}
