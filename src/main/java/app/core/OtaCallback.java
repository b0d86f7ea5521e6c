/*
 * Receives FirmwareUpdater results: parsed info for the two fetches, and lifecycle and progress
 * events for downloads.
 */
package app.core;

import app.update.info.OtaInfo;
import app.update.info.SoftwareInfo;

public interface OtaCallback
{
	void onFirmwareInfo(boolean successful, OtaInfo firmwareInfo);
	void onSoftwareInfo(boolean successful, SoftwareInfo softwareInfo);
	void onStart();
	void onStop();
	void onProgress(long progress);
	void onComplete();
	void onError();
}
