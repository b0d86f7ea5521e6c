/*
 * Video output backed by a SurfaceView. The SurfaceHolder callbacks keep the current holder and
 * pass the events to a RenderMeasure, which relays them to render callbacks, and bindToMediaPlayer
 * hands that holder to the player as its display. Geometry setters store values in the
 * RenderMeasure and request a new layout, and onMeasure takes its size from there.
 */
package player.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * RenderView over a SurfaceView: the player draws into its SurfaceHolder.
 */
public class SurfaceRenderView extends SurfaceView implements RenderView, SurfaceHolder.Callback {
    /**
     * Null before creation and after destruction, in which case binding passes null to the player.
     */
    private SurfaceHolder surfaceHolder;

    private final RenderMeasure measure = new RenderMeasure(new RenderSurfaceHolder() {
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null)
                mp.setDisplay(surfaceHolder);
        }

        @Override
        public RenderView getRenderView() {
            return SurfaceRenderView.this;
        }
    });

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        // True because setVideoSize resizes the surface buffer, and that change arrives later
        // through surfaceChanged.
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Zero or negative sizes are ignored and the previous size is kept.
        if (videoWidth > 0 && videoHeight > 0) {
            measure.setVideoSize(videoWidth, videoHeight);
            // Fixes the buffer at the video resolution, and the system scales it to the view's
            // measured size.
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        measure.setVideoSampleAspectRatio(sarNum, sarDen);
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        // Only stored for measuring: no relayout is requested here and the view itself is not
        // rotated.
        measure.setVideoRotation(degree);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measure.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measure.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measure.measuredWidth, measure.measuredHeight);
    }

    @Override
    public void addRenderCallback(RenderCallback callback) {
        measure.addCallback(callback);
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        measure.removeCallback(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        surfaceHolder = h;
        // SurfaceHolder.Callback gives no size on creation, so 0, 0 is reported and the real size
        // follows in surfaceChanged.
        measure.surfaceCreated(0, 0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {
        surfaceHolder = h;
        measure.surfaceChanged(format, w, hgt);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        surfaceHolder = null;
        measure.surfaceDestroyed();
    }
}
