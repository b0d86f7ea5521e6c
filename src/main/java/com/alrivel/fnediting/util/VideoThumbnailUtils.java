/*
 * Returns the platform's micro-kind video thumbnail for a file path, through ThumbnailUtils.
 */
package com.alrivel.fnediting.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class VideoThumbnailUtils {
    public static Bitmap getVideoThumbnail(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
    }
}
