/*
 * Callback set for a VideoView's playback life cycle, where every method receives the view that
 * fired it.
 */
package player.view;

/**
 * Playback events of a VideoView, delivered on the main thread.
 */
public interface VideoViewListener {
    void onProgress(VideoView view, long position, long duration);

    void onRenderingStart(VideoView view);

    void onPause(VideoView view);

    void onStop(VideoView view);

    void onCompletion(VideoView view);

    /**
     * No error details are passed, only the view.
     */
    void onError(VideoView view);

    /** drop true once the output frame rate has stayed at or below the threshold, false when it is back. */
    void onFpsChanged(VideoView view, boolean drop, float fps);
}
