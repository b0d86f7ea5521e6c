/*
 * One NumberPicker wheel inside an AlertDialog, where the real library draws its own wheel views
 * in a popup and can show up to three linked columns.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Android-PickerView (not served): a dialog with one wheel of options; OK reports the index. */
public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final List<T> items = new ArrayList<>();
    private AlertDialog dialog;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPicker(List<T> options) {
        items.clear();
        if (options != null)
            items.addAll(options);
    }

    public void show() {
        final NumberPicker picker = new NumberPicker(context);
        String[] labels = new String[Math.max(1, items.size())];
        for (int i = 0; i < items.size(); i++)
            labels[i] = String.valueOf(items.get(i));
        if (items.isEmpty())
            labels[0] = "";
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        dialog = new AlertDialog.Builder(context)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With only one column here, the second and third indexes are always 0,
                        // and OK reports nothing when there are no options.
                        if (listener != null && !items.isEmpty())
                            listener.onOptionsSelect(picker.getValue(), 0, 0, picker);
                    }
                })
                .show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }
}
