/*
 * Handles the indicator's stop button. With a group id it forwards to the bar's group stop
 * listener. Otherwise it shows a confirmation dialog whose cancel-side button, labelled with the
 * btn_ok string, starts stopping all sharing through StopConfirmListener.
 */
package com.alrivel.doweing.widget;

import android.view.View;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;

class StopClickListener implements View.OnClickListener {
    final FNActionBar owner;

    StopClickListener(FNActionBar owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.groupId > -1) {
            // If no group stop listener was given, the tap does nothing.
            if (owner.groupStopListener != null)
                owner.groupStopListener.onClick(v);
        } else {
            FNAlertDialog alert = new FNAlertDialog(owner.getContext(), 3)
                    .setTitleText(owner.getContext().getString(R.string.alert_reminder_title))
                    .setContentText(owner.getContext().getString(R.string.alert_sharing_stop_all_groups_message))
                    .setConfirmText(owner.getContext().getString(R.string.confirm_cancel))
                    .setCancelText(owner.getContext().getString(R.string.btn_ok))
                    .setCancelClickListener(new StopConfirmListener(this));
            alert.show();
        }
    }
}
