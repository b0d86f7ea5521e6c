/*
 * Shows a remote camera's live stream. attach stacks a player, a "no live streaming" text and a
 * loading overlay. startStream then asks the handler for stream details on a background thread and
 * starts playback. Retries and the give-up state run through uiHandler on the main looper: message
 * 0 restarts the stream, and message 1 shows the no-stream text and hides the loader. Player
 * callbacks schedule these messages, and onPlaying cancels any pending one and resets retryCount.
 * Once the view is detached the player is released and set to null, and from then on the
 * player-backed methods do nothing or report failure.
 */
package com.zenlavik.fnmulticam.remote.transfer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.net.Logger;
import app.pose.MotionInput;

import com.zenlavik.fnmulticam.AnimIds;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.StringRes;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RemoteCameraView extends StatusLayout implements FNPlayerView.PlayerListener {
    /**
     * Set to null in onDetachedFromWindow; the methods below check it before each use.
     */
    private FNPlayerView player;
    private RemoteCameraHandler cameraHandler;
    /**
     * Retries made since the last fresh start. onError stops scheduling retries once this reaches
     * 2. It is reset when playback starts, when message 1 gives up and when startStream(true)
     * runs.
     */
    private int retryCount;
    private TextView noStreamText;
    private LinearLayout loadingLayout;
    /**
     * Bound to the main looper, so background threads can hand UI changes over by sending a
     * message. What 0 retries the stream only while the player is still on screen. What 1 gives
     * up: it resets retryCount, shows the no-stream text and hides the loader, fading it out only
     * when the player is visible.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (RemoteCameraView.this.player != null && RemoteCameraView.this.player.isShown()) {
                        RemoteCameraView.this.retryCount++;
                        Logger.info("RemoteCameraView", "Retry " + RemoteCameraView.this.retryCount + "times");
                        RemoteCameraView.this.startStream(false);
                        return;
                    }
                    return;
                case 1:
                    RemoteCameraView.this.retryCount = 0;
                    RemoteCameraView.this.noStreamText.setVisibility(View.VISIBLE);
                    if (RemoteCameraView.this.loadingLayout.getVisibility() != View.GONE) {
                        if (RemoteCameraView.this.player == null || !RemoteCameraView.this.player.isShown()) {
                            RemoteCameraView.this.loadingLayout.setAnimation(null);
                        } else {
                            RemoteCameraView.this.loadingLayout.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), AnimIds.mc_loading_alpha_out));
                        }
                        RemoteCameraView.this.loadingLayout.setVisibility(View.GONE);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Builds all child views right away through attach, using the handler it is given.
     */
    public RemoteCameraView(Context context, RemoteCameraHandler handler, RecordingStatusView statusView, LiveStreamStatusView liveStatusView) {
        super(context, statusView, liveStatusView);
        attach(handler);
    }

    // Creates a new file in the directory, appending "(n)" to the name if it already exists.
    private File createUniqueFile(String directory, String name, String extension) {
        // Returns null if the directory cannot be created, if createNewFile reports the name is
        // taken, or if an IOException occurs. Example: with SNAPSHOT_1.jpg and SNAPSHOT_1(1).jpg
        // already present, the loop stops at i=2 and creates SNAPSHOT_1(2).jpg.
        File file = new File(directory);
        if ((file.exists() && file.isDirectory()) || file.mkdirs()) {
            File file2 = new File(directory, name + "." + extension);
            int i = 1;
            while (file2.exists()) {
                file2 = new File(directory, name + "(" + i + ")." + extension);
                i++;
            }
            try {
                if (file2.createNewFile()) {
                    return file2;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Shows the loader. Then, on a worker thread, it fetches stream details and starts playback,
     * or sends what 1 when none are available. resetRetries is true for a fresh start and false
     * when what 0 retries, so retryCount keeps counting across retries.
     */
    private void startStream(boolean resetRetries) {
        if (resetRetries) {
            this.retryCount = 0;
        }
        // Cancels any pending retry or watchdog, so an earlier one cannot fire during this
        // attempt.
        this.uiHandler.removeMessages(0);
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                RemoteCameraView.this.noStreamText.setVisibility(View.GONE);
                // Shows the loader only if it is hidden. It fades in when the player is on screen;
                // otherwise the animation is cleared so the change is immediate.
                if (RemoteCameraView.this.player != null && RemoteCameraView.this.loadingLayout.getVisibility() != View.VISIBLE) {
                    if (RemoteCameraView.this.player.isShown()) {
                        RemoteCameraView.this.loadingLayout.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), AnimIds.mc_loading_alpha_in));
                    } else {
                        RemoteCameraView.this.loadingLayout.setAnimation(null);
                    }
                    RemoteCameraView.this.loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList list;
                String url;
                String transport;
                HashMap result = RemoteCameraView.this.cameraHandler.getTransferCounts();
                // Plays only when errorCode is 0 and the "param" list is non-empty. The first
                // entry supplies the URL under "param" and the transport under "rtsp_transport".
                // Any other result falls through to what 1.
                if (result.get("errorCode").equals(Integer.valueOf(0))) {
                    list = (ArrayList) result.get("param");
                    if (list != null && list.size() > 0) {
                        HashMap hashMap = (HashMap) list.get(0);
                        url = (String) hashMap.get("param");
                        transport = (String) hashMap.get("rtsp_transport");
                        if (RemoteCameraView.this.player != null) {
                            // Watchdog: if onPlaying does not cancel this message within 10
                            // seconds, what 0 restarts the stream.
                            RemoteCameraView.this.uiHandler.sendEmptyMessageDelayed(0, 10000);
                            RemoteCameraView.this.player.startPlay(url, transport);
                        }
                        return;
                    }
                }
                RemoteCameraView.this.uiHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Adds the children in stacking order: the player at index 0 at the bottom, the no-stream text
     * above it and the loader on top. Everything except the player starts hidden. The transport is
     * read after cameraHandler is set, because getRtspTransport returns null without a handler.
     * Returns this so calls can be chained.
     */
    public RemoteCameraView attach(RemoteCameraHandler handler) {
        this.cameraHandler = handler;
        String rtspTransport = getRtspTransport();
        this.player = new FNPlayerView(getContext());
        this.player.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.player.initPlayer(FNPlayerView.PlayerType.PLAYER_IJK_LIVE, rtspTransport);
        this.player.setOnPlayerListener(this);
        addView(this.player, 0);
        this.noStreamText = new TextView(getContext());
        this.noStreamText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.noStreamText.setText(StringRes.fn_msg_no_live_streaming);
        this.noStreamText.setTextColor(getResources().getColor(ColorIds.mc_live_no_live_streaming));
        this.noStreamText.setTypeface(Typeface.DEFAULT_BOLD);
        this.noStreamText.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        this.noStreamText.setGravity(Gravity.CENTER);
        this.noStreamText.setVisibility(View.GONE);
        addView(this.noStreamText);
        this.loadingLayout = new LinearLayout(getContext());
        this.loadingLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.loadingLayout.setBackgroundResource(ColorIds.black);
        this.loadingLayout.setGravity(Gravity.CENTER);
        this.loadingLayout.setVisibility(View.GONE);
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.loadingLayout.addView(progressBar);
        addView(this.loadingLayout);
        // Passes the attached handler to the recording status view once the child views exist.
        bindStatus();
        return this;
    }

    public void bindStatus() {
        this.recordingStatusView.updateDevice(this.cameraHandler);
    }

    @Override
    public void clearStatus() {
        // Starts a fresh stream attempt with the retry count reset to zero.
        startStream(true);
    }

    /**
     * Fails unless the player exists and is shown. Otherwise it writes the player's snapshot bytes
     * to a new SNAPSHOT_<yyyyMMddHHmmss>.jpg in the SNAPSHOT folder under dcimDir, tells the media
     * scanner, and returns success with the absolute path as its param.
     */
    public CommandResult takeSnapshot() {
        if (this.player == null || !this.player.isShown()) {
            return new CommandResult(false);
        }
        byte[] snapshot = this.player.getSnapshot();
        // An empty snapshot skips file creation and falls through to the failure result.
        if (snapshot.length > 0) {
            File file = createUniqueFile(AppContext.dcimDir + "SNAPSHOT", "SNAPSHOT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "jpg");
            if (file != null) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(snapshot, 0, snapshot.length);
                    fileOutputStream.close();
                    FileManager.getInstance().notifyMediaScanner(file);
                    CommandResult commandResult = new CommandResult(true);
                    commandResult.setParam(file.getAbsolutePath());
                    return commandResult;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the file created above, so a failed write leaves no empty or partial
                    // snapshot behind.
                    file.delete();
                }
            }
        }
        return new CommandResult(false);
    }

    public void unbindStatus() {
        this.recordingStatusView.stopTimer();
    }

    /**
     * Null when no handler is attached.
     */
    public String getRtspTransport() {
        return this.cameraHandler != null ? this.cameraHandler.getRtspTransport() : null;
    }

    public boolean isPlaying() {
        return this.player != null && this.player.isPlaying();
    }

    @Override
    public boolean isRestartPending() {
        return false;
    }

    @Override
    public void setActive(boolean isActive) {
        this.liveStreamStatusView.updateStatus(this.cameraHandler, isActive);
    }

    /**
     * Stops playback with no completion callback and shows the loader. It does not start a new
     * stream.
     */
    @Override
    public void refreshStatus() {
        stopWithCallback(null);
    }

    @Override
    public void onError() {
        // Retries after 500 ms while fewer than 2 retries have been made; otherwise it gives up.
        // Trace: a first error at count 0 schedules what 0, which raises the count to 1. A second
        // error raises it to 2. A third error sends what 1.
        if (this.retryCount < 2) {
            this.uiHandler.removeMessages(0);
            this.uiHandler.sendEmptyMessageDelayed(0, 500);
            return;
        }
        this.uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPauseRequested() {
    }

    @Override
    public void onPlaying() {
        // Playback has started, so the watchdog and any pending retry are cancelled. The count is
        // reset so later errors again get two retries.
        this.uiHandler.removeMessages(0);
        this.retryCount = 0;
        if (this.loadingLayout.getVisibility() != View.GONE) {
            if (this.player == null || !this.player.isShown()) {
                this.loadingLayout.setAnimation(null);
            } else {
                this.loadingLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimIds.mc_loading_alpha_out));
            }
            this.loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onProgress(long duration, long totalLength) {
    }

    @Override
    public void onReset() {
        Logger.info("RemoteCameraView", "Complete");
        this.uiHandler.removeMessages(0);
        // Replaces any pending retry with one a second later. What 0 only requires the player to
        // be shown, so this path does not consult retryCount.
        this.uiHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the player and nulls it, so pending retries and later calls find no player and
        // skip it.
        if (this.player != null) {
            this.player.stopPlayer();
            this.player = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Sizes the no-stream text to a tenth of the view width in pixels, using integer
            // division. For example, 1080 px wide gives 108 px and 725 px gives 72 px.
            this.noStreamText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getWidth() / 10));
        }
    }

    @Override
    public void onTick() {
    }

    @Override
    public void onUserAction() {
    }

    /**
     * Cancels any pending retry, stops the player with the given callback, and shows the loader on
     * the main thread. Does nothing once the player is gone.
     */
    public void stopWithCallback(FNPlayerView.FinishCallback callback) {
        if (this.player != null) {
            this.uiHandler.removeMessages(0);
            this.player.stopWithCallback(callback);
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (RemoteCameraView.this.player != null && RemoteCameraView.this.loadingLayout.getVisibility() != View.VISIBLE) {
                        if (RemoteCameraView.this.player.isShown()) {
                            RemoteCameraView.this.loadingLayout.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), AnimIds.mc_loading_alpha_in));
                        } else {
                            RemoteCameraView.this.loadingLayout.setAnimation(null);
                        }
                        RemoteCameraView.this.loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * This and the player-backed methods below return false, or null, when the player is null,
     * before calling into it.
     */
    public boolean enableGyro() {
        return this.player != null && this.player.enableGyro();
    }

    public boolean isRecording() {
        // Reports the player's isPreparing state, or false when there is no player.
        return this.player != null && this.player.isPreparing();
    }

    public boolean setVrSettings(int lens) {
        return this.player != null && this.player.setVrSettings(lens);
    }

    public FNPlayerView.PlayerType getPlayerType() {
        return this.player != null ? this.player.getPlayerType() : null;
    }

    public boolean configureVr(Activity activity, int lens, int mode) {
        return this.player != null && this.player.configureVr(activity, lens, mode);
    }

    public boolean setAudioEnabled(boolean enabled) {
        return this.player != null && this.player.setAudioEnabled(enabled);
    }

    public boolean setOptions(MotionInput.PlayerEvent event) {
        return this.player != null && this.player.setOptions(event);
    }

    public boolean startMotionControl(int controlMode, int motionValue) {
        return this.player != null && this.player.startMotionControl(controlMode, motionValue);
    }

    public boolean setControlMode(int controlMode) {
        // Casts the view's context to Activity, so the view must have been created with an
        // Activity context or the cast throws.
        return this.player != null && this.player.setControlMode((Activity) getContext(), controlMode);
    }

    public boolean setViewAngle(int viewAngle, int panoramaAngle) {
        return this.player != null && this.player.setViewAngle(viewAngle, panoramaAngle);
    }

    public boolean setZoom(Activity activity, int zoomStep, int anchorX) {
        return this.player != null && this.player.setZoom(activity, zoomStep, anchorX);
    }

    public boolean applyRotation(Activity activity, int rotationStep, int viewMode) {
        return this.player != null && this.player.applyRotation(activity, rotationStep, viewMode);
    }

    public boolean setVrDirection(int direction, int speed) {
        return this.player != null && this.player.setVrDirection(direction, speed);
    }

    public boolean setVrMode(int mode) {
        return this.player != null && this.player.setVrMode(mode);
    }

    public boolean getMotionSupport() {
        return this.player != null && this.player.getMotionSupport();
    }

    @Override
    public String getPlayPath() {
        // Always null for this view.
        return null;
    }
}
