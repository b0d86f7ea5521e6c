/*
 * Implemented by callers of AudioPlayer.play; onStart comes only after the source is prepared, so
 * a stop while preparing sends onStop without an onStart.
 */
package com.alrivel.doweing.audio;

/**
 * Told about one playback of the AudioPlayer: its position while it plays, started, stopped by a
 * call, played to the end, or failed.
 */
public interface AudioCallback {
    /**
     * The playback position in milliseconds, about every 200 ms while playing.
     */
    void onProgress(int position);

    void onStart(AudioPlayer player);

    void onStop(AudioPlayer player);

    void onComplete(AudioPlayer player);

    void onError(AudioPlayer player);
}
