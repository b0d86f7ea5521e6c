package com.alrivel.doweing.util;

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

/**
 * Process-wide singleton around the image loader; init must run before getInstance, which throws
 * otherwise.
 */
public class ImageLoaderManager {
    private static final String tag = "e";

    private d.m.a.b.d_2 loader;
    private static ImageLoaderManager instance;

    public interface LoadingListener<T1 extends CachedFile, T2 extends View> {
        void onStarted(T1 source, T2 view, boolean isRemote);

        void onLoaded(T1 source, T2 view, Bitmap loadedImage, boolean isRemote);

        void onFailed(T1 source, T2 view, boolean isRemote);

        void onCancelled(T1 source, T2 view, boolean isRemote);
    }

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

    public d.m.a.b.d_2 getLoader() {
        return loader;
    }

    private ImageLoaderManager(Context ctx) {
        loader = d.m.a.b.d_2.b();
        loader.a(createConfig(ctx));
    }

    /**
     * Holds only the application context, so the singleton does not keep an activity alive;
     * repeated calls after the first do nothing.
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

        ImageTag tag = (ImageTag) view.getTag(R.id.image_holder);
        if (tag != null) {
            loader.a(tag);
        }
    }

    public <T1 extends CachedFile, T2 extends View> boolean displayImage(T1 source, T2 view) {
        return displayImage(source, view, null, null);
    }

    public <T1 extends CachedFile, T2 extends View> boolean displayImage(
            T1 source,
            T2 view,
            LoadingListener<T1, T2> loadingListener,
            ProgressListener<T1, T2> progressListener) {
        // Decodes to a 200x200 target size, unlike displayFile, which passes no size.
        return displayImageInternal(
                source,
                view,
                new d.m.a.b.j.e_2(200, 200),
                loadingListener,
                progressListener);
    }

    public <T extends View> boolean displayFile(
            Picture source,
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
     * Returns true only if the loaded callback ran before the loader call returned, that is, when
     * the image was delivered synchronously; an asynchronous load returns false even if it later
     * succeeds.
     */
    private <T1 extends CachedFile, T2 extends View> boolean displayImageInternal(
            T1 source,
            T2 view,
            d.m.a.b.j.e_2 targetSize,
            LoadingListener<T1, T2> loadingListener,
            ProgressListener<T1, T2> progressListener) {
        Tracker.start();
        if (view == null) {
            throw new IllegalArgumentException("view == null");
        }

        boolean isRemote;
        String targetUrl;

        // A null source is still passed to the loader with a null URL.
        if (source == null) {
            targetUrl = null;
            isRemote = false;
        } else {
            // A local file is preferred; the remote URL is used only when the file is missing, and
            // with neither, onFailed is reported as local and the method returns false.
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

        // One ImageTag is reused per view so that cancelDisplay can find it under the same key.
        ImageTag quickTag = (ImageTag) view.getTag(R.id.image_holder);
        if (quickTag == null) {
            quickTag = new ImageTag(view);
            view.setTag(R.id.image_holder, quickTag);
        }

        d.m.a.b.c_2 displayOptions = null;
        // Local file URIs get options built with cacheInMemory false, so file images are not kept
        // in the memory cache; other URIs use the defaults from createConfig, which cache in
        // memory.
        if (targetUrl != null && targetUrl.startsWith("file:/")) {
            displayOptions = createDisplayOptions(false);
        }

        // Single-element arrays and copies let the anonymous callbacks, which need effectively
        // final variables, capture and write these values.
        boolean[] isLoaded = new boolean[] {false};
        boolean isRemote_ = isRemote;
        ImageTag finalQuickTag = quickTag;

        getLoader().a(targetUrl, finalQuickTag, displayOptions, targetSize, new d.m.a.b.o.a_2() {
            @Override
            public void a(String imageUri, View loadedView) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onStarted(source, view, isRemote_);
                }
            }

            @Override
            public void a(String imageUri, View loadedView, d.m.a.b.j.b_2 failReason) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onFailed(source, view, isRemote_);
                }
            }

            @Override
            public void b(String imageUri, View loadedView) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onCancelled(source, view, isRemote_);
                }
            }

            @Override
            public void a(String imageUri, View loadedView, Bitmap bitmap) {
                Tracker.start();
                isLoaded[0] = true;

                if (loadingListener != null) {
                    loadingListener.onLoaded(source, view, bitmap, isRemote_);
                } else {
                    // Without a loading listener the bitmap is set only on ImageViews; other view
                    // types must supply a listener to receive it.
                    if (loadedView instanceof ImageView) {
                        ((ImageView) loadedView).setImageBitmap(bitmap);
                    } else {
                        Log.w(
                                tag,
                                view.getClass().getName() + "is not instanceof ImageView, please set LoadingListener and handle it by yourself.");
                    }
                }
            }
        }, progressListener != null ? new d.m.a.b.o.b_2() {
            @Override
            public void a(String imageUri, View loadedView, int current, int total) {
                Tracker.start();
                progressListener.onProgress(source, view, current, total, isRemote_);
            }
        } : null);

        return isLoaded[0];
    }

    /**
     * Loads without a view, so every URL callback receives a null view.
     */
    private <T extends View> boolean displayUrlInternal(
            String url,
            d.m.a.b.j.e_2 targetSize,
            UrlLoadingListener<T> loadingListener,
            UrlProgressListener<T> progressListener) {
        Tracker.start();
        d.m.a.b.c_2 displayOptions = null;
        if (url != null && url.startsWith("file:/")) {
            displayOptions = createDisplayOptions(false);
        }

        boolean[] isLoaded = new boolean[] {false};
        getLoader().a(url, targetSize, displayOptions, new d.m.a.b.o.a_2() {
            @Override
            public void a(String imageUri, View view) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onStarted(url, null);
                }
            }

            @Override
            public void a(String imageUri, View view, d.m.a.b.j.b_2 failReason) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onFailed(url, null);
                }
            }

            @Override
            public void b(String imageUri, View view) {
                Tracker.start();
                if (loadingListener != null) {
                    loadingListener.onCancelled(url, null);
                }
            }

            @Override
            public void a(String imageUri, View view, Bitmap bitmap) {
                Tracker.start();
                isLoaded[0] = true;

                if (loadingListener != null) {
                    // Each successful load with a listener also writes the bitmap to a new JPEG in
                    // the app folder before notifying.
                    saveBitmap(bitmap);
                    loadingListener.onLoaded(url, null, bitmap);
                } else {
                    // The loader passes the view here; with no view it is null, which is not an
                    // ImageView, and the warning then calls getClass on it.
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap(bitmap);
                    } else {
                        Log.w(
                                tag,
                                view.getClass().getName() + "is not instanceof ImageView, please set LoadingListener and handle it by yourself.");
                    }
                }
            }
        }, progressListener != null ? new d.m.a.b.o.b_2() {
            @Override
            public void a(String imageUri, View view, int current, int total) {
                Tracker.start();
                progressListener.onProgress(url, null, current, total);
            }
        } : null);

        return isLoaded[0];
    }

    /**
     * The two display callbacks are empty, so this tag draws nothing itself; images are set by the
     * loading callbacks or by the listener.
     */
    private class ImageTag extends d.m.a.b.n.c_2 {
        ImageTag(View view) {
            super(view);
        }

        @Override
        protected void a(Drawable drawable, View view) {
        }

        @Override
        protected void a(Bitmap bitmap, View view) {
        }
    }

    private d.m.a.b.c_2 createDisplayOptions(boolean cacheInMemory) {
        d.m.a.b.c_2.b_2 builder = new d.m.a.b.c_2.b_2();
        builder.c(R.drawable.default_image_background);
        builder.b(R.drawable.default_image_background);
        builder.a(R.drawable.default_image_background);
        builder.a(true);
        builder.b(cacheInMemory);
        builder.c(true);
        builder.a(d.m.a.b.j.d_2.EXACTLY);
        builder.a(Bitmap.Config.RGB_565);

        return builder.a();
    }

    private d.m.a.b.e_2 createConfig(Context ctx) {
        d.m.a.b.e_2.b_2 builder = new d.m.a.b.e_2.b_2(ctx);
        builder.a(4);
        builder.a(d.m.a.b.j.g_2.FIFO);
        builder.a(createDisplayOptions(true));
        // Caps this cache at 50 MiB: 50 * 1024 * 1024 = 52,428,800 bytes.
        builder.a(new d.m.a.a.b.b.b_2(50 * 1024 * 1024));
        builder.a(new d.m.a.a.a.c.c_2());
        builder.b();

        return builder.a();
    }

    /**
     * Returns the file even when writing it failed, so a non-null result does not prove the file
     * holds an image.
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

        // Names have one-second resolution, so two saves in the same second go to the same file
        // and the later overwrites the earlier.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String file_path = timeStamp + ".jpg";

        File mediaFile = new File(root.getPath() + File.separator + file_path);

        return mediaFile;
    }

    static String getTag() {
        return tag;
    }
}
