/*
 * Lets the user pick photos, videos or WAV audio from the device's MediaStore, or capture a new
 * photo or video, and hands the chosen path or paths back to the fragment that opened it. The
 * start methods set the mode flags and show the fragment; onCreateView builds the list, onResume
 * registers MediaStore observers and calls refreshList, and each refresh fills `items`, which the
 * adapter draws. Taps lead to camera capture, cropping, preview, audio playback or selection
 * toggling, and every exit runs through finish, which sends `resultIntent`, or a cancel, to the
 * target fragment. `refreshGeneration` drops answers from stale refreshes, `playingPosition`
 * tracks the audio row being played, and `selectedPaths` holds the multi-select choice across
 * refreshes and camera round trips.
 */
package com.alrivel.doweing.f.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioCallback;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.cropping.AvatarCropFragment;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.gallery.adapter.GalleryAdapter;
import com.alrivel.doweing.gallery.adapter.GalleryItem;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.MediaScanner;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * getDefaultSsid, connectDefaultCamera and onRemoteImportFinished are not defined in this class
 * and are inherited through WifiConnectFragment.
 */
public class GalleryFragment extends WifiConnectFragment {
    private static final String TAG = GalleryFragment.class.getSimpleName();

    /**
     * Temporary target for a camera photo under the app's external cache folder; it must sit where
     * the app's FileProvider can map it, since takePhoto passes it to the camera as a content URI.
     */
    private final static String captureFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/"
            + MyApplication.getAppContext().getPackageName()
            + "/cache/capture.tmp";
    /**
     * Temporary target for a recorded video; onActivityResult moves it into DCIM on success and
     * deletes it on cancel.
     */
    private final static String recordFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/"
            + MyApplication.getAppContext().getPackageName()
            + "/cache/record.tmp";

    /**
     * Shown in place of the list when a refresh finds no items.
     */
    private TextView messageView;
    private GalleryAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ResponsiveScaler scaler;
    private LoadingDialog progressDialog;
    /**
     * Wall-clock milliseconds when the photo capture started; deleteDuplicateImage uses it to
     * limit its MediaStore search to rows added since then.
     */
    private long captureStartTime;

    private boolean photosOnly; // 選擇照片
    private boolean videosOnly; // 選擇影片
    private boolean audiosOnly; // 選擇聲音
    private boolean cameraPhotoEnabled; // 拍照
    private boolean cameraVideoEnabled; // 錄影

    /**
     * When set, a single chosen or captured photo goes through AvatarCropFragment before being
     * returned.
     */
    private boolean cropEnabled;
    private boolean multiSelect;
    /**
     * Stays null in single-select mode because only startWithSelection fills it, so every use of
     * it is guarded by multiSelect.
     */
    private ArrayList<String> selectedPaths;
    /**
     * A value of -1 means no limit; any other value caps how many paths can be selected.
     */
    private int maxSelectCount;

    /**
     * Null means finish reports RESULT_CANCELED; any other value is sent back as the RESULT_OK
     * data.
     */
    private Intent resultIntent;

    private AudioPlayer mediaPlayer = AudioPlayer.getInstance();
    /**
     * Camera tiles come first, followed by media rows newest first; refreshList rebuilds it and
     * the adapter built in onCreateView draws it.
     */
    private ArrayList<GalleryItem> items = new ArrayList<>();
    private LayoutType layoutType;
    /**
     * -2 means no scroll target has been chosen yet, -1 means the one-time scroll to the first
     * preselected item is done, and any other value is the row to scroll to.
     */
    private int pendingScrollPosition = -2;
    /**
     * Visible range saved in onPause, used when a preview returns to decide whether the list must
     * scroll; -1 means not yet known.
     */
    private int savedFirstVisible = -1;
    private int savedLastVisible = -1;
    /**
     * Row of the audio item being played, or -1 when none; the play handler and the player
     * callbacks both read and reset it.
     */
    private int playingPosition = -1;
    /**
     * Each refreshList increments this value, so a file query answer whose captured value no
     * longer matches belongs to an older refresh and is ignored.
     */
    private int refreshGeneration = 0;

    /**
     * Builds DCIM/<app name>/remote/<same file name> as the home for imported remote files,
     * creating the folder if needed; a failed mkdirs is only logged, and the later rename then
     * reports the failure.
     */
    private File getRemoteFile(File file) {
        File destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name) + "/remote/");
        if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
            Log.w(TAG, destinationDirectory.getAbsolutePath() + " mkdirs() failed.");
        }
        return new File(destinationDirectory, file.getName());
    }

    /**
     * Opens the picker in single-select mode, with the result going to `fragment` under
     * `requestCode`.
     */
    public static void start(BaseFragment fragment, int requestCode, int baseFileType, LayoutType layoutType) {
        GalleryFragment galleryFragment = new GalleryFragment();
        galleryFragment.setTargetFragment(fragment, requestCode);

        // Each flag is read from a bit mask; the camera flags need bit 0x10 plus the media bit, so
        // 0x16 (0x10|0x04|0x02) enables photos, videos, the photo camera tile (0x12) and the video
        // camera tile (0x14).
        galleryFragment.photosOnly = (baseFileType & 0x02) == 0x02;
        galleryFragment.videosOnly = (baseFileType & 0x04) == 0x04;
        galleryFragment.audiosOnly = (baseFileType & 0x08) == 0x08;
        galleryFragment.cameraPhotoEnabled = (baseFileType & 0x12) == 0x12;
        galleryFragment.cameraVideoEnabled = (baseFileType & 0x14) == 0x14;
        galleryFragment.cropEnabled = (baseFileType & 0x20) == 0x20;

        int hideCameraActions = baseFileType & 0x40;
        galleryFragment.layoutType = layoutType;
        // Leaving selectedPaths null is acceptable here because every selection path checks
        // multiSelect first.
        galleryFragment.multiSelect = false;

        FragmentNavigator.getInstance().show(galleryFragment, false);
    }

    /**
     * Opens the picker in multi-select mode, with `selectedPaths` preselected and at most
     * `maxSelectCount` paths allowed (-1 for no limit).
     */
    public static void startWithSelection(BaseFragment fragment, int requestCode, int baseFileType, LayoutType layoutType, int maxSelectCount, String... selectedPaths) {
        GalleryFragment galleryFragment = new GalleryFragment();
        galleryFragment.setTargetFragment(fragment, requestCode);

        galleryFragment.photosOnly = (baseFileType & 0x02) == 0x02;
        galleryFragment.videosOnly = (baseFileType & 0x04) == 0x04;
        galleryFragment.audiosOnly = (baseFileType & 0x08) == 0x08;
        galleryFragment.cameraPhotoEnabled = (baseFileType & 0x12) == 0x12;
        galleryFragment.cameraVideoEnabled = (baseFileType & 0x14) == 0x14;
        galleryFragment.cropEnabled = (baseFileType & 0x20) == 0x20;

        int hideCameraActions = baseFileType & 0x40;
        galleryFragment.layoutType = layoutType;
        galleryFragment.maxSelectCount = maxSelectCount;
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and selection
        // toggling must add and remove paths.
        galleryFragment.selectedPaths = new ArrayList<>(Arrays.asList(selectedPaths));
        galleryFragment.multiSelect = true;

        FragmentNavigator.getInstance().show(galleryFragment, false);
    }

    /**
     * Deletes the newest MediaStore image row whose byte size equals the captured file's size and
     * that was added no earlier than the capture start, so only images stored during this capture
     * are candidates.
     */
    private void deleteDuplicateImage(File file, long lastTouchTime) {
        Tracker.Event event = Tracker.newEvent();

        String[] projection = {MediaStore.Files.FileColumns._ID};

        long size = file.length();
        // DATE_ADDED is stored in seconds, so the millisecond start time is divided by 1000; for
        // example 12345678 ms becomes 12345 s, and rows added at 12345 s or later match.
        long time = lastTouchTime / 1000L;

        String selection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " AND "
                        + MediaStore.Files.FileColumns.SIZE + "=" + size
                        + " AND "
                        + MediaStore.Files.FileColumns.DATE_ADDED + ">=" + time;

        Uri external = MediaStore.Files.getContentUri("external");

        ContentResolver contentResolver = requireContext().getContentResolver();
        Cursor cursor = contentResolver.query(external, projection, selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        if (cursor != null) {
            // Only the first row, the most recently modified match, is deleted even if several
            // rows match.
            if (cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                String id = cursor.getString(idColumnIndex);

                contentResolver.delete(external, MediaStore.Files.FileColumns._ID + "=" + id, null);
            }
            cursor.close();
        }

        event.record(TAG, "checkDuplicateImageAndDelete");
    }

    /**
     * Returns a single path to the caller by placing it on the host activity's intent under
     * EXTRA_MEDIA_PATH, storing that intent as the result and closing the picker.
     */
    private void showProgress(String path) {
        Tracker.start();

        Intent data = requireActivity().getIntent();
        data.putExtra("EXTRA_MEDIA_PATH", path);

        resultIntent = data;
        finish();
    }

    /**
     * Multi-select counterpart of the single-path return; the paths travel as a String array under
     * EXTRA_MULTI_MEDIA_PATH.
     */
    private void returnMediaPaths(String[] paths) {
        Tracker.start();

        Intent data = requireActivity().getIntent();
        data.putExtra("EXTRA_MULTI_MEDIA_PATH", paths);

        resultIntent = data;
        finish();
    }

    /**
     * Collects camera, audio-record and storage permissions that are not yet granted and returns
     * true only when none are missing.
     */
    private boolean checkPermissions(boolean request, int requestCode) {
        Tracker.start();

        ArrayList<String> permissions = new ArrayList<>();

        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CAMERA);
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.RECORD_AUDIO);
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With `request` set, the missing permissions are requested under `requestCode`, and
        // onRequestPermissionsResult calls back into this method with `request` false before
        // retrying the action.
        if (permissions.size() > 0) {
            if (request) {
                ActivityCompat.requestPermissions(requireActivity(), permissions.toArray(new String[0]), requestCode);
            }
            return false;
        }

        return true;
    }

    /**
     * Names a new file in DCIM/<app name> as IMG_ or VID_ followed by the current time in
     * yyyyMMdd_HHmmss form, with a .jpg or .mp4 extension.
     */
    private File newMediaFile(boolean isImage) {
        File destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name));
        if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
            Log.w(TAG, destinationDirectory.getAbsolutePath() + " mkdirs() failed.");
        }

        if (isImage) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            return new File(destinationDirectory, "IMG_" + timeStamp + ".jpg");
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            return new File(destinationDirectory, "VID_" + timeStamp + ".mp4");
        }
    }

    private void connectToCamera(String fullPath) {
        Tracker.start();

        // Request code 6 brings the cropped result back through handleActivityResult, which
        // returns the cropped path.
        AvatarCropFragment.showForResult(fullPath, this, 6);
    }

    /**
     * Rules the selection must keep: once the count reaches the limit, every unselected media row
     * is disabled so only deselection is possible; below the limit all rows are enabled again.
     */
    private void updateSelection() {
        Tracker.start();

        // Example: with a limit of 3 and 3 paths selected, rows whose path is not in selectedPaths
        // become disabled, while camera tiles, which have no file, are skipped and stay as they
        // were.
        if (maxSelectCount != -1 && selectedPaths.size() >= maxSelectCount) {
            for (GalleryItem item : items) {
                if (item.file == null) {
                    continue;
                }

                String fullPath = item.file.getLocalFile().getAbsolutePath();
                item.disabled = !selectedPaths.contains(fullPath);
            }
        } else {
            for (GalleryItem item : items) {
                item.disabled = false;
            }
        }

        // The confirm button turns to the primary color only when something is selected, but its
        // click handler still returns the current array, even an empty one.
        int dwPrimary = selectedPaths.size() > 0 ? getResources().getColor(R.color.dw_primary) : getResources().getColor(R.color.dw_gray5);

        getActionBar().setEndText(getString(R.string.confirm_add), dwPrimary, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                returnMediaPaths(selectedPaths.toArray(new String[0]));
            }
        });
    }

    /**
     * Rebuilds the list: it adds the camera tiles, reads matching file paths from MediaStore
     * synchronously, then hands them to FileProcessor and adds the media rows when the answer
     * arrives.
     */
    private void refreshList() {
        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        // The captured generation lets the callback tell whether a newer refresh has started since
        // this one.
        final int generation = ++refreshGeneration;

        items.clear();

        if (cameraPhotoEnabled) {
            items.add(new GalleryItem(GalleryItem.GalleryItemType.TYPE_LOCAL_CAMERA_PHOTO, null));
        }
        if (cameraVideoEnabled) {
            items.add(new GalleryItem(GalleryItem.GalleryItemType.TYPE_LOCAL_CAMERA_VIDEO, null));
        }

        // The remote camera tile appears only when photo capture is enabled and a default SSID is
        // known.
        String ssid = getDefaultSsid();
        if (cameraPhotoEnabled && ssid != null) {
            items.add(new GalleryItem(GalleryItem.GalleryItemType.TYPE_REMOTE_CAMERA_PHOTO, null));
        }

        String[] projection = {
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DATA
        };

        // Exactly one media flag narrows the query to that type; any other combination, including
        // no flags at all, falls back to images or videos, so audio rows appear only in audio-only
        // mode.
        String selection;
        if (photosOnly && !videosOnly && !audiosOnly) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (!photosOnly && videosOnly && !audiosOnly) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (!photosOnly && !videosOnly && audiosOnly) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        Uri external = MediaStore.Files.getContentUri("external");

        ContentResolver contentResolver = requireContext().getContentResolver();
        Cursor cursor = contentResolver.query(external, projection, selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        ArrayList<File> files = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            int mediaTypeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

            do {
                int mediaType = cursor.getInt(mediaTypeColumnIndex);
                String filePath = cursor.getString(dataColumnIndex);
                // Takes the text after the last dot in lower case, so "/a/b/Song.WAV" gives "wav";
                // a path with no dot yields the whole path, which never equals "wav".
                String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();

                // Images and videos are always kept, but audio rows are kept only for WAV files.
                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        || (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                        && fileExtension.equals("wav"))) {
                    files.add(new File(filePath));
                }
            } while (cursor.moveToNext());

            cursor.close();
        }

        FileProcessor.queryFiles(files.toArray(new File[0]), new ListKeyCallback() {
            @Override
            public void onDataReady(ApiError error, ArrayList<CachedFile> fileObjArray) {
                // Answers that carry an error or arrive after a newer refresh are ignored, which
                // also leaves the progress dialog up until a current answer arrives.
                if (error != null || generation != refreshGeneration) {
                    return;
                }

                Tracker.Event event = Tracker.newEvent();

                for (CachedFile fileObj : fileObjArray) {
                    GalleryItem item;

                    // Only Picture, AudioItem and VideoItem objects become rows; any other
                    // CachedFile type is skipped.
                    if (fileObj instanceof Picture) {
                        item = new GalleryItem(GalleryItem.GalleryItemType.TYPE_PHOTO, fileObj);
                    } else if (fileObj instanceof AudioItem) {
                        item = new GalleryItem(GalleryItem.GalleryItemType.TYPE_AUDIO, fileObj);
                    } else if (fileObj instanceof VideoItem) {
                        item = new GalleryItem(GalleryItem.GalleryItemType.TYPE_VIDEO, fileObj);
                    } else {
                        continue;
                    }

                    if (multiSelect && selectedPaths.contains(fileObj.getLocalFile().getAbsolutePath())) {
                        // Records the list index of the first preselected file once; for example,
                        // with two camera tiles and the first selected file fourth among the media
                        // rows, the index is 5.
                        if (pendingScrollPosition == -2) {
                            pendingScrollPosition = items.size();
                        }

                        item.selected = true;
                    } else {
                        item.selected = false;
                    }

                    items.add(item);
                }

                // The answer may come after the user has left the picker, when it has no context.
                if (multiSelect && isAdded()) {
                    updateSelection();
                }

                adapter.notifyDataSetChanged();

                // Scrolls only for a real target, then sets -1 so later refreshes, such as those
                // triggered by observers, do not jump back to it.
                if (pendingScrollPosition != -2 && pendingScrollPosition != -1) {
                    recyclerView.scrollToPosition(pendingScrollPosition);

                    pendingScrollPosition = -1;
                }

                // An empty result swaps the list for the message view.
                if (items.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                }

                // Ends the loading dialog that onCreateView opened before the first load.
                dismissProgress();

                event.record(TAG, "onListFiles: fileObjSize: " + fileObjArray.size());
            }
        });

        event.record(TAG, "refreshList: itemSize: " + files.size());
    }

    /**
     * Starts the system camera for a photo, writing to the temporary capture file; request code 2
     * routes the result to onActivityResult.
     */
    private void takePhoto() {
        Tracker.start();

        // With permissions missing, this call requests them and returns;
        // onRequestPermissionsResult calls takePhoto again for request code 0 once all are
        // granted.
        if (!checkPermissions(true, 0)) {
            return;
        }

        File captureFile = new File(captureFilePath);

        // A leftover temp file is removed so the camera writes a fresh one; if it is absent, the
        // cache folder is created instead.
        if (captureFile.exists()) {
            if (!captureFile.delete()) {
                Log.w(TAG, captureFile.getAbsolutePath() + " delete() failed.");
            }
        } else if (!captureFile.getParentFile().exists()) {
            if (!captureFile.getParentFile().mkdirs()) {
                Log.w(TAG, captureFile.getParentFile().getAbsolutePath() + " mkdirs() failed.");
            }
        }

        // Taken just before launch so deleteDuplicateImage can limit its search to images stored
        // during this capture.
        captureStartTime = System.currentTimeMillis();

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", captureFile));

        startActivityForResult(captureIntent, 2);
    }

    /**
     * Opens the loading dialog only if none is showing, so repeated calls do not stack dialogs.
     */
    private void showProgress() {
        Tracker.start();

        if (progressDialog == null) {
            progressDialog = new LoadingDialog(requireContext());
            progressDialog.setStyle(LoadingDialog.DialogStyle.ICON_TEXT);
            progressDialog.show();
            progressDialog.setCloseVisible(true);
        }
    }

    /**
     * Video counterpart of takePhoto; it uses request code 1 for permissions and 3 for the capture
     * result.
     */
    private void recordVideo() {
        Tracker.start();

        if (!checkPermissions(true, 1)) {
            return;
        }

        File recordFile = new File(recordFilePath);

        if (recordFile.exists()) {
            if (!recordFile.delete()) {
                Log.w(TAG, recordFile.getAbsolutePath() + " delete() failed.");
            }
        } else if (!recordFile.getParentFile().exists()) {
            if (!recordFile.getParentFile().mkdirs()) {
                Log.w(TAG, recordFile.getParentFile().getAbsolutePath() + " mkdirs() failed.");
            }
        }

        Intent recordIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        recordIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", recordFile));

        startActivityForResult(recordIntent, 3);
    }

    /**
     * Clearing the field lets the next showProgress create a new dialog.
     */
    private void dismissProgress() {
        Tracker.start();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 6: // from AvatarCropFragment
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("EXTRA_MEDIA_PATH");
                    showProgress(path);
                }
                break;
            case 7: // from PreviewFragment
                if (resultCode == Activity.RESULT_OK) {
                    int position = data.getIntExtra("EXTRA_REQUEST_POSITION", -1);

                    // No scroll happens when the row last viewed in the preview is still within
                    // the range saved in onPause; for example, with rows 3 to 11 visible, position
                    // 8 stays put while 20 scrolls.
                    if (position >= savedFirstVisible && (savedLastVisible == -1 || position <= savedLastVisible)) {
                        return;
                    }

                    layoutManager.scrollToPosition(position);
                }
                break;
            case 4:
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    String[] mediaPaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    // Each imported file is moved into the DCIM remote folder and scanned into
                    // MediaStore, and in multi-select mode it is also selected while there is room
                    // under the limit.
                    for (String path : mediaPaths) {
                        File cacheFile = new File(path);

                        File destinationFile = getRemoteFile(cacheFile);
                        if (cacheFile.renameTo(destinationFile)) {
                            MediaScanner.scanFile(requireContext(), destinationFile.getAbsolutePath());

                            if (multiSelect && (maxSelectCount == -1 || selectedPaths.size() < maxSelectCount)) {
                                selectedPaths.add(destinationFile.getAbsolutePath());
                            }
                        } else {
                            Log.w(TAG, cacheFile.getAbsolutePath() + " renameTo() failed.");
                        }
                    }
                }
                // Called for both codes whether or not the import succeeded.
                onRemoteImportFinished();
                break;
        }
    }

    @Override
    public void finish() {
        Tracker.start();

        if (getTargetFragment() instanceof BaseFragment) {
            if (resultIntent != null) {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
            } else {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }

        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                File captureFile = new File(captureFilePath);

                if (resultCode == Activity.RESULT_OK) {
                    // The temp file is renamed to its DCIM name before scanning, so MediaStore
                    // indexes it at its final path.
                    File destinationFile = newMediaFile(true);
                    if (captureFile.renameTo(destinationFile)) {
                        // Runs before the scan, so the new file is not yet indexed under its own
                        // path when the search runs.
                        deleteDuplicateImage(destinationFile, captureStartTime);

                        MediaScanner.scanFile(requireContext(), destinationFile.getAbsolutePath());

                        // With room left under the limit, the new photo is only added to the
                        // selection, and the observer-driven refresh marks it; otherwise,
                        // including when the limit is reached, it is cropped or returned as in
                        // single mode.
                        if (multiSelect && (maxSelectCount == -1 || selectedPaths.size() < maxSelectCount)) {
                            selectedPaths.add(destinationFile.getAbsolutePath());
                        } else {
                            if (cropEnabled) {
                                connectToCamera(destinationFile.getAbsolutePath());
                            } else {
                                showProgress(destinationFile.getAbsolutePath());
                            }
                        }
                    } else {
                        ToastHelper.showToast(requireContext(), getString(R.string.msg_file_error), Toast.LENGTH_SHORT).show();
                        Log.w(TAG, captureFile.getAbsolutePath() + " renameTo() failed.");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled capture leaves no temp file behind; other result codes leave it
                    // until the next capture deletes it.
                    if (captureFile.exists()) {
                        if (!captureFile.delete()) {
                            Log.w(TAG, captureFile.getAbsolutePath() + " delete() failed.");
                        }
                    }
                }
                break;
            case 3:
                File recordFile = new File(recordFilePath);

                if (resultCode == Activity.RESULT_OK) {
                    // Videos skip the duplicate removal and the crop step; they are either
                    // selected or returned directly.
                    File destinationFile = newMediaFile(false);
                    if (recordFile.renameTo(destinationFile)) {
                        MediaScanner.scanFile(requireContext(), destinationFile.getAbsolutePath());

                        if (multiSelect && (maxSelectCount == -1 || selectedPaths.size() < maxSelectCount)) {
                            selectedPaths.add(destinationFile.getAbsolutePath());
                        } else {
                            showProgress(destinationFile.getAbsolutePath());
                        }
                    } else {
                        ToastHelper.showToast(requireContext(), getString(R.string.msg_file_error), Toast.LENGTH_SHORT).show();
                        Log.w(TAG, recordFile.getAbsolutePath() + " renameTo() failed.");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (recordFile.exists()) {
                        if (!recordFile.delete()) {
                            Log.w(TAG, recordFile.getAbsolutePath() + " delete() failed.");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scales views from a 1080x1920 design size to the device; it must exist before
        // onCreateView calls scaleTree.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The picker always runs in portrait and locks the drawer closed while it is shown.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Opened before the list exists; the first answer to refreshList that is not discarded
        // closes it.
        showProgress();
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        {
            FNActionBar actionBar = getActionBar();

            actionBar.reset();
            actionBar.setCoverMode(false);
            actionBar.setAllowIndicatorShown(false);

            // The title follows the same one-flag rule as the MediaStore query: photos, videos or
            // audio alone, otherwise the all-files title.
            actionBar.setTitleDefaultColor(
                    getString(photosOnly && !videosOnly && !audiosOnly
                            ? R.string.title_all_photos
                            : !photosOnly && videosOnly && !audiosOnly
                            ? R.string.actionbar_all_videos
                            : !photosOnly && !videosOnly && audiosOnly
                            ? R.string.actionbar_all_audios
                            : R.string.actionbar_all_files),
                    Gravity.CENTER,
                    null
            );

            actionBar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.start();
                    finish();
                }
            });

            actionBar.show();
        }

        View _view = inflater.inflate(R.layout.fragment_gallery, container, false);

        scaler.scaleTree(_view);

        recyclerView = _view.findViewById(R.id.rv_gallery);
        messageView = _view.findViewById(R.id.tv_message);

        // The adapter receives the `items` field, which refreshList and the selection code update
        // before each notify call.
        adapter = new GalleryAdapter(items, scaler, layoutType);

        // LINEAR gives a single-column list with one divider, while GRID gives three columns with
        // both horizontal and vertical dividers.
        if (layoutType == LayoutType.LINEAR) {
            layoutManager = new LinearLayoutManager(requireContext());

            DividerItemDecoration itemDecoration = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
            itemDecoration.setDrawable(requireContext().getResources().getDrawable(R.drawable.shape_gallery_divider));

            recyclerView.addItemDecoration(itemDecoration);
        } else {
            layoutManager = new GridLayoutManager(requireContext(), 3);

            DividerItemDecoration horizontalDecoration = new DividerItemDecoration(requireContext(), LinearLayoutManager.HORIZONTAL);
            DividerItemDecoration verticalDecoration = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);

            horizontalDecoration.setDrawable(requireContext().getResources().getDrawable(R.drawable.shape_gallery_divider));
            verticalDecoration.setDrawable(requireContext().getResources().getDrawable(R.drawable.shape_gallery_divider));

            recyclerView.addItemDecoration(horizontalDecoration);
            recyclerView.addItemDecoration(verticalDecoration);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setListener(itemClickListener);

        return _view;
    }

    @Override
    public void onDestroyView() {
        adapter.cancelThumbnailLoads();

        playingPosition = -1;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Saved for the preview-return check in handleActivityResult.
        savedFirstVisible = layoutManager.findFirstVisibleItemPosition();
        savedLastVisible = layoutManager.findLastVisibleItemPosition();

        ContentResolver contentResolver = requireContext().getContentResolver();

        // Observers are active only between onResume and onPause, so changes to MediaStore while
        // paused trigger no refresh until the next onResume.
        contentResolver.unregisterContentObserver(imageObserver);
        contentResolver.unregisterContentObserver(videoObserver);
        contentResolver.unregisterContentObserver(audioObserver);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: // CAMERA
                if (checkPermissions(false, requestCode)) {
                    takePhoto();
                }
                break;
            case 1: // CAMCORDER
                if (checkPermissions(false, requestCode)) {
                    recordVideo();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ContentResolver contentResolver = requireContext().getContentResolver();

        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
        contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, audioObserver);

        // Runs on each resume, which also covers returns from the camera, crop and preview
        // screens.
        refreshList();
    }

    /**
     * Each observer refreshes only for changes under its own collection URI.
     */
    private ContentObserver imageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                refreshList();
            }
        }
    };

    private ContentObserver videoObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                refreshList();
            }
        }
    };

    private ContentObserver audioObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                refreshList();
            }
        }
    };

    /**
     * Handles row taps, long presses and audio play buttons for the adapter.
     */
    private GalleryAdapter.ItemListener itemClickListener = new GalleryAdapter.ItemListener() {
        @Override
        public void onItemClick(View view, int position) {
            Tracker.start();

            GalleryItem item = adapter.getItem(position);
            // Disabled rows, which are unselected rows once the selection limit is reached, ignore
            // taps, and rows flagged as missing their file show an error toast instead.
            if (item.disabled) {
                return;
            } else if (item.missingFile) {
                ToastHelper.showToast(requireContext(), getString(R.string.msg_file_error), Toast.LENGTH_SHORT).show();
                return;
            }

            switch (item.type) {
                case TYPE_LOCAL_CAMERA_PHOTO:
                    takePhoto();
                    break;

                case TYPE_LOCAL_CAMERA_VIDEO:
                    recordVideo();
                    break;

                case TYPE_REMOTE_CAMERA_PHOTO:
                    connectDefaultCamera();
                    break;

                case TYPE_PHOTO:
                    // In multi-select mode a photo tap toggles its selection, keeping
                    // selectedPaths in step with the row flag before the limit check and the
                    // redraw.
                    if (multiSelect) {
                        item.selected = !item.selected;

                        if (item.selected) {
                            selectedPaths.add(item.file.getLocalFile().getAbsolutePath());

                            updateSelection();
                            adapter.notifyDataSetChanged();
                        } else {
                            selectedPaths.remove(item.file.getLocalFile().getAbsolutePath());

                            updateSelection();
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    // Without multi-select or crop, a photo falls through to the video and audio
                    // case below and is returned directly.
                    if (cropEnabled) {
                        connectToCamera(item.file.getLocalFile().getAbsolutePath());
                        break;
                    }

                case TYPE_VIDEO:
                case TYPE_AUDIO:
                    if (multiSelect) {
                        item.selected = !item.selected;

                        if (item.selected) {
                            selectedPaths.add(item.file.getLocalFile().getAbsolutePath());

                            updateSelection();
                            adapter.notifyDataSetChanged();
                        } else {
                            selectedPaths.remove(item.file.getLocalFile().getAbsolutePath());

                            updateSelection();
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    // Single-select result: the tapped file's path is returned and the picker
                    // closes.
                    showProgress(item.file.getLocalFile().getAbsolutePath());
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            Tracker.start();

            Tracker.Event event = Tracker.newEvent();

            ArrayList<GroupListItem> itemList = new ArrayList<>();
            // Counts non-media rows before the pressed position so list positions map to preview
            // indexes; with two camera tiles, position 3 becomes preview index 1 and is labelled
            // (2/3) when three media rows follow them.
            int counter = 0;

            for (int i = 0; i < adapter.getItemCount(); i++) {
                GalleryItem item = adapter.getItem(i);

                switch (item.type) {
                    case TYPE_PHOTO:
                    case TYPE_VIDEO:
                        itemList.add(new GroupListItem(i, item.file.getFileName(), "(" + (i + 1 - counter) + "/" + (adapter.getItemCount() - counter) + ")", null, null, item.file, false));
                        break;
                    default:
                        if (i < position) {
                            counter++;
                        }
                }
            }

            // Request code 7 routes the preview's result back to handleActivityResult, which may
            // scroll the list to the position last viewed in the preview.
            PreviewFragment.newInstanceWithTarget(GalleryFragment.this, 7, (position - counter), true, itemList.toArray(new GroupListItem[0]));

            event.record(TAG, "onItemLongClick: itemSize: " + itemList.size());
        }

        @Override
        public void onPlayClick(View view, int position) {
            if (position < 0) {
                throw new IllegalArgumentException("position < 0");
            }

            GalleryItem item = adapter.getItem(position);
            GalleryItem playingItem = playingPosition > -1 ? adapter.getItem(playingPosition) : null;

            if (position != playingPosition) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // The previous row's flag is cleared and redrawn before the new row starts, so at
                // most one row is shown as playing.
                if (playingItem != null) {
                    playingItem.playing = false;
                    adapter.notifyItemChanged(playingPosition);
                }

                playingPosition = position;

                mediaPlayer.play(item.file.getLocalFile().getAbsolutePath(), playerListener);

                item.playing = true;
                adapter.notifyItemChanged(playingPosition);
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();

                    item.playing = false;
                    adapter.notifyItemChanged(playingPosition);
                } else {
                    mediaPlayer.play(item.file.getLocalFile().getAbsolutePath(), playerListener);

                    item.playing = true;
                    adapter.notifyItemChanged(playingPosition);
                }
            }
        }
    };

    private AudioCallback playerListener = new AudioCallback() {
        @Override
        public void onStart(AudioPlayer player) {
        }

        @Override
        public void onProgress(int percent) {
        }

        @Override
        public void onStop(AudioPlayer player) {
            if (playingPosition > -1) {
                adapter.getItem(playingPosition).playing = false;
                adapter.notifyItemChanged(playingPosition);

                playingPosition = -1;
            }
        }

        @Override
        public void onComplete(AudioPlayer player) {
            if (playingPosition > -1) {
                adapter.getItem(playingPosition).playing = false;
                adapter.notifyItemChanged(playingPosition);

                playingPosition = -1;
            }
        }

        @Override
        public void onError(AudioPlayer player) {
            // A failed playback clears the playing flag like a stop.
            onStop(player);
        }
    };

    /**
     * Chosen by the caller in the start methods and read in onCreateView to pick the layout
     * manager and dividers.
     */
    public enum LayoutType {
        GRID, LINEAR
    }
}
