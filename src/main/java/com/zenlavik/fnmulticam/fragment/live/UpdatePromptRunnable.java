/*
 * Shows a centred two-button dialog with the update message already built; OkUpdateCallback posts
 * it to the main thread. OK gets an UpdateDialogClickListener holding this runnable, which reads
 * its info and the callback's fragment, and cancel has no listener.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.view.Gravity;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.dialog.SimpleDialogs;

import app.update.info.SoftwareInfo;

class UpdatePromptRunnable implements Runnable {

	final OtaUpdateCallback callback;
	final String message;
	final SoftwareInfo info;
	
	UpdatePromptRunnable(OtaUpdateCallback callback, String message, SoftwareInfo info) {
		this.callback = callback;
		this.message = message;
		this.info = info;
	}
	
	@Override
	public void run() {
		SimpleDialogs.showMessageDialogWithTwoButtons(
			callback.fragment.getActivity(),
			callback.fragment.getString(StringRes.fn_titile_app_ota_update_dowload),
			message,
			Gravity.CENTER,
			callback.fragment.getString(StringRes.fn_btn_ok),
			new UpdateDialogClickListener(this),
			callback.fragment.getString(StringRes.fn_btn_cancel),
			null);
	}

}
