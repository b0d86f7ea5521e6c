/*
 * Adds three setters that forward to NumberPicker's setTextSize, setTextColor and setValue;
 * everything else is plain NumberPicker behaviour.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Wheel of typeface names in the text editing panel; the value is the index of the typeface.
 */
public class FNTypefacePicker extends NumberPicker {

    public FNTypefacePicker(Context context) {
        super(context);
    }

    public FNTypefacePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Text size of the names, in px. */
    public void setItemTextSize(float size) {
        // NumberPicker.setTextSize takes px, not sp.
        setTextSize(size);
    }

    public void setItemTextColor(int color) {
        setTextColor(color);
    }

    public void setSelection(int index) {
        setValue(index);
    }
}
