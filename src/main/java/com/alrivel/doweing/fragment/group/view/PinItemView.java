/*
 * Abstract sliding dialog for a single pin; subclasses pass a theme through to SlidingDialog and
 * return the pin they show from getPin.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.widget.dialog.SlidingDialog;

public abstract class PinItemView extends SlidingDialog {
    public PinItemView(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public abstract PointModel getPin();
}
