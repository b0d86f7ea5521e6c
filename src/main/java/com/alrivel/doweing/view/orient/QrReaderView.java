/*
 * Callers call prepareCamera or startCamera. Preview starts only once both an open camera and a
 * valid surface exist, so startCamera before the surface is ready just opens the camera, and
 * surfaceCreated finishes the start. Each frame goes through onPreviewFrame, which decodes the
 * luminance plane with one shared QRCodeReader and reports hits to the listener. stopCamera, also
 * run when the surface is destroyed, cancels autofocus and releases the camera, so the next start
 * opens it again.
 */
package com.alrivel.doweing.view.orient;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Camera preview that reads QR codes: each preview frame is decoded with zxing and a found code is
 * reported with its finder points scaled to this view. Without a camera it stays blank.
 */
@SuppressWarnings("deprecation")
public class QrReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQrCodeReadListener {
        void onQrCodeRead(String text, PointF[] points);
    }

    /**
     * Bound to the main looper, so autofocusTask always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    private OnQrCodeReadListener listener;
    private Camera camera;
    /**
     * An interval of 0 or less means focus is requested once at preview start and never repeated.
     */
    private long autofocusInterval = 0;
    /**
     * Set only after startPreview succeeds. It guards against a second start, and it stops
     * autofocusTask once the preview ends.
     */
    private boolean previewing = false;

    /**
     * Runs once per start and re-posts itself while the camera is open and previewing with a
     * positive interval. It stops quietly after stopCamera clears the camera.
     */
    private final Runnable autofocusTask = new Runnable() {
        @Override
        public void run() {
            if (camera != null && previewing) {
                try {
                    camera.autoFocus(null);
                } catch (RuntimeException e) {
                    // focus not supported
                }
                if (autofocusInterval > 0)
                    handler.postDelayed(this, autofocusInterval);
            }
        }
    };

    public QrReaderView(Context context) {
        this(context, null);
    }

    public QrReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQrCodeReadListener listener) {
        this.listener = listener;
    }

    public void setAutofocusInterval(long intervalMillis) {
        autofocusInterval = intervalMillis;
    }

    /** Opens the back camera; without one the view stays blank. */
    public void prepareCamera() {
        if (camera != null)
            return;
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when there is none; an open failure also leaves camera null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
    }

    public void startCamera() {
        prepareCamera();
        // Any missing piece makes this a no-op rather than an error, so it can be called again
        // once the surface exists.
        if (camera == null || previewing || getHolder().getSurface() == null || !getHolder().getSurface().isValid())
            return;
        try {
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
            handler.post(autofocusTask);
        } catch (Exception e) {
            // A failed start leaves the camera open but not previewing, and autofocus is never
            // posted.
            previewing = false;
        }
    }

    public void stopCamera() {
        // Pending focus requests are cancelled before the camera is released, so autofocusTask
        // never calls into a released camera.
        handler.removeCallbacks(autofocusTask);
        if (camera != null) {
            // The frame callback is detached before stopping and releasing, so onPreviewFrame gets
            // no further frames for this camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Restarts only a camera that is already open. Before prepareCamera has been called, a new
        // surface starts nothing.
        if (camera != null)
            startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (listener == null || data == null)
            return;
        // The frame is assumed to use the preview size from the current parameters. The luminance
        // source reads the full frame with no crop and no mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            // decode throws when no code is found, and the catch below swallows that. So only
            // frames that decode reach the listener, and a code held in view is reported on every
            // such frame.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] found = result.getResultPoints();
            PointF[] points = new PointF[found == null ? 0 : found.length];
            for (int i = 0; i < points.length; i++) {
                // The preview frame is landscape; the view shows it rotated to portrait.
                points[i] = new PointF(getWidth() - found[i].getY() * getWidth() / size.height,
                        found[i].getX() * getHeight() / size.width);
            }
            listener.onQrCodeRead(result.getText(), points);
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every frame, hit or miss, so one instance can be
            // reused for the next frame.
            reader.reset();
        }
    }
}
