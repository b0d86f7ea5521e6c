/*
 * Wraps one MediaPlayer that plays a single audio file and reports start, pause, completion and
 * errors to a listener. Setting a source prepares the player at once, then registers the prepared,
 * completion and error callbacks. After completion the player is rebuilt on the same source, and
 * after an error it is dropped. Seeking, playing and pausing act on whichever MediaPlayer is
 * current, and the last seek position is kept for the prepared callback.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {


    private MediaPlayer mediaPlayer;
    private AudioPlayerListener listener;
    private String dataSource;
    /**
     * Last position passed to seekTo, in milliseconds, read back by the prepared callback.
     */
    private int seekPosition;

    public AudioPlayer(Context context, AudioPlayerListener listener) {
        initPlayer();
        this.listener = listener;
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Does nothing until a source is set; prepare() is synchronous, so the player is ready to seek
     * or start once this returns.
     */
    private void prepareSource() {
        if (dataSource == null)
            return;

        try {
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    mediaPlayer.pause();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The finished player is released and replaced by a fresh one prepared on the
                    // same source, so the clip can play again before the listener is told.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    prepareSource();
                    listener.onAudioCompleted();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mediaPlayer.release();
                    // From here the player is null; release checks for that before using it.
                    mediaPlayer = null;
                    listener.onAudioError();
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be opened is handled like a playback error: the player is
            // dropped and the listener told.
            mediaPlayer.release();
            mediaPlayer = null;
            listener.onAudioError();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public int getCurrentPosition() {

        return mediaPlayer.getCurrentPosition();
    }

    public void seekTo(int position) {
        // Stored before seeking so the prepared callback can restore the same position.
        seekPosition = position;
        mediaPlayer.seekTo(position);
    }

    public void setDataSource(String dataSource) {

        if (dataSource == null) {
            return;
        }
        this.dataSource = dataSource;
        prepareSource();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void pause() {
        mediaPlayer.pause();
        listener.onAudioPaused();
    }

    public void play() {
        mediaPlayer.start();
        listener.onAudioStarted();
    }

    public interface AudioPlayerListener {

        void onAudioCompleted();

        void onAudioError();

        void onAudioStarted();

        void onAudioPaused();
    }
}
