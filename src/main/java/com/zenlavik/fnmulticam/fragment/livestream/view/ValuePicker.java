/*
 * Wraps NumberPicker with setters for text size, text colour and divider visibility, and remembers
 * the divider height it started with.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.NumberPicker;

/**
 * NumberPicker used by PickerPopup, with setters for the text size (px), the text colour and
 * the selection divider's colour.
 */
public class ValuePicker extends NumberPicker {
    private final int dividerHeight;

    public ValuePicker(Context context) {
        super(context);
        // Saved at construction so setDividerColor can restore the platform's default height after
        // hiding the divider.
        dividerHeight = getSelectionDividerHeight();
    }

    public void setPickerTextSize(float size) {
        setTextSize(size);
    }

    public void setPickerTextColor(int color) {
        setTextColor(color);
    }

    /**
     * The platform picker keeps its divider drawable to itself, so a fully transparent colour
     * hides the divider and any other colour keeps it.
     */
    public void setDividerColor(int color) {
        // Only the alpha is read, and the colour itself is never applied. For example, 0x00FFFFFF
        // gives height 0 and 0x80FF0000 restores the saved height.
        setSelectionDividerHeight(Color.alpha(color) == 0 ? 0 : dividerHeight);
    }
}
