/*
 * Video output backed by a TextureView. The texture listener keeps the current SurfaceTexture and
 * passes the events to a RenderMeasure, which relays them to render callbacks. Binding a player
 * wraps that texture in a Surface. Geometry setters feed the shared measuring code, and rotation
 * also turns the view itself.
 */
package player.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * RenderView over a TextureView: the player draws into a Surface made from its SurfaceTexture.
 */
public class TextureRenderView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {
    /**
     * Set while the texture is available and null after it is destroyed.
     */
    private SurfaceTexture surfaceTexture;

    private final RenderSurfaceHolder holder = new RenderSurfaceHolder() {
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null)
                mp.setSurface(surfaceTexture != null ? new Surface(surfaceTexture) : null);
        }

        @Override
        public RenderView getRenderView() {
            return TextureRenderView.this;
        }
    };
    private final RenderMeasure measure = new RenderMeasure(holder);

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Exposes the holder directly, so a player can be bound without waiting for a callback.
     */
    public RenderSurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        // False because no buffer resize is requested in setVideoSize, so playback need not wait
        // for a surface change.
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            measure.setVideoSize(videoWidth, videoHeight);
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
        measure.setVideoRotation(degree);
        // Rotates the view itself, after the measuring code has stored the angle it uses to swap
        // width and height for 90 and 270.
        setRotation(degree);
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
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        surfaceTexture = surface;
        measure.surfaceCreated(w, h);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        surfaceTexture = surface;
        // TextureView reports no pixel format, so 0 is passed.
        measure.surfaceChanged(0, w, h);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceTexture = null;
        measure.surfaceDestroyed();
        // Returning true lets TextureView release the SurfaceTexture itself, which is why the
        // reference is cleared first.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
