/*
 * Holds the state both render views need and turns it into a measured size. The views forward
 * video size, sample aspect ratio, rotation and aspect mode, call measure from onMeasure, and read
 * measuredWidth and measuredHeight back. They also forward their surface events, which are fanned
 * out to the registered RenderCallbacks together with the view's RenderSurfaceHolder.
 */
package player.view;

import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What SurfaceRenderView and TextureRenderView share: the measuring for VideoView's aspect modes
 * (0 fit inside, 1 fill, 2 wrap, 3 match parent, 4 16:9, 5 4:3), from the video size, its sample
 * aspect ratio and rotation, and the surface callbacks with the surface's last known size.
 */
class RenderMeasure {
    /**
     * Copy-on-write, so a callback may add or remove callbacks while an event is being dispatched.
     */
    private final CopyOnWriteArrayList<RenderView.RenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final RenderView.RenderSurfaceHolder holder;
    private boolean surfaceReady;
    private int surfaceWidth;
    private int surfaceHeight;
    private int videoWidth;
    private int videoHeight;
    private int sarNum;
    private int sarDen;
    private int rotation;
    private int aspectRatio;
    int measuredWidth;
    int measuredHeight;

    RenderMeasure(RenderView.RenderSurfaceHolder holder) {
        this.holder = holder;
    }

    /** A callback added while the surface exists hears of it at once. */
    void addCallback(RenderView.RenderCallback callback) {
        callbacks.add(callback);
        // The replay uses the last size seen, which is 0, 0 for SurfaceRenderView until its first
        // surfaceChanged.
        if (surfaceReady)
            callback.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
    }

    void removeCallback(RenderView.RenderCallback callback) {
        callbacks.remove(callback);
    }

    void surfaceCreated(int w, int h) {
        surfaceReady = true;
        surfaceWidth = w;
        surfaceHeight = h;
        for (RenderView.RenderCallback c : callbacks)
            c.onSurfaceCreated(holder, w, h);
    }

    void surfaceChanged(int format, int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        for (RenderView.RenderCallback c : callbacks)
            c.onSurfaceChanged(holder, format, w, h);
    }

    void surfaceDestroyed() {
        surfaceReady = false;
        for (RenderView.RenderCallback c : callbacks)
            c.onSurfaceDestroyed(holder);
    }

    void setVideoSize(int w, int h) {
        videoWidth = w;
        videoHeight = h;
    }

    void setVideoSampleAspectRatio(int num, int den) {
        sarNum = num;
        sarDen = den;
    }

    void setVideoRotation(int degree) {
        rotation = degree;
    }

    void setAspectRatio(int mode) {
        aspectRatio = mode;
    }

    void measure(int widthSpec, int heightSpec) {
        // With an unspecified spec this is the video size, otherwise the size the parent offers.
        int w = View.getDefaultSize(videoWidth, widthSpec);
        int h = View.getDefaultSize(videoHeight, heightSpec);
        // Mode 3, or no known video size yet, simply takes that default size.
        if (aspectRatio == 3 || videoWidth <= 0 || videoHeight <= 0) {
            measuredWidth = w;
            measuredHeight = h;
            return;
        }
        int vw = videoWidth;
        int vh = videoHeight;
        // Video rotated by 90 or 270 degrees is measured with width and height swapped.
        if (rotation == 90 || rotation == 270) {
            vw = videoHeight;
            vh = videoWidth;
        }
        int specW = View.MeasureSpec.getSize(widthSpec);
        int specH = View.MeasureSpec.getSize(heightSpec);
        float videoRatio = (float) vw / vh;
        // Example: 720x576 with a 16:15 sample ratio gives 1.25 * 16 / 15 = 1.333. Modes 4 and 5
        // then replace the ratio entirely.
        if (sarNum > 0 && sarDen > 0)
            videoRatio = videoRatio * sarNum / sarDen;
        if (aspectRatio == 4)
            videoRatio = 16f / 9f;
        else if (aspectRatio == 5)
            videoRatio = 4f / 3f;
        // Wrap caps each side at the video size separately and ignores the ratio.
        if (aspectRatio == 2) {
            measuredWidth = Math.min(vw, specW);
            measuredHeight = Math.min(vh, specH);
            return;
        }
        boolean wider = videoRatio > (float) specW / specH;
        boolean fill = aspectRatio == 1;
        // Fit with a wider video, or fill with a narrower one, uses the full width. Example:
        // 1920x1080 in a 1080x1920 spec in mode 0 gives 1.78 > 0.56, so width 1080 and height 607;
        // mode 1 gives height 1920 and width 3413.
        if (wider != fill) {
            measuredWidth = specW;
            measuredHeight = (int) (specW / videoRatio);
        } else {
            measuredHeight = specH;
            measuredWidth = (int) (specH * videoRatio);
        }
    }
}
