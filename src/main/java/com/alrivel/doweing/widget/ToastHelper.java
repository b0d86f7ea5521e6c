/*
 * Builds Toasts that get the toast_bg background and 0.8 alpha whenever the platform gives them a
 * view. showToast keeps one static Toast, while showToastWithGravity creates a new positioned
 * Toast on every call. Neither method calls show(), so the caller must.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.widget.Toast;

import com.zenlavik.nv.camera.R;

public class ToastHelper {

    private static Toast toast = null;

    public static Toast showToast(Context context, CharSequence text, int duration) {
        // Only the first call creates and styles the shared toast, using that call's context and
        // duration. Later calls just replace the text, so their duration argument is ignored.
        if (toast == null) {
            toast = Toast.makeText(context, text, duration);
            // Text toasts of an app targeting API 30+ have no view to style.
            if (toast.getView() != null) {
                toast.getView().setBackgroundResource(R.drawable.toast_bg);
                toast.getView().setAlpha(0.8F);
            }
        }
        else {
            toast.setText(text);
        }

        return toast;
    }

    public static Toast showToastWithGravity(Context context, CharSequence text, int duration, int gravity, int x, int y) {
        // This local Toast hides the static field, so it never touches the shared instance.
        Toast toast = Toast.makeText(context, text, duration);
        if (toast.getView() != null) {
            toast.getView().setBackgroundResource(R.drawable.toast_bg);
            toast.getView().setAlpha(0.8F);
        }
        toast.setGravity(gravity, x, y);
        return toast;
    }

}
