/*
 * Keeps one static Toast: the first call creates it, later calls only change its text and ignore
 * the context and duration, and the caller must show it.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private static Toast toast;

    public static Toast showToast(Context context, CharSequence text, int duration) {
        if (toast == null)
            toast = Toast.makeText(context, text, duration);
        else
            toast.setText(text);
        return toast;
    }
}
