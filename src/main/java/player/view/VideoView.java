/*
 * Plays a video from a file path or URL inside a FrameLayout and reports playback state to a
 * VideoController, or to a VideoViewListener when no controller is set. The video is drawn through
 * a surface or texture render view held in an inner container. playFile turns the path into a Uri.
 * openVideo builds a fresh IjkMediaPlayer into the static sharedPlayer (or an AndroidMediaPlayer),
 * registers the listeners and prepares asynchronously. preparedListener, the render callbacks and
 * startPlayback then start playback once both the player and the surface allow it. currentState
 * and targetState follow the player's lifecycle, while playbackState records what observers were
 * last told. A main-looper PollHandler drives the progress polling and the optional frame-rate
 * checks.
 */
package player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.logging.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.TextureMediaPlayer;

public class VideoView extends FrameLayout {
    /**
     * Live mode of this view, set by its constructor and by setLiveVideo.
     */
    private boolean liveMode = false;

    /**
     * Last measured size of renderContainer; onMeasure compares against it to detect a size
     * change.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Context context;
    /**
     * State and progress callbacks reach this listener only when videoController is null, but
     * data-source failures and fps changes are sent to it directly.
     */
    private VideoViewListener videoViewListener;
    // 播放选项
    private boolean autoRotate = true; //硬解情况下，视频自动跟随手机旋转
    private boolean hardwareDecoding = false; //硬件解码。自动选择直接解码还是MediaCodec解码 true表示启用，false表示不启用

    /**
     * Called from preparedListener after currentState becomes PREPARED and before any pending seek
     * or start; it receives mediaPlayer, which may be a TextureMediaPlayer wrapper rather than the
     * raw player.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener userPreparedListener) {
        this.userPreparedListener = userPreparedListener;
    }

    // rtmp推流地址
    private String rtmpLink = null;

    /**
     * Read only inside openVideo, so it must be set before playFile; null leaves the
     * live-streaming-output option unset.
     */
    public void setRtmpLink(String link) {
        rtmpLink = link;
    }

    // rtsp传输模式，1 表示使用tcp
    private int rtspMode = 0;

    /**
     * Read only inside openVideo; only the value 1 changes anything, by setting rtsp_transport to
     * tcp.
     */
    public void setRtspMode(int mode) {
        rtspMode = mode;
    }


    private IMediaPlayer.OnPreparedListener userPreparedListener;
    private IMediaPlayer.OnCompletionListener userCompletionListener;
    private IMediaPlayer.OnErrorListener userErrorListener;
    /**
     * Static and shared by every VideoView. setMirror, setLiveVideo, setCacheSize, captureFrame
     * and checkFrameRate act on this object rather than on mediaPlayer.
     */
    private static IjkMediaPlayer sharedPlayer;


    /**
     * Creates the player lazily under the class lock. The static field is shared by every
     * VideoView, and openVideo also replaces it.
     */
    public static IjkMediaPlayer getInstance() {

        synchronized (VideoView.class) {
            if (sharedPlayer == null) {
                sharedPlayer = new IjkMediaPlayer();
                // The native log level is set only when this call creates the instance.
                IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
            }
        }
        return sharedPlayer;
    }


    /**
     * liveMode is stored before initView; it later decides whether pause stops the player and is
     * passed to setLiveDecoding on every start.
     */
    public VideoView(Context context, boolean isLiveMode) {
        super(context);
        this.context = context;
        liveMode = isLiveMode;
        initView(context);
    }

    /**
     * Posted to mainHandler so the callback runs on that handler's thread; the values are captured
     * as finals because the poll may already have moved on when the runnable executes.
     */
    private void notifyProgress(final long position, final long duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null) {
                    videoController.onProgress(position, duration);
                } else if (videoViewListener != null) {
                    videoViewListener.onProgress(VideoView.this, position, duration);
                }
            }
        });

    }

    // 视频外层容器
    private FrameLayout renderContainer;
    // 当前播放的视频路径
    private String currentPath;
    /**
     * Set by playFile; openVideo returns without doing anything while it is null.
     */
    private Uri uri;
    private Map<String, String> httpHeaders;
    private long seekWhenPrepared; // recording the seek position while preparing
    /**
     * currentState is the stage the player has actually reached; targetState is what the caller
     * asked for. Prepare and surface callbacks start playback only when targetState is PLAYING.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * Pixel size and sample aspect ratio reported by the player; zero means not yet known, and
     * resizeVideo returns early while either dimension is zero.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoSarNum;
    private int videoSarDen;
    private int videoRotation;
    // All the stuff we need for playing and showing a video
    private RenderView.RenderSurfaceHolder surfaceHolder = null;
    /**
     * Either sharedPlayer itself, a TextureMediaPlayer around it, or an AndroidMediaPlayer; null
     * means no source is open, which isInPlaybackState checks first.
     */
    private IMediaPlayer mediaPlayer = null;
    private boolean useAndroidPlayer = false;    //使用Android原生播放器标识,false表示否，true表示是
    /**
     * 记录mediaPlayer的实时播放记录
     */
    private int playbackState = PLAYBACK_STOPPED;
    /**
     * Starting at STOPPED means onStop and onComplete send nothing until playback has been
     * reported at least once.
     */
    private static final int PLAYBACK_IDLE = 0;
    private static final int PLAYBACK_PLAYING = 1;
    private static final int PLAYBACK_PAUSED = 2;
    private static final int PLAYBACK_STOPPED = 3;
    /**
     * 没有销毁时的最后记录
     */
    private long lastPosition;
    /**
     * 覆盖层容器
     */
    private RelativeLayout overlayLayout;
    /**
     * Both are read only by openVideo; an empty overlayFormat falls back to SDL_FCC_RV32.
     */
    private boolean openSlesEnabled = false;
    private String overlayFormat = "";

    /**
     * chooseRenderer adds each enabled renderer in the order surface, texture, none; with these
     * defaults only the surface renderer is listed.
     */
    private boolean useTextureMediaPlayer = false;  //是否使用TextureMediaPlayer播放器
    private boolean useSurfaceRender = true;     //surface渲染，true表示启用，false表示不启用
    private boolean useTextureRender = false; //texture渲染，true表示启用，false表示不启用
    private boolean useNoRender = false;     //不使用渲染，true表示启用，false表示不启用
    /**
     * 渲染surface是否就绪
     */
    private boolean surfaceReady = false;
    /**
     * Set by startPlayback when it runs before the surface exists; onSurfaceCreated clears it and
     * resumes only if playbackState is still PLAYING.
     */
    private boolean resumeOnSurface = false;
    /**
     * 镜像处理
     */
    public void setMirror(boolean flag){
        // With no sharedPlayer nothing happens and mirrorFilterId keeps its old value; otherwise
        // the id returned by setMirror is kept so a later false call removes that same filter.
        if(sharedPlayer != null) {
            if (flag) mirrorFilterId = sharedPlayer.setMirror();
            else sharedPlayer.removeFilter(mirrorFilterId);
        }
    }
    private int mirrorFilterId = 0;//镜像处理的滤镜ID

    /**
     * surfaceType is static, so this changes the fit for every VideoView; the message makes
     * resizeVideo run on mainHandler's thread.
     */
    public void setSurfaceType(int surfaceType) {
        VideoView.surfaceType = surfaceType;
        mainHandler.sendEmptyMessage(MSG_SURFACE_FIT);
    }
    public int getSurfaceType() {
        return surfaceType;
    }
    /**
     * 选择视频填充类型
     */
    private static final int SURFACE_BEST_FIT = 0; //默认
    /**
     * These constants are private, so callers pass the raw values 0 to 6; any other value matches
     * no case in resizeVideo and leaves the container at the widget's full size.
     */
    private static final int SURFACE_FIT_SCREEN = 1; //全屏
    private static final int SURFACE_FIT_WIDTH = 2;
    private static final int SURFACE_FIT_HEIGHT = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    private static int surfaceType = SURFACE_BEST_FIT;

    /**
     * 处理视频尺寸调整
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SURFACE_FIT) {
                resizeVideo();
            }
        }
    };
    /**
     * Shares the value 0 with MSG_POLL_PROGRESS, but the two are sent to different handlers, so
     * they never clash.
     */
    private static final int MSG_SURFACE_FIT = 0;
    /**
     * Bound explicitly to the main looper, so progress polling and frame checks always run on the
     * main thread.
     */
    private Handler pollHandler = new PollHandler(Looper.getMainLooper());
    private static final int MSG_POLL_PROGRESS = 0;
    private static final int MSG_RESIZE_VIDEO = 1;
    private static final int MSG_CHECK_FRAME = 2;
    /**
     * Static, so the consecutive low-fps count and the thresholds are shared by all instances.
     */
    private static int frameDropCount = 0;
    private static int frameDropThreshold = 3; //丢帧出现的连续次数限制，超过该限制就报警
    private static int lowFpsThreshold = 0; //帧率低门限，默认为0
    private static int checkIntervalMs = 500; //帧率检测周期，默认为500ms
    /**
     * Decides whether play, start and startPlayback schedule MSG_CHECK_FRAME, and whether pause
     * and stopPlayback remove it.
     */
    private boolean dropFrameDetection = false; //丢帧检测

    /**
     * Only stores the flag; the frame-check chain is scheduled at the next play, start or
     * startPlayback.
     */
    public void setTcpVideoDropFrameWithBlackView(boolean flag) {
        this.dropFrameDetection = flag;
    }

    /**
     * Runs on the main looper; each MSG_POLL_PROGRESS handled while the player is playing
     * schedules the next one, which forms a self-sustaining chain.
     */
    private class PollHandler extends Handler {
        public PollHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            long position, duration;
            int what = msg.what;
            switch (what) {
                case MSG_POLL_PROGRESS:
                    if (mediaPlayer == null) {
                        return;
                    }
                    // While the player is not playing, the chain stops rescheduling itself. Only
                    // play, start and startPlayback start it again.
                    if (mediaPlayer.isPlaying()) {
                        position = mediaPlayer.getCurrentPosition();
                        duration = mediaPlayer.getDuration();
                        // The first poll after a start reports onPlaying instead of progress;
                        // later polls send progress.
                        if (playbackState != PLAYBACK_PLAYING) {
                            onPlaying();
                        } else {
                            if (duration > 0) {
                                // 播放位置超出时长一秒以上，按播放完成处理
                                if (position > duration + 1000) {
                                    onComplete();
                                    return;
                                }
                            }
                            lastPosition = position;
                            notifyProgress(position, duration);
                        }
                        // Aligns the next poll to the next whole second of media time; at position
                        // 12345 the delay is 1000 - 345 = 655 ms, so the next poll lands near
                        // 13000.
                        long timeout = 1000 - (position % 1000);
                        sendEmptyMessageDelayed(MSG_POLL_PROGRESS, timeout);
                    }
                    break;
                case MSG_RESIZE_VIDEO:
                    // 尺寸变化消息，此处不做处理
                    break;
                case MSG_CHECK_FRAME:
                    // Reschedules itself every checkIntervalMs, whatever the result, until pause
                    // or stopPlayback removes the message.
                    checkFrameRate();
                    sendEmptyMessageDelayed(MSG_CHECK_FRAME, checkIntervalMs);
                    break;
            }
        }
    };

    private VideoController videoController;
    private RenderView renderView;

    IMediaPlayer.OnVideoSizeChangedListener videoSizeListener
            = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // Sizes are read back from the player's getters rather than from the callback
            // arguments; a zero width or height skips the renderer update and the relayout.
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            videoSarNum = mp.getVideoSarNum();
            videoSarDen = mp.getVideoSarDen();
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                }
                renderContainer.requestLayout();
            }
        }
    };

    private int bufferPercentage;
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            currentState = STATE_PREPARED;
            if (userPreparedListener != null) {
                userPreparedListener.onPrepared(mediaPlayer);
            }
            if (mediaControl != null) {
                mediaControl.setEnabled(true);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            long seekToPosition = seekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
            if (seekToPosition != 0) {
                // The state is now PREPARED, so seekTo goes straight to the player and clears
                // seekWhenPrepared.
                seekTo((int) seekToPosition);
            }
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                    // Playback starts here only if the renderer does not wait for a resize or the
                    // surface already matches the video size; otherwise onSurfaceChanged starts it
                    // once the sizes agree.
                    if( !renderView.shouldWaitForResize() ||
                          (layoutWidth == videoWidth && layoutHeight == videoHeight)){
                        if (targetState == STATE_PLAYING) {
                            startPlayback();
                            if (mediaControl != null)
                                mediaControl.show();
                        } else if (!isPlaying() &&
                                (seekToPosition != 0 || getCurrentPosition() > 0)) {
                            if (mediaControl != null)
                                mediaControl.show(0);        // Show the media controls when we're paused into a video and make 'em stick.
                        }
                    }
                }
            }else{
                // With no video size reported, for example a stream with no picture, playback
                // starts directly when it was requested.
                if (targetState == STATE_PLAYING) {
                    startPlayback();
                }
            }
        }
    };

    /**
     * isInPlaybackState treats PREPARED, PLAYING, PAUSED and COMPLETED as playable, and ERROR,
     * IDLE and PREPARING as not playable.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = STATE_COMPLETED;
            targetState = STATE_COMPLETED;
            if (mediaControl != null) {
                mediaControl.hide();
            }
            // The user listener runs before stopPlayback, so it still receives a player that has
            // not been released.
            if (userCompletionListener != null) {
                userCompletionListener.onCompletion(mediaPlayer);
            }
            // Completion releases the player. Playing again goes through play, which reopens the
            // source because the state is then IDLE.
            stopPlayback();
            // stopPlayback sends no notification itself; onComplete sends it, once, unless
            // playbackState is already STOPPED.
            onComplete();
        }
    };
    private IMediaPlayer.OnInfoListener userInfoListener;
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (userInfoListener != null) {
                // The user listener is called first and its return value is ignored; this listener
                // always reports the info as handled.
                userInfoListener.onInfo(mp, what, extra);
            }
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // The poll calls onPlaying only while playbackState is not PLAYING, so after
                    // this the poll sends progress instead.
                    onPlaying();
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    // Kept in a field so setRenderView can apply the same rotation to a renderer
                    // created later.
                    videoRotation = extra;
                    AppLog.debug("FNVideoView", "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (renderView != null)
                        renderView.setVideoRotation(extra);
                    break;
            }
            return true;
        }
    };

    // error listener

    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            AppLog.debug("FNVideoView", "Error: " + framework_err + "," + impl_err);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (mediaControl != null) {
                mediaControl.hide();
            }
            // Observers are notified before the user listener runs.
            onErrorOccur();
            if (userErrorListener != null) {
                // Both branches return true, so the user listener's result does not change what
                // the player is told.
                if (userErrorListener.onError(mediaPlayer, framework_err, impl_err)) {
                    return true;
                }
            }
            return true;
        }
    };
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // Returned by getBufferPercentage; openVideo resets it to 0 for each new source.
            bufferPercentage = percent;
        }
    };
    // 宽高比模式
    private static final int[] aspectRatioModes = {0, 1, 2, 3, 4, 5};
    private int aspectRatioIndex = 0;
    /**
     * Chosen once, at construction, from the table by aspectRatioIndex, then passed to each new
     * render view.
     */
    private int aspectRatio = aspectRatioModes[aspectRatioIndex];

    // Render view
    private List<Integer> renderTypes = new ArrayList<>();

    private int renderTypeIndex = 0;
    /**
     * chooseRenderer sets this to renderTypes at renderTypeIndex; with index 0, the first enabled
     * renderer wins.
     */
    private int renderType = RENDER_NONE;
    private static final int RENDER_NONE = 0;
    private static final int RENDER_SURFACE_VIEW = 1;
    private static final int RENDER_TEXTURE_VIEW = 2;

    /**
     * Each callback ignores holders that belong to a different render view and only logs them, so
     * late callbacks from a replaced renderer do not touch the player.
     */
    RenderView.RenderCallback renderCallback = new RenderView.RenderCallback() {
        @Override
        public void onSurfaceDestroyed(RenderView.RenderSurfaceHolder holder) {
            AppLog.debug("FNVideoView", "onSurfaceDestroyed()");
            surfaceReady = false;
            if (holder.getRenderView() != renderView)
                AppLog.error("FNVideoView", "onSurfaceDestroyed: unmatched render callback\n");
            else {
                surfaceHolder = null;
                // Detaches the player's display along with the holder, so the player is no longer
                // bound to the destroyed surface.
                detachSurface();
            }
        }

        @Override
        public void onSurfaceCreated(RenderView.RenderSurfaceHolder holder, int width, int height) {
            AppLog.debug("FNVideoView", "onSurfaceCreated()");
            surfaceReady = true;
            if (holder.getRenderView() != renderView)
                AppLog.error("FNVideoView", "onSurfaceCreated: unmatched render callback\n");
            else {
                surfaceHolder = holder;
                if (mediaPlayer != null)
                    bindSurface(mediaPlayer, holder);
                if(resumeOnSurface){
                    resumeOnSurface = false;
                    if(playbackState == PLAYBACK_PLAYING){
                        // play resumes a player that is still playable, or reopens currentPath if
                        // it is not; the seek then restores the last polled or sought position.
                        play();
                        seekTo((int) lastPosition);
                    }
                }
            }
        }

        @Override
        public void onSurfaceChanged(RenderView.RenderSurfaceHolder holder, int format, int w, int h) {
            AppLog.debug("FNVideoView", "onSurfaceChanged(): w = " + w + ", h = " + h);
            if (holder.getRenderView() != renderView)
                AppLog.error("FNVideoView", "onSurfaceChanged: unmatched render callback\n");
            else {
                // Records the surface size, which preparedListener also compares with the video
                // size.
                layoutWidth = w;
                layoutHeight = h;

                boolean isValidState = (targetState == STATE_PLAYING);
                // Example: if the renderer waits for resize and the video is 1280x720, playback
                // starts only after the surface reports 1280x720.
                boolean hasValidSize = !renderView.shouldWaitForResize() || (videoWidth == w && videoHeight == h);


                if (mediaPlayer != null && isValidState && hasValidSize) {
                    if (seekWhenPrepared != 0) {
                        seekTo((int)seekWhenPrepared);
                    }
                    startPlayback();
                }
            }
        }
    };
    private int layoutWidth;
    private int layoutHeight;

    /**
     * Example: with surface and texture both enabled on API 14 or later, the list is
     * [SURFACE_VIEW, TEXTURE_VIEW] and index 0 picks the surface view; an empty list falls back to
     * the surface view.
     */
    private void chooseRenderer(FrameLayout renderContainer) {
        renderTypes.clear();
        if (useSurfaceRender)
            renderTypes.add(RENDER_SURFACE_VIEW);
        if (useTextureRender && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            renderTypes.add(RENDER_TEXTURE_VIEW);
        if (useNoRender)
            renderTypes.add(RENDER_NONE);
        if (renderTypes.isEmpty())
            renderTypes.add(RENDER_SURFACE_VIEW);
        renderType = renderTypes.get(renderTypeIndex);
        createRenderView(renderType, renderContainer);
    }

    /**
     * A null holder clears the player's display instead of binding a surface.
     */
    private void bindSurface(IMediaPlayer mp, RenderView.RenderSurfaceHolder holder) {
        if (mp == null) return;
        if (holder == null) {
            mp.setDisplay(null);
        } else {
            holder.bindToMediaPlayer(mp);
        }
    }

    /**
     * Builds the inner container, attaches the chosen renderer to it and resets the sizes and
     * lifecycle states to their initial values. It returns the container after adding it to this
     * view.
     */
    public View initView(Context context) {
        AppLog.debug("FNVideoView", "initView() ");
        this.context = context;
        // 视频外层容器
        renderContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int w = getMeasuredWidth();
                int h = getMeasuredHeight();
                // A size change is detected by comparing with the stored viewWidth and viewHeight;
                // the measurement is read again one frame later in a posted runnable.
                if (viewWidth != w || viewHeight != h) {
                    viewWidth = w;
                    viewHeight = h;
                    // 尺寸变化后，下一帧再检查一次测量结果
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int w = getMeasuredWidth();
                            int h = getMeasuredHeight();
                            if (viewWidth == w || viewHeight == h) {
                                pollHandler.sendEmptyMessage(MSG_RESIZE_VIDEO);
                            }
                        }
                    });
                }
            }
        };

        chooseRenderer(renderContainer);

        // 重置视频宽高
        videoWidth = 0;
        videoHeight = 0;
        renderContainer.setFocusable(true);
        renderContainer.setFocusableInTouchMode(true);
        renderContainer.requestFocus();

        currentState = STATE_IDLE;
        targetState = STATE_IDLE;

        // The black background of the outer layout shows around the video wherever resizeVideo
        // makes the container smaller than the view.
        setBackgroundColor(getResources().getColor(android.R.color.black));
        addView(renderContainer);

        return renderContainer;
    }

    private MediaControl mediaControl;


    /**
     * Same as stop: release the player if one exists, then send a stop notification if one is
     * pending.
     */
    public void destroy() {
        AppLog.debug("FNVideoView", "destroy():  mCurrentState = " + currentState);
        if (mediaPlayer != null) {
            stopPlayback();
        }
        onStop();
    }


    /**
     * RENDER_NONE removes the current renderer without adding one. An unknown type only logs the
     * error and leaves the current renderer in place.
     */
    public void createRenderView(int renderType, FrameLayout renderContainer) {
        RenderView renderView;
        switch (renderType) {
            case RENDER_NONE:
                renderView = null;
                break;
            case RENDER_SURFACE_VIEW:
                renderView = new SurfaceRenderView(context);
                break;
            case RENDER_TEXTURE_VIEW:
                TextureRenderView textureRenderView = new TextureRenderView(context);
                renderView = textureRenderView;
                if (mediaPlayer != null) {
                    // A texture view is bound to an existing player at once, with the current
                    // size, sample ratio and aspect; a surface view is bound later through
                    // onSurfaceCreated.
                    textureRenderView.getSurfaceHolder().bindToMediaPlayer(mediaPlayer);
                    textureRenderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    textureRenderView.setVideoSampleAspectRatio(mediaPlayer.getVideoSarNum(), mediaPlayer.getVideoSarDen());
                    textureRenderView.setAspectRatio(aspectRatio);
                }
                break;
            default:
                AppLog.error("FNVideoView", String.format(Locale.getDefault(), "invalid render %d\n", renderType));
                return;
        }
        setRenderView(renderView, renderContainer);
    }


    /**
     * Example: seekTo(5000) while PREPARING stores 5000 in seekWhenPrepared, and preparedListener
     * applies it; in a playable state the seek happens now and lastPosition becomes 5000.
     */
    public void seekTo(long milliSecond) {
        AppLog.debug("FNVideoView", "seek(): milliSecond = " + milliSecond);
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(milliSecond);
            seekWhenPrepared = 0;
            lastPosition = milliSecond;
        } else {
            seekWhenPrepared = milliSecond;
        }
    }


    /**
     * The old renderer is detached from the player and loses its callback before its view is
     * removed, so it cannot rebind or report surfaces afterwards.
     */
    public void setRenderView(RenderView renderView, FrameLayout renderContainer) {
        if (this.renderView != null) {
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(null);

            View renderUIView = this.renderView.getView();
            this.renderView.removeRenderCallback(renderCallback);
            this.renderView = null;
            renderContainer.removeView(renderUIView);
        }

        if (renderView == null)
            return;

        // The known aspect, size, sample ratio and rotation are applied to the new renderer before
        // it is added, so it matches the current video.
        this.renderView = renderView;
        renderView.setAspectRatio(aspectRatio);
        if (videoWidth > 0 && videoHeight > 0)
            renderView.setVideoSize(videoWidth, videoHeight);
        if (videoSarNum > 0 && videoSarDen > 0)
            renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);

        View renderUIView = this.renderView.getView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        renderContainer.addView(renderUIView);
        // The callback is registered after the view is added to the container.
        this.renderView.addRenderCallback(renderCallback);
        this.renderView.setVideoRotation(videoRotation);
    }


    /**
     * A path that exists on disk becomes a file Uri; any other path is parsed as a network
     * address.
     */
    public void playFile(String path) {
        AppLog.debug("FNVideoView", "play(path):  path = " + path);
        if (path == null) return;
        currentPath = path;
        File file = new File(path);
        if (file.exists()) {  //本地文件
            uri = Uri.parse(Uri.fromFile(file).toString());
        } else {   //网络视频
            uri = Uri.parse(path);
        }
        // openVideo leaves the state PREPARING, so startPlayback only sets targetState to PLAYING
        // and starts the poll; the actual start happens in preparedListener.
        openVideo();
        startPlayback();
    }

    public void setOnFNVideoViewListener(VideoViewListener videoViewListener) {
        this.videoViewListener = videoViewListener;
    }

    /**
     * Releasing with clearTargetState false keeps the requested target state. openVideo relies on
     * this so a pending play request survives reopening. Audio focus is abandoned only when a
     * player existed.
     */
    public void releasePlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // The player is reset before release, and only then dropped.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }
    // 暂停；直播模式下改为停止
    public void pause() {
        if (mediaPlayer == null) {
            return;
        }
        AppLog.debug("FNVideoView", "pause(): mCurrentState = " + currentState + ", CurPosition = " + mediaPlayer.getCurrentPosition());
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                // In live mode stop releases the player and sets playbackState to STOPPED. onPause
                // below then finds neither IDLE nor PLAYING, so observers get a stop notification
                // instead of a pause.
                if(liveMode)
                    stop();
                else {
                    mediaPlayer.pause();
                    currentState = STATE_PAUSED;
                }
                // Removing the poll messages here stops progress reports while the player is
                // paused or stopped.
                pollHandler.removeMessages(MSG_POLL_PROGRESS);
                if (dropFrameDetection) pollHandler.removeMessages(MSG_CHECK_FRAME);
            }
        }
        // The target becomes PAUSED, and onPause runs even when nothing was playing, as long as a
        // player exists.
        targetState = STATE_PAUSED;
        onPause();
    }
    public void play() {
        AppLog.debug("FNVideoView", "play():  path = " + currentPath + ", mCurrentState = " + currentState);
        // play needs a remembered path. When the player is not in a playback state, it reopens
        // the source instead of resuming.
        if (currentPath == null) return;
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            // Live decoding is reapplied to sharedPlayer on every resume.
            setLiveVideo(liveMode);
        } else { // 未处于可播放状态时重新打开视频源
            playFile(currentPath);
        }
        targetState = STATE_PLAYING;

        // Removing before sending keeps a single poll chain even if play is called repeatedly.
        pollHandler.removeMessages(MSG_POLL_PROGRESS);
        pollHandler.sendEmptyMessage(MSG_POLL_PROGRESS);
        if (dropFrameDetection) {
            pollHandler.removeMessages(MSG_CHECK_FRAME);
            pollHandler.sendEmptyMessage(MSG_CHECK_FRAME);
        }
    }

    public void detachSurface(){
        if(mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
    /**
     * Unlike play, start does nothing when no player exists.
     */
    public void start() {
        AppLog.debug("FNVideoView", "start(): mCurrentState = " + currentState);
        if (mediaPlayer == null) {
            return;
        }
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            setLiveVideo(liveMode);
        } else { // 未处于可播放状态时重新打开视频源
            // With currentPath null, playFile returns at once and only targetState and the poll
            // change.
            playFile(currentPath);
        }
        targetState = STATE_PLAYING;

        pollHandler.removeMessages(MSG_POLL_PROGRESS);
        pollHandler.sendEmptyMessage(MSG_POLL_PROGRESS);
        if (dropFrameDetection) {
            pollHandler.removeMessages(MSG_CHECK_FRAME);
            pollHandler.sendEmptyMessage(MSG_CHECK_FRAME);
        }
    }

    // 停止
    public void stop() {
        AppLog.debug("FNVideoView", "stop():  mCurrentState = " + currentState);
        // The stop notification is sent even without a player, as long as playbackState is not
        // already STOPPED.
        if (mediaPlayer != null) {
            stopPlayback();
        }
        onStop();
    }


    public int getAudioSessionId() {
        return 0;
    }

    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    /**
     * The player's long position is cast to int; outside a playable state the result is 0.
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Returns -1, not 0, when the duration cannot be read yet.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * The controller gets this view back immediately, so the argument must not be null; once it is
     * set it takes every state and progress callback that would otherwise go to videoViewListener.
     */
    public void setVideoController(VideoController videoController) {
        this.videoController = videoController;
        videoController.setVideoView(this);
    }

    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    /**
     * Writes to the current sharedPlayer and throws if none exists yet. openVideo creates a new
     * sharedPlayer on every open, so a value set before that call does not reach the new instance.
     */
    public void setCacheSize(int size) {
        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", size);
    }


    /**
     * Read only when openVideo builds the next player; it does not affect a player that is already
     * open.
     */
    public void setHardwareDecoding(boolean flag) {
        this.hardwareDecoding = flag;
    }




    /**
     * With no sharedPlayer only the field changes, and openVideo applies it to the next player it
     * builds.
     */
    public void setLiveVideo(boolean stautus) {
        liveMode = stautus;
        if(sharedPlayer != null) {
            sharedPlayer.setLiveDecoding(liveMode);
        }
    }

    /**
     * Cancels the poll and frame-check messages before releasing, so no handler message touches a
     * released player. Observers are not notified here; stop, destroy and completion do that
     * themselves.
     */
    public void stopPlayback() {
        AppLog.debug("FNVideoView", "stopPlayback()");
        if (mediaPlayer != null) {
            pollHandler.removeMessages(MSG_POLL_PROGRESS);
            if (dropFrameDetection) pollHandler.removeMessages(MSG_CHECK_FRAME);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }

    }

    // 截取当前帧，返回JPEG数据
    public byte[] captureFrame(){
        byte[] data = null;
        ByteArrayOutputStream bos = null;
        if(sharedPlayer == null || mediaPlayer == null) return new byte[0];
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();
        if(width > 0 && height > 0) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); //bitmap的参数跟解析视频的计算结果一致
            if (sharedPlayer.getCurrentFrame(frame)) {
                bos = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                data = bos.toByteArray();
            }
        }
        return data == null ? new byte[0]: data;
    }

    /**
     * Releases the old player while keeping targetState, requests music audio focus, and then
     * builds and configures a new player. It registers the listeners, sets the data source, binds
     * any existing surface and prepares asynchronously. The outcome arrives through
     * preparedListener or errorListener.
     */
    private void openVideo() {
        AppLog.debug("FNVideoView", "openVideo():  mCurrentState = " + currentState + ",  path = " + uri);
        if (uri == null) {
            // not ready for playback yet
            return;
        }
        releasePlayer(false);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        try {
            IMediaPlayer player = null;
            if (useAndroidPlayer) {
                player = new AndroidMediaPlayer();
            } else {
                if (uri != null) {
                    // A new instance replaces sharedPlayer on every open, so options set on the
                    // previous instance are not carried over; every option below is set before the
                    // data source.
                    sharedPlayer = new IjkMediaPlayer();
                    IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
                    if(hardwareDecoding) {
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                        if (autoRotate) sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
                        else sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
                    } else
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);

                    if (openSlesEnabled)
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
                    else
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
                    if (TextUtils.isEmpty(overlayFormat))
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
                    else
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", overlayFormat);

                    //分析码流时间
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
                    //跳过环滤波器
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L);
                    //分析码流时间及探测大小
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200L);
                    //关闭预缓冲
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0L);
                    // 超时
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000L);  //微秒单位 10秒
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 5L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1L);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1L);   //无限读
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L);
                    //其他参数
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);

                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"fflags", "nobuffer");
                    if(rtspMode == 1)
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
                    if(rtmpLink != null)
                        sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "live-streaming-output", rtmpLink);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration",3);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);
                    sharedPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5L);

                }
                // Live decoding is applied to both newly built and existing sharedPlayer instances
                // before the player is wrapped.
                sharedPlayer.setLiveDecoding(liveMode); //  设置直播解码模式
                player = sharedPlayer;
            }
            mediaPlayer = player;
            // With the wrapper, the listeners are registered on the TextureMediaPlayer while
            // sharedPlayer keeps the raw player.
            if (useTextureMediaPlayer) {
                TextureMediaPlayer textureMediaPlayer = new TextureMediaPlayer(player);
                mediaPlayer = textureMediaPlayer;
            }
            /**
             *  设置事件监听
             */

            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercentage = 0;
            // Above API 14 the Context, Uri and headers overload is used; otherwise the Uri is
            // passed as a string.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    mediaPlayer.setDataSource(context, uri, httpHeaders);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an IOException only the listener is told and the method returns, so
                    // preparation never starts and currentState is not advanced to PREPARING.
                    if(videoViewListener != null)
                        videoViewListener.onError(this);
                    return;
                }
            } else {
                try {
                    mediaPlayer.setDataSource(uri.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    if(videoViewListener != null)
                        videoViewListener.onError(this);
                    return;
                }
            }
            // If no surface exists yet, onSurfaceCreated binds it when the surface appears.
            if(surfaceHolder != null)
                bindSurface(mediaPlayer, surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();

            // PREPARING keeps isInPlaybackState false until preparedListener sets PREPARED.
            currentState = STATE_PREPARING;
            updateControllerState();

        } catch (IllegalArgumentException ex) {
            Log.w("FNVideoView", "Unable to open content: " + uri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Routes the failure through the same path as a player error, so observers get the
            // same notification.
            errorListener.onError(mediaPlayer, IjkMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * Anchors the controls to the render container and enables them only in a playable state.
     */
    private void updateControllerState() {
        if (mediaPlayer != null && mediaControl != null) {
            mediaControl.setAnchorView(renderContainer);
            mediaControl.setEnabled(isInPlaybackState());
        }
    }

    // 开始播放；surface未就绪时记录，待surface创建后恢复
    private void startPlayback() {
        AppLog.debug("FNVideoView", "playVideo():  path = " + currentPath + ", mCurrentState = " + currentState);
        if (mediaPlayer != null && currentPath != null) {
            // Before the player is playable, only targetState and the poll chain are set;
            // preparedListener or onSurfaceChanged calls this again once the player is ready.
            if (isInPlaybackState()){
                mediaPlayer.start();
                if(surfaceReady) {
                    resumeOnSurface = false;
                    mediaPlayer.start();
                }else
                    resumeOnSurface = true; // surface未准备就绪
                currentState = STATE_PLAYING;
                setLiveVideo(liveMode);
            }
            targetState = STATE_PLAYING;
            pollHandler.removeMessages(MSG_POLL_PROGRESS);
            pollHandler.sendEmptyMessage(MSG_POLL_PROGRESS);
            if (dropFrameDetection) {
                pollHandler.removeMessages(MSG_CHECK_FRAME);
                pollHandler.sendEmptyMessage(MSG_CHECK_FRAME);
            }
        }
    }

    /**
     * The state changes at once, but the notification is posted, so observers hear of it on
     * mainHandler's thread after this returns.
     */
    private void onPlaying(){
        playbackState = PLAYBACK_PLAYING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null) {
                    videoController.onPlaying();
                } else if (videoViewListener != null) {
                    videoViewListener.onRenderingStart(VideoView.this);
                }
            }
        });
        AppLog.debug("FNVideoView", "onPlaying():  mCurrentState = " + currentState);
    }

    private void onPause(){
        // Only a transition from IDLE or PLAYING notifies, so repeated pause calls send one
        // onPause.
        if (playbackState == PLAYBACK_IDLE || playbackState == PLAYBACK_PLAYING) {
            playbackState = PLAYBACK_PAUSED;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoController != null) {
                        videoController.onPause();
                    } else if (videoViewListener != null) {
                        videoViewListener.onPause(VideoView.this);
                    }
                }
            });
        }
        AppLog.debug("FNVideoView", "onPause():  mCurrentState = " + currentState);
    }

    private void onStop(){
        // Only the first stop after playback notifies; lastPosition is reset so a later resume
        // starts from 0.
        if (playbackState != PLAYBACK_STOPPED) {
            playbackState = PLAYBACK_STOPPED;
            lastPosition = 0;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoController != null) {
                        videoController.onStop();
                    } else if (videoViewListener != null) {
                        videoViewListener.onStop(VideoView.this);
                    }
                }
            });
        }
        AppLog.debug("FNVideoView", "onStop():  mCurrentState = " + currentState);
    }

    /**
     * A controller gets onStop for completion, just as for a stop; only the listener can tell
     * completion from a stop.
     */
    private void onComplete(){
        if (playbackState != PLAYBACK_STOPPED) {
            playbackState = PLAYBACK_STOPPED;
            lastPosition = 0;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoController != null) {
                        videoController.onStop();
                    } else if (videoViewListener != null) {
                        videoViewListener.onCompletion(VideoView.this);
                    }
                }
            });
        }
        AppLog.debug("FNVideoView", "onComplete():  mCurrentState = " + currentState);
    }

    /**
     * Unlike onStop and onComplete, this notifies on every error, even when playbackState is
     * already STOPPED.
     */
    private void onErrorOccur(){
        playbackState = PLAYBACK_STOPPED;
        lastPosition = 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null) {
                    videoController.onStop();
                } else if (videoViewListener != null) {
                    videoViewListener.onError(VideoView.this);
                }
            }
        });
        AppLog.debug("FNVideoView", "onErrorOccur():  mCurrentState = " + currentState);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        AppLog.debug("FNVideoView", " left = " + l + ", top = " + t + ", right = " + r + ", bottom = " + b);
        // The recorded size is the widget's own bounds; resizing is queued only when the bounds
        // changed.
        if (changed) {
            layoutWidth = r - l;
            layoutHeight = b - t;
            mainHandler.sendEmptyMessage(MSG_SURFACE_FIT);
        }

    }

    /**
     * Example: a 1080x1920 view (ratio 0.5625) with 1280x720 video (ratio 1.778) in best fit takes
     * the dar < ar branch, so dh = 1080 / 1.778 = 607.5, floored to 607. The container becomes
     * 1080x607 and is centred. SURFACE_ORIGINAL uses the video's pixel size even when it is larger
     * than the view.
     */
    private void resizeVideo() {
        // 按当前控件尺寸与视频宽高比计算显示区域
        double dw = getWidth(), dh = getHeight(), ar = 0.0;
        // Returns while either the view or the video has a zero dimension, which also keeps the
        // ratio from dividing by zero.
        if (dw * dh == 0 || videoWidth * videoHeight == 0)
            return;
        ar = (double) videoWidth / videoHeight;
        double dar = dw / dh;
        AppLog.debug("FNVideoView", "dw = " + dw + ",dh = " + dh + " ,dar = " + dar + ", ar = " + ar);
        switch (surfaceType) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
                //铺满，不调整尺寸
                break;
            case SURFACE_FIT_WIDTH:
                dh = dw / ar;
                break;
            case SURFACE_FIT_HEIGHT:
                dw = dh * ar;
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = videoHeight;
                dw = videoWidth;
                break;
        }
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        renderContainer.setLayoutParams(lp);
        if (renderView != null) {
            int width = (int) Math.floor(dw);
            int height = (int) Math.floor(dh);
            View renderUIView = renderView.getView();
            // Passes the render view its own layout params again; the render view is then given
            // the new display size as its video size.
            renderUIView.setLayoutParams(renderUIView.getLayoutParams());
            AppLog.debug("FNVideoView", "width = " + width + ", height = " + height);
            if (width > 0 && height > 0)
                renderView.setVideoSize(width, height);
            if (videoSarNum > 0 && videoSarDen > 0)
                renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }
        //根据新的尺寸进行重绘
        renderContainer.requestLayout();
        // 调用invalidate进行重绘，此方法必须在主线程中被回调
        renderContainer.invalidate();
    }

    /**
     * Non-null only while the black cover is attached; show and hide use this to avoid adding or
     * removing it twice.
     */
    private ImageView blackView;


    /**
     * The cover is sized to the video's pixel dimensions and added last, so it sits above the
     * render container; overlayLayout is re-added so it stays on top.
     */
    private void showBlackView() {
        AppLog.debug("FNVideoView", "addBlackView");
        if (blackView == null) {
            blackView = new ImageView(context);
            blackView.setBackgroundColor(getResources().getColor(android.R.color.black));
            ViewGroup.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            ((LayoutParams) params).width = videoWidth;
            ((LayoutParams) params).height = videoHeight;
            blackView.setLayoutParams(params);
            addView(blackView);
            // 重新添加覆盖层，使其保持在黑屏之上
            if (overlayLayout != null) {
                removeView(overlayLayout);
                addView(overlayLayout);
            }
        }
    }

    private void hideBlackView() {
        AppLog.debug("FNVideoView", "removeBlackView");
        if (blackView != null) {
            removeView(blackView);
            blackView = null;
        }
    }

    /**
     * 处理丢帧检测
     */
    private void checkFrameRate() {
        if (sharedPlayer == null) return;
        if (dropFrameDetection && frameDropThreshold > 0) {
            float fps = sharedPlayer.getVideoOutputFramesPerSecond();
            if (fps <= lowFpsThreshold) {
                if (++frameDropCount >= frameDropThreshold) {
                    frameDropCount = 0; //重置
                    showBlackView();
                    if(videoViewListener != null)
                        videoViewListener.onFpsChanged(VideoView.this, true, fps);
                }
            } else {
                frameDropCount = 0; //重置
                hideBlackView();
                if(videoViewListener != null)
                    videoViewListener.onFpsChanged(VideoView.this, false, fps);
            }
        }
    }

    /**
     * setStreamMute acts on the device's music stream, so it mutes other apps' playback on that
     * stream too, not just this player.
     */
    public void setAudioMute(boolean flag) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (flag)
                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
            else
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }
}
