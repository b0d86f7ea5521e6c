/*
 * ViewPager adapter that builds one page per media item. A video gets a player wired to
 * PagePlayerListener; a photo gets either a local image decoded off-thread or a thumbnail while
 * the remote file is fetched; any other item gets only a thumbnail. Each page's views live in a
 * PageHolder stored as the page view's tag, and the public methods find pages through that tag
 * among the pager's attached children. These methods do nothing until setViewPager is called. A
 * photo's cached flag pairs the remote deleteFileWithOptions call made for the current page with a
 * deleteFile call when that page is left, destroyed or paused.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraView;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.util.SwipeDetector;
import com.zenlavik.fnmulticam.vrimageview.FNVRImageView;
import com.zenlavik.fnmulticam.widget.FNProgressBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.util.ArrayList;

import app.device.net.ViewScaler;
import app.transfer.TransferStatus;
import app.pose.MotionInput;

/**
 * Adapter for preview ViewPager
 */
public class PreviewPagerAdapter extends PagerAdapter {

    /**
     * Callbacks to the owner; every call site checks for a null listener, so setting one is
     * optional.
     */
    public interface PreviewListener {
        void onStop();

        void onPlayEnd();

        void onVideoTap();

        void onPhotoTap();

        void onPlayStart();

        void onPlayPause();

        void onPlayResume();

        void onError();

        void onScaleTap();

        void onPlayProgress(FileInfo item, long progress);
    }

    /**
     * Holds the caller's list itself, not a copy; getCount reads its size.
     */
    private ArrayList<MediaItem> items;
    Activity activity;

    /**
     * Set through setViewPager; until then it is null, and every method that walks the pager
     * returns early.
     */
    PreviewListener listener;
    FNViewPager viewPager;

    /**
     * When true, the photo touch handler never re-enables page swiping; set by setScrollLocked.
     */
    private boolean scrollLocked = false;
    /**
     * Applied to each newly built page and pushed to existing pages by setFullScreen.
     */
    private boolean fullScreen = false;

    /**
     * May be null; each use in this adapter and in PagePlayerListener is guarded by a null check.
     */
    CameraDevice remote;
    /**
     * Used only to scale each inflated page's view tree in instantiateItem.
     */
    private ViewScaler imageCache;
    /**
     * Replaced on each ACTION_DOWN on a photo and fed the following moves so swipe direction can
     * be read.
     */
    private SwipeDetector gestureTracker;
    /**
     * Shared FileManager instance, used by onPageChanged and PagePlayerListener.isRestartPending.
     */
    FileManager mediaManager;

    public PreviewPagerAdapter(Activity activity, ArrayList<MediaItem> items, CameraDevice device) {
        imageCache = new ViewScaler(activity, 1080, 1920, 0);

        mediaManager = FileManager.getInstance();

        this.activity = activity;
        this.items = items;
        remote = device;
    }

    /**
     * Sends a tap to the listener. For a video it calls onPlayResume when the controller is
     * visible and the player is stopped or shows its sub-seek bar, and onPlayPause otherwise. For
     * a photo it calls onPlayResume when its controller is shown, and onPlayPause otherwise. Other
     * item types, or a null listener, do nothing.
     */
    void togglePlayback(final PageHolder page) {

        if (page.item.type == FileInfo.FileType.TYPE_VIDEO) {
            if (page.videoView.isControllerVisible()
                    && (page.videoView.isStopped() || page.videoView.isSubSeekVisible())) {
                if (listener == null)
                    return;

                listener.onPlayResume();
                return;
            } else if (listener == null)
                return;

            listener.onPlayPause();
        } else if (page.item.type == FileInfo.FileType.TYPE_PHOTO) {
            if (page.photoView.isControllerShown()) {
                if (listener == null)
                    return;
                listener.onPlayResume();
                return;
            } else if (listener == null)
                return;

            listener.onPlayPause();
        }
    }

    /**
     * Shows or hides the loading bar only while the page's video view is shown; a null page is
     * ignored.
     */
    void updateLoading(PageHolder page, boolean loading) {
        if (page == null)
            return;
        if (loading) {
            if (page.videoView != null && page.videoView.isShown()) {
                page.loadingBar.show();
            }
        } else if (page.videoView.isShown()) {
            page.loadingBar.hide();
        }
    }

    /**
     * Makes sure the player is of the IJK type, passing the RTSP transport from the remote
     * camera's status view when one exists. A player already of that type is not re-initialised,
     * so the repeated calls after stop or error leave it as it is.
     */
    void configurePlayer(FileInfo item, FNPlayerView player) {
        String rtspTransport = null;

        if (remote != null) {
            RemoteCameraView remoteView = (RemoteCameraView) remote.createStatusView();
            if (remoteView != null) {
                rtspTransport = remoteView.getRtspTransport();
            }
        }

        if (player.getPlayerType() != FNPlayerView.PlayerType.PLAYER_IJK)
            player.initPlayer(FNPlayerView.PlayerType.PLAYER_IJK, rtspTransport);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Each page is keyed by its root view, which instantiateItem returns.
     */
    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    /**
     * POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages; onPageChanged
     * uses this to reset a photo whose settings changed.
     */
    @Override
    public int getItemPosition(Object o) {
        return POSITION_NONE;
    }

    /**
     * Builds a page: inflates the layout, fills a PageHolder, wires it up by item type, tags the
     * view with the holder and adds the view to the container.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final PageHolder page = new PageHolder();
        final FileInfo item = items.get(position).media;

        // Inflated without a parent; the view is attached only by the addView call at the end.
        View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_previewitem, null);

        imageCache.scaleViewTree(view);

        page.photoView = view.findViewById(IdRes.img_preview);
        page.thumbView = view.findViewById(IdRes.img_thumb);
        page.videoView = view.findViewById(IdRes.pv);
        page.loadingBar = view.findViewById(IdRes.pb_loading);

        page.position = position;
        page.item = item;

        // One shared click handler, so a tap on any of this page's views reaches togglePlayback.
        View.OnClickListener tap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(page);
            }
        };

        if (item.type == FileInfo.FileType.TYPE_VIDEO) {
            // Video item
            page.thumbView.setVisibility(View.GONE);
            page.photoView.setVisibility(View.GONE);

            // The player is configured and given its listener before the thumbnail is set. Without
            // a thumb file a default drawable is shown until refreshThumbnail replaces it.
            configurePlayer(item, page.videoView);
            page.videoView.setOnPlayerListener(new PagePlayerListener(this, page, item));

            if (item.getThumbDir().exists()) {
                page.videoView.getThumbImage().setImageBitmap(BitmapUtil.decodeBitmapFile(item.getThumbDir().getAbsolutePath()));
            } else {
                page.videoView.getThumbImage().setImageResource(DrawableIds.mc_file_default_video);
            }
            page.videoView.getThumbImage().setOnClickListener(tap);
            page.videoView.setOnClickListener(tap);
            page.videoView.setOnScaleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onScaleTap();
                    }
                }
            });
            // New pages take the adapter-wide full-screen state and start with the controller
            // shown.
            page.videoView.setFullScreen(fullScreen);
            page.videoView.setControllerShown(true);
            page.videoView.setVisibility(View.VISIBLE);
        } else if (item.type == FileInfo.FileType.TYPE_PHOTO) {
            // Photo item
            page.videoView.setVisibility(View.GONE);

            page.photoView.setScalable(true);

            page.photoView.setOnClickListener(tap);
            page.photoView.setOnScaleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onScaleTap();
                    }
                }
            });
            page.photoView.setFullScreen(fullScreen);
            page.photoView.setControllerShown(true);

            // Decides when the pager may swipe away from a photo. Every branch returns false, so
            // the photo view itself still receives each event.
            page.photoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    FNVRImageView image = (FNVRImageView) v;

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A press locks swiping and starts a fresh SwipeDetector for this
                            // gesture.
                            gestureTracker = new SwipeDetector(v.getContext());
                            gestureTracker.handleTouchEvent(motionEvent);
                            viewPager.setCanSelect(false);
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            gestureTracker.handleTouchEvent(motionEvent);

                            // Once the image reports itself touch-ready, the parent is asked not
                            // to intercept, and swiping stays locked from the press.
                            if (image.isTouchReady()) {
                                image.requestDisallowInterceptTouchEvent(true);
                                return false;
                            }

                            // Swiping is unlocked only at an edge: a left swipe once the image's
                            // right edge is within the view width, or a right swipe once its left
                            // edge is at 0 or beyond. Example: with view width 1080, a right edge
                            // of 1080 and a left swipe unlock, while a right edge of 1300 keeps
                            // the drag inside the image.
                            if (gestureTracker.isSwipingLeft() && image.getImgRight() <= image.getWidth() ||
                                    gestureTracker.isSwipingRight() && image.getImgLeft() >= 0) {

                                // While scroll is locked, reaching an edge does not unlock
                                // swiping.
                                if (scrollLocked) {
                                    return false;
                                }

                                viewPager.setCanSelect(true);
                                return false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // A release re-enables swiping unless scroll is locked.
                            if (scrollLocked) {
                                return false;
                            }
                            viewPager.setCanSelect(true);
                            break;
                    }

                    return false;
                }
            });

            // Image-change events are reported to the owner as onPhotoTap.
            page.photoView.setOnVRImageListener(new FNVRImageView.OnVRImageListener() {
                @Override
                public void onVRImageChanged() {
                    if (listener != null) {
                        listener.onPhotoTap();
                    }
                }
            });

            // A photo already on disk is decoded at screen size on a background thread, and
            // ThumbUpdater shows it on the main thread.
            if (item.getFile().exists()) {
                // Load local photo
                page.thumbView.setVisibility(View.GONE);
                page.photoView.setVisibility(View.VISIBLE);

                Thread th = new Thread(new ThumbLoader(this, item, page));
                th.start();
            } else {
                // Without the file, the thumbnail or a default drawable is shown until
                // onDownloadUpdate reports DOWNLOADED.
                page.photoView.setVisibility(View.GONE);

                if (item.getThumbDir().exists()) {
                    page.thumbView.setImageBitmap(BitmapUtil.decodeBitmapFile(item.getThumbDir().getAbsolutePath()));
                } else {
                    page.thumbView.setImageResource(DrawableIds.mc_file_default_photo);
                }

                page.thumbView.setOnClickListener(tap);
                page.thumbView.setVisibility(View.VISIBLE);

                // Only the currently selected page sends the remote request. It marks the item
                // cached so the request is not sent twice, and so that leaving the page sends the
                // matching deleteFile. Pages built off-screen wait for onPageChanged.
                if (!item.cached && !item.getFile().exists()) {
                    if (viewPager != null && viewPager.getCurrentItem() == position) {
                        item.cached = true;

                        if (remote != null) {
                            remote.deleteFileWithOptions(item, true, -1, true);
                        }
                    }
                }
            }
        } else {
            // Folder or other item
            page.photoView.setVisibility(View.GONE);

            if (item.getThumbDir().exists()) {
                page.thumbView.setImageBitmap(BitmapUtil.decodeBitmapFile(item.getThumbDir().getAbsolutePath()));
            } else {
                // A folder gets a default drawable; any other type without a thumb file gets a
                // transparent colour resource.
                page.thumbView.setImageResource(item.type == FileInfo.FileType.TYPE_FOLDER ? DrawableIds.mc_file_defalut_folder : ColorIds.transparent);
            }

            page.thumbView.setOnClickListener(tap);
            page.thumbView.setVisibility(View.VISIBLE);
        }

        // Every method that walks the pager finds this page's holder through this tag.
        view.setTag(page);
        container.addView(view);

        return view;
    }

    /**
     * Stops a running video, and for a cached remote photo clears the flag and sends deleteFile,
     * before removing the view.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        PageHolder page = (PageHolder) view.getTag();

        if (page != null && page.item != null) {
            if (page.item.type == FileInfo.FileType.TYPE_VIDEO) {
                if (!page.videoView.isStopped()) {
                    page.videoView.stopPlayer();
                }
            }

            if (remote != null) {
                if (page.item.type == FileInfo.FileType.TYPE_PHOTO && page.item.cached) {
                    page.item.cached = false;
                    remote.deleteFile(page.item, false);
                }
            }
        }

        container.removeView(view);
    }

    public void setListener(PreviewListener l) {
        listener = l;
    }

    /**
     * For a photo the thumbnail view is also made visible; nothing changes until the thumb file
     * exists.
     */
    public void refreshThumbnail(FileInfo item) {
        if (viewPager == null)
            return;

        // Only pages attached to the pager are visited; pages built later read the thumb file in
        // instantiateItem.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.item != null && h.item.equals(item)) {
                if (item.getThumbDir().exists()) {
                    if (h.item.type == FileInfo.FileType.TYPE_VIDEO)
                        h.videoView.getThumbImage().setImageBitmap(BitmapUtil.decodeBitmapFile(item.getThumbDir().getAbsolutePath()));
                    else if (h.item.type == FileInfo.FileType.TYPE_PHOTO) {
                        h.thumbView.setImageBitmap(BitmapUtil.decodeBitmapFile(item.getThumbDir().getAbsolutePath()));
                        h.thumbView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Acts only on DOWNLOADED. A stopped video is configured again, and a photo whose file now
     * exists swaps its thumbnail for the photo view, which DownloadedThumbLoader decodes
     * off-thread.
     */
    public void onDownloadUpdate(FileInfo item, long progress, long size, TransferStatus status) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.item != null && h.item.equals(item)) {
                if (item.type == FileInfo.FileType.TYPE_VIDEO) {
                    if (h.videoView.isStopped() && status == TransferStatus.DOWNLOADED) {
                        configurePlayer(h.item, h.videoView);
                    }
                } else if (item.type == FileInfo.FileType.TYPE_PHOTO) {
                    if (status == TransferStatus.DOWNLOADED && item.getFile().exists()) {
                        h.thumbView.setVisibility(View.GONE);
                        h.photoView.setVisibility(View.VISIBLE);

                        Thread th = new Thread(new DownloadedThumbLoader(this, item, h));
                        th.start();
                    }
                }
            }
        }
    }

    public void setViewPager(FNViewPager pager) {
        viewPager = pager;
    }

    /**
     * The flag is stored before the pager check, so pages built later get it even when no pager is
     * set yet.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();
            if (h != null && h.item != null && h.item.type == FileInfo.FileType.TYPE_VIDEO) {
                h.videoView.setFullScreen(fullScreen);
            } else if (h != null && h.item != null && h.item.type == FileInfo.FileType.TYPE_PHOTO) {
                h.photoView.setFullScreen(fullScreen);
            }
        }
    }

    /**
     * Shows or hides the controllers on attached video and photo pages; other item types are
     * skipped.
     */
    public void setControllersShown(boolean shown) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();
            if (h != null && h.item != null && h.item.type == FileInfo.FileType.TYPE_VIDEO) {
                if (shown) {
                    h.videoView.setControllerShown(true);
                } else {
                    h.videoView.setControllerShown(false);
                }
            } else if (h != null && h.item != null && h.item.type == FileInfo.FileType.TYPE_PHOTO) {
                if (shown) {
                    h.photoView.setControllerShown(true);
                } else {
                    h.photoView.setControllerShown(false);
                }
            }
        }
    }

    /**
     * With no pager, neither the pager nor the stored lock flag changes.
     */
    public void setScrollLocked(boolean locked) {
        if (viewPager == null)
            return;
        viewPager.setCanSelect(!locked);
        scrollLocked = locked;
    }

    /**
     * True only if the attached page at that position has a playing video; a position with no
     * attached page gives false.
     */
    public boolean isPlayerReady(int position) {
        if (viewPager == null)
            return false;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.position == position) {
                return h.videoView != null && h.videoView.isPlaying();
            }
        }

        return false;
    }

    /**
     * Called when the selection moves. For the selected page, when there is a remote device, it
     * adds a video or photo that needs a thumbnail to the file manager if nothing is playing,
     * otherwise queues it for deletion if deletable, and then requests a missing, uncached photo.
     * Every other attached page stops its video, resets photo zoom, rebuilds the pages if photo
     * settings changed and releases a cached remote photo.
     */
    public void onPageChanged(int position) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.item != null) {
                if (h.position == position) {
                    if (remote != null) {
                        if ((h.item.type == FileInfo.FileType.TYPE_VIDEO
                                || h.item.type == FileInfo.FileType.TYPE_PHOTO)) {
                            if (h.item.needsThumb() && !isAnyPlaying()) {
                                mediaManager.addItem(remote, h.item, true, -2);
                            } else if (h.item.isDeletable()) {
                                mediaManager.enqueueDelete(h.item, true);
                            }
                        }

                        if (h.item.type == FileInfo.FileType.TYPE_PHOTO && !h.item.cached && !h.item.getFile().exists()) {
                            h.item.cached = true;
                            remote.deleteFileWithOptions(h.item, true, -1, true);
                        }
                    }
                } else {
                    if (h.item.type == FileInfo.FileType.TYPE_VIDEO) {
                        if (!h.videoView.isStopped()) {
                            h.videoView.stop();
                        }
                    }

                    if (h.item.type == FileInfo.FileType.TYPE_PHOTO) {
                        if (h.photoView.isScaled()) {
                            h.photoView.resetScale();
                        }

                        if (h.photoView.hasSettingsChanged()) {
                            // Combined with POSITION_NONE, this rebuilds every page, so the
                            // changed photo starts fresh.
                            notifyDataSetChanged();
                        }

                        if (remote != null) {
                            if (h.item.cached) {
                                h.item.cached = false;
                                remote.deleteFile(h.item, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if at least one video was stopped; cached remote photos are released along the
     * way.
     */
    public boolean pauseAll() {
        boolean paused = false;

        if (viewPager == null)
            return paused;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.item != null) {
                if (h.item.type == FileInfo.FileType.TYPE_VIDEO) {
                    if (!h.videoView.isStopped()) {
                        h.videoView.stop();
                        paused = true;
                    }
                } else if (remote != null) {
                    if (h.item.type == FileInfo.FileType.TYPE_PHOTO) {
                        if (h.item.cached) {
                            h.item.cached = false;
                            remote.deleteFile(h.item, false);
                        }
                    }
                }
            }
        }

        return paused;
    }

    /**
     * On attached pages, the mode goes to videos as VR mode and to photos as touch control.
     */
    public void setDisplayMode(int mode) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.item != null) {
                if (h.item.type == FileInfo.FileType.TYPE_VIDEO) {
                    if (h != null && h.videoView != null) {
                        h.videoView.setVrMode(mode);
                    }
                } else if (h.item.type == FileInfo.FileType.TYPE_PHOTO) {
                    if (h != null && h.photoView != null) {
                        h.photoView.setTouchControl(mode);
                    }
                }
            }
        }
    }

    /**
     * Returns the negation of the pager's can-select flag, or true when no pager is set.
     */
    public boolean isSwipeEnabled() {
        if (viewPager != null) {
            return !viewPager.isCanSelect();
        }

        return true;
    }

    /**
     * Reapplies VR settings on attached video and photo pages and gives each photo a new tap
     * callback routed to togglePlayback; no player is stopped here.
     */
    public void stopAll() {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            final PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.item != null) {
                if (h.item.type == FileInfo.FileType.TYPE_VIDEO) {
                    if (h != null && h.videoView != null) {
                        h.videoView.applyVrSettings();
                    }
                } else if (h.item.type == FileInfo.FileType.TYPE_PHOTO) {
                    if (h != null && h.photoView != null) {
                        h.photoView.applyVRSettings();

                        h.photoView.setVRCallback(new MotionInput.PlayerEvent() {
                            @Override
                            public void onMotionEvent(MotionEvent motionEvent) {
                                togglePlayback(h);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * True if any attached page's video is busy or restarting; onPageChanged uses it to hold back
     * thumbnail requests during playback.
     */
    public boolean isAnyPlaying() {
        if (viewPager == null)
            return false;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            final PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null) {
                if (h.videoView != null && (h.videoView.isBusy() || h.videoView.restarting)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stops every attached video that is not already stopped; unlike pauseAll, it leaves photos
     * alone and returns nothing.
     */
    public void pauseVideos() {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            final PageHolder h = (PageHolder) viewPager.getChildAt(i).getTag();

            if (h != null && h.item != null) {
                if (h.item.type == FileInfo.FileType.TYPE_VIDEO) {
                    if (!h.videoView.isStopped()) {
                        h.videoView.stop();
                    }
                }
            }
        }
    }

    /**
     * Holds a page's view references, its item and its position, and is stored as the page view's
     * tag; only this adapter can create one, through the private constructor.
     */
    class PageHolder {
        public ImageView thumbView;
        public FNVRImageView photoView;
        public FNPlayerView videoView;
        public FNProgressBar loadingBar;
        public FileInfo item;

        /**
         * Adapter position at build time; isPlayerReady and onPageChanged match pages by it.
         */
        public int position;

        private PageHolder() {}
    }
}
