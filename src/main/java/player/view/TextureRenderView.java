package player.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * RenderView over a TextureView: the player draws into a Surface made from its SurfaceTexture.
 */
public class TextureRenderView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {
    private final RenderMeasure measure = new RenderMeasure();
    private final CopyOnWriteArrayList<RenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private SurfaceTexture surfaceTexture;
    private int width;
    private int height;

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

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public RenderSurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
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
        callbacks.add(callback);
        if (surfaceTexture != null)
            callback.onSurfaceCreated(holder, width, height);
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        surfaceTexture = surface;
        width = w;
        height = h;
        for (RenderCallback c : callbacks)
            c.onSurfaceCreated(holder, w, h);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        surfaceTexture = surface;
        width = w;
        height = h;
        for (RenderCallback c : callbacks)
            c.onSurfaceChanged(holder, 0, w, h);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceTexture = null;
        for (RenderCallback c : callbacks)
            c.onSurfaceDestroyed(holder);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
