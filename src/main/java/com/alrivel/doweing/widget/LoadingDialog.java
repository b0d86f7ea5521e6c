/*
 * Wraps a title-less, non-cancelable Dialog showing a progress layout chosen by DialogStyle, with
 * an optional close button. Style and close visibility can be set before show. show builds a new
 * Dialog each time, and dismiss, whether called by the caller or by the close button, closes it
 * and drops the reference.
 */
package com.alrivel.doweing.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zenlavik.nv.camera.R;

public class LoadingDialog {

    private Context context;
    private Dialog dialog;
    private ImageView closeButton;
    private DialogStyle style = DialogStyle.ICON_TEXT;
    private boolean closeVisible = false;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    private void updateCloseVisibility() {
        // the close button only exists once the dialog has been shown
        if (closeButton == null) {
            return;
        }
        closeButton.setVisibility(closeVisible ? View.VISIBLE : View.GONE);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference makes repeated dismiss calls do nothing.
            dialog = null;
        }
    }

    public void setStyle(DialogStyle style) {
        this.style = style;
    }

    /**
     * Before show the value is only stored; after show it updates the button directly.
     */
    public void setCloseVisible(boolean visible) {
        closeVisible = visible;
        updateCloseVisibility();
    }

    public LoadingDialog show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(style == DialogStyle.TEXT ? R.layout.custom_dialog_progress2 : R.layout.custom_dialog_progress);

        closeButton = (ImageView)dialog.findViewById(R.id.iv_close);
        updateCloseVisibility();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the dialog closes only through dismiss or the close button.
        dialog.setCancelable(false);
        dialog.show();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return this;
    }

    public static enum DialogStyle {
        ICON_TEXT,
        TEXT
    }
}
