/*
 * Binds a list of FileItem rows, mixing title headers and media entries, to a list view and keeps
 * the visible rows in step with thumbnail, metadata and transfer changes. getView inflates or
 * reuses a row, keeps a ViewHolder in its tag and records the bound FileInfo and position there.
 * updateItemInfo, updateDownloadProgress and setSelectedPosition later scan the list view's
 * current children and match on that holder instead of rebinding whole rows. A FileInfo's
 * startOffset and endOffset double as transfer progress, with -1 meaning no transfer, so progress
 * written by the update calls or the download button is still there when a recycled row is bound
 * again. setListView must be called before the scan-based methods or loadVisibleItems have any
 * effect.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.net.ViewScaler;
import app.transfer.TransferStatus;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import com.zenlavik.fnmulticam.widget.FNListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileListAdapter extends BaseListAdapter {
    private ViewScaler adaptViewHelper;
    private ArrayList<FileItem> files;
    private Activity context;
    /**
     * Callback for starting or stopping transfers, and the owner passed to fileManager's item
     * calls; when null, every non-folder row offers only sharing.
     */
    private CameraDevice actionListener;
    private FileManager fileManager;
    /**
     * Index of the highlighted row; it starts at 0, so row 0 draws with the selected background
     * until setSelectedPosition is called.
     */
    private int selectedPosition;
    /**
     * Stays null until setListView; until then the update methods and loadVisibleItems return
     * without effect.
     */
    private FNListView listView;

    public FileListAdapter(Activity context, ArrayList<FileItem> files, CameraDevice actionListener) {
        this.adaptViewHelper = new ViewScaler(context, 1080, 1920, 0);
        this.fileManager = FileManager.getInstance();
        this.context = context;
        this.files = files;
        this.actionListener = actionListener;
    }

    /**
     * Divides by 1024 per step and formats one decimal in the default locale, e.g. 1536 gives 1.5
     * KB and 5242880 gives 5.0 MB; anything under 1024 bytes still shows in KB, so 512 becomes 0.5
     * KB, and GB is the largest unit.
     */
    private String byte2String(long bytes) {
        double kiloBytes = bytes / 1024.0d;
        if (kiloBytes < 1024.0d) {
            return String.format("%.1f KB", new Object[]{Double.valueOf(kiloBytes)});
        }
        double megaBytes = kiloBytes / 1024.0d;
        if (megaBytes < 1024.0d) {
            return String.format("%.1f MB", new Object[]{Double.valueOf(megaBytes)});
        } else {
            return String.format("%.1f GB", new Object[]{Double.valueOf(megaBytes / 1024.0d)});
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, e.g. 3725 gives 01:02:05 while 125
     * gives 02:05; the hour field appears only when non-zero and is not capped.
     */
    private String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)});
        }
        return String.format("%02d:%02d", new Object[]{Integer.valueOf(minutes), Integer.valueOf(seconds)});
    }

    /**
     * Calls clearItems for actionListener and clearDeleteQueue on the shared FileManager, so the
     * requests loadVisibleItems adds next are not mixed with earlier ones.
     */
    public void refresh() {
        this.fileManager.clearItems(this.actionListener);
        this.fileManager.clearDeleteQueue();
    }

    /**
     * Refreshes the one visible row showing mediaItem, matched with equals on the holder's media;
     * off-screen rows are not touched and pick up the same FileInfo fields when getView binds them
     * later.
     */
    public void updateItemInfo(final FileInfo mediaItem) {
        if (this.listView != null) {
            for (int i = 0; i < this.listView.getListChildCount(); i++) {
                ViewHolder tag = (ViewHolder) this.listView.getListChildAt(i).getTag();
                if (!(tag == null || tag.media == null || !tag.media.equals(mediaItem))) {
                    // The thumbnail is reloaded only when the thumb file now exists, otherwise the
                    // current image is left as it is.
                    if (mediaItem.getThumbDir().exists()) {
                        tag.thumbnail.setImageBitmap(BitmapUtil.decodeBitmapFile(mediaItem.getThumbDir().getAbsolutePath()));
                    }
                    // Duration and frame rate are shown only when set above -1; unlike getView,
                    // nothing is hidden here when they are missing.
                    if (mediaItem.cacheExists) {
                        if (mediaItem.duration > -1) {
                            tag.durationText.setText(formatDuration(mediaItem.duration));
                            tag.durationText.setVisibility(View.VISIBLE);
                        }
                        tag.resolutionText.setText(mediaItem.resolution == null ? "" : mediaItem.resolution);
                        if (mediaItem.frameRate > -1) {
                            tag.framerateText.setText(mediaItem.frameRate + "P");
                            tag.framerateText.setVisibility(View.VISIBLE);
                        }
                        tag.lockIcon.setVisibility(mediaItem.emergency ? View.VISIBLE : View.GONE);
                    }
                    // Stops at the first matching row, so only one child is updated even if two
                    // rows hold equal FileInfo objects.
                    return;
                }
            }
        }
    }

    /**
     * Records transfer progress for fileInfo and redraws its visible row; any status other than
     * DOWNLOADING is treated as the transfer having ended.
     */
    public void updateDownloadProgress(final FileInfo fileInfo, long current, long total, TransferStatus transferStatus) {
        // Resetting offsets on every matching entry in files, not only visible ones, makes getView
        // hide the progress bar when a recycled row shows this file again.
        if (transferStatus != TransferStatus.DOWNLOADING) {
            for (FileItem item : this.files) {
                if (item.media != null && item.media.equals(fileInfo)) {
                    item.media.startOffset = -1;
                    item.media.endOffset = -1;
                }
            }
        }
        if (this.listView != null) {
            for (int i = 0; i < this.listView.getListChildCount(); i++) {
                final ViewHolder tag = (ViewHolder) this.listView.getListChildAt(i).getTag();
                if (!(tag == null || tag.media == null || !tag.media.equals(fileInfo))) {
                    if (transferStatus == TransferStatus.DOWNLOADING) {
                        // Storing current and total in the holder's FileInfo lets getView redraw
                        // the same percentage after the row scrolls away and back.
                        FileInfo media = tag.media;
                        media.startOffset = current;
                        media.endOffset = total;
                        // Percent done uses long arithmetic, e.g. 512 of 2048 bytes gives 25; a
                        // total of 0 shows 0 instead of dividing by zero.
                        tag.progressBar.setProgress(total != 0 ? (int) ((100 * current) / total) : 0);
                    } else {
                        tag.media.startOffset = -1;
                        tag.media.endOffset = -1;
                        tag.progressBar.setVisibility(View.GONE);
                        if (fileInfo.cacheExists) {
                            if (fileInfo.duration > -1) {
                                tag.durationText.setText(formatDuration(fileInfo.duration));
                                tag.durationText.setVisibility(View.VISIBLE);
                            }
                            tag.resolutionText.setText(fileInfo.resolution == null ? "" : fileInfo.resolution);
                            if (fileInfo.frameRate > -1) {
                                tag.framerateText.setText(fileInfo.frameRate + "P");
                                tag.framerateText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Once the local file exists the button switches to share; otherwise it
                        // shows the start icon and keeps whatever click listener getView attached.
                        if (fileInfo.getFile().exists()) {
                            tag.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                            tag.downloadButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FileInfo[] mediaItemArr = new FileInfo[]{fileInfo};
                                    FileListAdapter.this.fileManager.shareFiles(FileListAdapter.this.context, mediaItemArr);
                                }
                            });
                        } else {
                            tag.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                        }
                        tag.downloadButton.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
            }
        }
    }

    public void setListView(FNListView fnListView) {
        this.listView = fnListView;
    }

    /**
     * Rebuilds fileManager's requests in on-screen-first order: after refresh it walks the visible
     * rows, then the rows above them, then those below, passing each photo or video entry either
     * to addItem or to enqueueDelete.
     */
    public void loadVisibleItems(final ArrayList<FileInfo> excludedFiles) {
        if (this.listView != null) {
            refresh();
            // The walk runs inside a Runnable given to AppContext.runOnMainThread and reads
            // positions from listView there, so it uses the list's state at the time it runs.
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    int lastVisiblePosition = listView.getLastVisiblePosition();
                    int count = listView.getCount();
                    // A last position of -1 is treated as every row from firstVisiblePosition to
                    // the end being visible.
                    if (lastVisiblePosition == -1) {
                        lastVisiblePosition = count - 1;
                    }
                    int end = lastVisiblePosition;
                    // Visible rows first, then the rows above them, then the rows below them
                    for (int i = firstVisiblePosition; i <= end && i < getCount(); i++) {
                        FileInfo fileInfo = ((FileItem) getItem(i)).media;
                        if (fileInfo != null && (fileInfo.type == FileType.TYPE_VIDEO || fileInfo.type == FileType.TYPE_PHOTO)) {
                            // Entries that no longer need a thumbnail, or that the caller
                            // excluded, go to enqueueDelete instead, and only when isDeletable
                            // allows it.
                            if (!fileInfo.needsThumb() || excludedFiles.contains(fileInfo)) {
                                if (fileInfo.isDeletable()) {
                                    fileManager.enqueueDelete(fileInfo, false);
                                }
                            } else {
                                // Remaining photo and video entries are added for actionListener
                                // in walk order, so visible rows are queued first.
                                fileManager.addItem(actionListener, fileInfo, false, 0);
                            }
                        }
                        // On reaching end the range is switched: with first 5, last 8 and count 20
                        // the loop covers 5..8, then i is set to -1 to cover 0..4, then i is set
                        // to last to cover 9..19; firstVisiblePosition is forced to 0 so the
                        // upward switch happens only once.
                        if (i == end) {
                            if (firstVisiblePosition != 0) {
                                firstVisiblePosition--;
                                end = firstVisiblePosition;
                                i = -1;
                                firstVisiblePosition = 0;
                            } else if (end != count - 1) {
                                i = lastVisiblePosition;
                                end = count - 1;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean isHeader(int i) {
        return this.files.get(i).isHeader;
    }

    /**
     * Always stores the position for later getView calls, but repaints visible rows only when
     * listView is set and the position is not a header; the position must then be a valid index
     * into files.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        if (this.listView != null && isEnabled(position)) {
            for (int i = 0; i < this.listView.getListChildCount(); i++) {
                ViewHolder tag = (ViewHolder) this.listView.getListChildAt(i).getTag();
                if (tag != null) {
                    // Rows are matched by the holder's position from their last bind, and every
                    // visible row is repainted, which also clears the previous highlight.
                    tag.itemLayout.setBackgroundResource(tag.position == position ? ColorIds.mc_mc_file_list_item_bg_selected : ColorIds.mc_file_list_item_bg);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    public Object getItem(int i) {
        return this.files.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids change whenever rows are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FileInfo mediaItem = null;

        final ViewHolder viewHolder;
        // A new row is inflated, scaled once by adaptViewHelper and given a ViewHolder; recycled
        // rows reuse the holder, so every view below must be set again on each bind.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(LayoutRes.mc_adapter_filelistitem, (ViewGroup) null);
            adaptViewHelper.scaleViewTree(view);
            viewHolder.titleText = (TextView) view.findViewById(IdRes.txt_title);
            viewHolder.itemLayout = (RelativeLayout) view.findViewById(IdRes.rl_item);
            viewHolder.thumbnail = (ImageView) view.findViewById(IdRes.img_thumb);
            viewHolder.lockIcon = (ImageView) view.findViewById(IdRes.img_lock);
            viewHolder.downloadButton = (ImageView) view.findViewById(IdRes.img_download);
            viewHolder.nameText = (TextView) view.findViewById(IdRes.txt_name);
            viewHolder.durationText = (TextView) view.findViewById(IdRes.txt_duration);
            viewHolder.dateText = (TextView) view.findViewById(IdRes.txt_date);
            viewHolder.sizeText = (TextView) view.findViewById(IdRes.txt_size);
            viewHolder.resolutionText = (TextView) view.findViewById(IdRes.txt_resolution);
            viewHolder.framerateText = (TextView) view.findViewById(IdRes.txt_framerate);
            viewHolder.progressBar = (ProgressBar) view.findViewById(IdRes.pb);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Recording the position on every bind keeps setSelectedPosition's match correct after
        // recycling.
        viewHolder.position = i;
        FileItem fileItem = this.files.get(i);
        // Header rows hide the whole item layout and show only the title text.
        if (fileItem.isHeader) {
            viewHolder.itemLayout.setVisibility(View.GONE);
            viewHolder.titleText.setText(fileItem.title);
            viewHolder.titleText.setVisibility(View.VISIBLE);
        } else {
            mediaItem = fileItem.media;
            viewHolder.titleText.setVisibility(View.GONE);
            // A thumbnail file on disk wins; otherwise a type-specific placeholder is shown, and
            // types other than folder, video and photo get a transparent color.
            if (mediaItem.getThumbDir().exists()) {
                viewHolder.thumbnail.setImageBitmap(BitmapUtil.decodeBitmapFile(mediaItem.getThumbDir().getAbsolutePath()));
            } else {
                int placeholderRes;
                ImageView imageView;
                if (mediaItem.type == FileType.TYPE_FOLDER) {
                    imageView = viewHolder.thumbnail;
                    placeholderRes = DrawableIds.mc_file_defalut_folder;
                } else if (mediaItem.type == FileType.TYPE_VIDEO) {
                    imageView = viewHolder.thumbnail;
                    placeholderRes = DrawableIds.mc_file_default_video;
                } else if (mediaItem.type == FileType.TYPE_PHOTO) {
                    imageView = viewHolder.thumbnail;
                    placeholderRes = DrawableIds.mc_file_default_photo;
                } else {
                    imageView = viewHolder.thumbnail;
                    placeholderRes = ColorIds.transparent;
                }
                imageView.setImageResource(placeholderRes);
            }
            viewHolder.nameText.setText(mediaItem.name);
            // Folders show only the name and thumbnail, with every detail view, the progress bar
            // and the button hidden.
            if (mediaItem.type == FileType.TYPE_FOLDER) {
                viewHolder.lockIcon.setVisibility(View.GONE);
                viewHolder.durationText.setVisibility(View.GONE);
                viewHolder.dateText.setVisibility(View.GONE);
                viewHolder.sizeText.setVisibility(View.GONE);
                viewHolder.resolutionText.setVisibility(View.GONE);
                viewHolder.framerateText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadButton.setVisibility(View.GONE);
            } else {
                // Each optional view is set visible or gone explicitly, since a recycled holder
                // may still show values from another file.
                viewHolder.lockIcon.setVisibility(mediaItem.emergency ? View.VISIBLE : View.GONE);
                if (mediaItem.duration > -1) {
                    viewHolder.durationText.setText(formatDuration(mediaItem.duration));
                    viewHolder.durationText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.durationText.setVisibility(View.GONE);
                }
                // timestamp is read as milliseconds and shown as time of day only, in the default
                // time zone; a new formatter is built on every bind.
                viewHolder.dateText.setText(new SimpleDateFormat("HH:mm:ss").format(Long.valueOf(mediaItem.timestamp)));
                viewHolder.dateText.setVisibility(View.VISIBLE);
                viewHolder.sizeText.setText(byte2String(mediaItem.size));
                viewHolder.sizeText.setVisibility(View.VISIBLE);
                viewHolder.resolutionText.setText(mediaItem.resolution == null ? "" : mediaItem.resolution);
                viewHolder.resolutionText.setVisibility(View.VISIBLE);
                if (mediaItem.frameRate > -1) {
                    viewHolder.framerateText.setText(mediaItem.frameRate + "P");
                    viewHolder.framerateText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.framerateText.setVisibility(View.GONE);
                }
                final FileInfo fileInfo;
                // With an actionListener the button drives transfers; without one every non-folder
                // row gets a plain share button and no progress bar.
                if (this.actionListener != null) {
                    fileInfo = mediaItem;
                    // A startOffset of -1 means no transfer is running; any other value marks the
                    // file as transferring, with startOffset and endOffset as bytes done and total
                    // bytes.
                    final boolean downloading = fileInfo.startOffset != -1;
                    ProgressBar progressBar = viewHolder.progressBar;
                    if (downloading) {
                        progressBar.setProgress(fileInfo.endOffset != 0 ? (int) ((100 * fileInfo.startOffset) / fileInfo.endOffset) : 0);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    // A file already present locally is offered for sharing whatever its transfer
                    // state, while its progress bar still follows the offsets above.
                    if (fileInfo.getFile().exists()) {
                        viewHolder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                        viewHolder.downloadButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FileInfo[] mediaItemArr = new FileInfo[]{fileInfo};
                                FileListAdapter.this.fileManager.shareFiles(FileListAdapter.this.context, mediaItemArr);
                            }
                        });
                    } else {
                        // The click handler reads startOffset when tapped, not the downloading
                        // flag captured here, so it sees changes made later by
                        // updateDownloadProgress.
                        viewHolder.downloadButton.setImageResource(downloading ? DrawableIds.mc_file_download_pause : DrawableIds.mc_file_download_start);
                        viewHolder.downloadButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Toggles between starting and stopping the transfer
                                if (fileInfo.startOffset != -1) {
                                    // Stopping calls actionListener.deleteFile, clears the offsets
                                    // and restores the start icon and hidden progress bar on this
                                    // holder directly.
                                    actionListener.deleteFile(fileInfo, false);
                                    fileInfo.startOffset = -1;
                                    fileInfo.endOffset = -1;
                                    viewHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                    return;
                                }
                                // Starting resumes from the cached bytes: with 300 KB already in
                                // the cache file and a size of 1200 KB the bar opens at 25
                                // percent; the offsets are set first so a rebind shows the
                                // transfer as running.
                                fileInfo.startOffset = fileInfo.getFileCacheDir().length();
                                fileInfo.endOffset = fileInfo.size;
                                viewHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_pause);
                                viewHolder.progressBar.setMax(100);
                                viewHolder.progressBar.setProgress(fileInfo.endOffset != 0 ? (int) ((100 * fileInfo.startOffset) / fileInfo.endOffset) : 0);
                                viewHolder.progressBar.setVisibility(View.VISIBLE);
                                actionListener.deleteFileWithOptions(fileInfo, false, 1, true);
                            }
                        });
                    }
                } else {
                    fileInfo = mediaItem;
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                    viewHolder.downloadButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FileInfo[] mediaItemArr = new FileInfo[]{fileInfo};
                            FileListAdapter.this.fileManager.shareFiles(FileListAdapter.this.context, mediaItemArr);
                        }
                    });
                }
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
            }
            // The highlight compares against selectedPosition, and the layout is made visible
            // again because a recycled header row had hidden it.
            viewHolder.itemLayout.setBackgroundResource(this.selectedPosition == i ? ColorIds.mc_mc_file_list_item_bg_selected : ColorIds.mc_file_list_item_bg);
            viewHolder.itemLayout.setVisibility(View.VISIBLE);
        }
        // Header rows store null here, which is what makes updateItemInfo and
        // updateDownloadProgress skip them.
        viewHolder.media = mediaItem;
        return view;
    }

    @Override
    public boolean isEnabled(int i) {
        // Header rows are reported as disabled, so they cannot be selected, and
        // setSelectedPosition ignores them.
        return !isHeader(i);
    }

    /**
     * Per-row cache of child views plus the FileInfo and position last bound, kept in the row
     * view's tag.
     */
    private class ViewHolder {
        public RelativeLayout itemLayout;
        public TextView titleText;
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText;
        public TextView resolutionText;
        public TextView framerateText;
        public TextView durationText;
        public ImageView thumbnail;
        public ImageView lockIcon;
        public ImageView downloadButton;
        public FileInfo media;
        public ProgressBar progressBar;
        public int position;
    }
}
