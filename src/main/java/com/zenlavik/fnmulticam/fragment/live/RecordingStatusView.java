/*
 * A blinking "REC" elapsed-time display driven by a main-looper Handler that ticks once a second.
 * startFrom() and stopTimer() cancel any pending tick and post a new one. Each tick either draws
 * and advances recordSeconds, or hides everything when it is -1. updateDevice() keeps the device
 * and its video_cyclic setting. For remote-only devices it fetches status on a background thread
 * and corrects the count on the handler. checkCyclic() calls updateDevice() again near a cycle
 * boundary or a marked skip point to re-sync.
 */
package com.zenlavik.fnmulticam.fragment.live;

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
import com.zenlavik.fnmulticam.camera.CommandResult;

public class RecordingStatusView extends LinearLayout {
    private ImageView recordIcon;
    private TextView timeText;
    private com.zenlavik.fnmulticam.prefs.SettingItem cyclicSetting;
    private CameraDevice device;
    /**
     * -1 means the timer is stopped or no skip point is set.
     */
    private int recordSeconds = -1, skipUntil = -1;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (recordSeconds > -1) {
                    // The icon shows on even seconds and hides on odd ones, so it blinks with a
                    // two-second period.
                    recordIcon.setVisibility(recordSeconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
                    timeText.setText("REC " + formatTime(recordSeconds));
                    timeText.setVisibility(View.VISIBLE);
                    setVisibility(View.VISIBLE);

                    // The next tick is queued before checkCyclic because a re-sync may call
                    // startFrom(), which removes this pending tick and starts a new chain.
                    sendEmptyMessageDelayed(0, 1000);

                    checkCyclic(recordSeconds);

                    // The count advances after drawing, so between ticks recordSeconds is one
                    // ahead of the displayed value.
                    recordSeconds++;
                } else {
                    recordIcon.setVisibility(View.GONE);
                    timeText.setVisibility(View.GONE);
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    public RecordingStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RecordingStatusView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View mLayout = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_recording, this, true);
        recordIcon = (ImageView) mLayout.findViewById(IdRes.img_record_status);
        timeText = (TextView) mLayout.findViewById(IdRes.txt_record_time);

        recordIcon.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
    }

    private void checkCyclic(int seconds) {
        // A skip point from markSkip() takes precedence over the cyclic setting. Ticks from
        // skipUntil to skipUntil+5 re-sync, and any other second clears the mark.
        if (skipUntil > -1) {
            if (seconds >= skipUntil && seconds - skipUntil <= 5) {
                // Re-read the camera's record time near a cycle boundary
                updateDevice(device);
            } else {
                skipUntil = -1;
            }
        } else if (cyclicSetting != null) {
            String value = cyclicSetting.value;

            // value must be non-null here or equals throws.
            if (!value.equals("off")) {
                try {
                    int cycle;

                    // "5 min" becomes "5" and then 300 seconds, "30 sec" becomes 30, and a bare
                    // number is read as seconds. Text that does not parse is printed and ignored.
                    if (value.contains("min")) {
                        cycle = Integer.parseInt(value.replace(" ", "").replace("min", "")) * 60;
                    } else if (value.contains("sec")) {
                        cycle = Integer.parseInt(value.replace(" ", "").replace("sec", ""));
                    } else {
                        cycle = Integer.parseInt(value.replace(" ", ""));
                    }

                    // With a 300-second cycle, ticks 300 through 305 re-sync. Later multiples such
                    // as 600 do not match this test.
                    if (seconds >= cycle && seconds - cycle <= 5) {
                        // Re-read the camera's record time near a cycle boundary
                        updateDevice(device);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 3725 becomes 1 h, 2 min, 5 s, shown as "01:02:05", while 125 shows as "02:05" because the
     * hour field is left out when it is zero.
     */
    private String formatTime(int seconds) {
        int hour = seconds / 3600;
        int min = seconds % 3600 / 60;
        int sec = (seconds % 3600) % 60;

        return hour > 0 ?
                String.format("%02d:%02d:%02d", hour, min, sec)
                :
                String.format("%02d:%02d", min, sec);
    }

    public void stopTimer() {
        // Removing the pending tick first keeps two tick chains from running at once.
        handler.removeMessages(0);
        recordSeconds = -1;
        handler.sendEmptyMessage(0);
    }

    public void startFrom(int seconds) {
        handler.removeMessages(0);
        recordSeconds = seconds;
        handler.sendEmptyMessage(0);
    }

    public void updateDevice(CameraDevice cameraDevice) {
        if (cameraDevice == null) {
            stopTimer();
        } else {
            device = cameraDevice;
            cyclicSetting = cameraDevice.state.settings.get("video_cyclic");

            if (cameraDevice.isRemoteOnly()) {
                // getStatus runs off the main thread; its result is applied on the main-thread
                // handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final CommandResult result = cameraDevice.getStatus();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isSuccess) {
                                    // recordSeconds - 1 is the value last shown. For example, with
                                    // 40 shown and the camera reporting 43, the gap is 3, so the
                                    // count restarts at 43; a gap of one second or less is left
                                    // alone.
                                    if (Math.abs(recordSeconds - 1 - result.recordTime) > 1) {
                                        startFrom(result.recordTime);
                                    }
                                } else {
                                    stopTimer();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                stopTimer();
            }
        }
    }

    public void markSkip() {
        // Marks the currently displayed second as the start of the re-sync window that checkCyclic
        // watches.
        skipUntil = recordSeconds - 1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing pending ticks on detach stops the handler from updating views that are no
        // longer on screen.
        stopTimer();
    }
}
