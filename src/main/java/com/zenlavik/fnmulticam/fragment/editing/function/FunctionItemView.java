/*
 * Builds a vertical, centred, clickable column in code, with an ImageView on top and a TextView
 * below. Both children are created in the constructor, so the setters work as soon as the view
 * exists.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One button of the editing function rows built by FNFunction: an icon above its title.
 */
public class FunctionItemView extends LinearLayout {
    private ImageView img;
    private TextView txt;

    public FunctionItemView(Context context) {
        // Passes null attributes so the view built in code and the inflated view share one setup.
        this(context, null);
    }

    public FunctionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Without this a LinearLayout ignores taps; the image and text are not clickable, so taps
        // on them fall through to this view.
        setClickable(true);
        img = new ImageView(context);
        txt = new TextView(context);
        txt.setGravity(Gravity.CENTER);
        addView(img, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(txt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImgRes(int resId) {
        img.setImageResource(resId);
    }

    public void setTxt(String text) {
        txt.setText(text);
    }
}
