/*
 * Shows a live preview from the android.hardware.Camera API in a TextureView centered inside a
 * StatusLayout. It also records MP4 video, takes JPEG pictures and saves preview snapshots under
 * AppContext.dcimDir. clearStatus opens the camera whose facing matches the callback's camera
 * type, chooses picture, preview and video sizes, and starts the preview once the SurfaceTexture
 * exists; the surfaceReady and pendingStart flags cover either arrival order. refreshStatus,
 * surface destruction and detaching from the window all lead to releaseCamera, which stops any
 * recording and frees the camera. takePicture and takeSnapshot block the caller on the shared lock
 * until a worker thread has written the file.
 */
package com.zenlavik.fnmulticam.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusLayout;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraPreviewView extends StatusLayout implements TextureView.SurfaceTextureListener {
    private TextureView textureView;

    private Camera camera;
    private OrientationEventListener orientationListener;
    /**
     * cameraId is -1 when no camera has the requested facing. displayRotation is the screen
     * rotation in degrees, orientation is what goes to setDisplayOrientation, and recordRotation
     * is used as the picture rotation and the video orientation hint.
     */
    private int cameraId, displayRotation, orientation, recordRotation;

    /**
     * The video size is the chosen preview size, or -1 by -1 when none was chosen, in which case
     * startRecording leaves the recorder's video size unset.
     */
    private int previewWidth, previewHeight, videoWidth, videoHeight;
    /**
     * The preview size as seen on screen: width and height are swapped when orientation is 90 or
     * 270.
     */
    private int frameWidth, frameHeight;
    /**
     * The size from the previous onMeasure, kept so a layout update is posted only when the
     * measured size changes.
     */
    private int lastMeasuredWidth, lastMeasuredHeight;

    private PhoneCamera callback;

    private MediaRecorder mediaRecorder;
    private File outputFile;
    /**
     * The timer loop keeps counting while this field is non-null, so stopTimer ends it just by
     * clearing the field.
     */
    private Thread timerThread;
    private int elapsedSeconds;

    /**
     * A monitor shared by the capture methods, which wait on it, and their worker threads, which
     * notify it. releaseCamera also notifies it to wake a waiting capture.
     */
    private final Object lock = new Object();
    /**
     * surfaceReady tracks whether the TextureView has a surface. pendingStart records that
     * clearStatus configured the camera before the surface arrived.
     */
    private boolean surfaceReady = false;
    private boolean pendingStart = false;

    public CameraPreviewView(Context context, PhoneCamera callback, RecordingStatusView recordingStatusView,
                              LiveStreamStatusView liveStreamStatusView) {
        super(context, recordingStatusView, liveStreamStatusView);
        init(context, callback);
    }

    /**
     * Adds the texture view at child index 0 so later children draw over it. Its 1x1 size is a
     * placeholder until updatePreviewLayout sets the fitted size.
     */
    public CameraPreviewView init(Context context, PhoneCamera callback) {
        this.callback = callback;
        orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int degree) {
                // Unknown readings, such as a device lying flat, are skipped. Any other reading
                // just re-checks the display rotation, and setOrientation(false) acts only if that
                // rotation changed.
                if (degree == ORIENTATION_UNKNOWN) {
                    return;
                }
                setOrientation(false);
            }
        };
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.CENTER;
        textureView.setLayoutParams(params);
        addView(textureView, 0);
        return this;
    }

    /**
     * Returns the first camera index whose facing matches, or -1 if none matches.
     */
    private int findCameraIdByFacing(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null if the directory cannot be created or the file cannot be created. If MOV_x.mp4
     * already exists, the loop tries MOV_x(1).mp4, then MOV_x(2).mp4, and so on until a free name
     * is found.
     */
    private File createMediaFile(String directory, String file, String ext) {
        File dir = new File(directory);
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        File mediaFile = new File(directory, file + "." + ext);
        for (int n = 1; mediaFile.exists(); n++) {
            mediaFile = new File(directory, file + "(" + n + ")." + ext);
        }
        try {
            if (mediaFile.createNewFile()) {
                return mediaFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Disables the orientation listener and stops any recording first, because the recorder holds
     * the unlocked camera. The finish callback is posted to the main thread even when no camera
     * was open.
     */
    public void releaseCamera(final FNPlayerView.FinishCallback finishCallback) {
        orientationListener.disable();
        synchronized (lock) {
            // Wakes a takePicture or takeSnapshot caller waiting on the lock. That caller then
            // sees success[0] still false and deletes its file.
            lock.notify();
        }

        if (camera != null) {
            if (isRecording()) {
                stopRecording();
            }

            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }

        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
            }
        });
    }

    /**
     * Does nothing until a camera is open and a preview size is known.
     */
    private void updatePreviewLayout() {
        if (camera != null && previewWidth != 0 && previewHeight != 0) {
            if (orientation % 180 == 0) {
                frameWidth = previewWidth;
                frameHeight = previewHeight;
            } else {
                frameWidth = previewHeight;
                frameHeight = previewWidth;
            }

            // Fit the preview inside the view, keeping the frame's aspect ratio
            int w = -1;
            int h = -1;
            // Compares the two aspect ratios by cross-multiplying. A dimension left at -1 equals
            // MATCH_PARENT and fills the parent. For example, frame 1080x1920 in a 1080x1800 view
            // gives 1920*1080 >= 1080*1800, so w = 1800*1080/1920 = 1012 and the height fills.
            if (frameHeight * getWidth() < frameWidth * getHeight()) {
                h = getWidth() * frameHeight / frameWidth;
            } else {
                w = getHeight() * frameWidth / frameHeight;
            }

            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            // Sets the layout params only when the size changed, which avoids needless relayout
            // passes.
            if (w != params.width || h != params.height) {
                params.width = w;
                params.height = h;
                textureView.setLayoutParams(params);
            }
        }
    }

    /**
     * Clearing outputFile together with mediaRecorder reopens the guard in startRecording. reset
     * comes before release, as the MediaRecorder lifecycle allows.
     */
    private void releaseRecorder() {
        stopTimer();
        outputFile = null;
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        notifyStateChanged();
    }

    /**
     * refresh forces a recompute even when the display rotation is unchanged. clearStatus uses it
     * right after opening a camera.
     */
    private void setOrientation(boolean refresh) {
        int degrees = 0;
        Activity activity = (Activity) getContext();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (refresh || displayRotation != degrees) {
            displayRotation = degrees;
            int newOrientation, newRotation;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // The front camera is mirrored, so its angle is negated, and its record rotation is
            // turned a further 180 at 90 or 270. For example, sensor 270 and display 0 give
            // (270+0)%360=270, then (360-270)%360=90, then recordRotation 270.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                newOrientation = (info.orientation + degrees) % 360;
                newOrientation = (360 - newOrientation) % 360;
                newRotation = newOrientation;
                if (newRotation % 180 != 0) {
                    newRotation += 180;
                    newRotation %= 360;
                }
            } else {
                // For the back camera, sensor 90 and display 270 give (90-270+360)%360=180 for
                // both values.
                newOrientation = (info.orientation - degrees + 360) % 360;
                newRotation = newOrientation;
            }
            orientation = newOrientation;
            recordRotation = newRotation;

            if (camera != null) {
                camera.setDisplayOrientation(newOrientation);
            }
            updatePreviewLayout();
        }
    }

    /**
     * Needs an open camera. If the texture cannot be attached, refreshStatus releases the camera.
     */
    private void startPreview() {
        try {
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            refreshStatus();
        }
    }

    /**
     * Counts whole seconds from 0. The loop checks the field after each one-second sleep, so it
     * ends within about a second of stopTimer and then resets the count to 0.
     */
    private void startTimer() {
        if (timerThread == null) {
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    elapsedSeconds = 0;
                    while (timerThread != null) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        elapsedSeconds++;
                    }
                    elapsedSeconds = 0;
                }
            });
            timerThread.start();
        }
    }

    private void stopTimer() {
        timerThread = null;
        elapsedSeconds = 0;
    }

    /**
     * Forwards the active flag only to the live-stream status view.
     */
    @Override
    public void setActive(boolean active) {
        liveStreamStatusView.updateStatus(callback, active);
    }

    /**
     * Always reports success with the current count, which is 0 when no timer is running.
     */
    public CommandResult getRecordTime() {
        CommandResult result = new CommandResult(true);
        result.setRecordTime(elapsedSeconds);
        return result;
    }

    @Override
    public void clearStatus() {
        // Does nothing if no camera matches the callback's camera type.
        cameraId = findCameraIdByFacing(callback.getCameraType());
        if (cameraId != -1) {
            try {
                camera = Camera.open(cameraId);
                // Computes the orientation before the listener is enabled, so the first preview
                // already has the right display orientation.
                setOrientation(true);
                orientationListener.enable();

                Camera.Parameters params = camera.getParameters();
                List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
                // The running maximum grows only with non-square sizes, and a square size is kept
                // only if it beats that maximum when it is met. It is used only when no non-square
                // size was found.
                Camera.Size maxPictureSize = null, squareSize = null;
                if (pictureSizes != null) {
                    long max = 0;
                    for (Camera.Size size : pictureSizes) {
                        if (size.width * size.height > max) {
                            if (size.width == size.height) {
                                squareSize = size;
                            } else {
                                max = size.width * size.height;
                                maxPictureSize = size;
                            }
                        }
                    }
                }
                if (maxPictureSize == null && squareSize != null) {
                    maxPictureSize = squareSize;
                }
                if (maxPictureSize != null) {
                    params.setPictureSize(maxPictureSize.width, maxPictureSize.height);
                    params.setPictureFormat(ImageFormat.JPEG);
                }

                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                // Considers only preview sizes that are also video sizes, or all preview sizes
                // when the device gives no video list. Heights above 1080 are skipped, and the
                // largest area wins, so 3840x2160 is passed over and 1920x1080 can be chosen. One
                // size serves both preview and recording.
                Camera.Size selectedPreview = null;
                Camera.Size selectedVideo = null;
                List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
                List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
                if (previewSizes != null) {
                    long max = 0;
                    for (Camera.Size size : previewSizes) {
                        if (videoSizes != null && !videoSizes.contains(size)) {
                            continue;
                        }
                        if (size.height <= 1080 && size.width * size.height > max) {
                            max = size.width * size.height;
                            previewWidth = size.width;
                            previewHeight = size.height;
                            selectedPreview = selectedVideo = size;
                        }
                    }
                }
                if (selectedPreview != null) {
                    params.setPreviewSize(selectedPreview.width, selectedPreview.height);
                }
                if (selectedVideo != null) {
                    videoWidth = selectedVideo.width;
                    videoHeight = selectedVideo.height;
                } else {
                    videoWidth = videoHeight = -1;
                }
                camera.setParameters(params);

                // If the surface is not ready yet, onSurfaceTextureAvailable starts the preview
                // instead.
                if (surfaceReady) {
                    pendingStart = false;
                    startPreview();
                } else {
                    pendingStart = true;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                refreshStatus();
            }
        }
    }

    /**
     * Releases the camera. clearStatus is what reopens it.
     */
    @Override
    public void refreshStatus() {
        releaseCamera(null);
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public void notifyStateChanged() {
        recordingStatusView.updateDevice(callback);
    }

    /**
     * Requires a visible view, an open camera and no recording in progress. The file is named MOV_
     * plus a yyyyMMddHHmmss timestamp and made unique by createMediaFile.
     */
    public CommandResult startRecording() {
        if (isShown() && camera != null && mediaRecorder == null && outputFile == null) {
            String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File mediaFile = createMediaFile(AppContext.dcimDir, "MOV_" + format, "mp4");
            if (mediaFile != null) {
                outputFile = mediaFile;
                Camera.Parameters params = camera.getParameters();
                params.setRotation(recordRotation);
                camera.setParameters(params);

                try {
                    // The camera must be unlocked before MediaRecorder can use it. The setters
                    // below follow MediaRecorder's required order: sources, then output format,
                    // then encoders and size.
                    camera.unlock();

                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.reset();
                    mediaRecorder.setCamera(camera);
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    if (videoWidth > 0 && videoHeight > 0) {
                        mediaRecorder.setVideoSize(videoWidth, videoHeight);
                    }
                    // 5*1024*1024 gives a video bitrate of 5,242,880 bits per second.
                    mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
                    mediaRecorder.setOrientationHint(recordRotation);
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                    startTimer();
                    notifyStateChanged();
                    return new CommandResult(true);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    outputFile.delete();
                    releaseRecorder();
                    camera.lock();
                }
            }
        }
        return new CommandResult(false);
    }

    /**
     * Returns the recorded file's path as the result parameter.
     */
    public CommandResult stopRecording() {
        if (camera != null && mediaRecorder != null && outputFile != null) {
            try {
                mediaRecorder.stop();
                // The file is kept in a local because releaseRecorder clears outputFile.
                File file = outputFile;
                FileManager.getInstance().notifyMediaScanner(file);
                releaseRecorder();
                // Relocks the camera after the recorder has let go of it, so the app can use it
                // again.
                camera.lock();
                CommandResult result = new CommandResult(true);
                result.setParam(file.getAbsolutePath());
                return result;
            } catch (RuntimeException e) {
                e.printStackTrace();
                outputFile.delete();
                releaseRecorder();
                camera.lock();
            }
        }
        return new CommandResult(false);
    }

    public CommandResult takePicture() {
        if (isShown() && camera != null) {
            // success[0] holds the result and success[1] marks that the writer has finished, as in
            // takeSnapshot, so a camera that answers at once does not leave the caller waiting.
            final boolean[] success = new boolean[2];
            // The picture is named JPG_ plus a timestamp, and recordRotation is applied as the
            // picture rotation first.
            String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            final File file = createMediaFile(AppContext.dcimDir, "JPG_" + format, "jpg");
            if (file != null) {
                Camera.Parameters params = camera.getParameters();
                params.setRotation(recordRotation);
                camera.setParameters(params);

                try {
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(final byte[] data, Camera camera) {
                            // The preview stops after a picture is taken, so it is restarted here
                            // before the JPEG bytes are written on a separate thread.
                            CameraPreviewView.this.camera.startPreview();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FileOutputStream outputStream;
                                    try {
                                        outputStream = new FileOutputStream(file);
                                        outputStream.write(data, 0, data.length);
                                        outputStream.close();
                                        FileManager.getInstance().notifyMediaScanner(file);
                                        success[0] = true;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        file.delete();
                                        success[0] = false;
                                    }
                                    synchronized (lock) {
                                        success[1] = true;
                                        lock.notify();
                                    }
                                }
                            }).start();
                        }
                    });
                    // success[1] is checked under the lock, so a notify that happened before this
                    // point is not missed and the wait is skipped.
                    synchronized (lock) {
                        if (!success[1]) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                // Reaching this point without success[0], whether from a write error, an interrupt
                // or releaseCamera's notify, deletes the file and reports failure.
                if (success[0]) {
                    CommandResult result = new CommandResult(true);
                    result.setParam(file.getAbsolutePath());
                    return result;
                } else {
                    file.delete();
                }
            }
        }
        return new CommandResult(false);
    }

    /**
     * Copies the current preview frame from the TextureView into a JPEG in the SNAPSHOT subpath,
     * which is appended directly to dcimDir. It uses the same wait-and-notify handshake as
     * takePicture.
     */
    public CommandResult takeSnapshot() {
        if (isShown() && camera != null) {
            final boolean[] success = new boolean[2];
            String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            final File file = createMediaFile(AppContext.dcimDir + "SNAPSHOT", "SNAPSHOT_" + format, "jpg");
            if (file != null) {
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // getBitmap runs on the main thread through runOnMainThread. If the
                        // texture view is not shown, there is no bitmap and the snapshot fails.
                        final Bitmap bitmap = textureView.isShown() ? textureView.getBitmap() : null;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileOutputStream outputStream;
                                try {
                                    if (bitmap != null) {
                                        outputStream = new FileOutputStream(file, false);
                                        // Compresses at quality 100 on the worker thread, then
                                        // recycles the bitmap, since it is not used again.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                        bitmap.recycle();
                                        outputStream.flush();
                                        outputStream.close();
                                        FileManager.getInstance().notifyMediaScanner(file);
                                        success[0] = true;
                                    } else {
                                        file.delete();
                                        success[0] = false;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    file.delete();
                                    success[0] = false;
                                }
                                synchronized (lock) {
                                    success[1] = true;
                                    lock.notify();
                                }
                            }
                        }).start();
                    }
                });
                synchronized (lock) {
                    if (!success[1]) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (success[0]) {
                    CommandResult result = new CommandResult(true);
                    result.setParam(file.getAbsolutePath());
                    return result;
                } else {
                    file.delete();
                }
            }
        }
        return new CommandResult(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        refreshStatus();
        super.onDetachedFromWindow();
    }

    /**
     * updatePreviewLayout reads getWidth and getHeight, which are valid only after layout. The
     * update is therefore posted when the measured size changes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredW = getMeasuredWidth();
        int measuredH = getMeasuredHeight();
        if (lastMeasuredWidth != measuredW || lastMeasuredHeight != measuredH) {
            lastMeasuredWidth = measuredW;
            lastMeasuredHeight = measuredH;
            post(new Runnable() {
                @Override
                public void run() {
                    int currentW = getMeasuredWidth(), currentH = getMeasuredHeight();
                    // The posted update runs only if at least one dimension still matches the size
                    // recorded when it was posted.
                    if (lastMeasuredWidth == currentW || lastMeasuredHeight == currentH) {
                        updatePreviewLayout();
                    }
                }
            });
        }
    }

    /**
     * Starts a preview that clearStatus deferred because the surface did not exist yet.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surfaceReady = true;
        if (pendingStart) {
            pendingStart = false;
            startPreview();
        }
    }

    /**
     * Without a surface the preview has nowhere to draw, so the camera is released; clearStatus
     * must run again to reopen it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surfaceReady = false;
        refreshStatus();
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Nothing to do
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Nothing to do
    }
}
