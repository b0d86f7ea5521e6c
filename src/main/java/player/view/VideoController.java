/*
 * Contract for controls a VideoView drives: bound once, then fed progress and state changes.
 */
package player.view;

/**
 * Playback controls attached to a VideoView: told of progress and of play, pause and stop.
 */
public interface VideoController {
    void setVideoView(VideoView videoView);

    void onProgress(long position, long duration);

    void onPlaying();

    void onPause();

    void onStop();
}
