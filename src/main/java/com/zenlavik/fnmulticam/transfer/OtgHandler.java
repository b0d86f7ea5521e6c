/*
 * Lets the camera code list, delete and copy files on a USB mass storage device through the
 * CameraDevice interface. The constructor's setDevice call sets up the UsbManager, the FileManager
 * and a DownloadManager2 that reports back to this object. connect then needs USB permission,
 * opens the first partition's file system and registers the device. deleteFileWithOptions queues
 * copies with a TransferCallback, whose FileCopyTask streams data from fileSystem. Each progress
 * update returns to onTaskUpdate, which moves finished files into place and broadcasts progress.
 * Camera-only features answer with fixed values or null.
 */
package com.zenlavik.fnmulticam.transfer;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.device.net.Logger;
import app.transfer.TransferStatus;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraState;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusLayout;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class for obtaining and controlling information from the connected USB Mass Storage Device.
 */

public class OtgHandler extends CameraDevice implements DownloadManager2.TaskListener{
    private UsbManager usbManager;
    /**
     * Set by connect from the first partition and read by FileCopyTask through
     * TransferCallback.handler, so a copy needs a successful connect first.
     */
    FileSystem fileSystem;
    private UsbMassStorageDevice massStorageDevice;
    private UsbDevice usbDevice;
    private FileManager fileDb;
    /**
     * Created in setDevice with this handler as its listener; FileCopyTask reports copy results to
     * it through stopCurrent.
     */
    DownloadManager2 downloadManager;

    /**
     * setDevice throws IllegalArgumentException on null, so massStorageDevice is set for every
     * constructed handler, which equals depends on.
     */
    public OtgHandler(UsbMassStorageDevice usbMassStorageDevice) {
        setDevice(usbMassStorageDevice);
    }


    /**
     * Every boolean state query in this class returns false except isConnectedNow, which checks
     * the USB permission.
     */
    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public boolean isRecordingVideo() {
        return false;
    }

    @Override
    public boolean isPlaybackSupported() {
        return false;
    }

    @Override
    public boolean isRemoteOnly() {
        return false;
    }

    @Override
    public boolean isPhotoMode() {
        return false;
    }

    @Override
    public boolean supportsPhoto() {
        return false;
    }

    @Override
    public boolean isOtgConnected() {
        return false;
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    /**
     * These three result getters always report success.
     */
    @Override
    public CommandResult getVideoResult() {
        return new CommandResult(true);
    }

    @Override
    public CommandResult getPhotoResult() {
        return new CommandResult(true);
    }

    @Override
    public CommandResult getPlaybackResult() {
        return new CommandResult(true);
    }

    public UsbMassStorageDevice getMassStorageDevice() {
        return massStorageDevice;
    }

    /**
     * Camera commands with no meaning for a storage device return null, so callers must handle a
     * null CommandResult. The same holds for the getters and view factories below that return
     * null.
     */
    @Override
    public CommandResult startMode(CameraMode mode, String reason, boolean immediate) {
        return null;
    }

    @Override
    public CommandResult startFileAction(FileInfo fileInfo) {
        // Deletes the entry directly on the USB file system; any IOException yields a failed
        // result.
        try {
            fileInfo.entry.delete();
            return new CommandResult(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new CommandResult(false);
    }

    @Override
    public CommandResult applySetting(SettingItem item) {
        return null;
    }

    @Override
    public CommandResult startVideoWithPath(
            SettingItem item,
            String value,
            boolean restartSession,
            boolean mergeWithServer) {
        return null;
    }

    /**
     * Lists the given directory into FileInfo objects tagged with ssid. A null listing gives a
     * successful result with an empty list, while an IOException gives a failed one.
     */
    @Override
    public CommandResult startConnection(String ssid, UsbFile res, boolean httpRequest) {
        try {
            CommandResult commandResult;
            ArrayList<FileInfo> list = new ArrayList<>();
            UsbFile entries[];
            entries = res.listFiles();
            if (entries != null) {
                for (UsbFile e : entries) {
                    list.add(new FileInfo(e, ssid));
                }
            }
            commandResult = new CommandResult(true);
            commandResult.setFileList(list);
            return commandResult;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new CommandResult(false);
    }

    @Override
    public CommandResult startSession(String ssid, String productModel) {
        return null;
    }

    @Override
    public CommandResult startPlayback(String path, boolean forceRestart) {
        return new CommandResult(false);
    }

    @Override
    public CommandResult stopByName(String name) {
        return new CommandResult(true);
    }

    @Override
    public CommandResult stopCapture(boolean removeDevice) {

        // Closes the device before unregistering it. Without a device nothing is unregistered and
        // the result is a failure.
        if (massStorageDevice != null) {
            massStorageDevice.close();
            CameraDevice.unregister(this,removeDevice);
            return new CommandResult(true);
        }
        return new CommandResult(false);
    }
    @Override
    public CommandResult startRecording(boolean silent) {
        return null;
    }

    @Override
    public CommandResult startTimelapse(boolean silent) {
        return null;
    }

    @Override
    public CommandResult takePhoto(boolean silent) {
        return null;
    }

    @Override
    public CommandResult stopRecording(boolean silent) {
        return null;
    }

    @Override
    public CommandResult stopTimelapse(boolean silent) {
        return null;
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
        return null;
    }

    @Override
    public CommandResult getStatus() {
        return null;
    }


    @Override
    public StatusLayout createView(Context ctx,RecordingStatusView rView,LiveStreamStatusView lView) {
        return null;
    }

    @Override
    public StatusLayout createStatusView() {
        return null;
    }

    @Override
    public FileInfo getCurrentFile() {
        return null;
    }

    @Override
    public boolean isConnectedNow() {
        // True only once permission for this USB device has been granted; connect requests the
        // permission when it is missing.
        return usbManager != null && usbManager.hasPermission(usbDevice);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    public boolean isStandby() {
        return false;
    }

    /**
     * Rebinds this handler to a device and replaces the download manager and camera state with
     * fresh instances.
     */
    public OtgHandler setDevice(UsbMassStorageDevice usbMassStorageDevice) {
        if (usbMassStorageDevice == null) throw new IllegalArgumentException("usbMassStorageDevice = null");
        fileDb = FileManager.getInstance();
        downloadManager=new DownloadManager2(AppContext.getAppContext(),this);
        usbManager = (UsbManager) AppContext.getAppContext().getSystemService(Context.USB_SERVICE);
        usbDevice = usbMassStorageDevice.getUsbDevice();
        massStorageDevice = usbMassStorageDevice;
        type = CameraType.CAMERA_OTG;
        state = new CameraState();
        return this;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isSaving() {
        return false;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public CommandResult getFileList() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isLocked() {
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
    public boolean isTimelapse() {
        return false;
    }

    @Override
    public boolean isRecordingAudio() {
        return false;
    }

    @Override
    public boolean isCharging() {
        return false;
    }

    @Override
    public boolean isFileSaved(FileInfo fi) {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public void removeFile(FileInfo fileInfo) {

    }

    @Override
    public void setMuted(boolean muted) {

    }

    @Override
    public CommandResult connect() {
        try {
            // Success needs both permission and at least one partition. Only then are the name and
            // state fields set and the device registered; every other path returns a failed
            // result.
            if (massStorageDevice != null && usbDevice != null) {
                if (usbManager.hasPermission(usbDevice)) {
                    massStorageDevice.init();
                    // Only partition 0 is used, even if the device has more.
                    if (massStorageDevice.getPartitions().size() > 0) {
                        fileSystem = massStorageDevice.getPartitions().get(0).getFileSystem();
                        fileSystem.getRootDirectory();
                        name= AppContext.getAppContext().getString(StringRes.fn_title_otg_device);
                        state.lastError = massStorageDevice.getUsbDevice().getDeviceName();
                        state.connectionInfo = fileSystem.getRootDirectory();

                        CameraDevice.register(this, true);
                        return new CommandResult(true);
                    }
                } else {
                    // Ask for USB permission; the answer arrives as a broadcast.
                    Intent intent = new Intent("com.alrivel.otg");
                    // This call only asks for permission; the method still falls through to the
                    // failed result below.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(AppContext.getAppContext(),0,intent, 0);
                    usbManager.requestPermission(massStorageDevice.getUsbDevice(), permissionIntent);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new CommandResult(false);
    }

    @Override
    public void disconnect() {

    }

    /**
     * Two handlers are equal when their underlying UsbDevice objects are equal, whatever their
     * other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof OtgHandler) {
            return(((OtgHandler)o).massStorageDevice.getUsbDevice()).equals(massStorageDevice.getUsbDevice());
        }
        return false;
    }

    /**
     * Cancels queued transfers whose remote entry matches fi's entry, or every queued transfer
     * when fi is null, and deletes their local files. The USB entry itself is not touched here.
     */
    @Override
    public void deleteFile(FileInfo fi, boolean deleteSource) {
        if (fi != null) {
            UsbFile entry = fi.entry;
            downloadManager.stopTasks(null, null, entry, true, true);
        } else {
            downloadManager.stopTasks(null, null, null, true, true);
        }
    }

    @Override
    public void deleteFileAt(FileInfo fi, boolean deleteSource, int position) {

    }

    /**
     * Queues a copy of fi's USB entry into its cache file. reserved moves the task to the head of
     * the queue, and wait is its priority number, where lower numbers run first.
     */
    @Override
    public void deleteFileWithOptions(FileInfo fi, boolean reserved, final int wait, boolean addToHigherPort) {
        final File cacheFile = fi.getFileCacheDir();
        final UsbFile message = fi.entry;

        // Without a cache file or a source entry nothing is queued. The failure is reported from a
        // posted runnable through this handler's own onTaskUpdate, with a null manager.
        if (cacheFile == null || message == null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    TransferInfo info = new TransferInfo(TransferInfo.MediaType.MEDIA_TYPE_FILE, fi, cacheFile, message);
                    // A missing cache file takes precedence, so if both are null the state is
                    // DOWNLOAD_FILE_CREATE_FAIL.
                    if (cacheFile == null) {
                        onTaskUpdate(null, info, 0, -1, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
                    } else {
                        onTaskUpdate(null, info, 0, -1, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                    }

                }
            });
        } else {
            // Each copy gets a new latch, shared by its TransferCallback and the FileCopyTask that
            // callback starts.
            CompletionLatch latch = new CompletionLatch();

            downloadManager.enqueueDownload(TransferInfo.MediaType.MEDIA_TYPE_FILE,
                    fi, cacheFile, message, reserved, wait, new TransferCallback(this, cacheFile, latch, message));
        }
    }

    /**
     * Handles every progress report for this handler's copies, both from the download manager and
     * from the direct failure reports in deleteFileWithOptions.
     */
    @Override
    public void onTaskUpdate(DownloadManager2 dp,
                             TransferInfo info,
                             long sizeNow,
                             long sizeAll,
                             TransferStatus state) {
        Logger.info("FNOTGHandler","onFileTransfer: status: " + state
                + ", srcPath: " + info.remotePath
                + ", sizeNow: " + sizeNow
                + ", sizeAll: " + sizeAll);

        Object userInfo = info.userInfo;
        File localFile = info.localFile;
        // Only transfers carrying a FileInfo are handled; other reports are logged and then
        // dropped.
        if (userInfo == null || !(userInfo instanceof FileInfo)) {
            return;
        }
        final FileInfo fi = (FileInfo) userInfo;
        // On each update for a non-empty file, missing cache info is rebuilt from reset metadata,
        // while existing cache info only marks the file as indexed.
        if (fi.size > 0) {
            if (!fi.cacheExists) {
                fi.resolution = null;
                fi.duration = -1;
                fi.frameRate = -1;
                fi.downloadPlay = null;
                fi.createCacheInfo();
            } else {
                fi.indexed = true;
            }
        }
        // On completion the temporary cache file becomes the final file. The offsets are cleared
        // to -1 and the parent directory is created if needed; if that fails, the temporary file
        // is deleted instead.
        if (state == TransferStatus.DOWNLOADED) {
            fi.startOffset = -1;
            fi.endOffset = -1;
            final File dir = fi.getFile().getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                localFile.delete();
            } else {
                localFile.renameTo(fi.getFile());
                fileDb.notifyMediaScanner(fi.getFile());
                // Follow-up work runs on a new thread. The item may be deleted from the file
                // database, with a media-changed broadcast. fi's timestamp is then applied to the
                // file; if that fails or does not read back equal, a fresh FileInfo for the file
                // calls replaceWith(fi).
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileInfo fi2 = new FileInfo(fi.getFile());
                        if (fi.isDeletable() && fileDb.tryDeleteItem(fi2)) {
                            FragmentNavigator.broadcastMediaChanged(fi2);
                        }
                        if (!fi.getFile().setLastModified(fi.timestamp)
                                || fi.getFile().lastModified() != fi.timestamp) {
                            FileInfo fi2_2 = new FileInfo(fi.getFile());
                            fi2_2.replaceWith(fi);
                        }

                    }
                }).start();
            }
        } else {
            // Other states record progress as the offset pair, for example sizeNow 4096 and
            // sizeAll 10000. Failure reports with a null localFile pass through, because localFile
            // is only used on DOWNLOADED.
            fi.startOffset = sizeNow;
            fi.endOffset = sizeAll;
        }
        // Reached for every FileInfo update, including DOWNLOADED when the move failed.
        FragmentNavigator.broadcastProgressChanged(fi,sizeNow,sizeAll,state);
    }
}
