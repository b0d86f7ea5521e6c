/*
 * Callback for playback events: completion, progress, frame-rate alerts, rendering start, error,
 * pause and stop.
 */
package vr.view;

public interface PlayerCallback {

    void onCompletion();

    void onProgress(long currentTime, long totalTime);

    void onFpsChanged(boolean allowReconnect, float fps);

    void onRenderingStart();

    void onError();

    void onPause();

    void onStop();

}
