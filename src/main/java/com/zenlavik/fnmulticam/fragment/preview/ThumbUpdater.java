/*
 * Main-thread step after ThumbLoader: it sets the decoded bitmap and the file's resolution on the
 * page's photo view, then installs the tap callback.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.util.BitmapUtil;

class ThumbUpdater implements Runnable {
    final ThumbLoader loader;
    final BitmapUtil.ThumbnailResult result;

    ThumbUpdater(ThumbLoader loader, BitmapUtil.ThumbnailResult result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        // Dropped if the view is no longer shown once the decode finishes.
        if (!loader.holder.photoView.isShown()) {
            return;
        }

        loader.holder.photoView.setImage(result.bitmap, loader.file.resolution);
        loader.holder.photoView.setVRCallback(new ThumbTapListener(this));
    }
}
