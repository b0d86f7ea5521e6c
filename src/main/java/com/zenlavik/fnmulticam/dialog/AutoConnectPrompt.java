/*
 * Runs after a camera lookup and does nothing when no camera was found. With the
 * auto_connect_setting preference at its default "off", it shows a confirm dialog naming the
 * camera, and OK starts the connection through ConnectAfterPrompt. Any other value connects at
 * once through ConnectionDialog.startConnect.
 */
package com.zenlavik.fnmulticam.dialog;

import android.widget.CompoundButton;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.message.AppSettings;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.widget.MessageDialog;

// Asks whether to connect to the found camera, or connects directly when auto-connect is on
class AutoConnectPrompt implements Runnable {

	final CameraLookupTask lookupTask;
	final CameraDevice camera;

	AutoConnectPrompt(CameraLookupTask lookupTask, CameraDevice camera) {
		this.lookupTask = lookupTask;
		this.camera = camera;
	}

	@Override
	public void run() {
		if (camera != null) {
			String autoConnectSetting = PreferenceHelper.getString("auto_connect_setting", "off");
			if (autoConnectSetting.equals("off")) { // Ask for confirmation before connecting
					// Every ${DEVICE_NAME} placeholder in the localized message is replaced by the
					// camera name.
					String message = lookupTask.activity.getString(StringRes.fn_msg_connect_to_device).
							replace("${DEVICE_NAME}", camera.name);

					CheckBoxDialog.create(lookupTask.activity,
							lookupTask.activity.getString(
									StringRes.fn_title_connect_to_device),
							message,
							lookupTask.activity.getString(StringRes.fn_msg_do_not_show_dialog),
							lookupTask.activity.getString(StringRes.fn_btn_ok),
							lookupTask.activity.getString(StringRes.fn_btn_cancel),
							new ConnectAfterPrompt(this),
							new MessageDialog.DialogButtonListener() {
								// Cancel does nothing here, so declining leaves the camera
								// unconnected.
								@Override
								public void onClick(MessageDialog dialog, int which) {
								}
							},
							new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									// Toggling the checkbox applies the auto_reconnect setting
									// through AppSettings.
									AppSettings.applySetting(AppSettings.getInstance().settings.get("auto_reconnect"),isChecked?"":"",true);
								}
							});
			}
			else {
				ConnectionDialog.startConnect(lookupTask.activity, camera);
			}
		}
	}
}
