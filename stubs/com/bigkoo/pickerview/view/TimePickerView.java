/*
 * A platform DatePicker inside an AlertDialog, where the real TimePickerView draws its own wheels
 * and can also show hours, minutes and seconds as chosen on the builder.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/** Stand-in for Android-PickerView (not served): a dialog with a date picker; OK reports the date. */
public class TimePickerView {
    private final Context context;
    private final OnTimeSelectListener listener;
    private AlertDialog dialog;

    public TimePickerView(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        final DatePicker picker = new DatePicker(context);
        dialog = new AlertDialog.Builder(context)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar calendar = Calendar.getInstance();
                        // Clearing first leaves only the picked date, so the reported Date is
                        // always midnight in the default time zone.
                        calendar.clear();
                        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        if (listener != null)
                            listener.onTimeSelect(calendar.getTime(), picker);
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
