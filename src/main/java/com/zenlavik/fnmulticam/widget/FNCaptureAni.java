/*
 * Overlay that plays capture feedback: a zooming photo flash with a shutter sound, and a zooming
 * countdown number with a beep. Each visual is hidden again by a message CaptureHandler receives
 * 300 ms later. The handler also drives two timed loops through the static counters. Message 163
 * ticks the countdown every 980 ms and then either fires a single capture or starts burst message
 * 162. Message 162 repeats a capture every frameDelay ms until shotCount reaches shotTotal. Sounds
 * are loaded into a SoundPool that is released on detach and rebuilt on attach.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AnimIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.RawIds;

import java.util.HashMap;

public class FNCaptureAni extends FrameLayout {
    /**
     * Gap in milliseconds between burst shots.
     */
    private static long frameDelay = 350;
    /**
     * These counters are static, so every instance shares one countdown and one burst state.
     */
    private static int shotTotal, shotCount, countdown;

    Context context;
    private ImageView photoView;
    private TextView timerText;
    private SoundPool soundPool;
    private HashMap<String, Integer> soundIds;
    /**
     * Replaced by each startCapture and showCountdown call. handleMessage schedules through this
     * field, so follow-up messages go to whichever handler is current.
     */
    private CaptureHandler handler;

    public FNCaptureAni(Context context, int defStyle) {
        super(context);
        this.context = context;
        bindViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_capture_ani,
                this, true));
        initSounds();
    }

    public FNCaptureAni(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        bindViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_capture_ani,
                this, true));
        initSounds();
    }

    private void bindViews(View v) {
        photoView = (ImageView) v.findViewById(IdRes.img_take_photo);
        timerText = (TextView) v.findViewById(IdRes.text_photo_timer);
    }

    private void initSounds() {
        if (!isInEditMode()) {
            soundIds = new HashMap<>();

            // Sound loading is skipped in the layout editor, so soundPool is null there and
            // no sound is played.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
            // Maps names to the sample ids SoundPool returns; play looks them up by the same
            // names.
            soundIds.put("beep", soundPool.load(getContext(), RawIds.mc_beep, 1));
            soundIds.put("shutter", soundPool.load(getContext(), RawIds.mc_shutter, 1));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only reloads after a detach has released the pool; on first attach the constructor's
        // pool is still there.
        if (soundPool == null) {
            initSounds();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing frees the pool's native resources; onAttachedToWindow loads the sounds again
        // if the view is reattached.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDetachedFromWindow();
    }

    private void hidePhoto() {
        photoView.setVisibility(GONE);
    }

    private void hideTimer() {
        timerText.setVisibility(GONE);
    }

    /**
     * Shows and zooms the photo view, plays the shutter sound and schedules message 161 to hide
     * the view 300 ms later.
     */
    public void startCapture() {
        handler = new CaptureHandler();
        photoView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(context, AnimIds.mc_zoomin);
        photoView.startAnimation(anim);
        Message m = new Message();
        m.what = 161;
        handler.sendMessageDelayed(m, 300);
        if (soundPool != null) {
            soundPool.play(soundIds.get("shutter"), 1f, 1f, 0, 0, 1f);
        }
    }

    /**
     * Follows the same pattern for the timer text, with message 164 hiding it 300 ms after it
     * appears.
     */
    public void showCountdown(int seconds) {
        handler = new CaptureHandler();
        timerText.setText(Integer.toString(seconds));
        timerText.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(context, AnimIds.mc_zoomin_large);
        timerText.startAnimation(ani);
        Message m = new Message();
        m.what = 164;
        handler.sendMessageDelayed(m, 300);
        if (soundPool != null) {
            soundPool.play(soundIds.get("beep"), 1f, 1f, 0, 0, 1f);
        }
    }

    /**
     * Shows the current value before decrementing, so a countdown of 3 displays 3, 2, 1 over three
     * ticks.
     */
    public void tickCountdown() {
        showCountdown(countdown);
        countdown--;
    }

    class CaptureHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 161:
                    hidePhoto();
                    break;

                case 162:
                    // With shotTotal 3 and shotCount starting at 0, three messages each capture
                    // and raise the count to 1, 2 and 3. The fourth resets it to 0 and stops the
                    // loop.
                    if (shotCount >= shotTotal) {
                        handler.removeMessages(162);
                        shotCount = 0;
                    } else {
                        shotCount++;
                        handler.removeMessages(162);
                        handler.sendEmptyMessageDelayed(162, frameDelay);
                        startCapture();
                    }
                    break;

                case 163:
                    // When countdown reaches 0, a single capture is taken if shotTotal is at most
                    // 1; otherwise the burst loop starts.
                    if (countdown > 0) {
                        tickCountdown();
                        // Clearing pending copies first keeps a repeat tick from stacking a second
                        // queued 163.
                        handler.removeMessages(163);
                        handler.sendEmptyMessageDelayed(163, 980);
                    } else {
                        if (shotTotal <= 1) {
                            startCapture();
                        } else
                            handler.sendEmptyMessage(162);
                        handler.removeMessages(163);
                    }
                    break;

                case 164:
                    hideTimer();
                    break;
            }

            super.handleMessage(msg);
        }

    }
}
