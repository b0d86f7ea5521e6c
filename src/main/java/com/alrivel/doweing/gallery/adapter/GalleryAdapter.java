/*
 * Binds a list of GalleryItem entries to RecyclerView rows for photos, videos, audio files and
 * camera shortcut tiles. Each item's type ordinal is its view type: onCreateViewHolder inflates
 * and scales a grid, linear or camera layout for it, and onBindViewHolder fills the holder from
 * the item's file and its selected, disabled and playing flags. When a video or audio item has no
 * stored duration, binding starts a duration loader on a worker thread, which writes the value to
 * the file object and then has that row rebound. Holders forward clicks to the ItemListener with
 * their adapter position.
 */
package com.alrivel.doweing.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNSquareFrameLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Shared with the caller, not copied. The positions given to the listener and to the loaders
     * index into this list.
     */
    private ArrayList<GalleryItem> items;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private ResponsiveScaler scaler;
    private ItemListener listener;
    /**
     * Chooses between linear and grid audio rows. Only the constructor sets it, so the holder
     * class created for audio always matches the cast used when binding.
     */
    private GalleryFragment.LayoutType layoutMode;

    /**
     * Each photo bind appends its holder here, and each video bind appends to videoHolders, so
     * cancelThumbnailLoads can reach every preview image a thumbnail load was aimed at.
     */
    private ArrayList<MediaHolder> photoHolders = new ArrayList<>();
    private ArrayList<MediaHolder> videoHolders = new ArrayList<>();

    public GalleryAdapter(ArrayList<GalleryItem> items, ResponsiveScaler scaler, GalleryFragment.LayoutType layoutMode) {
        this.items = items;
        this.scaler = scaler;
        this.layoutMode = layoutMode;
    }

    /**
     * Returns the entry at adapter position i; ArrayList.get throws IndexOutOfBoundsException
     * outside 0 to getItemCount() - 1.
     */
    public GalleryItem getItem(int i) {
        return this.items.get(i);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Calls cancelDisplay on the preview image of each holder recorded by photo and video binds.
     * Audio and camera holders are never recorded, and the lists are not cleared here.
     */
    public void cancelThumbnailLoads() {
        for (MediaHolder holder : photoHolders) {
            imageLoader.cancelDisplay(holder.previewImage);
        }

        for (MediaHolder holder : videoHolders) {
            imageLoader.cancelDisplay(holder.previewImage);
        }
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    /**
     * Returns the type's ordinal, for example 4 for TYPE_PHOTO, which onCreateViewHolder maps back
     * to the enum.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    /**
     * Holders are recycled within their own view type. Each branch therefore resets the
     * visibilities, images and overlays it shows instead of relying on whatever a previous bind
     * left.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        GalleryItem item = items.get(position);

        switch (item.type) {
            case TYPE_PHOTO: {
                MediaHolder mediaHolder = (MediaHolder) holder;
                // Recorded for cancelThumbnailLoads; the same holder is appended again on every
                // bind.
                photoHolders.add(mediaHolder);

                CachedFile fileObj;

                mediaHolder.previewImage.setVisibility(View.VISIBLE);
                mediaHolder.playButton.setVisibility(View.GONE);
                mediaHolder.durationText.setVisibility(View.GONE);
                mediaHolder.nameText.setVisibility(View.GONE);
                mediaHolder.previewImage.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1));

                fileObj = item.file;
                // A null file, or one that is not a Picture, counts as missing without touching
                // the disk. instanceof is false for null, and && then skips getLocalFile().
                item.missingFile = !(fileObj instanceof Picture && fileObj.getLocalFile().exists());

                if (!item.missingFile) {
                    mediaHolder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // When displayFile returns false, the recycled view would keep the previous
                    // row's bitmap, so it is cleared.
                    if (!imageLoader.displayFile(fileObj, mediaHolder.previewImage)) {
                        mediaHolder.previewImage.setImageBitmap(null);
                    }
                } else {
                    // CENTER keeps the error icon at its own size instead of cropping it to the
                    // tile.
                    mediaHolder.previewImage.setScaleType(ImageView.ScaleType.CENTER);
                    mediaHolder.previewImage.setImageResource(R.drawable.icon_image_error);
                }

                // Selected wins over disabled: a selected item shows the check and the
                // dw_gray1_op50 overlay, a disabled one only the disable mask, and any other item
                // hides both.
                if (item.selected) {
                    mediaHolder.selectButton.setVisibility(View.VISIBLE);
                    mediaHolder.alphaOverlay.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                    mediaHolder.alphaOverlay.setVisibility(View.VISIBLE);
                } else if (item.disabled) {
                    mediaHolder.selectButton.setVisibility(View.GONE);
                    mediaHolder.alphaOverlay.setBackgroundColor((context.getResources().getColor(R.color.dw_mask_media_disable)));
                    mediaHolder.alphaOverlay.setVisibility(View.VISIBLE);
                } else {
                    mediaHolder.selectButton.setVisibility(View.GONE);
                    mediaHolder.alphaOverlay.setVisibility(View.GONE);
                }
                break;
            }

            case TYPE_VIDEO: {
                MediaHolder mediaHolder = (MediaHolder) holder;
                // Recorded for cancelThumbnailLoads, like photo holders.
                videoHolders.add(mediaHolder);

                CachedFile fileObj;

                mediaHolder.previewImage.setVisibility(View.VISIBLE);
                mediaHolder.playButton.setVisibility(View.GONE);
                // Shown here, then hidden again below when the file is missing or no duration is
                // stored yet.
                mediaHolder.durationText.setVisibility(View.VISIBLE);
                mediaHolder.nameText.setVisibility(View.GONE);
                mediaHolder.previewImage.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1));

                fileObj = item.file;
                // Same missing-file test as for photos, but the file must be a VideoItem.
                item.missingFile = !(fileObj instanceof VideoItem && fileObj.getLocalFile().exists());

                if (!item.missingFile) {
                    mediaHolder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (!imageLoader.displayFile(fileObj, mediaHolder.previewImage)) {
                        mediaHolder.previewImage.setImageBitmap(null);
                    }

                    // getCategoryId returns the duration that VideoDurationLoader stores through
                    // setCategoryId; null means it has not been read yet.
                    Integer range = ((VideoItem) fileObj).getCategoryId();
                    if (range != null) {
                        mediaHolder.durationText.setText(TimeFormatter.formatDuration(range));
                        mediaHolder.durationText.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The text stays hidden until the loader's notifier rebinds the row. Every
                        // bind of a video with no stored duration starts another loader, and each
                        // loader captures the current position.
                        mediaHolder.durationText.setVisibility(View.GONE);
                        new RealmWorkerThread(new VideoDurationLoader(this, fileObj, context, position)).start();
                    }
                }
                else {
                    // No loader starts for a missing file, and the duration text is hidden.
                    mediaHolder.previewImage.setScaleType(ImageView.ScaleType.CENTER);
                    mediaHolder.previewImage.setImageResource(R.drawable.icon_image_error);
                    mediaHolder.durationText.setVisibility(View.GONE);
                }

                // Same selected, disabled and plain overlay rules as for photos.
                if (item.selected) {
                    mediaHolder.selectButton.setVisibility(View.VISIBLE);
                    mediaHolder.alphaOverlay.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                    mediaHolder.alphaOverlay.setVisibility(View.VISIBLE);
                } else if (item.disabled) {
                    mediaHolder.selectButton.setVisibility(View.GONE);
                    mediaHolder.alphaOverlay.setBackgroundColor((context.getResources().getColor(R.color.dw_mask_media_disable)));
                    mediaHolder.alphaOverlay.setVisibility(View.VISIBLE);
                } else {
                    mediaHolder.selectButton.setVisibility(View.GONE);
                    mediaHolder.alphaOverlay.setVisibility(View.GONE);
                }
                break;
            }

            case TYPE_LOCAL_CAMERA_PHOTO:
            case TYPE_LOCAL_CAMERA_VIDEO:
            case TYPE_REMOTE_CAMERA_PHOTO:
            case TYPE_REMOTE_CAMERA_VIDEO: {
                // Camera tiles never read item.file or the selected flag; they only set an icon
                // and the disable mask.
                CameraHolder cameraHolder = (CameraHolder) holder;

                switch (item.type) {
                    case TYPE_LOCAL_CAMERA_PHOTO:
                        cameraHolder.cameraImage.setImageResource(R.drawable.icon_img_cam_photo_2);
                        break;

                    case TYPE_REMOTE_CAMERA_PHOTO:
                        cameraHolder.cameraImage.setImageResource(R.drawable.icon_img_dashcam_chat_extra_white);
                        break;

                    // Covers TYPE_LOCAL_CAMERA_VIDEO and TYPE_REMOTE_CAMERA_VIDEO, which share the
                    // video icon.
                    default:
                        cameraHolder.cameraImage.setImageResource(R.drawable.icon_album_video_white);
                        break;
                }

                if (item.disabled) {
                    cameraHolder.alphaOverlay.setBackgroundColor(context.getResources().getColor(R.color.dw_mask_media_disable));
                    cameraHolder.alphaOverlay.setVisibility(View.VISIBLE);
                }
                else {
                    cameraHolder.alphaOverlay.setVisibility(View.GONE);
                }
                break;
            }

            case TYPE_AUDIO: {
                CachedFile fileObj = item.file;
                // Computed before the layout split, so linear and grid audio rows set missingFile
                // the same way.
                item.missingFile = !(fileObj instanceof AudioItem && fileObj.getLocalFile().exists());

                // Must match the choice onCreateViewHolder made for TYPE_AUDIO, or the cast below
                // throws ClassCastException.
                if (layoutMode == GalleryFragment.LayoutType.LINEAR) {
                    LinearAudioHolder audioHolder = (LinearAudioHolder) holder;

                    if (!item.missingFile) {
                        audioHolder.nameText.setText(fileObj.getFileName());
                        String size = CommonUtils.formatSize(fileObj.getLocalFile().length());
                        // An empty string from formatSize is replaced, so the info line never ends
                        // with a bare separator.
                        if (size.equals("")) size = "0 KB";

                        // The info line shows the duration, then the size, joined by the
                        // full-width full stop U+FF0E. With no stored range, formatDuration(0L)
                        // fills the slot until AudioDurationLoader stores the range and the row is
                        // rebound.
                        Integer range = ((AudioItem) fileObj).getRange();
                        if (range != null)
                            audioHolder.infoText.setText(String.format("%s\uff0e%s", TimeFormatter.formatDuration(range), size));
                        else {
                            audioHolder.infoText.setText(String.format("%s\uff0e%s", TimeFormatter.formatDuration(0L), size));
                            new RealmWorkerThread(new AudioDurationLoader(this, fileObj, context, position)).start();
                        }
                    } else {
                        // A missing file shows the literal name unknown and an empty info line.
                        audioHolder.nameText.setText("unknown");
                        audioHolder.infoText.setText("");
                    }

                    if (item.selected) {
                        audioHolder.selectButton.setVisibility(View.VISIBLE);
                        audioHolder.alphaOverlay.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                        audioHolder.alphaOverlay.setVisibility(View.VISIBLE);
                    } else if (item.disabled) {
                        audioHolder.selectButton.setVisibility(View.GONE);
                        audioHolder.alphaOverlay.setBackgroundColor((context.getResources().getColor(R.color.dw_mask_media_disable)));
                        audioHolder.alphaOverlay.setVisibility(View.VISIBLE);
                    } else {
                        audioHolder.selectButton.setVisibility(View.GONE);
                        audioHolder.alphaOverlay.setVisibility(View.GONE);
                    }

                    // The stop icon replaces the play icon while item.playing is true.
                    audioHolder.playButton.setImageResource(!item.playing ? R.drawable.ic_basic_play_normal : R.drawable.ic_basic_media_stop_normal);
                } else {
                    MediaHolder mediaHolder = (MediaHolder) holder;

                    // Grid audio tiles hide the preview and show the play button and file name
                    // instead. Their holders are only bound as audio, so the mainLayout background
                    // set here never reaches photo or video tiles.
                    mediaHolder.previewImage.setVisibility(View.GONE);
                    mediaHolder.playButton.setVisibility(View.VISIBLE);
                    mediaHolder.durationText.setVisibility(View.GONE);
                    mediaHolder.nameText.setVisibility(View.VISIBLE);
                    mediaHolder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dw_gray7_50));

                    // Grid tiles show no duration, so no loader starts here.
                    if (!item.missingFile) {
                        mediaHolder.nameText.setText(fileObj.getFileName());
                    } else {
                        mediaHolder.nameText.setText("unknown");
                    }

                    if (item.selected) {
                        mediaHolder.selectButton.setVisibility(View.VISIBLE);
                        mediaHolder.alphaOverlay.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                        mediaHolder.alphaOverlay.setVisibility(View.VISIBLE);
                    } else if (item.disabled) {
                        mediaHolder.selectButton.setVisibility(View.GONE);
                        mediaHolder.alphaOverlay.setBackgroundColor((context.getResources().getColor(R.color.dw_mask_media_disable)));
                        mediaHolder.alphaOverlay.setVisibility(View.VISIBLE);
                    } else {
                        mediaHolder.selectButton.setVisibility(View.GONE);
                        mediaHolder.alphaOverlay.setVisibility(View.GONE);
                    }

                    // In the grid, the idle icon is the audio-file icon rather than the play icon
                    // used in linear rows.
                    mediaHolder.playButton.setImageResource(!item.playing ? R.drawable.ic_gen_audio_file_normal : R.drawable.ic_basic_media_stop_normal);
                }
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reverses getItemViewType, so viewType must be an ordinal that method returned.
        GalleryItem.GalleryItemType galleryItemType = GalleryItem.GalleryItemType.values()[viewType];

        switch (galleryItemType) {
            case TYPE_PHOTO:
            case TYPE_VIDEO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_media_grid_item, parent, false);
                // Each inflated row goes through scaler.scaleTree before its holder looks up the
                // child views.
                scaler.scaleTree(view);
                return new MediaHolder(view);
            }

            case TYPE_LOCAL_CAMERA_PHOTO:
            case TYPE_LOCAL_CAMERA_VIDEO:
            case TYPE_REMOTE_CAMERA_PHOTO:
            case TYPE_REMOTE_CAMERA_VIDEO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_camera_grid_item, parent, false);
                scaler.scaleTree(view);
                return new CameraHolder(view);
            }

            // Linear rows use their own layout and holder; grid audio reuses the photo and video
            // tile layout with MediaHolder.
            case TYPE_AUDIO: {
                if (layoutMode == GalleryFragment.LayoutType.LINEAR) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_media_linear_item, parent, false);
                    scaler.scaleTree(view);
                    return new LinearAudioHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_media_grid_item, parent, false);
                    scaler.scaleTree(view);
                    return new MediaHolder(view);
                }
            }
        }

        // Every current GalleryItemType has a case above, so this line is reached only by a type
        // added without one.
        return null;
    }

    /**
     * Square tile holder for photos, videos and grid audio. The constructor looks up the children
     * by id and registers this holder for clicks on the tile and the play button, and for long
     * clicks on the tile.
     */
    private class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        FNSquareFrameLayout mainLayout;
        ImageView previewImage;
        ImageView playButton;
        TextView durationText;
        TextView nameText;
        View alphaOverlay;
        ImageView selectButton;

        MediaHolder(View itemView) {
            super(itemView);
            mainLayout = (FNSquareFrameLayout) itemView.findViewById(R.id.main_layout);
            previewImage = (ImageView) itemView.findViewById(R.id.iv_preview);
            playButton = (ImageView) itemView.findViewById(R.id.iv_play);
            durationText = (TextView) itemView.findViewById(R.id.tv_duration);
            nameText = (TextView) itemView.findViewById(R.id.tv_file_name);
            alphaOverlay = itemView.findViewById(R.id.alpha);
            selectButton = (ImageView) itemView.findViewById(R.id.iv_select);

            mainLayout.setOnClickListener(this);
            mainLayout.setOnLongClickListener(this);
            playButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, clicks are dropped. Otherwise the clicked view decides between
            // an item click and a play click.
            if (listener != null) {
                if (view.equals(mainLayout)) {
                    listener.onItemClick(view, getAdapterPosition());
                }
                else if (view.equals(playButton)) {
                    listener.onPlayClick(view, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Only photo and video tiles report long clicks. For other types, such as grid audio,
            // it returns false and leaves the event unconsumed.
            GalleryItem.GalleryItemType galleryItemType = items.get(getAdapterPosition()).type;
            if (galleryItemType != GalleryItem.GalleryItemType.TYPE_PHOTO && galleryItemType != GalleryItem.GalleryItemType.TYPE_VIDEO)
                return false;

            if (listener != null) {
                listener.onItemLongClick(view, getAdapterPosition());
            }

            return true;
        }
    }

    /**
     * Row holder for TYPE_AUDIO in LINEAR mode, wired like MediaHolder for clicks and long clicks.
     */
    private class LinearAudioHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        FrameLayout mainLayout;
        ImageView playButton;
        TextView nameText;
        TextView infoText;
        View alphaOverlay;
        ImageView selectButton;

        LinearAudioHolder(View itemView) {
            super(itemView);
            mainLayout = (FrameLayout) itemView.findViewById(R.id.main_layout);
            playButton = (ImageView) itemView.findViewById(R.id.iv_play);
            nameText = (TextView) itemView.findViewById(R.id.tv_file_name);
            infoText = (TextView) itemView.findViewById(R.id.tv_file_info);
            alphaOverlay = itemView.findViewById(R.id.alpha);
            selectButton = (ImageView) itemView.findViewById(R.id.iv_select);

            mainLayout.setOnClickListener(this);
            mainLayout.setOnLongClickListener(this);
            playButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                if (view.equals(mainLayout)) {
                    listener.onItemClick(view, getAdapterPosition());
                }
                else if (view.equals(playButton)) {
                    listener.onPlayClick(view, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // As in MediaHolder, only photo and video entries report long clicks; other types
            // return false.
            GalleryItem.GalleryItemType galleryItemType = items.get(getAdapterPosition()).type;
            if (galleryItemType != GalleryItem.GalleryItemType.TYPE_PHOTO && galleryItemType != GalleryItem.GalleryItemType.TYPE_VIDEO)
                return false;

            if (listener != null) {
                listener.onItemLongClick(view, getAdapterPosition());
            }

            return true;
        }
    }

    /**
     * Holder for the four camera tile types. Only the tile is clickable, and there is no
     * long-click handling.
     */
    private class CameraHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FNSquareFrameLayout mainLayout;
        ImageView cameraImage;
        View alphaOverlay;

        CameraHolder(View itemView) {
            super(itemView);
            mainLayout = (FNSquareFrameLayout) itemView.findViewById(R.id.main_layout);
            itemView.findViewById(R.id.camera);
            cameraImage = (ImageView) itemView.findViewById(R.id.iv_camera);
            alphaOverlay = itemView.findViewById(R.id.alpha);

            mainLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the tile's position as an item click; nothing happens while no listener is
            // set.
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Each callback receives the clicked view and the holder's adapter position at the time of the
     * click.
     */
    public interface ItemListener {
        void onItemClick(View view, int i);
        void onItemLongClick(View view, int i);
        void onPlayClick(View view, int i);
    }
}
