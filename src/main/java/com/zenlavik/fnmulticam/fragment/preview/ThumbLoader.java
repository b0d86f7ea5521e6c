/*
 * instantiateItem starts this for a photo already on disk. It decodes the file at most the
 * screen's pixel size on a background thread and posts the result to ThumbUpdater on the main
 * thread.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.util.DisplayMetrics;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.util.BitmapUtil;

class ThumbLoader implements Runnable {
    final PreviewPagerAdapter adapter;
    final FileInfo file;
    final PreviewPagerAdapter.PageHolder holder;

    ThumbLoader(PreviewPagerAdapter adapter, FileInfo item, PreviewPagerAdapter.PageHolder h) {
        this.adapter = adapter;
        file = item;
        holder = h;
    }

    @Override
    public void run() {
        DisplayMetrics metrics = new DisplayMetrics();
        adapter.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        BitmapUtil.ThumbnailResult res = BitmapUtil.createImageThumbnail(file.getFile().getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
        // A null result posts nothing, so the visible photo view is left without an image.
        if (res != null) {
            AppContext.runOnMainThread(new ThumbUpdater(this, res));
        }
    }
}
