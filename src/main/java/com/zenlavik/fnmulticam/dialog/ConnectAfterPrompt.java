package com.zenlavik.fnmulticam.dialog;

import com.zenlavik.fnmulticam.widget.MessageDialog;

// Connects to the prompted camera when the dialog is confirmed
class ConnectAfterPrompt implements MessageDialog.DialogButtonListener {

	final AutoConnectPrompt prompt;

	ConnectAfterPrompt(AutoConnectPrompt prompt) {
		this.prompt = prompt;
	}

	@Override
	public void onClick(MessageDialog dialog, int which) {
		ConnectionDialog.startConnect(prompt.lookupTask.activity, prompt.camera);
	}
}
