/*
 * Video source that reads a file's duration through MediaMetadataRetriever and takes a thumbnail
 * through VideoThumbnailUtils. loadVideo sets the trim window to the whole video, with start 0 and
 * end at the duration in milliseconds, and returns this, or null for a null path. Trimming is then
 * expressed through the inherited start and end times.
 */
package com.alrivel.fnediting.clip;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import com.alrivel.fnediting.util.VideoThumbnailUtils;

public class TrimmedVideo extends Clip {
    private Bitmap bitmap;
    private String path;
    private int originalDuration;
    private int trimDuration;

    public TrimmedVideo() {
    }

    public TrimmedVideo loadVideo(String input) {
        if (input != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // setDataSource throws IllegalArgumentException for a path it cannot open.
            retriever.setDataSource(input);

            path = input;
            bitmap = VideoThumbnailUtils.getVideoThumbnail(path);
            startTime = 0;
            // extractMetadata returns text, or null when the key is absent, in which case parseInt
            // throws NumberFormatException.
            endTime = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            originalDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            trimDuration = endTime - startTime;
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // release() declares IOException since API 29
                e.printStackTrace();
            }

            return this;
        } else
            return null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }

    public int getOriginalDuration() {
        return originalDuration;
    }

    /**
     * Derived from the current times on each call, so it follows later setStartTime and setEndTime
     * calls, e.g. start 2000 and end 7000 give 5000. The trimDuration field keeps the value from
     * loadVideo, and toString prints that field.
     */
    public int getTrimDuration() {
        return (endTime - startTime);
    }

    public String toString() {
        String string = "";

        string += "input : " + path;
        string += "\nstartTime : " + String.valueOf(startTime);
        string += "\nendTime : " + String.valueOf(endTime);
        string += "\noriginalDuration : " + String.valueOf(originalDuration);
        string += "\ntrimDuration : " + String.valueOf(trimDuration);

        return string;
    }
}
