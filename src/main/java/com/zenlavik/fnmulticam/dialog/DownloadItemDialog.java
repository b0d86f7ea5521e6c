/*
 * Shows a download progress dialog for one camera file and refreshes it on each call to bindItem.
 * The first bindItem call inflates the layout, caches the views and shows a dialog that cannot be
 * cancelled. Later calls reuse those views. Each call picks the buttons from the new transfer
 * state and the state from the previous call, then fills in the thumbnail, the file details and
 * the progress. The Stop button deletes the file on the camera, and the Share button passes the
 * file to FileManager.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import app.transfer.TransferStatus;

import java.text.SimpleDateFormat;

public class DownloadItemDialog {
    /**
     * Supplies the layout inflater, string lookups and MessageDialog owner for the whole lifetime
     * of this object.
     */
    private Activity activity;

    private ImageView thumbnailView;
    private ImageView lockIcon;
    private TextView durationText;
    private TextView nameText;
    private TextView dateText;
    private TextView resolutionText;
    private TextView framerateText;
    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Stays null until the first bindItem call. After that it always holds the same dialog, so
     * every view field below is set.
     */
    private MessageDialog dialog;
    /**
     * Holds the state from the previous bindItem call, and is null before the first one. It is
     * compared with the new state to decide whether the Stop button has to be attached.
     */
    private TransferStatus downloadState;

    public DownloadItemDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Turns seconds into clock text and drops the hour field when it is zero. For 3725, hours is 1
     * and 3725 % 3600 = 125 gives 2 minutes, so the result is "01:02:05". For 125 the result is
     * "02:05".
     */
    private String formatDuration(int duration) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Builds the dialog only when none exists yet. Repeated calls therefore neither inflate again
     * nor call show again.
     */
    private void showDialog() {
        if (dialog == null) {
            View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_download, null);
            thumbnailView = (ImageView) view.findViewById(IdRes.img_thumb);
            lockIcon = (ImageView) view.findViewById(IdRes.img_lock);
            durationText = (TextView) view.findViewById(IdRes.txt_duration);
            nameText = (TextView) view.findViewById(IdRes.txt_name);
            dateText = (TextView) view.findViewById(IdRes.txt_date);
            resolutionText = (TextView) view.findViewById(IdRes.txt_resolution);
            framerateText = (TextView) view.findViewById(IdRes.txt_framerate);
            progressText = (TextView) view.findViewById(IdRes.txt_progress);
            progressBar = (ProgressBar) view.findViewById(IdRes.pb);

            dialog = new MessageDialog(activity);
            dialog.setTitle(activity.getString(StringRes.fn_title_event_download));
            dialog.setView(view);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Must be called with the state that matches the byte counts. Each call replaces the buttons
     * only in the branches below and overwrites every detail view.
     */
    public void bindItem(final CameraDevice camera,
                         final FileInfo file,
                         final TransferStatus downloadState,
                         long writtenBytes,
                         long totalBytes) {
        showDialog();

        // A finished download offers Share and Cancel. Any state that is neither finished nor
        // downloading offers Cancel only.
        if (downloadState == TransferStatus.DOWNLOADED) {
            dialog.setPositiveButton(activity.getString(StringRes.btn_share), new MessageDialog.DialogButtonListener() {
                @Override
                public void onClick(MessageDialog ignoredDialog, int ignoredWhich) {
                    FileManager.getInstance().shareFiles(MainActivity.instance, file);
                }
            }, true);
            dialog.setNegativeButton(activity.getString(StringRes.fn_btn_cancel), null, true);
        } else if (downloadState != TransferStatus.DOWNLOADING) {
            dialog.setPositiveButton(activity.getString(StringRes.fn_btn_cancel), null, true);
        } else if (this.downloadState != TransferStatus.DOWNLOADING) {
            // The stop button is set only when the download has just started.
            dialog.setPositiveButton(activity.getString(StringRes.fn_btn_stop_download), new MessageDialog.DialogButtonListener() {

                @Override
                public void onClick(MessageDialog ignoredDialog, int ignoredWhich) {
                    camera.deleteFile(file, false);
                }
            }, true);
        }

        // Saved only after the button choice, so the comparison above still sees the previous
        // call's state.
        this.downloadState = downloadState;

        // Load thumbnail image.
        if (file.getThumbDir().exists()) {
            thumbnailView.setImageBitmap(BitmapUtil.decodeBitmapFile(file.getThumbDir().getAbsolutePath()));
        } else if (file.type == FileInfo.FileType.TYPE_FOLDER) {
            thumbnailView.setImageResource(DrawableIds.mc_file_defalut_folder);
        } else if (file.type == FileInfo.FileType.TYPE_VIDEO) {
            thumbnailView.setImageResource(DrawableIds.mc_file_default_video);
        } else if (file.type == FileInfo.FileType.TYPE_PHOTO) {
            thumbnailView.setImageResource(DrawableIds.mc_file_default_photo);
        } else {
            thumbnailView.setImageResource(ColorIds.transparent);
        }

        nameText.setText(file.name);

        // Folders keep only the thumbnail and name. The lock, duration, date, resolution, frame
        // rate and progress bar views are hidden.
        if (file.type == FileInfo.FileType.TYPE_FOLDER) {
            lockIcon.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            resolutionText.setVisibility(View.GONE);
            framerateText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            // Show file info.
            lockIcon.setVisibility(file.emergency ? View.VISIBLE : View.GONE);

            // A negative duration means there is no value, so the view is hidden. A duration of 0
            // still shows "00:00".
            if (file.duration > -1) {
                durationText.setText(formatDuration(file.duration));
                durationText.setVisibility(View.VISIBLE);
            } else {
                durationText.setVisibility(View.GONE);
            }

            dateText.setText((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(file.timestamp));
            dateText.setVisibility(View.VISIBLE);

            // A null resolution leaves the view visible but empty.
            resolutionText.setText(file.resolution == null ? "" : file.resolution);
            resolutionText.setVisibility(View.VISIBLE);

            // A frame rate of 30 is shown as "30P". Negative values hide the view.
            if (file.frameRate > -1) {
                framerateText.setText(file.frameRate + "P");
                framerateText.setVisibility(View.VISIBLE);
            } else {
                framerateText.setVisibility(View.GONE);
            }

            int progress = 0;
            // When the total is 0, progress stays at 0 rather than dividing. With 512 of 2048
            // bytes, 51200 / 2048 gives 25, and the integer division truncates toward zero.
            if (totalBytes != 0) {
                progress = (int)((writtenBytes * 100) / totalBytes);
            }
            progressText.setText("" + writtenBytes + " / " + totalBytes + " (" + progress + " %)");
            progressBar.setProgress(progress);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
