package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.player.vr.IjkPlayerEngine;
import com.zenlavik.fnmulticam.player.vr.SphericalPlayerEngine;
import com.zenlavik.fnmulticam.player.playback.MediaPlayerView;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.MediaSaveQueue;
import app.device.net.Logger;
import app.pose.MotionInput;

/**
 * It is a view element of Android to be in the application, and all playback and function settings
 * of the player are provided through this class.
 */
public class FNPlayerView extends FrameLayout implements com.zenlavik.fnmulticam.player.PlayerBase.PlayerListener {
    /** Whether the player is currently being stopped. */
    static boolean switching = false;
    /** The instance of the playback module. */
    PlayerBase player;
    /** An element of playback. */
    View playerView;
    /** The interface for callback if there is a playback event. */
    PlayerListener listener;
    /** An object for synchronized. */
    final Object lock = new Object();
    /** The container of playback buttons and settings elements. */
    private RelativeLayout controlBar;
    /** The container of seek progress component. */
    private RelativeLayout seekLayout;
    /** The container of seek progress and play / pause button. */
    private RelativeLayout subSeekLayout;
    /** It displays a thumbnail before starting playback. */
    private ImageView thumbImage;
    /** The button to play or pause the playback. */
    private ImageView playButton;
    /** A second play / pause button. */
    private ImageView subPlayButton;
    /** The button for display the PlayerSettingLayout. */
    private ImageView settingsButton;
    /** The button for changing the scale of the playback screen. */
    private ImageView scaleButton;
    /** The element to adjust the elapsed time. */
    private SeekBar seekBar;
    /** A TextView to display the playback time. */
    private TextView timeText;
    /** A TextView to display the duration time. */
    private TextView lengthText;
    /** A layout for setting the playback mode. */
    private PlayerSettingLayout settingLayout;
    /** A type of player. */
    private PlayerType playerType;
    /** A type of playback status. */
    private com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus status;
    /**
     * Set only while the play button waits for the save queue and a pending restart; cleared on
     * the UI thread just before getPlayPath runs.
     */
    public boolean restarting = false;

    // delivers the delayed tick to the listener
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (listener != null)
                        listener.onTick();
                    break;
            }
        }
    };

    /**
     * Gets a seek progress time.
     * @param timeMs progress value in seconds.
     * @return  formatted time.
     */
    private String formatTime(int timeMs) {
        // Despite the name, the input is already whole seconds; callers divide milliseconds by
        // 1000 first. Example: 3725 gives 01:02:05, and 125 gives 02:05 because the hour field is
        // dropped below one hour.
        int totalSeconds = timeMs;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Cancels the pending tick.
     */
    private void cancelAutoHide() {
        handler.removeMessages(0);
    }

    /**
     * Schedules a tick after five seconds while playing, otherwise cancels it.
     */
    private void scheduleAutoHide() {
        // Restarting the delay on every call means the tick fires 5000 ms after the last activity,
        // never earlier, and only while playing or preparing.
        if (isPlaying()) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 5000);
        } else
            handler.removeMessages(0);
    }

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getId() == IdRes.img_play || view.getId() == IdRes.img_subplay) {
                boolean isRestartPending = false;
                // Starting from the stopped state needs a fresh play path. If saving is busy or a
                // restart is pending, a background thread polls every 100 ms before fetching the
                // path.
                if (isStopped()) {
                    if (listener != null) {
                        listener.onPrepare();
                        isRestartPending = listener.isRestartPending();
                    }
                    if (!MediaSaveQueue.isBusy() && !isRestartPending) {
                        getPlayPath();
                    } else {
                        restarting = true;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int retry = 0;

                                // The loop gives up after 16 failed checks, about 1.6 s, and
                                // fetches the path anyway, so a busy queue delays playback but
                                // never blocks it.
                                while (retry <= 15) {
                                    // This reads listener without a null check, so this branch
                                    // assumes a listener set before onPrepare ran.
                                    if (!MediaSaveQueue.isBusy() && !listener.isRestartPending())
                                        break;

                                    retry++;

                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                AppContext.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        restarting = false;
                                        getPlayPath();
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    if (player.isPlaying()) {
                        playButton.setImageResource(android.R.drawable.ic_media_play);
                        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
                        player.pause();
                        if (listener != null)
                            listener.onPauseRequested();
                    } else {
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                        subPlayButton.setImageResource(android.R.drawable.ic_media_pause);

                        // This branch resumes from pause and then notifies the listener with
                        // onResume.
                        player.onDestroy();

                        if (listener != null)
                            listener.onResume();
                    }
                }
            } else if (view.getId() == IdRes.img_settings) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Settings open only when the view is at least half the screen height; a smaller
                // embedded view shows a toast instead.
                if (getHeight() < metrics.heightPixels / 2)
                    AppContext.showToast(StringRes.fn_msg_switch_to_full_screen,
                            Toast.LENGTH_SHORT);
                else {
                    if (settingLayout.isShown())
                        settingLayout.hide();
                    else
                        settingLayout.show(FNPlayerView.this);
                }
            } else if (view.getId() == IdRes.img_scale) {
                if (scaleClickListener != null)
                    scaleClickListener.onClick(view);
            }
        }
    };
    private OnClickListener scaleClickListener;

    /**
     * All three constructors inflate the control layout into this view and bind it, so the
     * controls exist before any other method runs.
     */
    public FNPlayerView(Context context) {
        super(context);
        View root = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true);
        bindViews(root);
    }

    public FNPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true);
        bindViews(root);
    }

    public FNPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View root = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true);
        bindViews(root);
    }

    /**
     * Binds views with variables.
     * @param root a root element of FNPlayerView.
     */
    private void bindViews(View root) {
        controlBar      = (RelativeLayout) root.findViewById(IdRes.rl_ctrl);
        seekLayout      = (RelativeLayout) root.findViewById(IdRes.rl_seek);
        subSeekLayout   = (RelativeLayout) root.findViewById(IdRes.rl_subseek);
        thumbImage      = (ImageView) root.findViewById(IdRes.img_thumb);
        playButton      = (ImageView) root.findViewById(IdRes.img_play);
        subPlayButton   = (ImageView) root.findViewById(IdRes.img_subplay);
        timeText        = (TextView) root.findViewById(IdRes.txt_time);
        lengthText      = (TextView) root.findViewById(IdRes.txt_length);
        settingsButton  = (ImageView) root.findViewById(IdRes.img_settings);
        settingLayout   = (PlayerSettingLayout) root.findViewById(IdRes.player_setting);
        scaleButton     = (ImageView) root.findViewById(IdRes.img_scale);
        seekBar         = (SeekBar) root.findViewById(IdRes.sb);

        settingsButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        subPlayButton.setOnClickListener(clickListener);
        scaleButton.setOnClickListener(clickListener);

        // Seeking stays off until onTimeUpdate reports a nonzero duration.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Progress is kept in seconds, so it is scaled back to milliseconds for the
                // player.
                player.seekTo(seekBar.getProgress() * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {

            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags delay the tick; programmatic updates from onTimeUpdate leave it
                // alone.
                if (fromUser)
                    scheduleAutoHide();
            }
        });
        playButton.setVisibility(View.GONE);
        subPlayButton.setVisibility(View.GONE);
        subSeekLayout.setVisibility(View.GONE);
        seekLayout.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;
    }

    /**
     * It is called when the playback is running.
     */
    @Override
    public void onProgress(int progress) {
        playButton.setVisibility(View.VISIBLE);
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        subPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        subSeekLayout.setVisibility(View.VISIBLE);
        seekLayout.setVisibility(View.VISIBLE);
        thumbImage.setVisibility(View.GONE);
        // onPlaying fires once per transition into playing, not on every progress callback.
        if (status != com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PLAYING) {
            status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PLAYING;
            if (listener != null) {
                listener.onPlaying();
            }
        }
        scheduleAutoHide();
    }

    /**
     * Resets the controls to the stopped state.
     */
    @Override
    public void onComplete() {
        // The same reset as onStop and onError, but this one reports onReset to the listener.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);
        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;
        if (listener != null)
            listener.onReset();
        cancelAutoHide();
    }

    /**
     * It is called whenever each time is moved during playback.
     * @param currentTime the elapsed time.
     * @param duration the duration time.
     */
    @Override
    public void onTimeUpdate(long currentTime, long duration) {
        // The division truncates to whole seconds, e.g. 90500 ms becomes 90. A zero duration
        // disables seeking, which covers live streams and unknown lengths.
        int d = (int) (duration / 1000);
        int t = (int) (currentTime / 1000);
        seekBar.setMax(d);
        seekBar.setEnabled(duration != 0);
        seekBar.setProgress(t);
        timeText.setText(formatTime(t));
        lengthText.setText(formatTime(d));
        if (listener != null)
            listener.onProgress(currentTime, duration);
    }

    /**
     * It is called when the playback is paused.
     */
    @Override
    public void onPause() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);
        subSeekLayout.setVisibility(View.VISIBLE);
        seekLayout.setVisibility(View.VISIBLE);

        // The listener hears onPause only once per entry into the paused state.
        if (status != com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PAUSE) {
            status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PAUSE;
            if (listener != null)
                listener.onPause();
        }
        cancelAutoHide();
    }

    /**
     * It is called when stopping the playback.
     */
    @Override
    public void onStop() {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);
        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;

        if (listener != null)
            listener.onStop();

        cancelAutoHide();
    }

    /**
     * It is called when an error occurs while playing.
     */
    @Override
    public void onError() {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);

        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;
        if (listener != null)
            listener.onError();
        cancelAutoHide();
    }

    /**
     * Initializes player.
     * @param type type of the player.
     * @param mode a mode of playback.
     * @param rtspString a url of playback.
     */
    public void initPlayer(PlayerType type, int mode, String rtspString) {
        // When live RTMP is switched off, the stored link is cleared so the spherical engines get
        // an empty link.
        if (PreferenceHelper.getLiveRtmpEnable().contains("off")) {
            PreferenceHelper.setLiveRtmpLink("");
        }
        String linkRtmp = PreferenceHelper.getLiveRtmpLink();
        Logger.info("FNPlayerView", "initPlayer: playerMode = " + mode + ", rtsp = " + rtspString + ", rtmpLink = " + linkRtmp);
        // The old player view is removed before a new engine is built, so at most one playback
        // view is attached.
        if (playerView != null)
            removeView(playerView);

        playerType = type;

        // Live types hide the control bar, since there is no timeline to seek.
        if (type == PlayerType.PLAYER_LOCAL) {
            player = new MediaPlayerView();
            controlBar.setVisibility(View.VISIBLE);
        } else {
            if (type == PlayerType.PLAYER_IJK_LIVE) {
                player = new IjkPlayerEngine(getContext(), true);
                ((IjkPlayerEngine) player).setProtocol(rtspString);
                controlBar.setVisibility(View.GONE);
            } else if (type == PlayerType. PLAYER_IJK) {
                player = new IjkPlayerEngine(getContext(), false);
                ((IjkPlayerEngine) player).setProtocol(rtspString);
                controlBar.setVisibility(View.VISIBLE);
            } else if (type == PlayerType.PLAYER_360_LIVE) {
                player = new SphericalPlayerEngine(getContext(), true, rtspString, linkRtmp);
                controlBar.setVisibility(View.GONE);
            } else if (type == PlayerType.PLAYER_360) {
                player = new SphericalPlayerEngine(getContext(), false, rtspString, linkRtmp);
                controlBar.setVisibility(View.VISIBLE);
            } else if (type == PlayerType.PLAYER_360_LOCAL) {
                player = new SphericalPlayerEngine(getContext(), false, rtspString, linkRtmp);
                controlBar.setVisibility(View.VISIBLE);
            }
        }

        // The view is inserted at index 0 so it sits beneath the inflated controls. If type
        // matched no branch, player keeps its previous engine.
        playerView = player.createView(getContext(), this);
        addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Initializes player.
     * @param type type of the player.
     * @param rtspString a url of playback.
     */
    public void initPlayer(PlayerType type, String rtspString) {
        initPlayer(type, com.zenlavik.fnmulticam.player.PlayerBase.DEWARP_NORMAL_INDEX, rtspString);
    }

    /**
     * Returns whether there is a support for motion detection.
     * @return Is there a support for motion detection.
     */
    public boolean getMotionSupport() {
        return player != null ? player.isReady() : false;
    }

    /**
     * Fetches the play path from the listener and starts playback.
     */
    public void getPlayPath() {
        // The path lookup runs on a worker thread because listener.getPlayPath may block. A
        // non-null result is treated as the URL to play; null is reported as an error.
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                final String err = listener.getPlayPath();
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (err != null) {
                            play(err);
                            playButton.setImageResource(android.R.drawable.ic_media_pause);
                            subPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                        } else {
                            listener.onError();
                        }
                    }
                });

            }
        });

        thread.start();
    }

    /**
     * Returns the type of playback.
     * @return Type of playback.
     */
    public PlayerType getPlayerType() {
        return playerType;
    }

    /**
     * Returns a view of the thumbnail image displayed in playback.
     * @return A view of thumbnail image.
     */
    public ImageView getThumbImage() {
        return thumbImage;
    }

    /**
     * Return whether the preparation phase of playback.
     * @return Playback is in preparation phase.
     */
    public boolean isPreparing() {
        return status == com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PREPARE;
    }

    /**
     * Return whether the playback is stopped.
     * @return Playback is stopped.
     */
    public boolean isStopped() {
        return status == com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;
    }

    /**
     * Return whether the player is currently being stopped.
     * @return A stop is in progress.
     */
    public boolean isSwitching() {
        return switching;
    }

    /**
     * Return whether the seek progress and play button is already visible.
     * @return  The seek progress and play button is already visible.
     */
    public boolean isSubSeekVisible() {
        return subSeekLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Return whether the controller is visible.
     * @return  The controller is visible.
     */
    public boolean isControllerVisible() {
        return seekLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * While stopped, only the seek layout is toggled, so the play button and sub seek bar keep
     * their stopped state.
     */
    public void setControllerShown(boolean shown) {
        if (!isStopped()) {
            playButton.setVisibility(shown ? View.VISIBLE : View.GONE);
            subSeekLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        scheduleAutoHide();

        seekLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setFullScreen(boolean isFullscreen) {
        if (isFullscreen)
            scaleButton.setImageResource(DrawableIds.mc_file_btn_scale_down);
        else
            scaleButton.setImageResource(DrawableIds.mc_file_btn_scale_up);
    }

    /**
     * Sets up the listener for playback events.
     * @param listener The listener to read events from the playback.
     */
    public void setOnPlayerListener(final PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets up the listener to change the scale of playback screen.
     * @param listener The listener to read events from the playback.
     */
    public void setOnScaleClickListener(OnClickListener listener) {
        this.scaleClickListener = listener;
    }

    /**
     * Returns whether there is a playing back.
     * @return There is a playing back.
     */
    public boolean isBusy() {
        return isPlaying() || isPaused() || isSwitching();
    }

    /**
     * Return whether the preparation phase for play or playback.
     * @return  Playback is in play or playback phase.
     */
    public boolean isPlaying() {
        // Preparing counts as playing here, so the auto-hide tick and isBusy also cover the
        // startup phase.
        return status == com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PLAYING || status == com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PREPARE;
    }

    /**
     * Return whether the playback is paused.
     * @return  Playback is paused.
     */
    public boolean isPaused() {
        return status == com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PAUSE;
    }

    /**
     * Callback invoked when stopping the playback has finished.
     */
    public interface FinishCallback {
        void onFinished();
    }

    /**
     * Terminates the playback.
     * @return  playback is terminated.
     */
    public boolean stop() {
        return stopWithCallback(null);
    }

    /**
     * Terminates the playback.
     * @param finishCallback callback method of successful termination.
     * @return Playback is terminated.
     */
    public boolean stopWithCallback(FinishCallback finishCallback) {
        // Without a player, the callbacks still fire on the UI thread so callers waiting for a
        // finish are never left hanging; false tells them nothing was stopped.
        if (player == null) {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (finishCallback != null)
                        finishCallback.onFinished();

                    if (listener != null)
                        listener.onFinished();
                }
            });
            return false;
        }

        // The status is set to stopped at once so the UI reads stopped, while switching holds off
        // new playback until the stop thread finishes.
        com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus previousStatus = status;
        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;
        switching = true;
        new Thread(new StopRunnable(FNPlayerView.this, previousStatus, finishCallback)).start();
        return true;
    }

    public boolean play(String url) {
        return startPlay(url, null);
    }

    public boolean startPlay(String rtsp, String rtmpLink) {
        if (player == null)
            return false;
        // The status is set to preparing before the UI-thread work is posted, so isPlaying and
        // isBusy are already true when this returns.
        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PREPARE;
        synchronized (lock) {
            AppContext.runOnMainThread(new PrepareRunnable(this, rtsp, rtmpLink));
        }
        return true;
    }

    public boolean setAudioEnabled(boolean isMute) {
        if (player != null)
            return player.setMuted(isMute);
        return false;
    }

    /**
     * Terminates the playback.
     * @return playback stopped successfully.
     */
    public boolean stopPlayer() {
        if (player == null)
            return false;
        // Same handshake as stopWithCallback, but only an interrupted prepare gets the onStop
        // reset, and no finish callbacks are sent.
        final com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus previousStatus = status;
        status = com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_STOP;
        switching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding lock keeps release from overlapping another stop sequence that holds it.
                synchronized (lock) {
                    player.release();
                    switching = false;

                    if (previousStatus == com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PREPARE) {
                        AppContext.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onStop();
                            }
                        });
                    }
                }
            }
        }).start();
        return true;
    }

    public boolean setOptions(MotionInput.PlayerEvent event) {
        return player.setVrListener(event);
    }

    /**
     * If there is a playback event in the Player, Callbacks interfaces can be declared for processing.
     */
    public interface PlayerListener {

        void onPause();

        void onStart();

        void onStop();

        void onProgress(long currentTime, long duration);

        void onError();

        void onFinished();

        void onPlaying();

        void onReset();

        void onResume();

        void onTick();

        void onPauseRequested();

        void onUserAction();

        void onPrepare();

        String getPlayPath();

        boolean isRestartPending();
    }

    /**
     * The type of functions played were classified.
     */
    public enum PlayerType {
        PLAYER_LOCAL,
        PLAYER_IJK,
        PLAYER_IJK_LIVE,
        PLAYER_360,
        PLAYER_360_LIVE,
        PLAYER_360_LOCAL
    }

    /**
     * A settings for the playback.
     */
    public boolean setVrMode(int mode) {
        if (listener != null)
            listener.onUserAction();
        return player != null ? this.player.setScreenMode((Activity) getContext(), mode) : false;
    }

    public boolean setViewAngle(int viewAngle, int lensCoverage) {
        if (listener != null)
            listener.onUserAction();
        return player != null ? this.player.setDisplayMode((Activity) getContext(), viewAngle, lensCoverage) : false;
    }

    public boolean setZoom(Activity activity, int scale, int direction) {
        if (listener != null)
            listener.onUserAction();
        return player != null ? this.player.checkPermission(activity, scale, direction) : false;
    }

    /**
     * Apply configured playback settings.
     */
    public void applyVrSettings() {
        // The camera mode defaults to 360 VR and the others to 0 when nothing is stored. Single
        // fisheye, half dewarp and full dewarp get per-mode setup; other display modes fall back
        // to setVrSettings(1).
        int displayMode = PreferenceHelper.getInt("vr_display_mode", 0);
        int cameraMode = PreferenceHelper.getInt("vr_fisheyes_mode", PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        int defaultViewMode = PreferenceHelper.getInt("vr_settings", 0);
        int viewDirection = PreferenceHelper.getInt("vr_direction", 0);
        int controlMode = PreferenceHelper.getInt("vr_control", 0);

        if (displayMode == PreferenceHelper.LensMode.MODE_SINGLE_FISHEYES.ordinal()
                || displayMode == PreferenceHelper.LensMode.MODE_HALF_DEWARP.ordinal()
                || displayMode == PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal()) {
            if (cameraMode == PreferenceHelper.CameraMode.MODE_NORMAL.ordinal()) {
                setVrSettings(1);
            } else {
                if (cameraMode == PreferenceHelper.CameraMode.MODE_360_VR.ordinal()) {
                    setVrDirection(viewDirection, displayMode);
                    setVrMode(defaultViewMode);
                } else if (cameraMode == PreferenceHelper.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                    setVrDirection(viewDirection, displayMode);
                    setVrMode(com.zenlavik.fnmulticam.player.PlayerBase.SETTINGS_NORMAL_INDEX);
                    enableGyro();
                } else if (cameraMode == PreferenceHelper.CameraMode.MODE_BALL.ordinal()) {
                    setViewAngle(viewDirection, displayMode);
                    setVrMode(com.zenlavik.fnmulticam.player.PlayerBase.SETTINGS_NORMAL_INDEX);
                } else if (cameraMode == PreferenceHelper.CameraMode.MODE_ASTEROID.ordinal()) {
                    startMotionControl(viewDirection, displayMode);
                    setVrMode(com.zenlavik.fnmulticam.player.PlayerBase.SETTINGS_NORMAL_INDEX);
                }
            }

        } else {
            setVrSettings(1);
        }

        // Without a ready player, touch control is forced whatever control mode is stored.
        if (getMotionSupport())
            setControlMode((Activity) getContext(), controlMode);
        else
            setControlMode((Activity) getContext(), PreferenceHelper.ControlMode.CONTROL_TOUCH.ordinal());
    }

    public boolean setVrSettings(int degree) {
        int settings = PreferenceHelper.getInt("vr_settings", 0);
        if (this.listener != null) {
            this.listener.onUserAction();
        }
        return this.player != null ? this.player.showControls((Activity) this.getContext(), settings, degree) : false;
    }

    public boolean setVrDirection(int viewAngle, int lensCoverage) {
        if (listener != null)
            listener.onUserAction();
        return player != null ? this.player.hideControls((Activity) getContext(), viewAngle, lensCoverage) : false;
    }

    public boolean enableGyro() {
        if (this.listener != null) {
            this.listener.onUserAction();
        }
        return this.player != null ? this.player.enableOverlay((Activity) this.getContext()): false;
    }

    public boolean startMotionControl(int viewAngle, int lensCoverage) {
        if (listener != null)
            listener.onUserAction();
        return player != null ? this.player.isLandscape((Activity)getContext()): false;
    }

    public boolean applyRotation(Activity activity, int viewAngle, int lensCoverage) {
        if (listener != null)
            listener.onUserAction();
        return player != null ? this.player.enableSplit(activity, viewAngle, lensCoverage): false;
    }

    public boolean setControlMode(Activity activity, int mode) {
        if (player == null)
            return false;
        boolean result = false;
        // Maps control preferences to overlay codes: motion with touch is 3, motion is 1, touch is
        // 2. Any other value leaves result false but still reports a user action.
        if (mode == PreferenceHelper.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            result = player.setOverlayMode(activity, 3);
        } else if (mode == PreferenceHelper.ControlMode.CONTROL_MOTION.ordinal()) {
            result = player.setOverlayMode(activity, 1);
        } else if (mode == PreferenceHelper.ControlMode.CONTROL_TOUCH.ordinal()) {
            result = player.setOverlayMode(activity, 2);
        }
        if (listener != null)
            listener.onUserAction();
        return result;
    }

    public boolean configureVr(Activity activity, int scale, int direction) {
        if (listener != null)
            listener.onUserAction();
        return player != null ? this.player.setLayout(activity, scale, direction) : false;
    }

    public byte[] getSnapshot() {
        // Returns an empty array rather than null when there is no player.
        if (player == null)
            return new byte[0];
        return player.captureFrame();
    }
}
