/*
 * Shows a one-page speed-camera alert card: on the first show() it plays a chime, speaks the
 * distance and limit, and posts a notification when the activity is in the background, and every
 * show() call posts a refresh of speed, distance, camera details, photo and an embedded map. The
 * page's view fields are assigned by the adapter's view holder, and the flashing overlay is added
 * in initLayout, so the posted refresh relies on both having run. Speed above the camera's limit
 * toggles a looping warning sound, a red pulsing overlay and red speed text, switching only when
 * the state changes. Dismissal stops the notification and the flashing, and pauses audio unless
 * onSpeedCamPassed marked the camera as passed first.
 */
package com.alrivel.doweing.fragment.group.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.SoundPool;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.notification.SpeedCamNotificationService;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.dialog.SlidingDialog.DialogPageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.alrivel.doweing.enums.PoiType;

public class SpeedCamDialog extends PinItemView {

    /**
     * Receives the current point when the user taps the info area of the card.
     */
    public interface PointListener {
        void onPointChanged(PointModel point);
    }

    private Context context;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    private SpeechManager speechManager = SpeechManager.getInstance();

    /**
     * Scales views designed for a 1080x1920 layout; applied to the inflated page and to the map
     * marker.
     */
    private ResponsiveScaler viewScaler;

    private PointModel point;

    private PointListener listener;

    /**
     * Set by the first accepted show() so the chime, speech and notification fire once; nothing in
     * this class clears it.
     */
    private boolean speedCamTriggered = false;

    /**
     * Speeding state from the last refresh, so the looping sound, flash and text color change only
     * on a transition instead of on every show() call.
     */
    private boolean speeding = false;

    /**
     * Photo taps are ignored until a bitmap has arrived and the view has been sized for it.
     */
    private boolean photoLoaded = false;

    /**
     * Set by onSpeedCamPassed before the dialog closes, so onDismiss leaves the passing chime and
     * speech playing.
     */
    private boolean passing = false;

    private FNCropRelativeLayout cropLayout;

    private TextView speedLimitText;

    private TextView infoText;

    private TextView mapDescriptionText;

    private TextView currentSpeedText;

    private TextView distanceText;

    private TextView speedUnitText;

    private TextView distanceUnitText;

    private ImageView closeButton;

    private ResizeAnimationImageView photoView;

    private RelativeLayout errorReportLayout;

    private FrameLayout mapContainer;

    private SpeedCamNotificationService notificationService;

    private LinearLayout infoLayout;

    private FNMapView mapView;

    private DangerFlashView overlay;

    private SoundPool soundPool;

    /**
     * Sound ids by name; the keys "speed_cam_remind", "speeding" and "speed_cam_passing" must be
     * present, because each looked-up Integer is unboxed for SoundPool.play.
     */
    private HashMap<String, Integer> soundIds;

    /**
     * One listener shared by the four views wired in onBindViewHolder, dispatched on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_error_report:
                    SpeedCamManager.showErrorReportDialog(context, point, context.getString(R.string.alert_quick_error_report_title), null);
                    break;

                case R.id.iv_close:
                    animateVisibility(false);
                    break;

                // Toggles between expanded and shrunk; any other mode, or a tap before the photo
                // loads, does nothing.
                case R.id.iv_photo:
                    if (photoLoaded) {
                        if (photoView.getCurrentMode() == ResizeAnimationImageView.Mode.EXPAND) {
                            photoView.animateTo(ResizeAnimationImageView.Mode.SHRINK);
                        } else if (photoView.getCurrentMode() == ResizeAnimationImageView.Mode.SHRINK) {
                            photoView.animateTo(ResizeAnimationImageView.Mode.EXPAND);
                        }
                    }
                    break;

                // Hides the card first, then hands the current point to the listener if both
                // exist.
                case R.id.ll_view:
                    animateVisibility(false);
                    if(listener != null && point != null) {
                        listener.onPointChanged(point);
                    }
                    break;
            }
        }
    };

    /**
     * Only a finished load does anything; start, cancel and failure leave the view as it is.
     */
    ImageLoaderManager.LoadingListener<Picture, ResizeAnimationImageView> imageLoadListener = new ImageLoaderManager.LoadingListener<Picture, ResizeAnimationImageView>() {
        @Override
        public void onStarted(Picture picture, ResizeAnimationImageView view, boolean fromCache) {
        }

        @Override
        public void onCancelled(Picture picture, ResizeAnimationImageView view, boolean fromCache) {
        }

        @Override
        public void onFailed(Picture picture, ResizeAnimationImageView view, boolean fromCache) {
        }

        @Override
        public void onLoaded(Picture picture, ResizeAnimationImageView imageView, Bitmap bitmap, boolean fromCache) {
            Tracker.start();
            imageView.setImageBitmap(bitmap);

            int id = imageView.getId();
            // Only the card photo is resized; for example a 1600x900 bitmap gives a ratio of about
            // 1.78, which resizePhoto treats as landscape.
            if (id == R.id.iv_photo) {
                photoLoaded = true;
                resizePhoto((float) bitmap.getWidth() / bitmap.getHeight());
                // Four seconds after loading, shrinks the photo if it is still expanded; if the
                // user already shrank it, the check skips the animation.
                photoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (photoView.getCurrentMode() == ResizeAnimationImageView.Mode.EXPAND) {
                            photoView.animateTo(ResizeAnimationImageView.Mode.SHRINK);
                        }
                    }
                }, 4 * 1000);
            }
        }
    };

    /**
     * Only onDismiss does work; the page callbacks are empty because the dialog has a single page.
     */
    private DialogPageListener dismissListener = new DialogPageListener() {
        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Detaching here frees the map view from this container, so it can be placed in
            // another parent later.
            mapContainer.removeAllViews();
            SpeedCamNotificationService.stop(context);
            overlay.stopFlash();

            // While passing, the chime and speech started by onSpeedCamPassed are left to finish;
            // otherwise all pool sounds and speech are paused.
            if (!passing) {
                soundPool.autoPause();
                if (speechManager.isSpeaking()) {
                    speechManager.pause();
                }
            }
        }
    };

    public SpeedCamDialog(Context context, SoundPool soundPool, HashMap<String, Integer> soundIds) {
        super(context, 0);
        this.context = context;
        this.soundPool = soundPool;
        this.soundIds = soundIds;

        // Design size 1080x1920 pixels, which the scaler maps to the real screen.
        viewScaler = new ResponsiveScaler(context, 1080, 1920, 0);

        setAdapter(new SpeedCamAdapter());
        notificationService = new SpeedCamNotificationService();

        setListener(dismissListener);
    }

    /**
     * Full-size layer in the danger color whose alpha pulses while the driver is speeding.
     */
    class DangerFlashView extends View {
        private boolean flashing = false;
        private ObjectAnimator animator;

        public DangerFlashView(Context context) {
            super(context);
            initView();
        }

        private void initView() {
            setBackgroundColor(context.getResources().getColor(R.color.dw_danger));
            setAlpha(0);
        }

        public void startFlash() {
            // Prevents stacking a second animator on top of a running one.
            if (flashing) {
                return;
            }

            flashing = true;
            // Animates the outer overlay field, which initLayout sets to this view; alpha goes 1
            // to 0 in 300 ms and reverses forever, a 600 ms pulse.
            animator = ObjectAnimator.ofFloat(overlay, "alpha", 1, 0);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.start();
        }

        public void stopFlash() {
            // No animator means the flash never started or was already stopped, so repeated stops
            // are harmless.
            if (animator == null) {
                return;
            }

            // cancel() stops the animation where it is, so the overlay is then reset to
            // transparent whatever direction it was moving.
            animator.cancel();
            setAlpha(0);
            animator = null;
            flashing = false;
        }
    }

    /**
     * Supplies exactly one page; its holder writes the page's views into the dialog's fields, so
     * those fields are only set after onCreateViewHolder runs.
     */
    class SpeedCamAdapter extends RecyclerView.Adapter<SpeedCamAdapter.SpeedCamViewHolder> {

        @Override
        public SpeedCamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_speed_cam, parent, false);
            viewScaler.scaleTree(view);
            return new SpeedCamViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SpeedCamViewHolder holder, int position) {
            // Crops the whole card to a rounded rectangle, corner radii given as fractions of the
            // size (15/1000 and 8/1000).
            cropLayout.setRoundRectCrop(0F, 0F, 1F, 1F, 15f / 1000f, 8f / 1000f, Path.Direction.CW);

            photoView.setOnClickListener(clickListener);
            closeButton.setOnClickListener(clickListener);
            errorReportLayout.setOnClickListener(clickListener);
            infoLayout.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        class SpeedCamViewHolder extends RecyclerView.ViewHolder {

            SpeedCamViewHolder(@NonNull View itemView) {
                super(itemView);
                speedLimitText = itemView.findViewById(R.id.tv_speed_limit);
                infoText = itemView.findViewById(R.id.tv_info);
                mapDescriptionText = itemView.findViewById(R.id.tv_map_description);
                currentSpeedText = itemView.findViewById(R.id.tv_current_speed);
                distanceText = itemView.findViewById(R.id.tv_distance);
                speedUnitText = itemView.findViewById(R.id.tv_unit_speed);
                distanceUnitText = itemView.findViewById(R.id.tv_unit_distance);
                closeButton = itemView.findViewById(R.id.iv_close);
                photoView = itemView.findViewById(R.id.iv_photo);
                errorReportLayout = itemView.findViewById(R.id.rl_error_report);
                mapContainer = itemView.findViewById(R.id.rl_map_container);
                infoLayout = itemView.findViewById(R.id.ll_view);
                cropLayout = itemView.findViewById(R.id.crl_dialog);
            }
        }
    }

    /**
     * Picks the photo box from the aspect ratio: above 1.2 is landscape 1011x725, below 0.85 is
     * portrait 725x1011, anything between is a 1011 square. For example a 3000x4000 photo has
     * ratio 0.75 and gets the portrait box; exactly 1.2 falls into the square case.
     */
    private void resizePhoto(float ratio) {
        Tracker.start();
        if (ratio > 1.2f) {
            photoView.setMaxResizeWidth(1011);
            photoView.setMaxResizeHeight(725);
            photoView.getLayoutParams().width = 1011;
            photoView.getLayoutParams().height = 725;
        } else if (ratio < 0.85) {
            photoView.setMaxResizeWidth(725);
            photoView.setMaxResizeHeight(1011);
            photoView.getLayoutParams().width = 725;
            photoView.getLayoutParams().height = 1011;
        } else{
            photoView.setMaxResizeWidth(1011);
            photoView.setMaxResizeHeight(1011);
            photoView.getLayoutParams().width = 1011;
            photoView.getLayoutParams().height = 1011;
        }
        photoView.requestLayout();
    }

    /**
     * Shows the point's description, or a default string when it is null or empty.
     */
    private void updatePointInfo(PointModel point) {
        Tracker.start();
        if (point == null) {
            return;
        }

        mapDescriptionText.setText((point.getDescription() != null && !point.getDescription().equals("")) ? point.getDescription() : context.getString(R.string.point_description_default_value));
    }

    public void setListener(PointListener listener) {
        this.listener = listener;
    }

    /**
     * Speed is in meters per second and distance in meters; negative values mean unknown and
     * display as "??". The call is ignored unless the point is a speed camera, the dialog is
     * showing and its pager and root layout exist.
     */
    public void show(PointModel changedPoint, FNMapView newMap, final float speed, final float distance) {
        Tracker.start();
        if (changedPoint == null || changedPoint.getType() != PoiType.SPEED_CAM || !isShowing() || getPager() == null || getRootLayout() == null) {
            return;
        }

        if (!speedCamTriggered) {
            speedCamTriggered = true;

            // -1 when the point is not a SpeedCamPoint; the spoken message is then skipped, though
            // the chime still plays and the notification still receives -1.
            int speedLimit = changedPoint instanceof SpeedCamPoint ? ((SpeedCamPoint) changedPoint).getSpeedLimit() : -1;
            // Pauses whatever the pool is playing so the chime is heard alone.
            soundPool.autoPause();
            soundPool.play(soundIds.get("speed_cam_remind"), 1f, 1f, 0, 0, 1f);
            // Example: distance 350.7 and limit 60 fill NUM1 with "350" (truncated) and NUM2 with
            // "60".
            if (distance > -1 && speedLimit > -1) {
                String text = context.getString(R.string.tts_speed_cam_trigger_notification)
                        .replace("${NUM1}", String.valueOf((int) distance))
                        .replace("${NUM2}", String.valueOf(speedLimit));

                if (speechManager.isSpeaking()) {
                    speechManager.pause();
                }
                speechManager.speak(SpeechManager.Mode.SPEED_CAM, text);
            }
            // The notification is only for when the activity is not in the foreground; a running
            // service is updated instead of started again.
            if (!MainActivity.isForeground()) {
                if (SpeedCamNotificationService.isRunning()) {
                    notificationService.updateNotification(context, speedLimit, (int) distance);
                } else {
                    SpeedCamNotificationService.start(context, speedLimit, (int) distance);
                }
            }
        }

        // View updates are posted to the pager so they run on the UI thread through its message
        // queue.
        getPager().post(new Runnable() {
            @Override
            public void run() {
                final int UNSELECTED = -1;

                String unselected = context.getString(R.string.point_unselected_item);

                String speedUnit = context.getString(R.string.unit_speed);
                String distanceUnit = context.getString(R.string.unit_meter);

                // Converts m/s to km/h and rounds up: 16.7 m/s is 60.12 km/h, shown as 61; an
                // unknown speed gives ceil(-1), which is -1.
                int speedKmh = (int) Math.ceil(speed >= 0 ? (speed * 3600) / 1000 : UNSELECTED);
                int distanceM = (int) (distance >= 0 ? distance : UNSELECTED);
                SpeedCamPoint model = null;
                // The photo is reloaded only when a different point object arrives; repeated calls
                // with the same object keep the loaded photo.
                if (point != changedPoint) {
                    point = changedPoint;

                    // Only the first photo of the point is shown.
                    if (point.getPhotos().size() > 0) {
                        Picture picture = point.getPhotos().get(0);
                        if (picture != null) {
                            imageLoader.displayFile(picture, photoView, imageLoadListener, null);
                        }
                    }
                }
                updatePointInfo(point);

                if (point instanceof SpeedCamPoint) {
                    model = (SpeedCamPoint) point;
                    ArrayList<String> temp = new ArrayList<>();

                    String type = String.valueOf(model.getSpeedLimit());
                    String description = context.getString(R.string.point_speed_cam_card_title)
                            .replace("${TYPE}", SpeedCamPoint.getLocalizedLabel(context, model.getCameraType()));
                    // "none" means the camera covers all directions; otherwise the value gets a
                    // degree sign, e.g. "90°".
                    String direction = model.getDirection().equals("none")
                            ? context.getString(R.string.point_speed_cam_direction_all_directions)
                            : model.getDirection() + "°";
                    String altitude = SpeedCamPoint.getLocalizedLabel(context, model.getAltitude());

                    temp.add(description);
                    temp.add(direction);
                    temp.add(altitude);

                    speedLimitText.setText(type);
                    // Description, direction and altitude are joined with a full-width dot
                    // separator.
                    infoText.setText(CommonUtils.joinStrings(temp, "．", unselected));
                }

                // The map is moved in only when a new map instance arrives; it is removed from its
                // old parent first because an Android view can have only one parent.
                if (mapView != newMap) {
                    mapView = newMap;
                    mapContainer.removeAllViews();

                    if (mapView.getParent() != null) {
                        ((ViewGroup) mapView.getParent()).removeView(newMap);
                    }
                    mapContainer.addView(mapView);
                    // Adds a 50x50 circular current-location marker centered over the map, scaled
                    // like the rest of the page.
                    FNCropImageView imageView = new FNCropImageView(context);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(50, 50, Gravity.CENTER));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
                    imageView.setImageResource(R.drawable.circle_current_location);

                    viewScaler.scaleTree(imageView);
                    mapContainer.addView(imageView);
                }

                // With a limit of 60, a speed of 61 starts the warning and a speed of 60 ends it,
                // since only a strictly greater speed counts; an unknown speed of -1 never exceeds
                // a limit of zero or more.
                if (model != null) {
                    if (speedKmh > model.getSpeedLimit()) {
                        if (!speeding) {
                            soundPool.autoPause();
                            // A loop count of -1 repeats the warning until a later autoPause stops
                            // it.
                            soundPool.play(soundIds.get("speeding"), 1f, 1f, 0, -1, 1f);
                            overlay.startFlash();
                            currentSpeedText.setTextColor(context.getResources().getColor(R.color.dw_danger));
                            speeding = true;
                        }
                    } else {
                        if (speeding) {
                            soundPool.autoPause();
                            overlay.stopFlash();
                            currentSpeedText.setTextColor(context.getResources().getColor(R.color.dw_gray1));
                            speeding = false;
                        }
                    }
                } else {
                    // Without a speed camera model there is no limit to compare, so the flash is
                    // always turned off.
                    overlay.stopFlash();
                }

                currentSpeedText.setText(speedKmh < 0 ? "??" : String.valueOf(speedKmh));
                distanceText.setText(distanceM >= 0 ? String.valueOf(distanceM) : "??");
                // The placeholder is removed because the number sits in its own text view beside
                // the unit.
                speedUnitText.setText(speedUnit.replace("${NUM}", ""));
                distanceUnitText.setText(distanceUnit.replace("${NUM}", ""));
            }
        });
    }

    @Override
    public void initLayout() {
        super.initLayout();

        // The overlay is created here, after the base layout, so getRootLayout has a parent for it
        // and the flash methods have a view to animate.
        overlay = new DangerFlashView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(params);
        overlay.setBackgroundColor(context.getResources().getColor(R.color.dw_danger));
        overlay.setAlpha(0);
        getRootLayout().addView(overlay);
    }

    /**
     * The point last shown by show(), or null before any accepted call.
     */
    @Override
    public PointModel getPin() {
        return point;
    }

    /**
     * Marks the camera as passed before closing so onDismiss keeps the passing chime and speech;
     * in the foreground the card animates away, otherwise the dialog is dismissed directly.
     */
    public void onSpeedCamPassed() {
        passing = true;

        soundPool.autoPause();
        soundPool.play(soundIds.get("speed_cam_passing"), 1f, 1f, 0, 0, 1f);
        if (speechManager.isSpeaking()) {
            speechManager.pause();
        }
        speechManager.speak(SpeechManager.Mode.SPEED_CAM, context.getString(R.string.tts_speed_cam_pass_notification));

        if (MainActivity.isForeground()) {
            animateVisibility(false);
        } else {
            dismiss();
        }
    }
}
