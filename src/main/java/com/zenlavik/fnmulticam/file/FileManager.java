/*
 * Manages media files for local storage and for a CameraDevice through one process-wide instance
 * that init creates and getInstance returns. Files are listed from a local directory or through
 * the device, and the results are filtered, optionally flattened from subfolders, and sorted by
 * the stored sort order. Two single-worker queues run on background threads, each guarded by its
 * own list. pendingItems feeds thumbnail creation, and deleteQueue feeds tryDeleteItem. Batch
 * deletion, sharing through a chooser, and media-scanner notification round it out, and results
 * are reported through FragmentNavigator broadcasts.
 */
package com.zenlavik.fnmulticam.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.FNException;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.device.net.Logger;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileManager {

    /**
     * Replaced on every init call, so callers holding an older reference keep using that object
     * and its queues.
     */
    private static FileManager instance;

    /**
     * The context is passed on but the constructor does not use it, so init only has to run before
     * the first getInstance.
     */
    public static void init(Context context) {
        instance = new FileManager(context);
    }


    /**
     * The ordinal is what gets persisted under "file_sort", so reordering these constants changes
     * how stored preferences are read back.
     */
    public enum SortType {
        TYPE_NEW_TO_OLD,
        TYPE_OLD_TO_NEW
    }

    /**
     * Guarded by its own monitor, together with currentItem; a non-null currentItem means a
     * thumbnail worker is running, and startQueue then returns early.
     */
    private final ArrayList<FileInfo> pendingItems = new ArrayList<>();
    private FileInfo currentItem;
    /**
     * Guarded by its own monitor like pendingItems; currentDelete non-null marks the single
     * running worker for this queue.
     */
    private final ArrayList<FileInfo> deleteQueue = new ArrayList<>();
    private FileInfo currentDelete;

    private FileManager(Context context) {

    }

    /**
     * Sorts in place by timestamp. For example, with timestamps 5 and 3 and TYPE_NEW_TO_OLD, 5
     * comes first. On equal timestamps the names break the tie case-insensitively: the larger name
     * comes first for new-to-old and last for old-to-new.
     */
    private void sortList(ArrayList<FileInfo> files, SortType sortType) {
        final boolean isSortNewToOld = sortType == SortType.TYPE_NEW_TO_OLD;
        Collections.sort(files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                if (o1.timestamp > o2.timestamp) {
                    return isSortNewToOld ? -1 : 1;
                } else if (o1.timestamp < o2.timestamp) {
                    return isSortNewToOld ? 1 : -1;
                } else {
                    if (o1.name.compareToIgnoreCase(o2.name) > 0)
                        return isSortNewToOld ? -1 : 1;
                    else
                        return isSortNewToOld ? 1 : -1;
                }
            }
        });
    }

    //region Deleting files
    private void processDeleteQueue() {
        // The head is only read here and not removed, so it stays in the queue until the worker
        // finishes it; the check and selection happen under one lock so two callers cannot both
        // start a worker.
        synchronized (deleteQueue) {
            if (currentDelete != null)
                return;

            currentDelete = deleteQueue.size() > 0 ? deleteQueue.get(0) : null;
        }
        if (currentDelete != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (tryDeleteItem(currentDelete))
                        FragmentNavigator.broadcastMediaChanged(currentDelete);

                    // This runs under the same lock that guards the head selection. An enqueueDelete
                    // with first=true during processing shifts the queue, but remove(Object) still
                    // drops the same item.
                    synchronized (deleteQueue) {
                        deleteQueue.remove(currentDelete);
                    }

                    // Clearing currentDelete before the recursive call lets that call pick the
                    // next head. The call runs on this worker thread, which then starts a fresh
                    // thread for the next item.
                    currentDelete = null;
                    processDeleteQueue();
                }
            }).start();
        }
    }

    /**
     * With first=true the item goes to the head and runs next; it does not interrupt an item that
     * is already being processed.
     */
    public void enqueueDelete(FileInfo fileInfo, boolean first) {
        synchronized (deleteQueue) {
            if (first)
                deleteQueue.add(0, fileInfo);
            else
                deleteQueue.add(fileInfo);
        }
        processDeleteQueue();
    }
    //endregion

    //////////////////////////////////////////
    //region Thumbnails
    public void startQueue() {
        // Same single-worker pattern as processDeleteQueue: at most one thumbnail thread runs, and
        // it takes the head of pendingItems without removing it until done.
        synchronized (pendingItems) {
            if (currentItem != null)
                return;

            currentItem = pendingItems.size() > 0 ? pendingItems.get(0) : null;
        }

        if (currentItem != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {


                    // The broadcast is sent only when createThumbnail returned true; failed items
                    // are still removed from the queue below and are not retried.
                    if (createThumbnail(currentItem))
                        FragmentNavigator.broadcastMediaRemoved(currentItem);

                    synchronized (pendingItems) {
                        pendingItems.remove(currentItem);
                    }

                    // Captured before currentItem is cleared, because the inner thread runs later
                    // and currentItem may by then point to the next item.
                    final FileInfo item = currentItem;
                    currentItem = null;

                    // tryDeleteItem runs on its own thread so the queue can move on to the next
                    // thumbnail without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (item.isDeletable() && instance.tryDeleteItem(item)) {
                                FragmentNavigator.broadcastMediaChanged(item);
                            }
                        }
                    }).start();

                    startQueue();
                }
            }).start();
        }
    }
    //endregion

    //////////////////////////////////////////
    //region Singleton
    public static FileManager getInstance() {
        // Throws until init has been called once.
        if (instance == null)
            throw new FNException("FileManager", "please call FileManager.init() first");
        return instance;
    }
    //endregion

    //////////////////////////////////////////
    //region Public Methods
    public File findExternalSdCard() {
        // Assumes the external storage directory can be listed; its entries are compared against
        // each candidate volume below.
        File externalDir = Environment.getExternalStorageDirectory();
        File[] storages = externalDir.listFiles();
        // Takes the first path segment; for example "/storage/emulated/0" splits into "",
        // "storage", "emulated", "0", so index 1 gives "storage".
        String rootName = externalDir.getAbsolutePath().startsWith("/") ? externalDir.getAbsolutePath().split("/")[1] : externalDir.getAbsolutePath().split("/")[0];
        File rootDir = new File(rootName);
        File[] rootFiles = rootDir.listFiles();
        if (rootFiles != null) {
            for (File rootFile : rootFiles) {
                // Skips directories whose path is a prefix-like part of the external path, such as
                // "/storage/emulated" for "/storage/emulated/0". Any other non-empty directory is
                // returned if its listing differs from the external one in count or in a name at
                // the same index.
                if (rootFile.isDirectory() && !externalDir.getAbsolutePath().contains(rootFile.getAbsolutePath())) {
                    File[] childs = rootFile.listFiles();
                    if (childs != null && childs.length > 0) {
                        if (storages != null) {
                            if (childs.length != storages.length)
                                return rootFile;
                            for (int i = 0 ; i < childs.length; i++) {
                                if (!childs[i].getName().equals(storages[i].getName()))
                                    return rootFile;
                            }
                        } else {
                            return rootFile;
                        }
                    }
                }
            }
        }

        return null;
    }
    /**
     * Blocks while it deletes each target in order and returns the items that failed. With a null
     * activity no dialog or progress text is shown. The views are inflated on the calling thread,
     * but they are shown and updated through runOnMainThread.
     */
    public ArrayList<FileInfo> deleteWithProgress(final CameraDevice device, final Activity activity, final FileInfo... targets) {
        final View dialogView;
        final TextView txtFirst;
        final TextView txtSecond;
        final ProgressBar progressBar;
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            dialogView = inflater.inflate(LayoutRes.mc_dialog_progress, null);
            txtFirst = (TextView) dialogView.findViewById(IdRes.txt_first);
            txtSecond = (TextView) dialogView.findViewById(IdRes.txt_second);
            progressBar = (ProgressBar) dialogView.findViewById(IdRes.pb);
        } else {
            dialogView = null;
            txtFirst = null;
            txtSecond = null;
            progressBar = null;
        }

        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    final MessageDialog dialog = new MessageDialog(activity);
                    dialog.setView(dialogView);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });



        ArrayList<FileInfo> failedItems = new ArrayList<>();
        boolean deleted = false;
        for (int i = 0; i < targets.length; i++) {
            final FileInfo item = targets[i];
            final int index = i;
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        // The index is zero-based, so three targets show (0/3), (1/3), (2/3) and
                        // progress 0, 33 and 66; the dialog is dismissed before reaching 100.
                        txtFirst.setText(activity.getString(StringRes.fn_btn_delete) + " (" + index + "/" + targets.length + ")");
                        txtSecond.setText(item.name);
                        progressBar.setProgress(index * 100 / targets.length);
                    }
                }
            });

            // A null device means the target is a local file removed with deleteRecursive;
            // otherwise the device's startFileAction result decides success.
            if (device == null) {
                // Delete file
                if (deleteRecursive(item.getFile())) {
                    item.isCleanable();
                    deleted = true;
                } else
                    failedItems.add(item);
            }
            else {
                if (!device.startFileAction(item).isSuccess)
                    failedItems.add(item);
                else {
                    item.isCleanable();
                    deleted = true;
                }
            }
        }
        // Only after at least one device deletion succeeded are the "video_free" or "photo_free"
        // settings applied, depending on the device mode. Any that exist are then broadcast
        // together.
        if (device != null && deleted) {
            ArrayList<SettingItem> changed = new ArrayList<>();
            if (device.isPhotoMode()) {
                SettingItem item = device.state.settings.get("video_free");
                if (item != null) {
                    device.applySetting(item);
                    changed.add(item);
                }
            }
            if (device.isRecordingAudio()) {
                SettingItem item = device.state.settings.get("photo_free");
                if (item != null) {
                    device.applySetting(item);
                    changed.add(item);
                }
            }
            if (changed.size() > 0)
                FragmentNavigator.broadcastEffectsChanged(changed.toArray(new SettingItem[changed.size()]));
        }

        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing())
                    MessageDialog.dismissDialog();
            }
        });
        return failedItems;
    }

    //region Listing files
    public ArrayList<FileInfo> listFolderItems(CameraDevice device, String rootDir, UsbFile deviceInfo, boolean loadDeviceFiles, boolean loadSubFolders, boolean filterMP4) {
        ArrayList<FileInfo> localFiles = null;

        if (device == null) {
            File f = new File(rootDir);
            if (f.exists() && f.isDirectory() && f.listFiles() != null) {
                localFiles = new ArrayList<>();
                File[] files = f.listFiles();

                for (File ff : files) {
                    localFiles.add(new FileInfo(ff));
                }
            }
        }
        else {
            // loadDeviceFiles chooses between startConnection, which uses the UsbFile entry, and
            // startPlayback; both results expose fileList.
            localFiles = (loadDeviceFiles
                    ? device.startConnection(rootDir, deviceInfo, filterMP4)
                    : device.startPlayback(rootDir, filterMP4)).fileList;
        }

        if (localFiles != null) {
            ArrayList<FileInfo> filesList = new ArrayList<>();
            for (FileInfo info : localFiles) {
                // TYPE_HIDE and TYPE_OTHER entries are dropped. Folders are expanded when
                // loadSubFolders is true, and otherwise kept as entries because their type is not
                // TYPE_OTHER.
                if (info.type == FileInfo.FileType.TYPE_HIDE)
                    continue;
                else if (loadSubFolders && info.type == FileInfo.FileType.TYPE_FOLDER) {
                    ArrayList<FileInfo> subItems = listFolderItems(device, info.path, info.entry, loadDeviceFiles, loadSubFolders, filterMP4);
                    if (subItems != null)
                        filesList.addAll(subItems);
                }
                else if (info.type != FileInfo.FileType.TYPE_OTHER) {
                    filesList.add(info);
                }
            }

            // Each recursive level sorts its own result, and the caller sorts the merged list
            // again, so only the outermost order matters.
            SortType sortType = getSortType();
            sortList(filesList, sortType);
            return filesList;
        }

        if (device != null)
            device.disconnect();
        return null;
    }

    public void listFolderAsync(final CameraDevice device, final String rootDir, final UsbFile deviceInfo, final boolean loadDeviceFiles, final boolean loadSubFolders, final boolean filterMP4) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> files = listFolderItems(device, rootDir, deviceInfo, loadDeviceFiles, loadSubFolders, filterMP4);
                // A null result is broadcast with success=false and a null list.
                FragmentNavigator.broadcastSelectionChanged(files != null, files);
            }
        }).start();
    }
    //endregion

    public void shareFiles(final Activity activity, final FileInfo... items) {
        // Folders are skipped; every other item is scanned so the media scanner yields a content
        // Uri for it.
        final ArrayList<String> paths = new ArrayList<>();
        for (FileInfo item : items)
            if (item.type != FileInfo.FileType.TYPE_FOLDER)
                paths.add(item.getFile().getAbsolutePath());

        final ArrayList<Uri> uris = new ArrayList<>();
        MediaScannerConnection.scanFile(activity,
                paths.toArray(new String[paths.size()]),
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.debug("FileManager", "path: " + path + ", uri: " + uri);
                        uris.add(uri);

                        // Uris arrive one callback at a time, so the intent is built only when the
                        // count matches the number of scanned paths.
                        if (uris.size() == paths.size()) {
                            //start sharing intent
                            Intent intent;
                            // For a single file the Uri from this last callback is used, and the
                            // MIME type comes from items[0].
                            if (paths.size() <= 1) {
                                intent = new Intent(Intent.ACTION_SEND);
                                if (items[0].type == FileInfo.FileType.TYPE_VIDEO) {
                                    intent.setType("video/*");
                                } else if (items[0].type == FileInfo.FileType.TYPE_PHOTO) {
                                    intent.setType("image/*");
                                } else {
                                    intent.setType("*/*");
                                }
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                            } else {
                                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                boolean photo = false;
                                boolean video = false;
                                for (FileInfo item : items) {
                                    if (item.type == FileInfo.FileType.TYPE_VIDEO) video = true;
                                    if (item.type == FileInfo.FileType.TYPE_PHOTO) photo = true;
                                }
                                if (video && !photo)
                                    intent.setType("video/*");
                                else if (!video && photo)
                                    intent.setType("image/*");
                                else
                                    intent.setType("*/*");

                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            activity.startActivity(Intent.createChooser(intent, activity.getString(StringRes.fn_msg_share_to)));
                        }
                    }
                });

    }

    /**
     * deleteWithProgress returns the failures, so after removeAll the items list holds the
     * successes. Both lists are then broadcast.
     */
    public void deleteItemsAsync(final CameraDevice device, final Activity activity, final FileInfo... targets) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> items = new ArrayList<>();
                Collections.addAll(items, targets);
                ArrayList<FileInfo> deleted = deleteWithProgress(device, activity, items.toArray(new FileInfo[items.size()]));
                items.removeAll(deleted);
                FragmentNavigator.broadcastListsChanged(items, deleted);
            }
        }).start();
    }

    /**
     * For a device the call goes to removeFile(null) instead of touching the local queue; the
     * local branch clears pendingItems without taking its lock.
     */
    public void clearItems(CameraDevice device) {
        if (device == null)
            pendingItems.clear();
        else
            device.removeFile(null);
    }

    /**
     * Local items are queued for the thumbnail worker, which is started if it is idle. Device
     * items go to deleteFileAt with the cached flag and the progress value.
     */
    public void addItem(CameraDevice device, FileInfo item, boolean cached, int progress) {
        if (device == null) {
            synchronized (pendingItems) {
                pendingItems.add(item);
            }
            startQueue();
        } else
            device.deleteFileAt(item, cached, progress);
    }

    /**
     * Always false for local files, since only a device is asked.
     */
    public boolean containsItem(CameraDevice device, FileInfo item) {
        return device != null && device.isFileSaved(item);
    }

    /**
     * pinned stays true while the work runs and is reset on every return path. A 440x440-bounded
     * JPEG at quality 50 is written to the cache directory and then renamed into the thumbnail
     * directory. Any type other than photo or video returns false.
     */
    public boolean createThumbnail(FileInfo fileInfo) {
        fileInfo.pinned = true;
        if (fileInfo.type == FileInfo.FileType.TYPE_PHOTO) {
            BitmapUtil.ThumbnailResult result = BitmapUtil.saveImageThumbnail(fileInfo.getThumbCacheDir(), fileInfo.path, 440, 440, Bitmap.CompressFormat.JPEG, 50);
            if (result != null) {
                File albumDir = fileInfo.getThumbDir().getParentFile();
                if (albumDir.exists() || albumDir.mkdirs()) {
                    // Stored as width "x" height, for example "440x330".
                    fileInfo.resolution = result.width + "x" + result.height;
                    fileInfo.createCacheInfo();
                    if (result.file != null)
                        result.file.renameTo(fileInfo.getThumbDir());
                    fileInfo.pinned = false;
                    return true;
                } else {
                    // The cached thumbnail is removed when the album directory can neither be
                    // found nor created, and the method then returns false.
                    result.file.delete();
                }
            }
        } else if (fileInfo.type == FileInfo.FileType.TYPE_VIDEO) {
            BitmapUtil.ThumbnailResult result = BitmapUtil.saveVideoThumbnail(fileInfo.getThumbCacheDir(), fileInfo.path, 440, 440, Bitmap.CompressFormat.JPEG, 50);
            if (result != null) {
                File albumDir = fileInfo.getThumbDir().getParentFile();
                if (albumDir.exists() || albumDir.mkdirs()) {
                    fileInfo.resolution = result.width + "x" + result.height;
                    fileInfo.duration = result.duration;
                    fileInfo.createCacheInfo();
                    if (result.file != null)
                        result.file.renameTo(fileInfo.getThumbDir());
                    fileInfo.pinned = false;
                    return true;
                } else {
                    result.file.delete();
                }
            }
        }
        fileInfo.pinned = false;
        return false;
    }

    /**
     * Stores the ordinal read later by getSortType; it always returns true.
     */
    public boolean setSortType(SortType order) {
        PreferenceHelper.putInt("file_sort", order.ordinal());
        return true;
    }

    /**
     * The results of child deletions are ignored, so a directory reports success only if every
     * child was actually removed. A media scanner broadcast is sent for each plain file, even when
     * delete fails.
     */
    public boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File f: children)
                    deleteRecursive(f);
            }
            return file.delete();
        } else {
            boolean success = file.delete();
            notifyMediaScanner(file);
            return success;
        }
    }

    /**
     * Sums file lengths recursively; a directory itself adds nothing, and an unlistable directory
     * counts as 0.
     */
    public long calculateSize(File file) {
        long totalSize = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File f: children)
                    totalSize += calculateSize(f);
            }
        } else {
            totalSize += file.length();
        }
        return totalSize;
    }

    public SortType getSortType() {
        // Defaults to TYPE_NEW_TO_OLD, ordinal 0; the stored ordinal indexes values() directly.
        int i = PreferenceHelper.getInt("file_sort", SortType.TYPE_NEW_TO_OLD.ordinal());
        return FileManager.SortType.values()[i];
    }

    // Falls back to the second loader when the first one fails.
    public boolean tryDeleteItem(FileInfo item) {
        // inUse is raised only for the duration of the two loaders, and hasPoints is set true
        // afterwards whatever the result.
        item.inUse = true;
        boolean result = item.parseGpsData();
        if (!result) result = item.loadPositions();
        item.inUse = false;
        item.hasPoints = true;
        return result;
    }

    /**
     * Runs without the deleteQueue lock and does not stop an item already running; that worker's
     * later remove then finds nothing.
     */
    public void clearDeleteQueue() {
        deleteQueue.clear();
    }
    //endregion

    //////////////////////////////////////////
    //region Supporting Methods

    public void notifyMediaScanner(File f) {
        // Sent through the application context, so it works without an Activity and also for paths
        // that no longer exist.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        AppContext.getAppContext().sendBroadcast(mediaScanIntent);
    }
    //endregion
}
