/*
 * Video clip that, given a path, reads duration, rotation and display size with
 * MediaMetadataRetriever and takes a thumbnail through VideoThumbnailUtils. It starts unmuted,
 * with a trim window covering the whole video. loadVideo returns this, or null when the path is
 * null. The trim window lives in the inherited start and end times, and getTrimDuration derives
 * the length from them on each call.
 */
package com.alrivel.fnediting.clip;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import com.alrivel.fnediting.util.VideoThumbnailUtils;

public class VideoClip extends Clip {
    private Bitmap bitmap;
    private String path;
    private int originalDuration;
    private int trimDuration;
    private int width;
    private int height;
    private boolean mute;

    public VideoClip() {
    }

    public VideoClip loadVideo(String input ){
        if(input != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // setDataSource throws IllegalArgumentException for a path it cannot open.
            retriever.setDataSource(input);

            path = input;
            bitmap = VideoThumbnailUtils.getVideoThumbnail(path);
            startTime = 0;
            // Duration is in milliseconds; if the key is absent, extractMetadata gives null and
            // parseInt throws NumberFormatException.
            endTime = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            originalDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            trimDuration = endTime - startTime;

            // A video rotated by 90 or 270 degrees is displayed with width and height swapped
            int degree = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // e.g. a 1920x1080 recording with rotation 90 gives width 1080 and height 1920.
            if (degree == 90 || degree == 270){
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            }
            else{
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }

            Log.d("FNVideo", "mWidth : " + String.valueOf(width));
            Log.d("FNVideo", "mHeight : " + String.valueOf(height));

            // Each freshly loaded clip starts with audio on.
            mute = false;

            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // release() declares IOException since API 29
                e.printStackTrace();
            }

            return this;
        }
        else
            return null;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }

    public boolean isMute() {
        return mute;
    }

    public int getOriginalDuration() {
        return originalDuration;
    }

    /**
     * e.g. start 1500 and end 4000 give 2500; toString instead prints the trimDuration field set
     * in loadVideo.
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
        string += "\nwidth : " + String.valueOf(width);
        string += "\nheight : " + String.valueOf(height);
        string += "\nmute : " + String.valueOf(mute);

        return string;
    }
}
