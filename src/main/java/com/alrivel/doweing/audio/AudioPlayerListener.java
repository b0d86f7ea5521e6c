/*
 * Implemented by callers of AudioPlayer.record; a recording that fails to start reports
 * onCancelled without onStarted, and onPositionChanged counts up from 1, once a second.
 */
package com.alrivel.doweing.audio;

/**
 * Told about one voice recording of the AudioPlayer: its elapsed seconds, its start, its end
 * (the file is complete), a cancel (the file is dropped) and a stop by a call (the file is kept).
 */
public interface AudioPlayerListener {
    void onPositionChanged(int second);

    void onStarted(AudioPlayer audioPlayer);

    void onFinished(AudioPlayer audioPlayer, String fileName);

    void onCancelled(AudioPlayer audioPlayer);

    void onStopped(AudioPlayer audioPlayer, String fileName);
}
