/*
 * Reacts to the confirmation dialog's stop button: it closes the dialog and asks the bar's
 * CheckInManager to stop all check-ins, with StopConfirmCallback handling the result.
 */
package com.alrivel.doweing.widget;

import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;

class StopConfirmListener implements FNAlertDialog.OnSweetClickListener {
    final StopClickListener clickListener;

    StopConfirmListener(StopClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(FNAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        clickListener.owner.sharingManager.stopCheckIn(new StopConfirmCallback(this));
    }
}
