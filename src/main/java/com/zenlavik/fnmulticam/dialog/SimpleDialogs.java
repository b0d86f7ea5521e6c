/*
 * Builds a MessageDialog from a title, a message, a Gravity-style alignment value and one or two
 * buttons, and shows it at once. Every call creates a new dialog and returns nothing, so callers
 * cannot dismiss it themselves. Button reactions come only from the listeners that are passed in,
 * and the update tasks in this package pass null for Cancel.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;

import com.zenlavik.fnmulticam.widget.MessageDialog;

public class SimpleDialogs {
	/**
	 * Positive-only variant. It is used for the "no update" notice.
	 */
	public static void showMessageDialog(Activity activity,
										 CharSequence title,
										 CharSequence message,
										 int alignment,
                                         CharSequence positiveButton,
										 MessageDialog.DialogButtonListener listener) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message, alignment);
        dialog.setPositiveButton(positiveButton, listener, true);
        dialog.show();
    }

    /**
     * The positive button is set before the negative one. Each listener may be null when that
     * button needs no action.
     */
    public static void showMessageDialogWithTwoButtons(Activity activity,
                                                       CharSequence title,
                                                       CharSequence message,
                                                       int alignment,
                                                       CharSequence positiveButton,
                                                       MessageDialog.DialogButtonListener positiveListener,
                                                       CharSequence negativeButton,
                                                       MessageDialog.DialogButtonListener negativeListener) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message, alignment);
        dialog.setPositiveButton(positiveButton, positiveListener, true);
        dialog.setNegativeButton(negativeButton, negativeListener, true);
        dialog.show();
    }
}
