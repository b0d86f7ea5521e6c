/*
 * Defines the common base for every camera the app drives, and keeps a static registry of the
 * cameras currently in use. Subclasses implement the connection, status, file and recording
 * commands, most of which return a CommandResult. The base adds shared checks such as canOperate
 * and canStartMode, and the reconnect path. The static methods add cameras to the registry, remove
 * them and hand out snapshot copies; register and unregister can broadcast the new snapshot to the
 * screens. The refresh methods ask CameraScanner for the local or OTG cameras and connect them on
 * background threads.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.Context;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.message.ErrorMessages;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import com.github.mjdev.libaums.fs.UsbFile;

import java.util.ArrayList;

public abstract class CameraDevice {

	/**
	 * Shared by all static methods; register, unregister and refreshLocalCamera change it in
	 * place, while readers elsewhere get copies through copyCameraList.
	 */
	private static ArrayList<CameraDevice> cameraList = new ArrayList<>();

	public boolean isSelected=false;

	public boolean isConnected=false;
	/**
	 * Stays -1 until a Wi-Fi scan matches the camera to a configured network; CameraScanner then
	 * stores that network's id here.
	 */
	public int networkId = -1;
	public String name;
	public String ip;
	public String uid;

	public CameraType type;
	public CameraState state;

	/**
	 * Clears the local camera's selection, then connects it on a background thread, but only if it
	 * reports a live connection and is not yet registered. It is added only when connect succeeds
	 * and the following file list request also succeeds; getFileList is skipped when connect
	 * fails. The add bypasses register, so no cache save and no broadcast happen.
	 */
	public static void refreshLocalCamera() {

		final CameraDevice current = CameraScanner.getInstance().getLocalCamera();
		current.isSelected = false;
		if(current.isConnectedNow() && !cameraList.contains(current)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					CommandResult result = current.connect();
					if (result.isSuccess && current.getFileList().isSuccess) {
						cameraList.add(current);
					}
				}
			}).start();
		}
	}
	/**
	 * Connects, on a background thread, each attached OTG camera that is not connected now or is
	 * not in the registry; this method never adds to the registry itself.
	 */
	public static void refreshOtgCamera() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CameraDevice> current = CameraScanner.getInstance().getOtgCameras();
				for (CameraDevice camera : current) {
					if (!camera.isConnectedNow() || !cameraList.contains(camera)) {
						camera.connect();
					}
				}
			}
		}).start();
	}

	/**
	 * Shallow snapshot: the list is new, but its cameras are the same instances held in the
	 * registry.
	 */
	public static ArrayList<CameraDevice> copyCameraList() {
		return new ArrayList<>(cameraList);
	}

	/**
	 * Method to register a camera
	 *
	 * @param isNotify
	 *            true if broadcast message needed
	 */
	public static void register(CameraDevice camera, boolean isNotify) {

		// Remote cameras are saved to their cache before being listed.
		if (camera instanceof RemoteCameraHandler) {
			((RemoteCameraHandler)camera).saveToCache();
		}

		// No duplicate check: registering a camera that is already listed adds a second entry.
		cameraList.add(camera);

		if (isNotify) {

			FragmentNavigator.broadcastClipsChanged(CameraDevice.copyCameraList());
		}
	}

	/**
	 * Keeps the given list itself, not a copy, so later register and unregister calls also change
	 * the caller's list.
	 */
	public static void setCameraList(ArrayList<CameraDevice> cameras) {
		cameraList = cameras;
	}

	public static void unregister(CameraDevice camera, boolean isNotify) {

		// Drops only the first equal entry; the broadcast is skipped when nothing was removed,
		// even if isNotify is true.
		boolean removed = cameraList.remove(camera);

		if (removed && isNotify) {

			FragmentNavigator.broadcastClipsChanged(CameraDevice.copyCameraList());
		}
	}

	/**
	 * Only remote cameras can match, by exact SSID; a null name, a null SSID or any other camera
	 * type gives false.
	 */
	public boolean isNamed(String name) {

		if (name != null && this instanceof RemoteCameraHandler)
			return (((RemoteCameraHandler) this).ssid != null && ((RemoteCameraHandler) this).ssid.equals(name));
		return false;
	}

	public abstract String getSsid();
	public abstract String getMac();
	public abstract String getName();

	public abstract StatusLayout createStatusView();
	public abstract StatusLayout createView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView);

	public abstract boolean isAvailable();
	public abstract boolean isReady();
	public abstract boolean isCharging();

	public abstract boolean isMuted();
	public abstract void setMuted(boolean isMuted);

	public abstract CommandResult connect();
	public abstract CommandResult startConnection(String uid, UsbFile message, boolean isP2p);
	public abstract CommandResult getStatus();
	public abstract void disconnect();
	public abstract void release();
	public abstract boolean isConnectedNow();

	public abstract boolean isLocked();
	public abstract boolean isBusy();
	public abstract boolean isRecordingVideo();
	public abstract boolean isRecordingAudio();
	public abstract boolean isPhotoMode();

	public abstract boolean isLive();
	public abstract boolean isStreaming();

	public abstract boolean isPlaybackSupported();
	public abstract boolean isPlaybackMode();
	public abstract boolean isPlaybackPaused();
	public abstract boolean isPaused();
	public abstract boolean isTimelapse();
	public abstract boolean isSaving();
	public abstract boolean isRemoteOnly();
	public abstract boolean isOtgConnected();
	public abstract boolean supportsPhoto();

	// Capabilities and states under the names the screens use; each reads the member that holds
	// it (RemoteCameraHandler shows which setting backs which).
	public boolean supportsVideo() { return isSaving(); }
	public boolean supportsVideoTimelapse() { return isLive(); }
	public boolean supportsPhotoTimelapse() { return isBusy(); }
	public boolean supportsPhotoCapture() { return isReady(); }
	public boolean supportsSelfTimer() { return isPaused(); }
	public boolean isRecording() { return isRemoteOnly(); }
	public boolean isCapturing() { return isAvailable(); }
	public boolean isVideoTimelapsing() { return isOtgConnected(); }
	public boolean isPhotoTimelapsing() { return isCharging(); }
	public FileInfo getLastFile() { return getCurrentFile(); }

	public abstract CommandResult getFileList();
	public abstract CommandResult getVideoResult();
	public abstract CommandResult getPhotoResult();
	public abstract CommandResult getPlaybackResult();
	public abstract boolean isFileSaved(FileInfo file);
	public abstract FileInfo getCurrentFile();
	public abstract void removeFile(FileInfo file);
	public abstract void deleteFile(FileInfo file, boolean cleanup);
	public abstract void deleteFileAt(FileInfo file, boolean cleanup, int position);
	public abstract void deleteFileWithOptions(FileInfo file, boolean removeOnly, int options, boolean cleanup);

	public abstract CommandResult startMode(CameraMode mode, String param, boolean callback);
	public abstract CommandResult applySetting(SettingItem settings);
	public abstract CommandResult startRecording(boolean isCallback);
	public abstract CommandResult startVideoWithPath(SettingItem modes, String folder, boolean enableAudio, boolean isCallback);
	public abstract CommandResult startTimelapse(boolean isCallback);
	public abstract CommandResult stopTimelapse(boolean isCallback);
	public abstract CommandResult startPlayback(String file, boolean isAutoPlay);
	public abstract CommandResult startFileAction(FileInfo file);
	public abstract CommandResult startSession(String mac, String p2pid);

	public abstract CommandResult takePhoto(boolean isCallback);
	public abstract CommandResult stopRecording(boolean isCallback);
	public abstract CommandResult stopCapture(boolean cleanup);
	public abstract CommandResult stopByName(String name);

	/**
	 * Checks whether the camera is free to accept a command
	 */
	public boolean canOperate(boolean isToast) {
		// Returns false whenever the camera is locked; -13 is reported only when isToast is true.
		if (isLocked()) {
			if (isToast) ErrorMessages.reportError(-13 , 0);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 *  Method to check whether camera could handle new mode
	 */
	public boolean canStartMode(boolean isToast, CameraMode mode) {
        
        if (!canOperate(isToast)) return false;
        
        // Refuses a new playback while one is running and not paused; a paused playback may be
        // restarted.
        if (mode == CameraDevice.CameraMode.MODE_PLAYBACK && isPlaybackMode() && !isPlaybackPaused()) {
        	if (isToast) ErrorMessages.reportError(-106, 0);
        	return false;
        }
	    if (isRemoteOnly()) {
		    // A remote-only camera accepts only playback, and only if it is not the phone camera
		    // and supports playback. Example: a remote-only CAMERA_REMOTE asked for MODE_VIDEO
		    // fails the inner condition, so -30 is reported and false returned.
		    if (!(type != CameraType.CAMERA_PHONE && mode == CameraMode.MODE_PLAYBACK && isPlaybackSupported())) {
			    if (isToast) ErrorMessages.reportError(-30, 0);
			    return false;
		    }
	    }

		return true;
	}

	/**
	 * Camera connection types
	 */
	public enum CameraType {
		CAMERA_PHONE,
		CAMERA_REMOTE,
		CAMERA_OTG
	}

	public enum CameraMode {
		MODE_VIDEO,
		MODE_VIDEO_TIMELAPSE,
		MODE_PHOTO,
		MODE_PHOTO_TIMELAPSE,
		MODE_PHOTO_CAPTURE,
		MODE_PHOTO_SELFTIMER,
		MODE_PLAYBACK,
		MODE_UNKNOWN
	}

	/**
	 * With station mode off and showDialog set, it shows the interruption toast, stops capture and
	 * opens auto-connect. Otherwise it clears the station flag and only stops capture, so the next
	 * call with showDialog true takes the dialog path. isStart is passed straight through as
	 * stopCapture's cleanup flag.
	 */
	public CommandResult reconnect(boolean isStart, boolean showDialog) {

		if (!SettingDialog.stationEnabled && showDialog) {
			AppContext.showToast(StringRes.fn_msg_error_connection_interrupt, 1);
			CommandResult result = stopCapture(isStart);
			ConnectionDialog.startAutoConnect(MainActivity.instance);
			return result;
		} else {
			SettingDialog.stationEnabled = false;
			return stopCapture(isStart);
		}
	}
}
