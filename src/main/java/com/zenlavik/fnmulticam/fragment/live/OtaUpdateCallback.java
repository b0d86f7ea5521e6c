/*
 * Handles update-check results for the live screen. Firmware info is only logged, the progress
 * callbacks do nothing, and a null software result is ignored. For software info, when
 * VersionUtil.isUpdateAvailable reports true for the given version, a message is built and an
 * UpdatePromptRunnable is posted to the main thread.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.ota.VersionUtil;

import app.device.net.Logger;
import app.core.OtaCallback;
import app.update.info.OtaInfo;
import app.update.info.SoftwareInfo;

class OtaUpdateCallback implements OtaCallback {

	final LiveFragment fragment;
	
	OtaUpdateCallback(LiveFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override public void onStart() {}
	@Override public void onProgress(long length) {}
	@Override public void onComplete() {}
	@Override public void onError() {}
	@Override public void onStop() {}

	@Override
	public void onFirmwareInfo(boolean success, OtaInfo result) {
		Logger.debug("LiveFragment", "onNewFwInfo: name = " + result.name + ", url = " + result.downloadUrl);
	}

	@Override
	public void onSoftwareInfo(boolean success, SoftwareInfo result) {
		if (result == null) return;

		boolean isRequired = VersionUtil.isUpdateAvailable(fragment.getActivity(), result.version);

		Logger.debug("LiveFragment", "onNewSwInfo: name = " + result.filename + ", url = " + result.downloadUrl);

		if (isRequired) {
			// The ${APP_NAME}, ${VERSION} and ${DATE} placeholders in the resource text are
			// replaced with the result's file name, version and creation time.
			String message = fragment.getString(StringRes.fn_msg_app_ota_update_dowload)
					.replace("${APP_NAME}", result.filename)
					.replace("${VERSION}", result.version)
					.replace("${DATE}", result.createdAt);
			AppContext.runOnMainThread(new UpdatePromptRunnable(this, message, result));
		}
	}

}
