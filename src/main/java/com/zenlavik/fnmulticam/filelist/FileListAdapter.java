/*
 * Binds a list of FileItem entries to rows of an FNListView, where each entry is a section header,
 * a placeholder with an icon and label, or a file whose thumbnail, name, duration, time, size,
 * resolution and frame rate are shown. getView inflates or reuses a row, caches its child views in
 * a ViewHolder and fills them according to the entry kind and the SourceType. Camera files also
 * get a download or share button and a progress bar. setItemSelected, updateItem and
 * updateDownloadProgress reach rows only after setListView has been called, since they walk the
 * currently attached children and match them by holder position or FileInfo equality. Download
 * state lives on the FileInfo itself as startOffset and endOffset, with -1 meaning no transfer.
 */
package com.zenlavik.fnmulticam.filelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.filelist.FolderFragment.SourceType;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.device.net.ViewScaler;
import app.transfer.TransferStatus;

public class FileListAdapter extends BaseListAdapter {
    /**
     * Null until setListView is called; the row-updating methods return at once while it is null.
     */
    private FNListView listView;
    private Activity activity;
    /**
     * Held by the same reference the caller passed in; every position used by getView, getItem and
     * isHeader indexes straight into it.
     */
    private ArrayList<FileItem> items;
    /**
     * Only TYPE_CAMERA turns on the progress bar and download button; any other source gets a
     * share button instead.
     */
    private SourceType sourceType;
    private FileManager fileManager = FileManager.getInstance();
    private CameraDevice downloadController;
    /**
     * Set once in the constructor; when true, getView hides the lock icon and action button after
     * all other binding.
     */
    private boolean hideActions;
    private ViewScaler screenScaler;
    /**
     * Changed through setHideShareButton; it affects only rows bound afterwards, not rows already
     * on screen.
     */
    private boolean hideShareButton;

    public FileListAdapter(Activity activity, SourceType sourceType, ArrayList<FileItem> items, CameraDevice downloadController, boolean hideActions) {
        // One scaler per adapter, applied to each freshly inflated row in getView.
        this.screenScaler = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.sourceType = sourceType;
        this.items = items;
        this.downloadController = downloadController;
        this.hideActions = hideActions;
    }

    /**
     * Divides by 1024 until the value drops below 1024, stopping at GB; e.g. 1536 bytes gives 1.5
     * KB, and 5242880 bytes passes 5120 KB to give 5.0 MB. Sizes under 1 KB still print in KB, so
     * 512 bytes is 0.5 KB.
     */
    private String formatSize(long size) {
        double unit = size / 1024.0;

        if (unit < 1024)
            return String.format("%.1f KB", unit);

        unit /= 1024;
        if (unit < 1024)
            return String.format("%.1f MB", unit);

        unit /= 1024;
        return String.format("%.1f GB", unit);
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, dropping the hour field when it is
     * zero; 3725 gives 01:02:05 and 125 gives 02:05.
     */
    private String formatDuration(int s) {
        int hour = s / 3600;
        int min = (s % 3600) / 60;
        int sec = s % 60;

        return hour > 0 ? String.format("%02d:%02d:%02d", hour, min, sec) : String.format("%02d:%02d", min, sec);
    }

    /**
     * Repaints only the on-screen row whose holder was last bound to this position. getView
     * repaints from item.selected, so this change lasts only until the row is rebound unless that
     * flag matches.
     */
    public void setItemSelected(int position, boolean selected) {
        if (listView == null)
            return;

        for (int i = 0; i < listView.getListChildCount(); i++) {
            // Each row carries its ViewHolder as its tag; rows without one are skipped.
            ViewHolder holder = (ViewHolder) listView.getListChildAt(i).getTag();
            if (holder == null)
                continue;

            if (holder.position == position) {
                holder.rowLayout.setBackgroundResource(selected ? ColorIds.mc_mc_file_list_item_bg_selected : ColorIds.mc_file_list_item_bg);
                break;
            }
        }
    }

    /**
     * Refreshes the thumbnail and metadata of the visible row showing an equal FileInfo; the loop
     * stops at the first match, and nothing happens if the file is off screen.
     */
    public void updateItem(FileInfo info) {
        if (listView == null)
            return;

        for (int i = 0; i < listView.getListChildCount(); i++) {
            ViewHolder holder = (ViewHolder) listView.getListChildAt(i).getTag();
            if (holder == null)
                continue;

            if (holder.mediaFile != null && holder.mediaFile.equals(info)) {
                // The thumbnail is decoded again from its path on every call.
                if (info.getThumbDir().exists())
                    holder.thumbImage.setImageBitmap(BitmapUtil.decodeBitmapFile(info.getThumbDir().getAbsolutePath()));
                // Duration, resolution, frame rate and lock state are written only once
                // cacheExists is set; a duration or frame rate below zero leaves that view's text
                // and visibility as they were.
                if (info.cacheExists) {
                    if (info.duration > -1) {
                        holder.durationText.setText(formatDuration(info.duration));
                        holder.durationText.setVisibility(View.VISIBLE);
                    }
                    holder.resolutionText.setText(info.resolution != null ? info.resolution : "");
                    if (info.frameRate > -1) {
                        holder.frameRateText.setText(info.frameRate + "P");
                        holder.frameRateText.setVisibility(View.VISIBLE);
                    }
                    holder.lockIcon.setVisibility(info.emergency ? View.VISIBLE : View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Only rows that are on screen are updated, matched by FileInfo equality. Off-screen items
     * pick up the stored offsets the next time getView binds them. Any status other than
     * DOWNLOADING is treated as finished or stopped: the offsets go back to -1, on screen or off,
     * and the bar is hidden.
     */
    public void updateDownloadProgress(final FileInfo info, long current, long total, TransferStatus status) {
        // Resets the offsets on every matching entry in the backing list, not just the visible
        // one, so a later getView treats the file as idle.
        if (status != TransferStatus.DOWNLOADING) {
            for (FileItem item : items) {
                if (item.file != null && item.file.equals(info)) {
                    item.file.startOffset = -1;
                    item.file.endOffset = -1;
                }
            }
        }
        if (listView == null)
            return;

        for (int i = 0; i < listView.getListChildCount(); i++) {
            final ViewHolder holder = (ViewHolder) listView.getListChildAt(i).getTag();
            if (holder == null)
                continue;

            // holder.mediaFile is the same object getView took from the list, so writing its
            // offsets also updates the list entry.
            if (holder.mediaFile != null && holder.mediaFile.equals(info)) {
                if (status == TransferStatus.DOWNLOADING) {
                    holder.mediaFile.startOffset = current;
                    holder.mediaFile.endOffset = total;
                    // Percentage in long arithmetic before the int cast, e.g. 300 of 1200 bytes
                    // gives 25; a zero total shows 0 rather than dividing by zero.
                    holder.progressBar.setProgress(total != 0 ? (int) (current * 100 / total) : 0);
                } else {
                    holder.mediaFile.startOffset = -1;
                    holder.mediaFile.endOffset = -1;
                    holder.progressBar.setVisibility(View.GONE);

                    if (info.cacheExists) {
                        if (info.duration > -1) {
                            holder.durationText.setText(formatDuration(info.duration));
                            holder.durationText.setVisibility(View.VISIBLE);
                        }
                        holder.resolutionText.setText(info.resolution != null ? info.resolution : "");
                        if (info.frameRate > -1) {
                            holder.frameRateText.setText(info.frameRate + "P");
                            holder.frameRateText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Once the file exists locally, the button switches to sharing; otherwise only
                    // the start icon is set and the click listener bound by getView stays in
                    // place.
                    if (info.getFile().exists()) {
                        holder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileInfo[] files = new FileInfo[]{info};
                                fileManager.shareFiles(activity, files);
                            }
                        });
                    } else
                        holder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Needed before any of the update methods can reach a row.
     */
    public void setListView(FNListView listView) {
        this.listView = listView;
    }

    public void setHideShareButton(boolean hideShareButton) {
        this.hideShareButton = hideShareButton;
    }

    @Override
    public boolean isHeader(int position) {
        // Throws if position is outside the list, as getItem and getView do.
        return items.get(position).isHeader;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileInfo mediaFile = null;

        ViewHolder holder;
        // Rows are inflated only when the list view has none to recycle; the holder built here is
        // reused through the tag, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated without a parent and scaled once; recycled rows are not scaled again.
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_filelistitem, null);
            this.screenScaler.scaleViewTree(convertView);

            holder.titleText = (TextView) convertView.findViewById(IdRes.txt_title);
            holder.rowLayout = (RelativeLayout) convertView.findViewById(IdRes.rl_item);
            holder.thumbImage = (ImageView) convertView.findViewById(IdRes.img_thumb);
            holder.lockIcon = (ImageView) convertView.findViewById(IdRes.img_lock);
            holder.downloadButton = (ImageView) convertView.findViewById(IdRes.img_download);
            holder.nameText = (TextView) convertView.findViewById(IdRes.txt_name);
            holder.durationText = (TextView) convertView.findViewById(IdRes.txt_duration);
            holder.dateText = (TextView) convertView.findViewById(IdRes.txt_date);
            holder.sizeText = (TextView) convertView.findViewById(IdRes.txt_size);
            holder.resolutionText = (TextView) convertView.findViewById(IdRes.txt_resolution);
            holder.frameRateText = (TextView) convertView.findViewById(IdRes.txt_framerate);
            holder.progressBar = (ProgressBar) convertView.findViewById(IdRes.pb);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Recorded on every bind so setItemSelected can find which on-screen row shows a position.
        holder.position = position;
        final FileItem item = items.get(position);
        // Header rows hide the file row body and show only the title.
        if (item.isHeader) {
            holder.rowLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.headerText);
            holder.titleText.setVisibility(View.VISIBLE);
            // Cleared so updateItem and updateDownloadProgress never match a header row.
            holder.mediaFile = mediaFile;
        } else if (item.isPlaceholder) {
            // Because rows are recycled, every child view is set explicitly here; a row that
            // showed a file before would otherwise keep its duration, size or progress bar.
            holder.titleText.setVisibility(View.GONE);
            holder.thumbImage.setImageResource(item.iconRes);
            holder.lockIcon.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.nameText.setText(item.label);
            holder.durationText.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            holder.sizeText.setVisibility(View.GONE);
            holder.resolutionText.setVisibility(View.GONE);
            holder.frameRateText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.mediaFile = mediaFile;
        } else {
            // info is final so the click listeners below can capture it.
            final FileInfo info = mediaFile = items.get(position).file;
            holder.titleText.setVisibility(View.GONE);
            // A stored thumbnail takes precedence; otherwise a default image is picked by file
            // type, with a transparent color for any other type.
            if (mediaFile.getThumbDir().exists())
                holder.thumbImage.setImageBitmap(BitmapUtil.decodeBitmapFile(mediaFile.getThumbDir().getAbsolutePath()));
            else {
                FileType fileType = mediaFile.type;
                if (fileType == FileType.TYPE_FOLDER)
                    holder.thumbImage.setImageResource(DrawableIds.mc_file_defalut_folder);
                else if (fileType == FileType.TYPE_VIDEO)
                    holder.thumbImage.setImageResource(DrawableIds.mc_file_default_video);
                else if (fileType == FileType.TYPE_PHOTO)
                    holder.thumbImage.setImageResource(DrawableIds.mc_file_default_photo);
                else if (fileType == FileType.TYPE_MUSIC)
                    holder.thumbImage.setImageResource(DrawableIds.mc_editing_function_music_pressed);
                else
                    holder.thumbImage.setImageResource(ColorIds.transparent);
            }

            holder.nameText.setText(mediaFile.name);

            // Folders get only a thumbnail and name; the final else hides every detail and the
            // action button.
            if (mediaFile.type != FileType.TYPE_FOLDER) {
                holder.lockIcon.setVisibility(mediaFile.emergency ? View.VISIBLE : View.GONE);
                if (mediaFile.duration > -1) {
                    holder.durationText.setText(formatDuration(mediaFile.duration));
                    holder.durationText.setVisibility(View.VISIBLE);
                } else
                    holder.durationText.setVisibility(View.GONE);
                // Only the time of day is shown, not the date part of timestamp.
                holder.dateText.setText(new SimpleDateFormat("HH:mm:ss").format(mediaFile.timestamp));
                holder.dateText.setVisibility(View.VISIBLE);
                holder.sizeText.setText(formatSize(mediaFile.size));
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.resolutionText.setText(mediaFile.resolution != null ? mediaFile.resolution : "");
                holder.resolutionText.setVisibility(View.VISIBLE);
                if (mediaFile.frameRate > -1) {
                    holder.frameRateText.setText(mediaFile.frameRate + "P");
                    holder.frameRateText.setVisibility(View.VISIBLE);
                } else
                    holder.frameRateText.setVisibility(View.GONE);

                if (sourceType == SourceType.TYPE_CAMERA) {
                    // startOffset of -1 means no transfer; any other value means a transfer with
                    // startOffset of endOffset bytes done.
                    final boolean isDownloading = mediaFile.startOffset != -1;

                    holder.progressBar.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
                    if (isDownloading)
                        holder.progressBar.setProgress(mediaFile.endOffset != 0 ? (int) (mediaFile.startOffset * 100 / mediaFile.endOffset) : 0);

                    if (hideShareButton)
                        holder.downloadButton.setVisibility(View.GONE);
                    else {
                        // A file already present locally is offered for sharing instead of
                        // download.
                        if (mediaFile.getFile().exists()) {
                            holder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FileInfo[] files = new FileInfo[]{info};
                                    fileManager.shareFiles(activity, files);
                                }
                            });
                        } else {
                            // Shows pause while a transfer is under way and start when idle.
                            holder.downloadButton.setImageResource(isDownloading ? DrawableIds.mc_file_download_pause : DrawableIds.mc_file_download_start);
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // the download state is read at click time, not at bind time
                                    if (info.startOffset == -1) {
                                        // Progress starts from the length getFileCacheDir()
                                        // reports, so data already cached counts as done; e.g. 250
                                        // of 1000 bytes starts the bar at 25.
                                        info.startOffset = info.getFileCacheDir().length();
                                        info.endOffset = info.size;
                                        holder.downloadButton.setImageResource(DrawableIds.mc_file_download_pause);
                                        holder.progressBar.setMax(100);
                                        holder.progressBar.setProgress(info.endOffset != 0 ? (int) (info.startOffset * 100 / info.endOffset) : 0);
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        // The offsets and bar are set before the controller call,
                                        // so the row shows the new state before any progress
                                        // callback arrives.
                                        downloadController.deleteFileWithOptions(info, false, 1, true);
                                    } else {
                                        // On the second click the controller call comes first,
                                        // then the offsets go back to -1, the icon returns to
                                        // start and the bar hides.
                                        downloadController.deleteFile(info, false);
                                        info.startOffset = -1;
                                        info.endOffset = -1;
                                        holder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    if (hideShareButton)
                        holder.downloadButton.setVisibility(View.GONE);
                    else {
                        holder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileInfo[] files = new FileInfo[]{info};
                                fileManager.shareFiles(activity, files);
                            }
                        });
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
                holder.dateText.setVisibility(View.GONE);
                holder.sizeText.setVisibility(View.GONE);
                holder.resolutionText.setVisibility(View.GONE);
                holder.frameRateText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
            }
            // Background follows item.selected on every file-row bind, so a recycled row does not
            // carry another row's selection.
            holder.rowLayout.setBackgroundResource(item.selected ? ColorIds.mc_mc_file_list_item_bg_selected : ColorIds.mc_file_list_item_bg);
            holder.rowLayout.setVisibility(View.VISIBLE);

            holder.mediaFile = mediaFile;
        }

        // Applied after the branches so it overrides whatever they set, for all three row kinds.
        if (hideActions) {
            holder.lockIcon.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers can't be clicked or selected; placeholders and file rows can.
        return !isHeader(position);
    }

    /**
     * Per-row cache of child views plus the FileInfo and position last bound, attached as the
     * row's tag.
     */
    private class ViewHolder {
        public RelativeLayout rowLayout;
        public ImageView thumbImage;
        public ImageView lockIcon;
        public ImageView downloadButton;
        /**
         * Null for header and placeholder rows; the update methods match rows by equals on this
         * field.
         */
        public FileInfo mediaFile;
        public ProgressBar progressBar;
        public TextView titleText, durationText, nameText, dateText, sizeText, resolutionText, frameRateText;
        public int position;
    }
}
