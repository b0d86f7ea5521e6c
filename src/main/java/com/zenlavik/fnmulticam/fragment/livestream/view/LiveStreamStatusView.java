/*
 * Shows a live indicator, an icon and a text from an inflated layout, that blinks once a second
 * while a stream is live and hides when it is not. All visual changes go through one main-looper
 * Handler. startBlinking and stopBlinking set the live flag, drop any queued tick and post a fresh
 * one. Each tick either toggles the indicator and schedules the next, or hides everything.
 * updateStatus chooses between the two from a camera setting, and detaching from the window stops
 * the cycle.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;

public class LiveStreamStatusView extends LinearLayout {
    /**
     * Phase flag; it is not reset on stop, so a restart resumes from the last phase.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the main looper, so ticks touch the views on the UI thread whichever thread calls
     * start or stop.
     */
    private Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (LiveStreamStatusView.this.live) {
                    // Each tick flips the phase. From a blinkOn of false the first tick hides the
                    // indicator and the next, one second later, shows it, so a full cycle takes 2
                    // s.
                    if (LiveStreamStatusView.this.blinkOn) {
                        LiveStreamStatusView.this.blinkOn = false;
                        LiveStreamStatusView.this.liveIcon.setVisibility(View.VISIBLE);
                        LiveStreamStatusView.this.liveText.setVisibility(View.VISIBLE);
                    } else {
                        LiveStreamStatusView.this.blinkOn = true;
                        LiveStreamStatusView.this.liveIcon.setVisibility(View.INVISIBLE);
                        LiveStreamStatusView.this.liveText.setVisibility(View.INVISIBLE);
                    }
                    liveText.setText("Live");
                    LiveStreamStatusView.this.setVisibility(View.VISIBLE);
                    // Reschedules only while live; after stopBlinking the next tick takes the else
                    // branch and the chain ends.
                    sendEmptyMessageDelayed(0, 1000L);
                } else {
                    liveIcon.setVisibility(View.GONE);
                    liveText.setVisibility(View.GONE);
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    private ImageView liveIcon;
    private TextView liveText;
    private boolean live = false;
    private CameraDevice streamStatus;

    public LiveStreamStatusView(Context context) {
        super(context);
        initView(context);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_live_streaming, this, true);
        liveIcon = (ImageView) view.findViewById(IdRes.img_live_streaming_status);
        liveText = (TextView) view.findViewById(IdRes.txt_live_streaming);
        liveIcon.setVisibility(View.GONE);
        liveText.setVisibility(View.GONE);
    }

    /**
     * Stopping on detach ends the self-rescheduling chain, so ticks do not keep running for a view
     * that is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopBlinking();
    }

    public void startBlinking() {
        // Removing queued ticks first keeps a single chain running; otherwise each call would add
        // another chain and speed up the blink.
        blinkHandler.removeMessages(0);
        live = true;
        blinkHandler.sendEmptyMessage(0);
    }

    public void stopBlinking() {
        blinkHandler.removeMessages(0);
        live = false;
        // The stop is posted rather than done directly, so the hiding also happens on the main
        // thread.
        blinkHandler.sendEmptyMessage(0);
    }

    /**
     * Both the status and hasLive must allow it, so a caller can keep the indicator off even when
     * the status alone would start it.
     */
    public void updateStatus(CameraDevice stream, boolean hasLive) {
        if (stream == null) {
            stopBlinking();
            return;
        }
        streamStatus = stream;
        // rtmp_status is taken as "page|state"; a value without a '|' stops the blinking.
        if (streamStatus.state.settings.get("rtmp_status") != null) {
            String tempStatus[] = streamStatus.state.settings.get("rtmp_status").value.split("\\|");
            String currentPage = tempStatus[0];
            // For example, "a|b" with hasLive true starts blinking, while "a|disconnect" stops it.
            // "a|" splits into one part because split drops trailing empty strings, so it stops
            // too.
            if (tempStatus.length > 1 && !tempStatus[1].equals("disconnect") && hasLive) {
                startBlinking();
                return;
            }
        }
        stopBlinking();
    }
}
