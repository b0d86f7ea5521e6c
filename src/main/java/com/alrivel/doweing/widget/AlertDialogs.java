/*
 * Static helpers that each build an FNAlertDialog with a title, a content text and a single
 * confirm button labelled from R.string.dialog_ok, hide the cancel button and show the dialog at
 * once. Unless the caller supplies its own listener, the confirm button only dismisses the dialog,
 * so no result goes back to the caller. showInfoDialog delegates to showDialogWithListeners, which
 * is the only helper that also lets the caller react when the dialog closes.
 */
package com.alrivel.doweing.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;

public class AlertDialogs {

    /**
     * Show no network alert dialog
     * @param context Application context
     */
    public static void showNoNetworkDialog(Context context) {
        // Title and content both come from string resources, so the caller only supplies the
        // context that resolves them and hosts the dialog.
        new FNAlertDialog(context, 3).setTitleText(context.getString(R.string.dialog_no_network_title))
                .setContentText(context.getString(R.string.dialog_no_network_description))
                .setConfirmText(context.getString(R.string.dialog_ok))
                .showCancelButton(false)
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Show error alert dialog base on ApiError
     * @param context Application context
     * @param title Title text
     * @param apiError instance of ApiError
     */
    public static void showApiErrorDialog(Context context, String title, ApiError apiError) {
        // apiError must be non-null, because its message is resolved against the same context
        // before the dialog is built.
        new FNAlertDialog(context, 1).setTitleText(title)
                .setContentText(apiError.getErrorMessage(context))
                .setConfirmText(context.getString(R.string.dialog_ok))
                .showCancelButton(false)
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     *  Show error alert dialog base on simple text content
     * @param context Application context
     * @param title Title text
     * @param content Content text
     */
    public static void showTextDialog(Context context, String title, String content) {
        // Built the same way as showApiErrorDialog, but the content is the caller's string as
        // given.
        new FNAlertDialog(context, 1).setTitleText(title)
                .setContentText(content)
                .setConfirmText(context.getString(R.string.dialog_ok))
                .showCancelButton(false)
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Show alert dialog with dismiss and click listeners
     * @param context               Application context
     * @param title                 Title text
     * @param content               Content text
     * @param clickListener         Button clicked listener
     * @param dismissListener       On dismiss Listener
     */
    public static void showDialogWithListeners(Context context, String title, String content, FNAlertDialog.OnSweetClickListener clickListener, DialogInterface.OnDismissListener dismissListener) {
        // The builder chain is held as a plain Dialog so the dismiss listener can be attached
        // before showing. A null clickListener falls back to a listener that just dismisses; a
        // listener the caller supplies must dismiss the dialog itself, or the dialog stays open.
        Dialog sweetDialog = new FNAlertDialog(context, 2).setTitleText(title)
                .setContentText(content)
                .setConfirmText(context.getString(R.string.dialog_ok))
                .showCancelButton(false)
                .setConfirmClickListener(clickListener == null ? new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                } : clickListener);
        // This fires on every dismissal, including the one made from the confirm button, and
        // passing null registers no dismiss callback.
        sweetDialog.setOnDismissListener(dismissListener);
        sweetDialog.show();
    }

    /**
     * Show information dialog with simple texts
     * @param title Title text
     * @param content   Content text
     */
    public static void showInfoDialog(Context context, String title, String content) {
        // Passing an explicit dismissing listener behaves the same as passing null, and no dismiss
        // callback is registered.
        showDialogWithListeners(context, title, content, new FNAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        }, null);
    }
}
