/*
 * Presents a SettingOptions as a single-choice alert dialog and reports the index the user
 * confirms to an OnChoiceListener. The dialog preselects the entry whose value matches
 * selectedValue and keeps the confirm button disabled until an entry is chosen. Either button
 * dismisses it.
 */
package com.alrivel.doweing.vrimageview;

import android.app.Activity;
import android.content.DialogInterface;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;

public class SingleChoiceDialog
{
    private Activity activity;
    private SettingOptions options;
    private OnChoiceListener listener;
    /**
     * Position within options.values, not the value itself; -1 when selectedValue is not in the
     * list.
     */
    private int selectedIndex;

    public interface OnChoiceListener
    {
        /**
         * index is a position in options.values, so the chosen value is options.values.get(index).
         */
        void onOptionSelected(SettingOptions options, int index);
    }

    public SingleChoiceDialog(Activity activity, SettingOptions options, OnChoiceListener listener)
    {
        this.activity = activity;
        this.options = options;
        this.listener = listener;
    }

    public void show()
    {
        FNAlertDialog alertDialog = new FNAlertDialog(activity);
        alertDialog.setTitleText(options.getTitle(activity));
        alertDialog.show();

        if ((options.values != null) && (options.values.size() > 0))
        {
            // Linear search for the first position holding selectedValue; for example, values [0,
            // 1, 2] with selectedValue 2 gives index 2.
            selectedIndex = -1;
            for (int idx = 0; idx < options.values.size(); ++idx)
            {
                int value = (int)options.values.get(idx);
                if (options.selectedValue == value)
                {
                    selectedIndex = idx;
                    break;
                }
            }
        }

        alertDialog
        .setSingleChoiceItems(options.getLabels(activity), selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tapping an entry only records its position and enables confirm; nothing is
                // reported until confirm is pressed.
                selectedIndex = which;
                alertDialog.setConfirmButtonEnable(true);
            }
        }, false);
        // Confirm starts disabled when no entry matches the saved value.
        alertDialog.setConfirmButtonEnable(selectedIndex != -1);
        alertDialog
        .setCancelText(activity.getString(R.string.dialog_cancel)).setConfirmText(activity.getString(R.string.btn_ok))
        .showCancelButton(true)
        .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog) {
                // Cancel dismisses without calling the listener.
                sweetAlertDialog.dismiss();
            }
        })
        .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(FNAlertDialog fnAlertDialog) {
                // The listener is optional, and the dialog dismisses either way.
                if (listener != null)
                    listener.onOptionSelected(options, selectedIndex);
                fnAlertDialog.dismiss();
            }
        });
    }

}
