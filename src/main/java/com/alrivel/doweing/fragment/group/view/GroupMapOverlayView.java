/*
 * Builds a small overlay card for one group-map event, with one constructor per model type: route,
 * comment, drawing, chat message or pin. Each constructor inflates its own layout, shows the
 * model's creation time as MM-dd HH:mm, and wires three OverlayListener callbacks: onClose from
 * the close button, onClick from a tap on the card and onTimeout after 15 seconds. The countdown
 * is a main-looper Handler that reposts itself once a second and fills the progress bar;
 * cancelTimer stops it and runs on close and when the card is detached. bindPin fills the icon
 * area, and only the pin constructor calls it.
 */
package com.alrivel.doweing.fragment.group.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.enums.EventType;

@SuppressLint("ViewConstructor")
public class GroupMapOverlayView extends FrameLayout {


    /**
     * Time counted by the handler, 1000 ms per tick; cancelTimer resets it to 0.
     */
    private int elapsedMillis;
    private ImageView closeButton;
    /**
     * Countdown bar from 0 to 100; only the handler's ticks set its value.
     */
    private ProgressBar progressBar;

    /**
     * Posts message 0 to itself every second; cancelTimer removes pending message 0 to stop the
     * countdown.
     */
    private Handler timeoutHandler;

    /**
     * Shared loader, used only to show picture attachments on message cards.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    @SuppressLint("ClickableViewAccessibility")
    public GroupMapOverlayView(Context context, PullRouteModel model, OverlayListener<PullRouteModel> listener) {
        super(context);
        Tracker.start();

        LayoutInflater.from(getContext()).inflate(R.layout.view_group_map_route, this, true);

        TextView tvTime = findViewById(R.id.txt_time);
        tvTime.setText(TimeFormatter.formatMillis(model.getCreatedTime(), "MM-dd HH:mm"));

        closeButton = findViewById(R.id.img_close);
        progressBar = findViewById(R.id.progressbar_show);

        // Close removes the pending tick before it notifies the listener; ticks and clicks both
        // run on the main thread, so onTimeout cannot follow onClose for this card.
        closeButton.setOnClickListener((v) -> {
            cancelTimer();
            if (listener != null) {
                listener.onClose(this, model);
            }
        });

        // Each tick adds 1000 ms: after 3 ticks elapsedMillis is 3000 and progress is 3000 * 100 /
        // 15000 = 20. The 15th tick sets progress to 100 and calls onTimeout once without posting
        // again, so the countdown ends there.
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                elapsedMillis += 1000;

                if (elapsedMillis >= 15000) {
                    progressBar.setProgress(100);
                    if (listener != null) {
                        listener.onTimeout(GroupMapOverlayView.this, model);
                    }
                } else {
                    progressBar.setProgress(elapsedMillis * 100 / 15000);
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        // The first tick comes one second after construction; from then on the handler reposts
        // itself.
        timeoutHandler.sendEmptyMessageDelayed(0, 1000);

        // A tap anywhere on the card that the close button does not take reports onClick with the
        // same model.
        setOnClickListener((v) -> {
            if (listener != null)
                listener.onClick(this, model);
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public GroupMapOverlayView(Context context, CommentItem model, OverlayListener<CommentItem> listener) {
        super(context);
        Tracker.start();

        LayoutInflater.from(getContext()).inflate(R.layout.view_group_map_msg, this, true);

        FNCropImageView img = findViewById(R.id.img_media);
        TextView txtMsg = findViewById(R.id.txt_msg);
        TextView tvTime = findViewById(R.id.txt_time);

        img.setRoundRectCrop(0, 0, 1, 1, 0.035f, 0.035f, Path.Direction.CW);

        String content;
        if (model instanceof CheckInComment) {
            CheckInComment checkIn = (CheckInComment) model;
            content = context.getString(checkIn.getMethod().equals(CheckInComment.METHODS[0]) ? R.string.title_manual_checked_in : R.string.title_auto_checked_in);
        } else {
            content = model.getContent();
        }

        txtMsg.setText(content);
        txtMsg.setVisibility(VISIBLE);
        img.setVisibility(GONE);

        tvTime.setText(TimeFormatter.formatMillis(model.getCreatedTime(), "MM-dd HH:mm"));


        closeButton = findViewById(R.id.img_close);
        progressBar = findViewById(R.id.progressbar_show);

        closeButton.setOnClickListener((v) -> {
            cancelTimer();
            if (listener != null) {
                listener.onClose(this, model);
            }
        });

        // Same 15-second countdown as the route card, reporting this comment model on timeout.
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                elapsedMillis += 1000;

                if (elapsedMillis >= 15000) {
                    progressBar.setProgress(100);
                    if (listener != null) {
                        listener.onTimeout(GroupMapOverlayView.this, model);
                    }
                } else {
                    progressBar.setProgress(elapsedMillis * 100 / 15000);
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        timeoutHandler.sendEmptyMessageDelayed(0, 1000);

        setOnClickListener((v) -> {
            if (listener != null)
                listener.onClick(this, model);
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public GroupMapOverlayView(Context context, DrawingItem model, OverlayListener<DrawingItem> listener) {
        super(context);
        Tracker.start();

        LayoutInflater.from(getContext()).inflate(R.layout.view_group_map_drawing, this, true);

        TextView tvTime = findViewById(R.id.txt_time);
        tvTime.setText(TimeFormatter.formatMillis(model.getCreatedTime(), "MM-dd HH:mm"));

        closeButton = findViewById(R.id.img_close);
        progressBar = findViewById(R.id.progressbar_show);

        closeButton.setOnClickListener((v) -> {
            cancelTimer();
            if (listener != null) {
                listener.onClose(this, model);
            }
        });

        // Same one-second ticks and 15-second limit, reporting the drawing model on timeout.
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                elapsedMillis += 1000;

                if (elapsedMillis >= 15000) {
                    progressBar.setProgress(100);
                    if (listener != null) {
                        listener.onTimeout(GroupMapOverlayView.this, model);
                    }
                } else {
                    progressBar.setProgress(elapsedMillis * 100 / 15000);
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        timeoutHandler.sendEmptyMessageDelayed(0, 1000);

        setOnClickListener((v) -> {
            if (listener != null)
                listener.onClick(this, model);
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public GroupMapOverlayView(Context context, Message2 model, OverlayListener<Message2> listener) {
        super(context);
        Tracker.start();

        if (model.getType() == EventType.AUDIO_SEND) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_group_map_voice, this, true);

            ImageView imgPlay = findViewById(R.id.img_play);
            TextView txtDuration = findViewById(R.id.txt_duration);
            TextView tvTime = findViewById(R.id.txt_time);

            tvTime.setText(TimeFormatter.formatMillis(model.getCreatedAt(), "MM-dd HH:mm"));
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.view_group_map_msg, this, true);

            FNCropImageView img = findViewById(R.id.img_media);
            TextView txtMsg = findViewById(R.id.txt_msg);
            TextView tvTime = findViewById(R.id.txt_time);

            img.setRoundRectCrop(0, 0, 1, 1, 0.035f, 0.035f, Path.Direction.CW);

            // Text messages show the content and hide the image, and picture messages do the
            // reverse; any other type leaves both views as the layout declares them.
            if (model.getType() == EventType.TEXT) {
                txtMsg.setText(model.getContent());
                txtMsg.setVisibility(VISIBLE);
                img.setVisibility(GONE);
            } else if (model.getType() == EventType.PICTURE_SEND) {
                CachedFile attachment = model.getAttachment();

                // Falls back to the default background when the attachment is not a Picture, which
                // also covers a null attachment, or when displayFile returns false.
                if (!(attachment instanceof Picture) || !imageLoader.displayFile((Picture) attachment, img)) {
                    img.setImageResource(R.drawable.default_image_background);
                }

                txtMsg.setVisibility(GONE);
                img.setVisibility(VISIBLE);
            }

            tvTime.setText(TimeFormatter.formatMillis(model.getCreatedAt(), "MM-dd HH:mm"));
        }

        closeButton = findViewById(R.id.img_close);
        progressBar = findViewById(R.id.progressbar_show);

        closeButton.setOnClickListener((v) -> {
            cancelTimer();
            if (listener != null) {
                listener.onClose(this, model);
            }
        });

        // Same countdown as the other cards; the timeout reports this Message2 model.
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                elapsedMillis += 1000;

                if (elapsedMillis >= 15000) {
                    progressBar.setProgress(100);
                    if (listener != null) {
                        listener.onTimeout(GroupMapOverlayView.this, model);
                    }
                } else {
                    progressBar.setProgress(elapsedMillis * 100 / 15000);
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        timeoutHandler.sendEmptyMessageDelayed(0, 1000);

        setOnClickListener((v) -> {
            if (listener != null)
                listener.onClick(this, model);
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public GroupMapOverlayView(Context context, PointModel model, OverlayListener<PointModel> listener) {
        super(context);
        Tracker.start();

        LayoutInflater.from(getContext()).inflate(R.layout.view_group_map_pin, this, true);

        bindPin(model);

        TextView tvTime = findViewById(R.id.txt_time);
        tvTime.setText(TimeFormatter.formatMillis(model.getCreatedTime(), "MM-dd HH:mm"));

        closeButton = findViewById(R.id.img_close);
        progressBar = findViewById(R.id.progressbar_show);

        closeButton.setOnClickListener((v) -> {
            cancelTimer();
            if (listener != null) {
                listener.onClose(this, model);
            }
        });

        // Same countdown again; after 15 ticks the timeout reports this pin model.
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                elapsedMillis += 1000;

                if (elapsedMillis >= 15000) {
                    progressBar.setProgress(100);
                    if (listener != null) {
                        listener.onTimeout(GroupMapOverlayView.this, model);
                    }
                } else {
                    progressBar.setProgress(elapsedMillis * 100 / 15000);
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        timeoutHandler.sendEmptyMessageDelayed(0, 1000);

        setOnClickListener((v) -> {
            if (listener != null)
                listener.onClick(this, model);
        });
    }



    /**
     * Resets the elapsed time and drops any pending tick, while the progress bar keeps its last
     * value; nothing in this class restarts the countdown afterwards.
     */
    private void cancelTimer() {
        elapsedMillis = 0;

        if (timeoutHandler != null)
            timeoutHandler.removeMessages(0);
    }

    /**
     * Picks one of three icon looks by pin type. Speed cameras show the speed block with the
     * limit, or "0" when the model is not a SpeedCamPoint; check-in pins show the emoji image.
     * Both hide the text logo. Any other type shows the model's emoji as text on the smaller
     * unread background and returns early, skipping the shared lines at the end.
     */
    private void bindPin(PointModel model) {
        TextView pinLogo = findViewById(R.id.txt_pin_logo);
        ImageView pinEmoji = findViewById(R.id.img_pin_emoji_default);
        RelativeLayout rlSpeedCam = findViewById(R.id.rl_speed_pin);
        TextView txtSpeed = findViewById(R.id.txt_speed_limit);
        View bgView = findViewById(R.id.view_pin_logo_bg);

        if (model.getType() == PoiType.SPEED_CAM) {
            String limit = "0";
            if (model instanceof SpeedCamPoint)
                limit = String.valueOf(((SpeedCamPoint) model).getSpeedLimit());

            bgView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
            txtSpeed.setText(limit);
            pinEmoji.setVisibility(GONE);
            rlSpeedCam.setVisibility(VISIBLE);
        } else if (model.getType() == PoiType.CHECK_IN) {
            bgView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
            pinEmoji.setVisibility(VISIBLE);
            rlSpeedCam.setVisibility(GONE);
        } else {
            bgView.setBackgroundResource(R.drawable.icon_pin_30_unread_s);
            pinEmoji.setVisibility(GONE);
            rlSpeedCam.setVisibility(GONE);

            bgView.setVisibility(VISIBLE);
            pinLogo.setVisibility(VISIBLE);

            pinLogo.setText(model.getEmoji());

            return;
        }

        // Reached only for speed-camera and check-in pins.
        bgView.setVisibility(VISIBLE);
        pinLogo.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        cancelTimer();
    }

    /**
     * Typed to each constructor's model class, so every callback gets the card together with the
     * same model object it was built from.
     */
    public interface OverlayListener<T> {
        /**
         * Called after the countdown has been cancelled.
         */
        void onClose(GroupMapOverlayView overlayView, T model);

        void onClick(GroupMapOverlayView overlayView, T model);

        /**
         * Called at most once, when 15 seconds pass with no close and no detach.
         */
        void onTimeout(GroupMapOverlayView overlayView, T model);
    }
}
