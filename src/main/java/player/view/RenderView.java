/*
 * Contract between the video player view and its drawing surface. Setters pass video geometry in,
 * callbacks report the surface life cycle, and a RenderSurfaceHolder attaches the current surface
 * to a player.
 */
package player.view;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that VideoView renders into (a SurfaceView or a TextureView): it sizes itself to the
 * video and tells its callbacks when its drawing surface comes and goes.
 */
public interface RenderView {

    View getView();

    /** True when the surface must first take the video size before playback may resume. */
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int sarNum, int sarDen);

    void setVideoRotation(int degree);

    /**
     * aspectRatio is a mode number, not a ratio; RenderMeasure interprets it.
     */
    void setAspectRatio(int aspectRatio);

    void addRenderCallback(RenderCallback callback);

    void removeRenderCallback(RenderCallback callback);

    /** The render view's current surface, which a player can draw into. */
    interface RenderSurfaceHolder {
        void bindToMediaPlayer(IMediaPlayer mp);

        RenderView getRenderView();
    }

    /** Surface life cycle of a render view. */
    interface RenderCallback {
        /**
         * width and height may be 0, 0 when the underlying view reports no size at creation, as
         * SurfaceRenderView does.
         */
        void onSurfaceCreated(RenderSurfaceHolder holder, int width, int height);

        void onSurfaceChanged(RenderSurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(RenderSurfaceHolder holder);
    }
}
