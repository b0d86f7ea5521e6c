/*
 * Listener that VideoPlayerWrapper notifies of completion, progress, frame-rate checks, rendering
 * start, error, pause and stop.
 */
package vr.view;

public interface PlayerEventListener {

    void onCompletion();

    void onProgress(long currentTime, long totalTime);

    void onFpsChanged(boolean allowReconnect, float ffps);

    void onRenderingStart();

    void onError();

    void onPause();

    void onStop();

}
