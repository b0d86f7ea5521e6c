/*
 * Adds no behaviour to GridView. Each of the three constructors only forwards to the matching
 * GridView constructor, so the view can be created in code, inflated from XML, or inflated with a
 * default style attribute.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the clip items (videos, texts, images, lines, music) shown under the editing player and
 * of the images to choose from.
 */
public class FNHeaderGridView extends GridView {

    public FNHeaderGridView(Context context) {
        super(context);
    }

    public FNHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNHeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
