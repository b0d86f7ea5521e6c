/*
 * Builds and shows a MessageDialog whose custom view holds a message and a checkbox with its own
 * label. All the work happens in the constructor, so create returns an object for a dialog that is
 * already showing, and the fields only hold the inflated views. OK and Cancel go to the caller's
 * listeners, and checkbox changes go to the caller's OnCheckedChangeListener.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.fnmulticam.widget.MessageDialog.DialogButtonListener;

public class CheckBoxDialog {
	private CheckBox checkBox;
	private TextView messageView;
	private TextView checkTextView;
	private LinearLayout checkLayout;


	private CheckBoxDialog(Activity activity,
				   CharSequence title,
				   CharSequence message,
				   CharSequence check_message,
				   CharSequence okBtn,
				   CharSequence cancelBtn,
				   DialogButtonListener onpositive,
				   DialogButtonListener onnegative,
				   CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(title);
		dialog.setPositiveButton(okBtn,onpositive,true);
		dialog.setNegativeButton(cancelBtn,onnegative,true);
		// Inflated with no parent, since the dialog hosts the view through setView.
		View mView = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_chk_box, null);
		messageView = (TextView) mView.findViewById(IdRes.txt_msg);
		checkBox = (CheckBox) mView.findViewById(IdRes.chk_auto_connect);
		checkLayout = (LinearLayout) mView.findViewById(IdRes.ll_checkbox);
		checkTextView = (TextView) mView.findViewById(IdRes.txt_chk);
		messageView.setText(message);
		checkTextView.setText(check_message);

		checkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the checkbox row toggles the box, which fires the same
				// change listener as tapping the box itself.
				checkBox.setChecked(!checkBox.isChecked());
			}
		});

		// Set after the view is filled, with no setChecked call before it, so the listener fires
		// only on user changes.
		checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
		dialog.setView(mView);
		dialog.show();
	}

	public static CheckBoxDialog create(Activity activity,
								CharSequence title,
								CharSequence message,
								CharSequence check_message,
								CharSequence okBtn,
								CharSequence cancelBtn,
								DialogButtonListener onpositive,
								DialogButtonListener onnegative,
								CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		return new CheckBoxDialog(activity,title,message,check_message,okBtn,cancelBtn,onpositive,onnegative,onCheckedChangeListener);
	}
}
