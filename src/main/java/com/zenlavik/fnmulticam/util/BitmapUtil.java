/*
 * Makes scaled thumbnails of still images and videos, and can write them to a file.
 * saveImageThumbnail uses createImageThumbnail, which reads the bounds first, decodes a subsampled
 * bitmap, then scales and rotates it by its EXIF orientation through transformBitmap.
 * saveVideoThumbnail uses the platform MediaMetadataRetriever, and saveMediaThumbnail uses the
 * FFmpeg retriever, but only for sources larger than 10000 bytes. Each save method creates the
 * parent folder, compresses the bitmap into the file, recycles it, and returns the result with
 * file set and bitmap null, keeping the original width, height and duration.
 */
package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class BitmapUtil {
    
    /**
     * Decodes a raw resource at 32 bits per pixel, full size, with no sampling.
     */
    public static Bitmap decodeRawResource(Context context, int res) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeStream(context.getResources().openRawResource(res), null, options);
    }

    /**
     * Scales to exactly newWidth by newHeight and then rotates. Example: 400x300 to 200x150 gives
     * factors of 0.5 each, and a rotation of 90 then yields a 150x200 bitmap. The last argument is
     * createBitmap's filter flag.
     */
    private static Bitmap transformBitmap(Bitmap bitmap, int newWidth, int newHeight, int rotation, boolean recycle) {
        Matrix matrix = new Matrix();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // calculate the scale
        float scaleWidth = ((float) newWidth) / w;
        float scaleHeight = ((float) newHeight) / h;

        matrix.setScale(scaleWidth, scaleHeight);
        matrix.postRotate(rotation);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, recycle);
    }

    public static Bitmap decodeBitmapFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Width and height are the source's original size before any scaling or rotation. A duration
     * of -1 means unknown or not a video.
     */
    public static class ThumbnailResult {
        public File file;

        public Bitmap bitmap;
        public int width, height;
        public int duration = -1;
    }

    public static ThumbnailResult saveImageThumbnail(File thumbnailFile, String fullPath
            , int newWidth, int newHeight
            , Bitmap.CompressFormat format, int quality) {
        try {
            File parentDir = thumbnailFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            // Opening the stream first creates or empties the thumbnail file, even when decoding
            // then yields nothing.
            FileOutputStream fOut = new FileOutputStream(thumbnailFile, false);
            ThumbnailResult result = createImageThumbnail(fullPath, newWidth, newHeight);
            if (result == null)
                return null;

            if (result.bitmap != null) {
                result.file = thumbnailFile;
                result.bitmap.compress(format, quality, fOut);
                result.bitmap.recycle();
                result.bitmap = null;
            }
            fOut.flush();
            fOut.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ThumbnailResult saveMediaThumbnail(File thumbnailFile, String fullPath, long size
            , int newWidth, int newHeight
            , Bitmap.CompressFormat format, int quality) {
        try {
            File parentDir = thumbnailFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileOutputStream fOut = new FileOutputStream(thumbnailFile, false);

            ThumbnailResult result = null;
            // Sources of 10000 bytes or less are not decoded, so the file is left empty and null
            // is returned.
            if (size > 10000) {
                result = createVideoThumbnailFFmpeg(fullPath, newWidth, newHeight);
            }
            if (result != null && result.bitmap != null) {
                result.file = thumbnailFile;
                result.bitmap.compress(format, quality, fOut);
                result.bitmap.recycle();
                result.bitmap = null;
            }
            fOut.flush();
            fOut.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ThumbnailResult createImageThumbnail(String fullPath
            , int maxWidth, int maxHeight) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
        // Only outWidth and outHeight are filled in. A file that can't be decoded leaves them at
        // zero or below, which leads to a null return.
        BitmapFactory.decodeFile(fullPath, bitmapOptions);

        if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
            ThumbnailResult result = new ThumbnailResult();
            result.width = bitmapOptions.outWidth;
            float s1 = (float) bitmapOptions.outWidth / maxWidth;
            result.height = bitmapOptions.outHeight;
            float s2 = (float) bitmapOptions.outHeight / maxHeight;

            int inSampleSize = 1;
            // Fits the box while keeping the aspect ratio. Example: 4000x3000 into 400x400 gives
            // s1 = 10 and s2 = 7.5, so the target height becomes 300 and inSampleSize becomes 10.
            // The decoder rounds that down to a power of two, 8, decoding about 500x375 before the
            // exact scale to 400x300.
            if (s1 < s2) {
                maxWidth = bitmapOptions.outWidth * maxHeight / bitmapOptions.outHeight;
                if (s2 >= 1)
                    inSampleSize = (int) s2;
            } else {
                maxHeight = bitmapOptions.outHeight * maxWidth / bitmapOptions.outWidth;
                if (s1 >= 1)
                    inSampleSize = (int) s1;
            }
            bitmapOptions.inSampleSize = inSampleSize;

            bitmapOptions.inJustDecodeBounds = false;
            result.bitmap = BitmapFactory.decodeFile(fullPath, bitmapOptions);
            if (result.bitmap != null) {
                int rotation = readExifRotation(fullPath);
                Bitmap newBitmap = transformBitmap(result.bitmap, maxWidth, maxHeight, rotation, true);
                // createBitmap can return its source unchanged when no change is needed. Recycling
                // in that case would destroy the result.
                if (result.bitmap != newBitmap) {
                    result.bitmap.recycle();
                    result.bitmap = newBitmap;
                }
            }
            return result;
        }
        return null;
    }

    public static int readExifRotation(String fullPath) {
        ExifInterface exifReader = null;
        try {
            exifReader = new ExifInterface(fullPath);
        } catch (IOException ignored) {
        }

        if (exifReader != null) {
            // Only the three plain rotations are mapped. A flipped orientation, a missing tag (-1)
            // or an unreadable file gives 0.
            int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        }
        return 0;
    }

    public static ThumbnailResult saveVideoThumbnail(File thumbnailFile, String fullPath, int newWidth, int newHeight, Bitmap.CompressFormat format, int quality) {
        try {
            File parentDir = thumbnailFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileOutputStream fOut = new FileOutputStream(thumbnailFile, false);
            ThumbnailResult result = createVideoThumbnail(fullPath, newWidth, newHeight);
            if (result == null)
                return null;

            if (result.bitmap != null) {
                result.file = thumbnailFile;
                result.bitmap.compress(format, quality, fOut);
                result.bitmap.recycle();
                result.bitmap = null;
            }
            fOut.flush();
            fOut.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ThumbnailResult createVideoThumbnailFFmpeg(String fullPath, int newWidth, int newHeight) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        ThumbnailResult result = null;
        try {
            retriever.setDataSource(fullPath);
            ThumbnailResult thumbnail = new ThumbnailResult();
            try {
                // The duration arrives as milliseconds in a string. Example: "125400" becomes 125
                // seconds, and text that can't be parsed leaves -1.
                String duration = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    thumbnail.duration = (int) (Long.parseLong(duration) / 1000);
                }
            } catch (NumberFormatException ignored) {
            }
            // With no time given, the retriever chooses the frame itself. A null frame leaves the
            // result null.
            Bitmap fullSizeBitmap = retriever.getFrameAtTime();
            if (fullSizeBitmap != null) {
                thumbnail.width = fullSizeBitmap.getWidth();
                float s1 = (float) fullSizeBitmap.getWidth() / newWidth;
                thumbnail.height = fullSizeBitmap.getHeight();
                float s2 = (float) fullSizeBitmap.getHeight() / newHeight;
                // Same fit rule as for images. Example: a 1920x1080 frame in a 320x320 box gives
                // s1 = 6 and s2 = 3.375, so the height becomes 1080*320/1920 = 180 and the
                // thumbnail is 320x180.
                if (s1 < s2) {
                    newWidth = fullSizeBitmap.getWidth() * newHeight / fullSizeBitmap.getHeight();
                } else {
                    newHeight = fullSizeBitmap.getHeight() * newWidth / fullSizeBitmap.getWidth();
                }
                thumbnail.bitmap = Bitmap.createScaledBitmap(fullSizeBitmap, newWidth, newHeight, true);
                if (fullSizeBitmap != thumbnail.bitmap) {
                    fullSizeBitmap.recycle();
                }
                result = thumbnail;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException e) {
                // Ignore failures while cleaning up.
            }
        }
        return result;
    }

    public static ThumbnailResult createVideoThumbnail(String fullPath, int newWidth, int newHeight) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ThumbnailResult result = null;
        try {
            retriever.setDataSource(fullPath);
            ThumbnailResult thumbnail = new ThumbnailResult();
            try {
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    thumbnail.duration = (int) (Long.parseLong(duration) / 1000);
                }
            } catch (NumberFormatException ignored) {
            }
            // Same steps as the FFmpeg variant, using the platform retriever instead.
            Bitmap fullSizeBitmap = retriever.getFrameAtTime();
            if (fullSizeBitmap != null) {
                thumbnail.width = fullSizeBitmap.getWidth();
                float s1 = (float) fullSizeBitmap.getWidth() / newWidth;
                thumbnail.height = fullSizeBitmap.getHeight();
                float s2 = (float) fullSizeBitmap.getHeight() / newHeight;
                if (s1 < s2) {
                    newWidth = fullSizeBitmap.getWidth() * newHeight / fullSizeBitmap.getHeight();
                } else {
                    newHeight = fullSizeBitmap.getHeight() * newWidth / fullSizeBitmap.getWidth();
                }
                thumbnail.bitmap = Bitmap.createScaledBitmap(fullSizeBitmap, newWidth, newHeight, true);
                if (fullSizeBitmap != thumbnail.bitmap) {
                    fullSizeBitmap.recycle();
                }
                result = thumbnail;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException e) {
                // Ignore failures while cleaning up.
            }
        }
        return result;
    }
}
