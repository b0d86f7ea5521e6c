/*
 * Builds its whole view tree in the constructor: a vertical column of title, message, a frame for
 * custom content and a right-aligned button bar. Every part stays hidden until a setter shows it.
 * The setters return this so calls can be chained, and each button or list click runs its listener
 * first and dismisses only afterwards, when asked to. show records the dialog in a static field
 * that dismiss clears, and the static hasShowingDialog and dismissDialog read that field.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * The camera screens' message dialog: a title, a message or a custom view (list, date or time
 * picker) and up to three buttons. The buttons exist from the start, so getButton works before
 * show(). The last dialog shown is kept for the static hasShowingDialog/dismissDialog.
 */
public class MessageDialog {
    /**
     * Only one dialog is tracked. Showing a second one replaces the first here, and the first can
     * then only be closed through its own dismiss.
     */
    private static MessageDialog current;

    private final Activity activity;
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentView;
    private final Button positiveButton;
    private final Button negativeButton;
    private final Button neutralButton;

    public MessageDialog(Activity activity) {
        this.activity = activity;
        this.dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(activity);
        titleView.setVisibility(View.GONE);
        messageView = new TextView(activity);
        messageView.setVisibility(View.GONE);
        contentView = new FrameLayout(activity);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        // Added as neutral, negative, positive, so with END gravity the positive button sits at
        // the far right.
        neutralButton = addButton(buttons, DialogInterface.BUTTON_NEUTRAL);
        negativeButton = addButton(buttons, DialogInterface.BUTTON_NEGATIVE);
        positiveButton = addButton(buttons, DialogInterface.BUTTON_POSITIVE);
        root.addView(titleView);
        root.addView(messageView);
        root.addView(contentView);
        root.addView(buttons);
        // Must come before setContentView, because the platform refuses window features once
        // content has been set.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
    }

    private Button addButton(LinearLayout bar, int which) {
        Button button = new Button(activity);
        // Stays hidden until a setter gives it text, so an unused button takes no space.
        button.setVisibility(View.GONE);
        bar.addView(button);
        return button;
    }

    public MessageDialog setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setTitle(int resId) {
        return setTitle(activity.getString(resId));
    }

    public MessageDialog setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setMessage(int resId) {
        return setMessage(activity.getString(resId));
    }

    public MessageDialog setMessage(CharSequence message, int gravity) {
        messageView.setGravity(gravity);
        return setMessage(message);
    }

    public MessageDialog setView(View view) {
        // Replaces any earlier custom view, list or picker.
        contentView.removeAllViews();
        // A view may have only one parent, and adding a view that is still attached elsewhere
        // throws.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        contentView.addView(view);
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    private MessageDialog setButton(final Button button, final int which, CharSequence text, final DialogButtonListener listener, final boolean dismiss) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Calling a setter again replaces the previous click listener.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismissal, so it can still read the dialog's views;
                // pass dismiss as false to keep the dialog open after the click.
                if (listener != null)
                    listener.onClick(MessageDialog.this, which);
                if (dismiss)
                    dismiss();
            }
        });
        return this;
    }

    public MessageDialog setPositiveButton(CharSequence text, DialogButtonListener listener, boolean dismiss) {
        return setButton(positiveButton, DialogInterface.BUTTON_POSITIVE, text, listener, dismiss);
    }

    public MessageDialog setNegativeButton(CharSequence text, DialogButtonListener listener, boolean dismiss) {
        return setButton(negativeButton, DialogInterface.BUTTON_NEGATIVE, text, listener, dismiss);
    }

    public MessageDialog setNeutralButton(CharSequence text, DialogButtonListener listener, boolean dismiss) {
        return setButton(neutralButton, DialogInterface.BUTTON_NEUTRAL, text, listener, dismiss);
    }

    public MessageDialog setPositiveButton(int resId, final DialogInterface.OnClickListener listener) {
        // These resource-id forms always dismiss after the click.
        return setPositiveButton(activity.getString(resId), wrap(listener), true);
    }

    public MessageDialog setNegativeButton(int resId, final DialogInterface.OnClickListener listener) {
        return setNegativeButton(activity.getString(resId), wrap(listener), true);
    }

    private DialogButtonListener wrap(final DialogInterface.OnClickListener listener) {
        return new DialogButtonListener() {
            @Override
            public void onClick(MessageDialog messageDialog, int which) {
                // The platform listener gets the inner Dialog as its DialogInterface, not this
                // wrapper.
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        };
    }

    public Button getButton(int which) {
        // the setting dialogs gate their OK button as BUTTON_NEGATIVE (-2), the right-hand one
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                return negativeButton;
            case DialogInterface.BUTTON_NEGATIVE:
                return positiveButton;
            // Any value other than the two cases above, BUTTON_NEUTRAL included, returns the
            // neutral button.
            default:
                return neutralButton;
        }
    }

    /** A list with one checked row; a pick calls listener.onClick(this, row). */
    public MessageDialog setSingleChoice(String[] items, int selected, final DialogButtonListener listener, final boolean dismiss) {
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, items));
        // A negative selected leaves no row checked.
        if (selected >= 0)
            list.setItemChecked(selected, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // which is the row position here, not a BUTTON_ constant.
                if (listener != null)
                    listener.onClick(MessageDialog.this, position);
                if (dismiss)
                    dismiss();
            }
        });
        return setView(list);
    }

    /** A list of check boxes over checked; each tap calls listener.onMultiChoice. */
    public MessageDialog setMultiChoice(String[] items, boolean[] checked, final MultiChoiceListener listener, boolean dismiss) {
        final ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, items));
        // Stops at the shorter of the two arrays, so a short checked array leaves the later rows
        // unchecked.
        for (int i = 0; i < items.length && i < checked.length; i++)
            list.setItemChecked(i, checked[i]);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onMultiChoice(MessageDialog.this, position, list.isItemChecked(position));
            }
        });
        return setView(list);
    }

    public MessageDialog setDatePicker(int year, int month, int dayOfMonth, final DateSetListener listener) {
        DatePicker picker = new DatePicker(activity);
        // month is zero-based, as DatePicker uses it. The listener fires on every wheel change
        // rather than on a confirm, and not for the initial date.
        picker.init(year, month, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                if (listener != null)
                    listener.onDateSet(MessageDialog.this, y, m, d);
            }
        });
        return setView(picker);
    }

    public MessageDialog setTimePicker(int hourOfDay, int minute, final TimeSetListener listener) {
        TimePicker picker = new TimePicker(activity);
        // hourOfDay runs from 0 to 23.
        picker.setIs24HourView(true);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        // Set after the initial hour and minute, so those two calls do not reach the listener.
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                if (listener != null)
                    listener.onTimeSet(MessageDialog.this, h, m);
            }
        });
        return setView(picker);
    }

    public void show() {
        // A finishing activity can no longer host a window, so nothing is shown and current stays
        // as it was.
        if (activity.isFinishing())
            return;
        current = this;
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing())
            dialog.dismiss();
        // Clears the tracked dialog only if it is this one, so closing an older dialog keeps the
        // newer one tracked.
        if (current == this)
            current = null;
    }

    /** True while the dialog shown last is still up. */
    public static boolean hasShowingDialog() {
        // current can outlive a dialog closed with the back key, because that path skips
        // dismiss(); the isShowing check makes such a stale entry count as not showing.
        return current != null && current.isShowing();
    }

    /** Closes the dialog shown last. */
    public static void dismissDialog() {
        // On a dialog that is already closed, dismiss only clears current.
        if (current != null)
            current.dismiss();
    }

    /**
     * which is a DialogInterface BUTTON_ constant for buttons, or the row position for
     * single-choice lists.
     */
    public interface DialogButtonListener {
        void onClick(MessageDialog dialog, int which);
    }

    /**
     * month is zero-based, as DatePicker reports it.
     */
    public interface DateSetListener {
        void onDateSet(MessageDialog dialog, int year, int month, int dayOfMonth);
    }

    public interface TimeSetListener {
        void onTimeSet(MessageDialog dialog, int hourOfDay, int minute);
    }

    /**
     * isChecked is the row's state after the tap.
     */
    public interface MultiChoiceListener {
        void onMultiChoice(MessageDialog dialog, int which, boolean isChecked);
    }
}
