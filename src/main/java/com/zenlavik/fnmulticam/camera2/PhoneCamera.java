/*
 * Presents the phone's own camera as one more device behind the shared CameraDevice interface, so
 * the multi-camera pages can drive it the same way as other cameras. Most capability and state
 * queries return fixed answers, while picture, snapshot and recording calls are handed to the
 * CameraPreviewView built in createView, and each of them fails early when no view exists yet. A
 * capture returns its saved path in the result's param; that file is passed to FileManager on a
 * background thread, which then broadcasts media changes. The front/back choice is kept in
 * preferences under "camera_type", copied into state.settings by getFileList and changed through
 * startVideoWithPath.
 */
package com.zenlavik.fnmulticam.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraState;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusLayout;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.message.ErrorMessages;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneCamera extends CameraDevice {
    /**
     * These are the legacy Camera API facing constants turned into strings, so they can be stored
     * in preferences and joined into a setting's option list; startVideoWithPath parses them back
     * to ints to compare.
     */
    public static final String CAMERA_TYPE_FRONT = String.valueOf(Camera.CameraInfo.CAMERA_FACING_FRONT);
    public static final String CAMERA_TYPE_BACK = String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK);

    /**
     * Set to true just before each call delegated to the preview view and cleared right after it
     * returns; isBusy exposes it.
     */
    private boolean busy;
    /**
     * Null until createView runs. Every capture method checks it first, and createStatusView hands
     * back this same instance, so it also returns null before then.
     */
    private CameraPreviewView recorder;
    private FileManager mediaStore;
    /**
     * The newest captured file whose thumbnail was created; the background thread in each capture
     * method sets it, and release clears it.
     */
    private FileInfo lastFile;
    /**
     * Read-only setting whose value flips between "idle" and "record" after start and stop
     * recording, then goes out to listeners through broadcastEffectsChanged.
     */
    private SettingItem statusProperty;


    /**
     * A null name is rejected because equals and toString rely on it. The loopback address stands
     * in as the ip, since the device is local.
     */
    public PhoneCamera(String name) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("name = null");
        }
        busy = false;
        this.type = CameraType.CAMERA_PHONE;
        this.state = new CameraState();
        this.name = name;
        this.ip = "127.0.0.1";
        mediaStore = FileManager.getInstance();
        statusProperty = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, "status", "idle", "idle;record;", SettingItem.SettingPermission.PERMISSION_READONLY, false, false);
    }

    @Override
    public FileInfo getCurrentFile() {
        return lastFile;
    }

    /**
     * Gives -1 when getFileList has not yet filled settings or when the stored value is not
     * numeric. With the Android constants, "0" yields 0 (back) and "1" yields 1 (front).
     */
    public int getCameraType() {
        try {
            return state.settings.containsKey("camera_type") ? Integer.parseInt(state.settings.get("camera_type").value) : -1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getModelName() {
        return null;
    }

    public String getSerialNumber() {
        return null;
    }

    public String getFirmwareVersion() {
        return null;
    }

    /**
     * Both camera and audio access must be granted; requestPermissions asks only for whichever of
     * the two is missing.
     */
    public boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public StatusLayout createView(Context context, RecordingStatusView recordingStatus, LiveStreamStatusView liveStreamStatus) {
        recorder = new CameraPreviewView(context, this, recordingStatus, liveStreamStatus);
        return recorder;
    }

    @Override
    public StatusLayout createStatusView() {
        return recorder;
    }

    public boolean supportsSnapshot() {
        return true;
    }

    /**
     * This is false before any view exists, so callers need not check the recorder first.
     */
    @Override
    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    public boolean supportsSound() {
        return false;
    }

    public boolean supportsLiveStream() {
        return false;
    }

    public boolean hasBattery() {
        return false;
    }

    public boolean supportsPowerOff() {
        return false;
    }

    public boolean supportsBurst() {
        return false;
    }

    public boolean supportsZoom() {
        return false;
    }

    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean supportsPhotoTimelapse() {
        return false;
    }

    public boolean supportsGps() {
        return false;
    }

    public boolean supportsPreview() {
        return true;
    }

    public boolean supportsFirmwareUpdate() {
        return false;
    }

    public boolean supportsWifiSettings() {
        return false;
    }

    @Override
    public boolean supportsVideo() {
        return true;
    }

    public boolean supportsSdCard() {
        return false;
    }

    public boolean supportsRemoteFiles() {
        return false;
    }

    public boolean supportsFormat() {
        return false;
    }

    @Override
    public boolean supportsPhoto() {
        return true;
    }

    @Override
    public CommandResult connect() {
        return new CommandResult(true);
    }

    @Override
    public CommandResult getVideoResult() {
        return new CommandResult(true);
    }

    @Override
    public CommandResult getPhotoResult() {
        return new CommandResult(true);
    }

    // The live page's shoot button takes its picture through this call in every photo mode; the
    // phone has no timelapse, so a capture is a single picture.
    @Override
    public CommandResult startTimelapse(boolean remind) {
        // Without a preview view nothing can be captured. The failure is only shown to the user
        // when remind is true, but it is always returned.
        if (recorder == null) {
            if (remind) {
                ErrorMessages.reportError(-1, 0);
            }
            return new CommandResult(false);
        }
        // busy covers only the synchronous takePicture call; the thumbnail work below runs after
        // busy is already false.
        busy = true;
        CommandResult result = recorder.takePicture();
        busy = false;
        if (remind) {
            ErrorMessages.handleResult(result, 0);
        }
        // A non-null param is the saved picture's path. Thumbnail creation runs off the caller's
        // thread, and each FileManager step that returns true sends its own media-changed
        // broadcast, so listeners can get two for one file.
        String scanPath = result.param;
        if (scanPath != null) {
            final FileInfo newFile = new FileInfo(new File(scanPath));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mediaStore.createThumbnail(newFile)) {
                        lastFile = newFile;
                        FragmentNavigator.broadcastMediaChanged(newFile);
                    }
                    if (mediaStore.tryDeleteItem(newFile)) {
                        FragmentNavigator.broadcastMediaChanged(newFile);
                    }
                }
            }).start();
        }
        return result;
    }

    @Override
    public CommandResult startRecording(boolean remind) {
        if (recorder == null) {
            if (remind) {
                ErrorMessages.reportError(-1, 0);
            }
            return new CommandResult(false);
        }
        busy = true;
        CommandResult result = recorder.startRecording();
        busy = false;
        if (remind) {
            ErrorMessages.handleResult(result, 0);
        }
        // The status comes from isRecording after the call, not from the result, so it follows the
        // view's real state even when starting fails.
        statusProperty.setValue(isRecording() ? "record" : "idle");
        FragmentNavigator.broadcastEffectsChanged(statusProperty);
        return result;
    }

    @Override
    public CommandResult stopRecording(boolean remind) {
        if (recorder == null) {
            if (remind) {
                ErrorMessages.reportError(-1, 0);
            }
            return new CommandResult(false);
        }
        busy = true;
        CommandResult result = recorder.stopRecording();
        busy = false;
        if (remind) {
            ErrorMessages.handleResult(result, 0);
        }
        // As in startRecording, the status is read back from the view after the stop attempt.
        statusProperty.setValue(isRecording() ? "record" : "idle");
        FragmentNavigator.broadcastEffectsChanged(statusProperty);

        // After a stop, a non-null param is the finished recording's path; it gets the same
        // background thumbnail handling as a picture.
        String scanPath = result.param;
        if (scanPath != null) {
            final FileInfo newFile = new FileInfo(new File(scanPath));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mediaStore.createThumbnail(newFile)) {
                        lastFile = newFile;
                        FragmentNavigator.broadcastMediaChanged(newFile);
                    }
                    if (mediaStore.tryDeleteItem(newFile)) {
                        FragmentNavigator.broadcastMediaChanged(newFile);
                    }
                }
            }).start();
        }
        return result;
    }

    @Override
    public CommandResult getStatus() {
        // The elapsed recording time comes from the view; without one the status request fails.
        if (recorder == null) {
            return new CommandResult(false);
        }
        return recorder.getRecordTime();
    }

    /**
     * Only the last-file reference is dropped; the view, settings and preferences are kept.
     */
    @Override
    public void release() {
        lastFile = null;
    }

    /**
     * Returns false whenever a system request was launched, because the answer arrives later
     * through MainActivity.instance with request code 0; callers must check hasPermissions again.
     * For example, if the camera is granted and audio is not, only RECORD_AUDIO is requested and
     * false is returned.
     */
    public CommandResult requestPermissions() {
        List<String> permission = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permission.size() != 0) {
            ActivityCompat.requestPermissions(MainActivity.instance, permission.toArray(new String[permission.size()]), 0);
            return new CommandResult(false);
        }
        return new CommandResult(true);
    }

    @Override
    public void disconnect() {
    }

    @Override
    public CommandResult stopCapture(boolean shouldDisconnect) {
        // The state is reset before unregistering, so the shared registry never holds this device
        // with stale settings.
        state.reset();
        CameraDevice.unregister(this, shouldDisconnect);
        return new CommandResult(true);
    }

    @Override
    public CommandResult getFileList() {
        state.settings.clear();
        // Clearing and rebuilding means camera_type is the only entry in settings; its value comes
        // from preferences and defaults to the back camera.
        state.settings.put("camera_type", new SettingItem(SettingItem.SettingType.TYPE_CAMERA, "camera_type", PreferenceHelper.getString("camera_type", CAMERA_TYPE_BACK), CAMERA_TYPE_FRONT + ";" + CAMERA_TYPE_BACK + ";", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));
        return new CommandResult(true);
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances with the same name compare equal, whatever their other fields.
        if (obj == null || !(obj instanceof PhoneCamera)) {
            return false;
        }
        return ((PhoneCamera) obj).name.equals(name);
    }

    @Override
    public String toString() {
        return "type: " + type + ", " +
                "name: " + name;
    }



    @Override
    public CommandResult startConnection(String query, UsbFile message, boolean remind) {
        return new CommandResult(false);
    }

    @Override
    public CommandResult startPlayback(String fileName, boolean remind) {
        // The name is used as the folder to list; busy spans only the synchronous listing.
        busy = true;
        CommandResult result = new CommandResult(true);
        // list file
        result.setFileList(FileManager.getInstance().listFolderItems(null, fileName, null, false, false, false));
        busy = false;
        if (remind) {
            ErrorMessages.handleResult(result, 0);
        }
        return result;
    }

    @Override
    public CommandResult startFileAction(FileInfo file) {
        busy = true;
        // deleteWithProgress returns the files it could not delete, so success means that list
        // came back empty.
        ArrayList<FileInfo> errorList = FileManager.getInstance().deleteWithProgress(null, null, new FileInfo[]{file});
        busy = false;
        return new CommandResult(errorList.size() == 0);
    }

    @Override
    public void deleteFile(FileInfo file, boolean remind) {
    }

    @Override
    public void deleteFileAt(FileInfo file, boolean isSuccessful, int fixIndex) {
    }

    @Override
    public void deleteFileWithOptions(FileInfo file, boolean isSuccessful, int fixIndex, boolean isEntireFolder) {
    }

    @Override
    public void removeFile(FileInfo file) {
    }

    @Override
    public void setMuted(boolean active) {
    }

    @Override
    public CommandResult startSession(String command, String value) {
        CommandResult result = new CommandResult(true);
        // No session is opened; the command string is just echoed back as the streaming path.
        result.setStreamingPath(command);
        return result;
    }

    @Override
    public CommandResult stopByName(String dir) {
        return new CommandResult(true);
    }

    @Override
    public boolean isFileSaved(FileInfo file) {
        return false;
    }

    @Override
    public CommandResult startMode(CameraMode mode, String soundName, boolean remind) {
        return new CommandResult(true);
    }

    @Override
    public CommandResult applySetting(SettingItem item) {
        // Nothing is sent to hardware. The item is refreshed from its source of truth, preferences
        // for camera_type or the view's live state for status, and the value is also returned in
        // param; any other key fails.
        if (item.key.equals("camera_type")) {
            String value = PreferenceHelper.getString("camera_type", CAMERA_TYPE_BACK);
            item.setValue(value);
            CommandResult result = new CommandResult(true);
            result.setParam(value);
            return result;
        } else if (item.key.equals("status")) {
            String value = isRecording() ? "record" : "idle";
            item.setValue(value);
            CommandResult result = new CommandResult(true);
            result.setParam(value);
            return result;
        } else {
            return new CommandResult(false);
        }
    }

    @Override
    public CommandResult startVideoWithPath(SettingItem item, String cameraIP, boolean checkGlobal, boolean remind) {
        // For this device the call switches the camera facing, and the new facing arrives in
        // cameraIP. Switching is refused while recording, and code -30 is both reported and
        // returned.
        if (item.key.equals("camera_type")) {
            if (isRecording()) {
                if (remind) {
                    ErrorMessages.reportError(-30, 0);
                }
                return new CommandResult(false, -30);
            }

            if (cameraIP != null) {
                busy = true;
                // The view shows a status while the switch is checked; every exit from this block
                // clears it again.
                if (recorder != null && recorder.isShown()) {
                    recorder.refreshStatus();
                }
                try {
                    // Only the two facing constants are accepted. For example, "1" is saved to
                    // preferences and put into the item, while "2" or "abc" falls through to the
                    // generic failure below.
                    int retIndex = Integer.parseInt(cameraIP);
                    if (retIndex == Integer.parseInt(CAMERA_TYPE_FRONT) || retIndex == Integer.parseInt(CAMERA_TYPE_BACK)) {
                        PreferenceHelper.putString("camera_type", cameraIP);
                        item.setValue(cameraIP);
                        if (recorder != null && recorder.isShown()) {
                            recorder.clearStatus();
                        }
                        busy = false;
                        // checkGlobal only decides whether a success message is shown; the saved
                        // value does not depend on it.
                        if (checkGlobal) {
                            ErrorMessages.reportError(1, 0);
                        }
                        return new CommandResult(true);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (recorder != null && recorder.isShown()) {
                    recorder.clearStatus();
                }
                busy = false;
            }
        }
        // This is reached for any other key, a null cameraIP, or a rejected value.
        if (remind) {
            ErrorMessages.reportError(-1, 0);
        }
        return new CommandResult(false);
    }

    // The live page's snapshot button: a frame of the preview, like a Wi-Fi camera's live-view
    // snapshot.
    @Override
    public CommandResult takePhoto(boolean remind) {
        // Unlike the other capture calls, a missing view is reported with code -101, the same code
        // as a failed snapshot.
        if (recorder == null) {
            if (remind) {
                ErrorMessages.reportError(-101, 0);
            }
            return new CommandResult(false);
        }
        busy = true;
        CommandResult result = recorder.takeSnapshot();
        busy = false;
        if (remind) {
            // The message code is picked from the result's success flag, not passed through
            // handleResult.
            ErrorMessages.reportError(result.isSuccess ? 6 : -101, 0);
        }
        // A non-null param is the saved snapshot's path, handled the same way as a picture.
        String scanPath = result.param;
        if (scanPath != null) {
            final FileInfo newFile = new FileInfo(new File(scanPath));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mediaStore.createThumbnail(newFile)) {
                        lastFile = newFile;
                        FragmentNavigator.broadcastMediaChanged(newFile);
                    }
                    if (mediaStore.tryDeleteItem(newFile)) {
                        FragmentNavigator.broadcastMediaChanged(newFile);
                    }
                }
            }).start();
        }
        return result;
    }

    @Override
    public String getSsid() {
        return null;
    }

    @Override
    public String getMac() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isConnectedNow() {
        // The device is local, so it is always treated as connected.
        return true;
    }

    @Override
    public boolean isSaving() {
        // Tied to supportsVideo, so it is always true for this device.
        return supportsVideo();
    }

    @Override
    public boolean isRemoteOnly() {
        // Follows the live recording state of the preview view.
        return isRecording();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isCharging() {
        return false;
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isRecordingVideo() {
        return false;
    }

    @Override
    public boolean isRecordingAudio() {
        return false;
    }

    @Override
    public boolean isPhotoMode() {
        return false;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public boolean isPlaybackSupported() {
        return false;
    }

    @Override
    public boolean isPlaybackMode() {
        return false;
    }

    @Override
    public boolean isPlaybackPaused() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isTimelapse() {
        return false;
    }

    @Override
    public boolean isOtgConnected() {
        return false;
    }

    @Override
    public CommandResult getPlaybackResult() {
        return new CommandResult(true);
    }

    /**
     * Always fails, since startTimelapse finishes its single picture within the call and leaves
     * nothing running to stop.
     */
    @Override
    public CommandResult stopTimelapse(boolean remind) {
        return new CommandResult(false);
    }
}
