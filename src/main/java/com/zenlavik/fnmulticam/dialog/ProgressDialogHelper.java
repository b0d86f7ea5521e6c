/*
 * Shows and dismisses one progress dialog, which is kept in static fields so that any caller can
 * close it later. Each call to show creates a new non-cancelable dialog with a title and message
 * and replaces the stored reference. Dismiss only acts on the most recent dialog.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

public class ProgressDialogHelper {
    private static MessageDialog progressDialog;
    private static TextView messageText;

    public static void dismiss() {
        // Does nothing if show has never run or the dialog has already been closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void show(Activity activity, CharSequence title, CharSequence text) {
        progressDialog = new MessageDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_none_progress, null);
        ProgressBar progressBar = (ProgressBar) view.findViewById(IdRes.img_progress_bar);
        messageText = (TextView) view.findViewById(IdRes.txt_message);
        messageText.setText(text);
        progressDialog.setView(view);
        progressDialog.show();
    }
}
