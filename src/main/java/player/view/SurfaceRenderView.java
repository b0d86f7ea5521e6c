package player.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * RenderView over a SurfaceView: the player draws into its SurfaceHolder.
 */
public class SurfaceRenderView extends SurfaceView implements RenderView, SurfaceHolder.Callback {
    private final RenderMeasure measure = new RenderMeasure();
    private final CopyOnWriteArrayList<RenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private SurfaceHolder surfaceHolder;
    private int width;
    private int height;

    private final RenderSurfaceHolder holder = new RenderSurfaceHolder() {
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null)
                mp.setDisplay(surfaceHolder);
        }

        @Override
        public RenderView getRenderView() {
            return SurfaceRenderView.this;
        }
    };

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
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            measure.setVideoSize(videoWidth, videoHeight);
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
        callbacks.add(callback);
        if (surfaceHolder != null)
            callback.onSurfaceCreated(holder, width, height);
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        surfaceHolder = h;
        for (RenderCallback c : callbacks)
            c.onSurfaceCreated(holder, 0, 0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {
        surfaceHolder = h;
        width = w;
        height = hgt;
        for (RenderCallback c : callbacks)
            c.onSurfaceChanged(holder, format, w, hgt);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        surfaceHolder = null;
        for (RenderCallback c : callbacks)
            c.onSurfaceDestroyed(holder);
    }
}
