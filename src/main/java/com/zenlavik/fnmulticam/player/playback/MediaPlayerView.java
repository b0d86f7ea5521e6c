/*
 * Plays one local video file with MediaPlayer inside a FrameLayout whose single SurfaceView is
 * resized to keep the video's aspect ratio. prepareMediaPlayer() builds a new player each time a
 * path arrives through setParameter() or the surface is created. The player is released when the
 * surface is destroyed or release() is called. start(), pause(), release() and the prepare failure
 * path report to the PlayerListener through a main-looper Handler, which also drives a time tick
 * and resizes. The completion, error and prepared callbacks call the listener directly.
 */
package com.zenlavik.fnmulticam.player.playback;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.player.PlayerBase;

import app.pose.MotionInput;

import java.io.File;
import java.io.IOException;

/**
 * Plays a local video file with {@link MediaPlayer} on a centered SurfaceView.
 */
public class MediaPlayerView extends PlayerBase implements SurfaceHolder.Callback {

    private FrameLayout container;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private String dataSource;
    private PlayerListener listener;

    /**
     * Both stay 0 until the first size callback, and updateSurfaceSize() does nothing while either
     * is 0.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set when playback is prepared, and sent with every time tick.
     */
    private long duration;

    /**
     * Bound to the main looper, so listener calls sent through it run on the UI thread whichever
     * thread called start(), pause() or release().
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // time update
                    if (mediaPlayer == null) {
                        return;
                    }
                    if (mediaPlayer.isPlaying()) {
                        int position = mediaPlayer.getCurrentPosition();
                        listener.onTimeUpdate(position, duration);
                        // Reschedules at the next whole-second boundary instead of waiting a flat
                        // second: at position 2350 ms the delay is 1000 - 350 = 650 ms. The chain
                        // ends by itself once the player is no longer playing.
                        sendEmptyMessageDelayed(0, 1000 - position % 1000);
                    }
                    break;
                case 1: // video size change
                    updateSurfaceSize();
                    break;
                case 2: // playing
                    listener.onProgress(DEWARP_NORMAL_INDEX);
                    break;
                case 3: // pause
                    listener.onPause();
                    break;
                case 4: // stop
                    listener.onStop();
                    break;
                case 5: // error
                    listener.onError();
                    break;
            }
        }
    };

    /**
     * The last size the container measured, used to notice a real size change.
     */
    private int lastWidth;
    private int lastHeight;

    @Override
    public View createView(Context context, PlayerListener listener) {
        this.listener = listener;

        container = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                // Only a changed size triggers work, and the check is posted so it runs after the
                // current layout pass.
                if (lastWidth != width || lastHeight != height) {
                    lastWidth = width;
                    lastHeight = height;
                    final View self = this;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int width2 = self.getMeasuredWidth();
                            int height2 = self.getMeasuredHeight();
                            // The resize is skipped only when both dimensions have moved again
                            // since the runnable was posted; if either one still matches, message
                            // 1 is sent.
                            if (lastWidth != width2 && lastHeight != height2) {
                                //don't update, already re-layout over and over again
                                return;
                            }
                            handler.sendEmptyMessage(1);
                        }
                    });
                }
            }
        };
        surfaceView = new SurfaceView(context);
        // Starts at 1x1, centered; updateSurfaceSize() sets the real size once the video
        // dimensions are known.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        lp.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(lp);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        container.addView(surfaceView);

        return container;
    }

    /**
     * This method and the other boolean capability methods below return false and change nothing.
     */
    @Override
    public boolean checkPermission(Activity activity, int requestCode, int flags) {
        return false;
    }

    @Override
    public boolean setLayout(Activity activity, int player, int parent) {
        return false;
    }

    @Override
    public boolean setScreenMode(Activity activity, int mode) {
        return false;
    }

    @Override
    public boolean enableSplit(Activity activity, int mode, int type) {
        return false;
    }

    @Override
    public boolean enableOverlay(Activity activity) {
        return false;
    }

    @Override
    public boolean showControls(Activity activity, int view, int buttons) {
        return false;
    }

    @Override
    public boolean hideControls(Activity activity, int view, int buttons) {
        return false;
    }

    @Override
    public boolean setDisplayMode(Activity activity, int flags, int mode) {
        return false;
    }

    @Override
    public boolean setOverlayMode(Activity activity, int mode) {
        return false;
    }

    /**
     * The option is used as the file path and the value is ignored. A null option leaves the
     * current player untouched, and any non-null path rebuilds the player at once.
     */
    @Override
    public void setParameter(String option, String value) {
        if (option == null) {
            return;
        }
        dataSource = option;
        File file = new File(dataSource);
        boolean exists = file.exists();
        prepareMediaPlayer();
    }

    @Override
    public byte[] captureFrame() {
        return new byte[0];
    }

    @Override
    public void release() {
        // The early return means onStop is sent at most once per player.
        if (mediaPlayer == null) {
            return; //all ready released
        }
        handler.removeMessages(0);
        mediaPlayer.stop();
        mediaPlayer.release();
        // Clearing dataSource means a later surfaceCreated() does not rebuild the player until a
        // new path is set.
        dataSource = null;
        mediaPlayer = null;
        handler.sendEmptyMessage(4);
    }

    @Override
    public void start() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
        // Removing pending ticks first keeps a single tick chain when start() is called while
        // already playing.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(2);
    }

    @Override
    public void pause() {
        if (mediaPlayer == null) {
            return; //all ready released
        }
        handler.removeMessages(0);
        mediaPlayer.pause();
        handler.sendEmptyMessage(3);
    }

    @Override
    public boolean setMuted(boolean muted) {
        return false;
    }

    @Override
    public void seekTo(long time) {
        if (mediaPlayer == null) {
            return;
        }
        // MediaPlayer.seekTo takes int milliseconds, so the cast narrows the long.
        mediaPlayer.seekTo((int)time);
    }

    @Override
    public boolean setVrListener(MotionInput.PlayerEvent playerEvent) {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * FNPlayerView's play button calls this to resume a paused player, as the other engines take
     * it (their play/resume); release ends the player.
     */
    @Override
    public synchronized void onDestroy() {
        start();
    }

    @Override
    public boolean isLandscape(Activity activity) {
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The surface can appear after the path was set, so the player is rebuilt here with a
        // surface that now exists.
        prepareMediaPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        release();
    }

    private void updateSurfaceSize() {
        if (mediaPlayer == null || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        int width = videoWidth;
        int height = videoHeight;
        int surfaceWidth = container.getWidth();
        int surfaceHeight = container.getHeight();

        // fit the video into the container, keeping its aspect ratio
        int layoutWidth;
        int layoutHeight;
        // Compares aspect ratios by cross-multiplying, with no division. A true result means the
        // video is wider than the container. The width then fills the container and the
        // height is scaled down. For example, a 1920x1080 video in a 1000x1000 container gets
        // height 1000*1080/1920 = 562.
        if (height * surfaceWidth < width * surfaceHeight) {
            layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutHeight = surfaceWidth * height / width;
        } else {
            // Otherwise the video is taller than the container, or has the same ratio, and the
            // height fills. For example, a 1080x1920 video in a 1000x1000 container compares
            // 1,920,000 against 1,080,000, lands here and gets width 1000*1080/1920 = 562.
            layoutWidth = surfaceHeight * width / height;
            layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // Layout params are set only on a real change, because setLayoutParams() requests a new
        // layout that runs the container's onMeasure again.
        if (layoutWidth != lp.width || layoutHeight != lp.height) {
            lp.width = layoutWidth;
            lp.height = layoutHeight;
            surfaceView.setLayoutParams(lp);
        }
    }

    private void prepareMediaPlayer() {
        // Only runs once both a path has been set and this is called. Each call releases the
        // current MediaPlayer and builds a new one.
        if (dataSource == null) {
            return; //not ready
        }
        if (mediaPlayer != null) {
            handler.removeMessages(0);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            // prepare() below is synchronous, so this blocks the calling thread until the file is
            // opened. A file that cannot be opened ends in the IOException branch.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepare();

            mediaPlayer.setDisplay(surfaceHolder);
            // Size changes become message 1, so the resize runs on the main looper.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    handler.sendEmptyMessage(1);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Completion and error both drop the player, so isPlaying() turns false, the
                    // tick chain stops, and start(), pause() and seekTo() do nothing until the
                    // player is rebuilt.
                    mediaPlayer.release();
                    mediaPlayer = null;

                    listener.onComplete();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    mediaPlayer.release();
                    mediaPlayer = null;

                    listener.onError();
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // Playback starts on its own once prepared, and the duration is read here
                    // before the tick chain restarts.
                    mediaPlayer.start();
                    duration = mediaPlayer.getDuration();
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                    listener.onProgress(DEWARP_NORMAL_INDEX);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer = null;
            // The failure is reported through message 5, so the listener hears onError on the main
            // thread.
            handler.sendEmptyMessage(5);
        }
    }
}
