/*
 * Wraps a single-column value picker in a full-width popup that slides in from the bottom and
 * forwards each value change to one listener. A static field records the popup last shown, so
 * showing a new one first dismisses any other still on screen. Callers load the choices with
 * setValues and can attach a string tag that getValueTag returns later.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.StyleRes;

public class PickerPopup extends PopupWindow {

    /**
     * Shared by all instances. It is set in showAtLocation and cleared in dismiss, so it tracks
     * only popups shown through showAtLocation.
     */
    private static PickerPopup current;

    private Context context;
    private ValuePicker picker;

    /**
     * Reads changeListener when each change fires, so a listener set after construction still
     * receives changes.
     */
    private NumberPicker.OnValueChangeListener valueListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
            if (changeListener != null) {
                changeListener.onPickerValueChanged(PickerPopup.this, picker, oldValue, newValue);
            }
        }
    };
    private OnPickerChangeListener changeListener;

    public PickerPopup(Context context) {
        super(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(StyleRes.mc_PopupAnimationFromBottomToTop);
        this.context = context;
        this.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
        picker = new ValuePicker(context);
        // With a minimum of 0, index i of the array given to setValues is picker value i.
        picker.setMinValue(0);
        picker.setPickerTextSize(50);
        picker.setPickerTextColor(Color.BLACK);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setBackgroundColor(context.getResources().getColor(ColorIds.white));
        // 0 is a fully transparent color, so the dividers are not visible.
        picker.setDividerColor(0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        picker.setLayoutParams(params);
        picker.setOnValueChangedListener(valueListener);

        // A focusable popup takes input focus, so the picker receives key and touch events while
        // shown.
        setFocusable(true);
        setContentView(picker);
    }

    public String getValueTag() {
        // Casts the view tag back to String; null when no tag was set.
        return picker != null ? (String) picker.getTag() : null;
    }

    public void setChangeListener(OnPickerChangeListener listener) {
        changeListener = listener;
    }

    public void setValues(String[] values) {
        if (values != null) {
            // Displayed values are cleared before the range changes, so the picker never holds an
            // old array shorter than the new range. For example, replacing 2 values with 5 sets
            // the maximum to 4 and only then installs the 5-entry array.
            picker.setDisplayedValues(null);
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
        }
    }

    public void setValueTag(String tag) {
        if (picker != null) {
            picker.setTag(tag);
        }
    }

    /**
     * Clears the shared record so a later show does not try to dismiss this popup again.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        current = null;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Dismissing the previous popup first keeps at most one on screen; that dismiss clears
        // current, which is then set to this popup.
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        super.showAtLocation(parent, gravity, x, y);
        current = this;
    }

    public interface OnPickerChangeListener {
        void onPickerValueChanged(PickerPopup popup, NumberPicker picker, int oldValue, int newValue);
    }
}
