/*
 * Handles the confirm button of the update prompt: a download URL in the software info is queued
 * with DownloadUtil using the fragment's context, and with no URL the tap does nothing.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.ota.DownloadUtil;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class UpdateDialogClickListener implements MessageDialog.DialogButtonListener {

	final UpdatePromptRunnable prompt;
	
	UpdateDialogClickListener(UpdatePromptRunnable prompt) {
		this.prompt = prompt;
	}
	
	@Override
	public void onClick(MessageDialog dialog, int which) {
		if (prompt.info.downloadUrl != null) {
			DownloadUtil.enqueueDownload(prompt.callback.fragment.getContext(), prompt.info.downloadUrl);
		}
	}

}
