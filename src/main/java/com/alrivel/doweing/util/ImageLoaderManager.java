/*
 * Wraps the Universal Image Loader singleton behind an app-wide instance that init must create
 * before getInstance is used. A cached file is turned into a URI, local copy first and remote URL
 * as fallback, and loaded through an ImageTag kept on the view. That tag drops whatever the loader
 * draws into it, so the completion callback or the caller's listener places the bitmap. Plain URLs
 * load with no view, and when a listener is given the result is also written to a JPEG in the app
 * folder.
 */
package com.alrivel.doweing.util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.Picture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageLoaderManager {
    private static final String tag = "e";

    private ImageLoader loader;
    /**
     * Stays null until init runs, and is then shared by every caller.
     */
    private static ImageLoaderManager instance;

    /**
     * Callbacks for cached-file loads; isRemote tells whether the image came from the remote URL
     * rather than the local copy.
     */
    public interface LoadingListener<T1 extends CachedFile, T2 extends View> {
        void onStarted(T1 source, T2 view, boolean isRemote);

        void onLoaded(T1 source, T2 view, Bitmap loadedImage, boolean isRemote);

        void onFailed(T1 source, T2 view, boolean isRemote);

        void onCancelled(T1 source, T2 view, boolean isRemote);
    }

    /**
     * Callbacks for plain URL loads; displayUrlInternal has no view, so it passes null as the view
     * in every call.
     */
    public interface UrlLoadingListener<T extends View> {
        void onStarted(String url, T view);

        void onLoaded(String url, T view, Bitmap loadedImage);

        void onFailed(String url, T view);

        void onCancelled(String url, T view);
    }

    public interface ProgressListener<T1 extends CachedFile, T2 extends View> {
        void onProgress(T1 source, T2 view, int current, int total, boolean isRemote);
    }

    public interface UrlProgressListener<T extends View> {
        void onProgress(String url, T view, int current, int total);
    }

    public ImageLoader getLoader() {
        return loader;
    }

    /**
     * Private so that only init builds it; it initialises the library's global loader with the
     * configuration from createConfig.
     */
    private ImageLoaderManager(Context ctx) {
        loader = ImageLoader.getInstance();
        loader.init(createConfig(ctx));
    }

    /**
     * Locking on the class stops two concurrent first calls from building two instances, and
     * keeping the application context means the singleton holds no activity.
     */
    public static void init(Context ctx) {
        synchronized (ImageLoaderManager.class) {
            if (instance == null) {
                instance = new ImageLoaderManager(ctx.getApplicationContext());
            }
        }
    }

    public static ImageLoaderManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("please called ImgLoaderMgr.init(Context) first");
        }
        return instance;
    }


    /**
     * 停止圖片加載
     */
    public void cancelDisplay(View view) {
        Tracker.start();
        if (view == null) {
            throw new IllegalArgumentException("view == null");
        }

        // Only a view already passed to a display call carries an ImageTag under image_holder; for
        // any other view nothing is cancelled.
        ImageTag tag = (ImageTag) view.getTag(R.id.image_holder);
        if (tag != null) {
            loader.cancelDisplayTask(tag);
        }
    }

    /**
     * Uses a 200 by 200 target size and no listeners, so on success the bitmap is set only when
     * the view is an ImageView.
     */
    public <T1 extends CachedFile, T2 extends View> boolean displayImage(T1 source, T2 view) {
        return displayImage(source, view, null, null);
    }

    public <T1 extends CachedFile, T2 extends View> boolean displayImage(
            T1 source,
            T2 view,
            LoadingListener<T1, T2> loadingListener,
            ProgressListener<T1, T2> progressListener) {
        return displayImageInternal(
                source,
                view,
                new ImageSize(200, 200),
                loadingListener,
                progressListener);
    }

    /**
     * Unlike displayImage, the displayFile overloads pass a null target size and leave the size to
     * the loader.
     */
    public <T extends View> boolean displayFile(
            CachedFile source,
            T view) {
        return displayImageInternal(source, view, null, null, null);
    }

    public <T extends View> boolean displayFile(
            Picture source,
            T view,
            LoadingListener<Picture, T> loadingListener,
            ProgressListener<Picture, T> progressListener) {
        return displayImageInternal(source, view, null, loadingListener, progressListener);
    }

    public <T extends View> boolean displayUrl(
            String url,
            UrlLoadingListener<T> loadingListener,
            UrlProgressListener<T> progressListener) {
        return displayUrlInternal(url, null, loadingListener, progressListener);
    }

    /**
     * Returns true only if the loader reported completion before this call returned; a load that
     * finishes later on a loader thread still leaves the return value false.
     */
    private <T1 extends CachedFile, T2 extends View> boolean displayImageInternal(
            T1 source,
            T2 view,
            ImageSize targetSize,
            LoadingListener<T1, T2> loadingListener,
            ProgressListener<T1, T2> progressListener) {
        Tracker.start();
        if (view == null) {
            throw new IllegalArgumentException("view == null");
        }

        boolean isRemote;
        String targetUrl;

        // A null source hands a null URI to the loader and counts as a local load.
        if (source == null) {
            targetUrl = null;
            isRemote = false;
        } else {
            // The local copy wins whenever the file exists. A missing file falls back to the
            // remote URL, e.g. a missing local file with a URL loads that URL with isRemote true.
            // With neither, onFailed fires at once and the loader is never called.
            if (!source.getLocalFile().exists()) {
                if (source.getRemoteUrl() == null) {
                    if (loadingListener != null) {
                        loadingListener.onFailed(source, view, false);
                    }

                    return false;
                } else {
                    targetUrl = source.getRemoteUrl();
                    isRemote = true;
                }
            } else {
                targetUrl = "file://" + source.getLocalFile().getAbsolutePath();
                isRemote = false;
            }
        }

        // The tag is stored on the view and reused on later calls, which is how cancelDisplay
        // finds the task to cancel.
        ImageTag quickTag = (ImageTag) view.getTag(R.id.image_holder);
        if (quickTag == null) {
            quickTag = new ImageTag(view);
            view.setTag(R.id.image_holder, quickTag);
        }

        DisplayImageOptions displayOptions = null;
        // Local file URIs get options without memory caching; remote and null URIs pass null
        // options, so the loader uses the configured defaults, which do cache in memory.
        if (targetUrl != null && targetUrl.startsWith("file:/")) {
            displayOptions = createDisplayOptions(false);
        }

        // A one-element array lets the anonymous listener record completion, because a captured
        // local can't be reassigned; isRemote_ and finalQuickTag are copies the listeners can
        // capture.
        boolean[] isLoaded = new boolean[] {false};
        boolean isRemote_ = isRemote;
        ImageTag finalQuickTag = quickTag;

        // Each wrapper forwards events with the caller's source and view rather than the loader's
        // arguments; a progress wrapper is created only when the caller gave a progress listener.
        getLoader().displayImage(targetUrl, finalQuickTag, displayOptions, targetSize, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View loadedView) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onStarted(source, view, isRemote_);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onFailed(source, view, isRemote_);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View loadedView) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onCancelled(source, view, isRemote_);
                }
            }

            // With a listener, placing the bitmap is left entirely to it; without one, only an
            // ImageView target receives the bitmap, since ImageTag drops what the loader draws.
            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
                Tracker.start();
                isLoaded[0] = true;

                if (loadingListener != null) {
                    loadingListener.onLoaded(source, view, bitmap, isRemote_);
                } else {
                    if (loadedView instanceof ImageView) {
                        ((ImageView) loadedView).setImageBitmap(bitmap);
                    } else {
                        Log.w(
                                tag,
                                view.getClass().getName() + "is not instanceof ImageView, please set LoadingListener and handle it by yourself.");
                    }
                }
            }
        }, progressListener != null ? new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View loadedView, int current, int total) {
                Tracker.start();
                progressListener.onProgress(source, view, current, total, isRemote_);
            }
        } : null);

        return isLoaded[0];
    }

    /**
     * Loads the URL into memory with no view, so only the URI, target size and options shape the
     * load.
     */
    private <T extends View> boolean displayUrlInternal(
            String url,
            ImageSize targetSize,
            UrlLoadingListener<T> loadingListener,
            UrlProgressListener<T> progressListener) {
        Tracker.start();
        DisplayImageOptions displayOptions = null;
        if (url != null && url.startsWith("file:/")) {
            displayOptions = createDisplayOptions(false);
        }

        boolean[] isLoaded = new boolean[] {false};
        getLoader().loadImage(url, targetSize, displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onStarted(url, null);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onFailed(url, null);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onCancelled(url, null);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Tracker.start();
                isLoaded[0] = true;

                // The bitmap is written to a new JPEG file before onLoaded runs, and the listener
                // receives the bitmap but not that file.
                if (loadingListener != null) {
                    saveBitmap(bitmap);
                    loadingListener.onLoaded(url, null, bitmap);
                } else {
                    // The loader passes the view here; with no view it is null, which is not an
                    // ImageView, and the warning then names it as null.
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap(bitmap);
                    } else {
                        Log.w(
                                tag,
                                (view == null ? "null" : view.getClass().getName()) + "is not instanceof ImageView, please set LoadingListener and handle it by yourself.");
                    }
                }
            }
        }, progressListener != null ? new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                Tracker.start();
                progressListener.onProgress(url, null, current, total);
            }
        } : null);

        return isLoaded[0];
    }

    /**
     * Its drawing methods have empty bodies, so bitmaps and placeholder drawables the loader sets
     * through this wrapper never reach the view; it still gives the loader a view to track.
     */
    private class ImageTag extends ViewAware {
        ImageTag(View view) {
            super(view);
        }

        @Override
        protected void setImageDrawableInto(Drawable drawable, View view) {
        }

        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view) {
        }
    }

    /**
     * Builds both option sets: the same background drawable while loading, for an empty URI and on
     * failure, disk caching always on, exact scaling, and RGB_565 bitmaps at two bytes per pixel.
     * Only memory caching differs between the two sets.
     */
    private DisplayImageOptions createDisplayOptions(boolean cacheInMemory) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_image_background);
        builder.showImageForEmptyUri(R.drawable.default_image_background);
        builder.showImageOnFail(R.drawable.default_image_background);
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(cacheInMemory);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        return builder.build();
    }

    /**
     * Four loader threads take tasks first in, first out. The LRU memory cache holds up to 50 *
     * 1024 * 1024 = 52,428,800 bytes, disk cache files are named by MD5 of the URI, and each image
     * is kept in memory at one size only.
     */
    private ImageLoaderConfiguration createConfig(Context ctx) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(ctx);
        builder.threadPoolSize(4);
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        builder.defaultDisplayImageOptions(createDisplayOptions(true));
        builder.memoryCache(new LruMemoryCache(50 * 1024 * 1024));
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.denyCacheImageMultipleSizesInMemory();

        return builder.build();
    }

    /**
     * Writes the bitmap as JPEG at quality 100. Errors are only logged, so the file is returned
     * even when writing failed, and null comes back only when the folder can't be created.
     */
    private File saveBitmap(Bitmap bitmap) {
        File photoFile = createImageFile();
        if (photoFile == null) {
            Log.d(tag, "Error creating media file, check storage permissions: ");
            return null;
        }

        try {
            FileOutputStream fos = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(tag, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(tag, "Error accessing file: " + e.getMessage());
        }

        return photoFile;
    }

    private File createImageFile() {
        final File root = new File(MyApplication.folderPath);

        if (!root.exists()) {
            if (!root.mkdirs()) {
                return null;
            }
        }

        // Names have one-second resolution, so two saves in the same second share one path, and
        // the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String file_path = timeStamp + ".jpg";

        // Only the path is built here; the file itself is created when saveBitmap opens a stream
        // on it.
        File mediaFile = new File(root.getPath() + File.separator + file_path);

        return mediaFile;
    }

    static String getTag() {
        return tag;
    }
}
