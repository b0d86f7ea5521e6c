/*
 * Binds a mixed list of header, placeholder and file entries to the rows of a MultiColumnListView,
 * keeping a ViewHolder as each row's tag so recycled rows reach their child views without new
 * lookups. getView rebuilds a row entirely from the FileItem at its position. setItemSelected,
 * refreshFileInfo and updateProgress instead patch rows already bound, by scanning the list's
 * children for a matching holder, and they do nothing until setListView has been called. Download
 * progress lives on the FileInfo as startOffset and endOffset, with -1 meaning no active transfer,
 * so a row bound again later shows the same state. Camera-source rows get a download/pause or
 * share button; other sources get only share.
 */
package com.zenlavik.fnmulticam.filelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.zenlavik.fnmulticam.widget.MultiColumnListView;

import app.device.net.ViewScaler;
import app.transfer.TransferStatus;

import java.util.ArrayList;

public class FileGridAdapter extends BaseListAdapter {
    private Activity activity;
    /**
     * Kept by reference, not copied, so positions index straight into the caller's list and offset
     * changes made here are visible to the caller.
     */
    private ArrayList<FileItem> items;
    private MultiColumnListView listView;
    private ViewScaler imageLoader;
    /**
     * Only SourceType.TYPE_CAMERA rows get the progress bar and the download/pause toggle in
     * getView; every other value gets the share button.
     */
    private FolderFragment.SourceType mode;
    private FileManager shareManager = FileManager.getInstance();
    /**
     * When true, getView hides the button on file rows in both source modes.
     */
    private boolean hideShare;
    private CameraDevice downloader;
    /**
     * Applied at the very end of getView, so it hides the lock icon and button even when the
     * branch above made them visible.
     */
    private boolean compact;

    public FileGridAdapter(Activity activity, FolderFragment.SourceType mode, ArrayList<FileItem> items,
                           CameraDevice downloader, boolean compact) {
        // Every newly inflated row is passed through scaleViewTree of this scaler before its
        // children are looked up.
        imageLoader = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.mode = mode;
        this.items = items;
        this.downloader = downloader;
        this.compact = compact;
    }

    /**
     * Splits whole seconds into hours, minutes and seconds with integer division and remainder.
     */
    private String formatDuration(int durationSec) {
        int hours = durationSec / 3600;
        int minutes = (durationSec % 3600)/60;
        int seconds = durationSec % 60;
        String formatted;
        // Hours appear only when non-zero: 125 s gives 0 h, 2 min, 5 s and prints "02:05", while
        // 3725 s gives 1 h, 2 min, 5 s and prints "01:02:05".
        if ( hours > 0 ) {

            formatted = String.format("%02d:%02d:%02d", hours, minutes,seconds);
        } else{
            formatted = String.format("%02d:%02d",minutes,seconds);
        }
        return formatted;
    }

    /**
     * Recolours only a currently bound row whose holder position matches; it does not touch
     * FileItem.selected, which getView reads on the next bind, so the caller must keep that flag
     * in step for the colour to survive scrolling.
     */
    public void setItemSelected(int position, boolean selected) {
        if (listView == null) {
            return;
        }
        // If no child holder carries this position, nothing changes.
        for (int i = 0; i < listView.getListChildCount(); i++) {
            ViewHolder viewHolder = (ViewHolder) (listView.getChildViewAt(i).getTag());
            if (viewHolder != null && viewHolder.position == position) {
                if (selected)
                    viewHolder.container.setBackgroundResource(ColorIds.mc_mc_file_list_item_bg_selected);
                else
                    viewHolder.container.setBackgroundResource(ColorIds.mc_file_list_item_bg);
                break;
            }
        }
    }

    /**
     * Reloads the thumbnail, duration and lock icon of the bound row whose file equals the given
     * one; header and placeholder rows never match because getView sets their holder.file to null.
     */
    public void refreshFileInfo(final FileInfo file) {
        if (listView == null) {
            return;
        }
        for (int i = 0; i < listView.getListChildCount(); i++) {
            ViewHolder viewHolder = (ViewHolder) (listView.getChildViewAt(i).getTag());
            if (viewHolder != null && viewHolder.file != null && viewHolder.file.equals(file)) {
                if (file.getThumbDir().exists()) {
                    viewHolder.thumb.setImageBitmap(BitmapUtil.decodeBitmapFile(file.getThumbDir().getAbsolutePath()));
                }
                // Duration and lock icon are refreshed only once cacheExists is set, and a
                // duration of -1 or less leaves the duration label as it already was.
                if(file.cacheExists){
                    if(file.duration > -1){
                        viewHolder.duration.setText(formatDuration(file.duration));
                        viewHolder.duration.setVisibility(View.VISIBLE);
                    }
                    viewHolder.lockIcon.setVisibility(file.emergency ? View.VISIBLE : View.GONE);
                }


                break;
            }
        }
    }

    /**
     * Updates the download progress shown in the row of the given file.
     */
    public void updateProgress(final FileInfo file, long startOffset, long endOffset, TransferStatus status) {

        // A finished or stopped transfer clears the stored offsets of off-screen rows too.
        if (status != TransferStatus.DOWNLOADING) {
            // This loop runs before the listView null check, so the offsets are reset even when no
            // list is attached yet.
            for (FileItem item : items) {
                if (item.file != null && item.file.equals(file)) {
                    item.file.startOffset = -1;
                    item.file.endOffset = -1;
                }
            }
        }
        if (listView == null) {
            return;
        }
        for (int i = 0; i < listView.getListChildCount(); i++) {
            ViewHolder viewHolder = (ViewHolder) (listView.getChildViewAt(i).getTag());
            if (viewHolder != null && viewHolder.file != null && viewHolder.file.equals(file)) {
                // While downloading, only the numbers change; visibility of the bar and text is
                // left as it was set elsewhere.
                if (status == TransferStatus.DOWNLOADING) {
                    // Storing the offsets on the FileInfo lets a later getView of this row redraw
                    // the same percentage.
                    viewHolder.file.startOffset = startOffset;
                    viewHolder.file.endOffset = endOffset;
                    // Multiplies in long before the cast, so large files don't overflow: 512 of
                    // 2048 bytes gives 25; an endOffset of 0 gives 0 instead of dividing by zero.
                    int percent = endOffset != 0 ? (int) (startOffset * 100 / endOffset) : 0;
                    viewHolder.progressText.setText("(" + percent + " %)");
                    viewHolder.progressBar.setProgress(percent);
                } else {
                    // -1 is the marker that getView and the download button's click handler test
                    // for "no transfer".
                    viewHolder.file.startOffset = -1;
                    viewHolder.file.endOffset = -1;
                    viewHolder.progressText.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    if (file.cacheExists && file.duration > -1) {
                        viewHolder.duration.setText(formatDuration(file.duration));
                        viewHolder.duration.setVisibility(View.VISIBLE);
                    }
                    // After the transfer ends, the button becomes share if the local file now
                    // exists; otherwise only its icon reverts to the start image and its existing
                    // click listener is kept.
                    if (file.getFile().exists()) {
                        viewHolder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                        viewHolder.downloadButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                shareManager.shareFiles(activity, new FileInfo[]{file});
                            }
                        });
                    } else {
                        viewHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                    }
                    viewHolder.downloadButton.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Until this is set, the three row-patching methods return at once.
     */
    public void setListView(MultiColumnListView listView) {
        this.listView = listView;
    }

    public void setHideShare(boolean hide) {
        hideShare = hide;
    }
    @Override
    public boolean isHeader(int position) {
        // Header rows are also reported disabled through isEnabled.
        return items.get(position).isHeader;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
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
        // Ids are just positions, so they shift whenever entries are inserted or removed.
        return position;
    }

    /**
     * position and file record what the row was last bound to; the patching methods match rows by
     * these two fields.
     */
    private class ViewHolder {
        public int position;
        public TextView title;
        public FrameLayout container;
        public ImageView thumb;
        public ImageView lockIcon;
        public ImageView downloadButton;
        public TextView name;
        public TextView duration;
        public TextView progressText;
        public ProgressBar progressBar;
        public FileInfo file;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // A fresh row is inflated, scaled and has its children looked up once; a recycled
        // convertView reuses the holder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_filegriditem, null);
            imageLoader.scaleViewTree(view);
            viewHolder.title = (TextView) view.findViewById(IdRes.txt_title);
            viewHolder.container = (FrameLayout) view.findViewById(IdRes.fl_item);
            viewHolder.thumb = (ImageView) view.findViewById(IdRes.img_thumb);
            viewHolder.lockIcon = (ImageView) view.findViewById(IdRes.img_lock);
            viewHolder.downloadButton = (ImageView) view.findViewById(IdRes.img_download);
            viewHolder.name = (TextView) view.findViewById(IdRes.txt_name);
            viewHolder.duration = (TextView) view.findViewById(IdRes.txt_duration);
            viewHolder.progressText = (TextView) view.findViewById(IdRes.txt_progress);
            viewHolder.progressBar = (ProgressBar) view.findViewById(IdRes.pb);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Rewritten on every bind because a recycled holder moves between positions.
        viewHolder.position = position;
        FileItem item = items.get(position);
        // Header rows hide the whole item container and show only the title text.
        if (item.isHeader) {
            viewHolder.container.setVisibility(View.GONE);
            viewHolder.title.setText(item.headerText);
            viewHolder.title.setVisibility(View.VISIBLE);
            // A null file keeps refreshFileInfo and updateProgress from matching this row.
            viewHolder.file = null;
        } else if (item.isPlaceholder) {
            viewHolder.title.setVisibility(View.GONE);
            viewHolder.thumb.setImageResource(item.iconRes);
            viewHolder.lockIcon.setVisibility(View.GONE);
            viewHolder.progressText.setVisibility(View.GONE);
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.name.setText(item.label);
            viewHolder.name.setVisibility(View.VISIBLE);
            viewHolder.name.setSelected(true);
            viewHolder.duration.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.container.setVisibility(View.VISIBLE);
            viewHolder.file = null;
        } else {
            FileInfo file = item.file;
            viewHolder.title.setVisibility(View.GONE);
            // A thumbnail on disk wins; otherwise a default image is picked by type, and any other
            // type gets a transparent colour.
            if (file.getThumbDir().exists()) {
                viewHolder.thumb.setImageBitmap(BitmapUtil.decodeBitmapFile(file.getThumbDir()
                        .getAbsolutePath()));
            } else {
                if (file.type == FileType.TYPE_FOLDER) {
                    viewHolder.thumb.setImageResource(DrawableIds.mc_file_defalut_folder);
                } else if (file.type == FileType.TYPE_VIDEO) {
                    viewHolder.thumb.setImageResource(DrawableIds.mc_file_default_video);
                } else if (file.type == FileType.TYPE_PHOTO) {
                    viewHolder.thumb.setImageResource(DrawableIds.mc_file_default_photo);
                } else if (file.type == FileType.TYPE_MUSIC) {
                    viewHolder.thumb.setImageResource(DrawableIds.mc_editing_function_music_pressed);
                } else {
                    viewHolder.thumb.setImageResource(ColorIds.transparent);
                }
            }
            // Folders show their name and none of the lock, duration, progress or button views.
            if (file.type == FileType.TYPE_FOLDER) {
                viewHolder.lockIcon.setVisibility(View.GONE);
                viewHolder.duration.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.name.setText(file.name);
                viewHolder.name.setVisibility(View.VISIBLE);
                viewHolder.name.setSelected(true);
            } else {
                viewHolder.name.setVisibility(View.GONE);
                viewHolder.lockIcon.setVisibility(file.emergency ? View.VISIBLE : View.GONE);
                // A duration of -1 or less hides the label; both branches set visibility so a
                // recycled row never keeps a stale duration.
                if(file.duration > -1){
                    viewHolder.duration.setText(formatDuration(file.duration));
                    viewHolder.duration.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.duration.setVisibility(View.GONE);
                }
                if (mode == FolderFragment.SourceType.TYPE_CAMERA) {
                    // Any startOffset other than -1 is treated as a transfer in progress.
                    boolean downloading = file.startOffset != -1;
                    ProgressBar bar = viewHolder.progressBar;
                    if (downloading) {
                        // Same percentage formula as updateProgress, so a re-bound row matches the
                        // live updates.
                        int progress = file.endOffset != 0 ? (int) (file.startOffset * 100 / file.endOffset) : 0;
                        bar.setProgress(progress);
                        bar.setVisibility(View.VISIBLE);
                    } else {
                        bar.setVisibility(View.GONE);
                    }
                    if (!hideShare) {
                        // A local copy makes the button share; otherwise it toggles between
                        // download and pause.
                        if (file.getFile().exists()) {
                            viewHolder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                            viewHolder.downloadButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    shareManager.shareFiles(activity, new FileInfo[]{file});
                                }
                            });
                        } else {
                            if (downloading) {
                                viewHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_pause);
                            } else {
                                viewHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                            }
                            // Captured so the listener updates the holder it was created with.
                            final ViewHolder rowHolder = viewHolder;
                            viewHolder.downloadButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // With no active transfer, startOffset is seeded from the
                                    // current length of getFileCacheDir() and endOffset from
                                    // file.size before calling downloader.deleteFileWithOptions;
                                    // for example 300 bytes cached of 1200 shows the bar at 25.
                                    // Otherwise downloader.deleteFile is called and both offsets
                                    // return to -1.
                                    if (file.startOffset == -1) {
                                        file.startOffset = file.getFileCacheDir().length();
                                        file.endOffset = file.size;
                                        rowHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_pause);
                                        rowHolder.progressBar.setMax(100);
                                        rowHolder.progressBar
                                                .setProgress(file.endOffset != 0 ? (int) (file.startOffset * 100 / file.endOffset)
                                                        : 0);
                                        rowHolder.progressBar.setVisibility(View.VISIBLE);
                                        downloader.deleteFileWithOptions(file, false, 1, true);
                                    } else {
                                        downloader.deleteFile(file, false);
                                        file.startOffset = -1;
                                        file.endOffset = -1;
                                        rowHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                                        rowHolder.progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.downloadButton.setVisibility(View.GONE);
                    }
                } else {
                    // Non-camera sources never show progress; the button, unless hidden, is always
                    // share.
                    viewHolder.progressBar.setVisibility(View.GONE);
                    if (!hideShare) {
                        viewHolder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                        viewHolder.downloadButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                shareManager.shareFiles(activity, new FileInfo[]{file});
                            }
                        });
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.downloadButton.setVisibility(View.GONE);
                    }
                }
            }
            // Only file rows get this background, taken from item.selected so setItemSelected's
            // colour is restored on rebind.
            viewHolder.container.setBackgroundResource(item.selected ? ColorIds.mc_mc_file_list_item_bg_selected : ColorIds.mc_file_list_item_bg);
            viewHolder.container.setVisibility(View.VISIBLE);
            // Set last, after the row is fully drawn, so the patching methods can find this row by
            // its file.
            viewHolder.file = file;
        }
        if (compact) {
            viewHolder.lockIcon.setVisibility(View.GONE);
            viewHolder.downloadButton.setVisibility(View.GONE);
        }
        return view;
    }

}
