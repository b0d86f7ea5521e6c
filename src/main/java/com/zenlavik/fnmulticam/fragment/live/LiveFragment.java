/*
 * Runs the live-preview page: it shows the selected cameras' views in a group layout, a draggable
 * control panel, a map with a speed dashboard, and per-camera status icons. onResume looks up the
 * stored live stream and calls refreshCameras, which rebuilds the `cameras` list and its views. It
 * then calls updateUi, which works out `currentMode` and sets every icon. updateCaptureModes then
 * asks cameras that lack the stored mode to switch on background threads. `cameras`, `currentMode`
 * and preference keys such as "default_mode", "live_map_mode" and "preview_live_board_mode" are
 * the state these steps share. Location updates from the tracker feed the dashboards and map, and
 * stream callbacks clear the stored broadcast settings when a broadcast ends.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.RawIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusLayout;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.LiveGroupLayout.MapMode;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.map.MapClientProxy;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.map.TrackProvider;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.util.DateUtil;
import com.zenlavik.fnmulticam.util.SwipeDetector;
import com.zenlavik.fnmulticam.widget.FNCaptureAni;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.map.widget.LocationInfoView;
import com.zenlavik.map.widget.SimpleSpeedDashboard;
import com.zenlavik.map.widget.SpeedDashboard;
import app.map.LocationListener2;
import app.data.GpsRecord;
import app.device.net.Logger;
import app.device.net.ViewScaler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens to camera-view taps and map-mode taps from LiveGroupLayout and to location updates. The
 * fragment registers itself for camera-view taps only while the control panel is hidden, so such a
 * tap brings the panel back.
 */
public class LiveFragment extends PageFragment implements LiveGroupLayout.CameraViewClickListener, LiveGroupLayout.MapModeListener, LocationListener2 {
    /**
     * Static flag read once in onResume: when set, it is cleared and an auto-connect is started,
     * so one request triggers at most one connection attempt, even across new instances.
     */
    public static boolean pendingAutoConnect;
    private ImageView backlightButton;
    private ImageView phoneRotateButton;
    private ImageView cameraRotateButton;
    private ImageView micButton;
    private ImageView hdrButton;
    private ImageView sosButton;
    private ImageView videoCycleButton;
    private ImageView sensorSensitivityButton;
    private ImageView lockButton;
    private ImageView thumbButton;
    private ImageView vrModeButton;
    private ImageView camDirectButton;
    private ImageView glassButton;
    private ImageView vrControlButton;
    private ImageView sdcardIcon;
    private ImageView batteryIcon;
    private ImageView remainingModeIcon;
    private ImageView burstIcon;
    private TextView remainingCountText;
    private TextView burstText;
    private TextView resolutionText;
    private TextView offlineText;
    private FNCaptureAni captureAnimation;
    private RecordingStatusView recordingStatusView;
    private LiveStreamStatusView liveStreamStatusView;
    /**
     * True while at least one camera is in `cameras`; set by updateControlPanel. The panel's touch
     * listener returns false at once when it is false, so the panel cannot be dragged on the
     * offline screen.
     */
    private boolean camerasAvailable;
    /**
     * Distance between the finger's raw X at touch-down and the panel's translation, so the panel
     * keeps the same point under the finger while dragged instead of jumping to it.
     */
    private float dragOffsetX;
    com.zenlavik.fnmulticam.file.FileManager appSettings;
    private float dragOffsetY;
    private ViewScaler renderer;
    private SwipeDetector swipeDetector;
    HashMap<String, Integer> soundIds;
    SoundPool soundPool;
    CameraMode currentMode;
    LiveGroupLayout liveGroupLayout;
    CameraDevice focusedCamera;
    QuickSettingLayout quickSettingLayout;
    private MapView2 mapView;
    private RelativeLayout onlineLayout;
    private LocationInfoView locationInfoView;
    private RelativeLayout offlineLayout;
    private TrackProvider locationTracker;
    private RelativeLayout controlLayout;
    private LinearLayout reconnectLayout;
    private SpeedDashboard speedDashboard;
    private LinearLayout shortcutLayout;
    private SimpleSpeedDashboard simpleSpeedDashboard;
    private LinearLayout hideLayout;
    /**
     * Offsets between the finger and the dashboard's margins, recorded at touch-down and
     * subtracted on every move so the dashboard does not jump under the finger.
     */
    private int dashboardOffsetX;
    private ImageView backlightBackground;
    private int dashboardOffsetY;
    private ImageView teachIcon;
    /**
     * Screen Y of the dashboard minus its top margin, measured at touch-down; it shifts the
     * clamping limits in setupDashboards and isOutOfScreen so the dashboard can reach the true top
     * of the screen.
     */
    private int statusBarHeight;
    private ImageView websiteIcon;
    private MapSettings preferences;
    private ImageView liveStreamOfflineIcon;
    private int speedUnit;
    private ImageView actionButton;
    private LiveStreamManager liveStreamController;
    private ImageView folderButton;
    LiveStream2 streamController;
    private ImageView modeButton;
    private ImageView addButton;
    private ImageView mapButton;
    private ImageView liveStreamOnlineIcon;
    private ImageView snapshotButton;
    /**
     * Orientation flags used by the speed dashboard's layout listener in initMap; with boardMoved
     * they make positionDashboard run once per orientation change after the user has dragged the
     * dashboard.
     */
    private boolean portraitPending = true;
    private boolean landscapePending = true;
    private boolean boardMoved = false;
    /**
     * Cameras now shown, rebuilt by refreshCameras with at most four entries. Helpers such as
     * updateBatteryIcon read index 0 and are only reached from updateUi when the list holds
     * exactly one camera.
     */
    ArrayList<CameraDevice> cameras = new ArrayList<>();
    boolean mapReady = false;
    /**
     * Cleared when the stream callback reports a failure.
     */
    boolean streamStarting2 = false;
    /**
     * Handles every button click on the page; the listener object is built with a reference to
     * this fragment.
     */
    private View.OnClickListener clickListener = new LiveFragmentClickListener(this);
    /**
     * Shared by the control panel and its hide, action, folder and mode buttons, so a drag that
     * starts on any of them moves the whole panel. Actions 0, 1 and 2 are MotionEvent's down, up
     * and move codes.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets normal clicks through when no camera is connected.
            if (!LiveFragment.this.camerasAvailable) {
                return false;
            }
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            switch (event.getAction()) {
                // Each gesture gets a new SwipeDetector, so movement from an earlier gesture never
                // counts toward this one.
                case 0:
                    LiveFragment.this.swipeDetector = new SwipeDetector(v.getContext());
                    LiveFragment.this.swipeDetector.handleTouchEvent(event);
                    // Stores the finger-to-translation offset; the move case subtracts it back.
                    // For example, a finger at raw X 500 on a panel translated by 120 gives an
                    // offset of 380.
                    LiveFragment.this.dragOffsetX = rawX - LiveFragment.this.controlLayout.getTranslationX();
                    LiveFragment.this.dragOffsetY = rawY - LiveFragment.this.controlLayout.getTranslationY();
                    break;
                case 1:
                    // Only a real drag can hide the panel; a tap ends here and goes on as a click.
                    if (LiveFragment.this.swipeDetector.hasMoved()) {
                        // The margin is one fifteenth of the shorter screen side. On a 1080 by
                        // 1920 root that is 72 pixels, so a release with rawX below 72 or above
                        // 1008, or rawY below 72 or above 1848, hides the panel.
                        View root = v.getRootView();
                        // dropping the panel near a screen edge hides it
                        int edgeMargin = (root.getHeight() > root.getWidth() ? root.getWidth() : root.getHeight()) / 15;
                        if (rawX < ((float) edgeMargin) || rawX > ((float) (root.getWidth() - edgeMargin)) || rawY < ((float) edgeMargin) || rawY > ((float) (root.getHeight() - edgeMargin))) {
                            LiveFragment.this.updateControlPanel(false, false);
                        }
                    }
                    break;
                // Movement stays below the swipe threshold until hasMoved turns true, so small
                // finger jitter does not move the panel or cancel a tap.
                case 2:
                    LiveFragment.this.swipeDetector.handleTouchEvent(event);
                    if (LiveFragment.this.swipeDetector.hasMoved()) {
                        LiveFragment.this.controlLayout.setTranslationX(rawX - LiveFragment.this.dragOffsetX);
                        LiveFragment.this.controlLayout.setTranslationY(rawY - LiveFragment.this.dragOffsetY);
                        // Clearing the pressed state on a child button stops it from staying
                        // highlighted while the panel is dragged by it.
                        if (v != LiveFragment.this.controlLayout && v.isPressed()) {
                            v.setPressed(false);
                        }
                    }
                    break;
            }
            // Consuming the event after a drag stops the child's click from firing on release. The
            // panel itself always consumes, so touches on its empty parts never reach views below.
            if (LiveFragment.this.swipeDetector.hasMoved() || v == LiveFragment.this.controlLayout) {
                return true;
            }
            return false;
        }
    };
    /**
     * Receives start, success, not-found and failure results for a stream operation; the success
     * and not-found paths reset the cameras and stored settings and show a dialog.
     */
    LiveStream2.StreamCallback streamCallback;
    /**
     * Attached in onResume to the stream found under "liveStreamTag"; it mirrors the stream state
     * on the single camera's status view.
     */
    LiveStream2.StreamEventListener liveStreamListener;

    public LiveFragment() {
        // Only a single-camera layout is updated; with several cameras no view is marked active
        // here. The view is active only while the state is STREAMING and inactive in every other
        // state.
        this.liveStreamListener = new LiveStream2.StreamEventListener() {
            @Override
            public void onStateChanged(LiveStream2 stream) {
                if (LiveFragment.this.cameras.size() == 1) {
                    CameraDevice camera = LiveFragment.this.cameras.get(0);
                    if (camera != null) {
                        switch (stream.getState()) {
                            case STREAMING:
                                camera.createStatusView().setActive(true);
                                break;
                            default:
                                camera.createStatusView().setActive(false);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onNotFound(LiveStream2 stream, String message) {
            }

            @Override
            public void onSignInRequired(LiveStream2 stream, String message) {
            }

            @Override
            public void onFailure(LiveStream2 stream, String message) {
            }
        };
        this.streamCallback = new LiveStream2.StreamCallback() {
            // After success, a background thread sends "off" for "rtmp_enable" to every camera
            // that has it "on", so the camera commands do not block the UI thread. The UI thread
            // then clears the stored broadcast id, RTMP link and stream-type flags, removes the
            // stream from the manager, closes the progress dialog and shows a dialog that needs a
            // tap to close.
            @Override
            public void onSuccess(final LiveStream2 stream) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The camera commands run one after another, and the dialog appears only
                        // after every camera has been handled.
                        for (CameraDevice camera : LiveFragment.this.cameras) {
                            if (camera != null && camera.state.settings.get("rtmp_enable") != null
                                    && camera.state.settings.get("rtmp_enable").value.equals("on")) {
                                camera.startVideoWithPath(camera.state.settings.get("rtmp_enable"), "off", false, true);
                            }
                        }
                        LiveFragment.this.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                PreferenceHelper.putString("broadcast_id", null);
                                PreferenceHelper.putString("rtmp_link", null);
                                PreferenceHelper.putBoolean("live_stream_type_youtube", false);
                                PreferenceHelper.putBoolean("live_stream_type_facebook", false);
                                PreferenceHelper.putBoolean("live_stream_degrees", false);
                                LiveFragment.this.liveStreamController.removeStream(stream);
                                ProgressDialogHelper.dismiss();
                                MessageDialog dialog = new MessageDialog(LiveFragment.this.getActivity());
                                dialog.setTitle(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_title));
                                dialog.setMessage(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_message_stop_broadcast_success));
                                dialog.setCancelable(false);
                                dialog.setPositiveButton(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_ok), null, true);
                                dialog.show();
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onSignInRequired(LiveStream2 stream, String message) {
            }

            // Shows the progress dialog that the success, not-found and failure paths later
            // dismiss.
            @Override
            public void onStart(LiveStream2 stream) {
                ProgressDialogHelper.show(LiveFragment.this.getActivity(), LiveFragment.this.getString(StringRes.fn_live_stream_dialog_title), LiveFragment.this.getString(StringRes.fn_live_stream_dialog_message_process));
            }

            // Takes the same reset path as onSuccess: cameras stop RTMP, the stored broadcast
            // settings are cleared and the stream is removed. Only the dialog message differs and
            // reports that the broadcast was deleted.
            @Override
            public void onNotFound(final LiveStream2 stream, String message) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (CameraDevice camera : LiveFragment.this.cameras) {
                            if (camera != null && camera.state.settings.get("rtmp_enable") != null
                                    && camera.state.settings.get("rtmp_enable").value.equals("on")) {
                                camera.startVideoWithPath(camera.state.settings.get("rtmp_enable"), "off", false, true);
                            }
                        }
                        LiveFragment.this.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                PreferenceHelper.putString("broadcast_id", null);
                                PreferenceHelper.putString("rtmp_link", null);
                                PreferenceHelper.putBoolean("live_stream_type_youtube", false);
                                PreferenceHelper.putBoolean("live_stream_type_facebook", false);
                                PreferenceHelper.putBoolean("live_stream_degrees", false);
                                LiveFragment.this.liveStreamController.removeStream(stream);
                                ProgressDialogHelper.dismiss();
                                MessageDialog dialog = new MessageDialog(LiveFragment.this.getActivity());
                                dialog.setTitle(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_title));
                                dialog.setMessage(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast));
                                dialog.setCancelable(false);
                                dialog.setPositiveButton(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_ok), null, true);
                                dialog.show();
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onCancel(LiveStream2 stream) {
            }

            // Clears streamStarting2 and shows the message from the stream in a dialog. Unlike
            // onSuccess and onNotFound, it leaves the stored broadcast settings and the stream
            // registration in place.
            @Override
            public void onFailure(LiveStream2 stream, String message) {
                LiveFragment.this.streamStarting2 = false;
                ProgressDialogHelper.dismiss();
                MessageDialog cameraMessageDialog = new MessageDialog(LiveFragment.this.getActivity());
                cameraMessageDialog.setTitle(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_title));
                cameraMessageDialog.setMessage(message);
                cameraMessageDialog.setCancelable(false);
                cameraMessageDialog.setPositiveButton(LiveFragment.this.getString(StringRes.fn_live_stream_dialog_ok), null, true);
                cameraMessageDialog.show();
            }

            @Override
            public void onUserMismatch(LiveStream2 stream, String message) {
            }
        };
    }

    /**
     * A screenBrightness of -1 removes the window's brightness override so the system setting
     * applies again. The backlight overlay shown by dimScreen is hidden at the same time; onPause
     * and onClipsChanged call this so a dimmed screen never outlasts the page.
     */
    final void restoreScreenBrightness() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = -1f;
        backlightBackground.setVisibility(View.GONE);
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Puts the full speed dashboard back at fixed margins of 6 and 168 and raises it above its
     * siblings. The layout listener in initMap calls it after an orientation change once the board
     * has been dragged.
     */
    private void positionDashboard() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) speedDashboard.getLayoutParams();
        lp.leftMargin = 6;
        lp.topMargin = 168;
        speedDashboard.setLayoutParams(lp);
        speedDashboard.bringToFront();
    }

    // Cameras that cannot use the stored default mode are switched to video or photo to match the current mode.
    private void updateCaptureModes() {
        // The stored value is used as an index into CameraMode.values(), so it must be a valid
        // ordinal, and an out-of-range value throws. A stored MODE_UNKNOWN passes both tests
        // below, so no camera is switched.
        final CameraMode defaultMode = CameraMode.values()[PreferenceHelper.getInt("default_mode", CameraMode.MODE_VIDEO.ordinal())];
        for (final CameraDevice camera : this.cameras) {
            // A camera is skipped when it supports the default mode's family. For example, with
            // default MODE_PHOTO a video-only camera fails the second test and goes on to be
            // switched; with default MODE_VIDEO the same camera is skipped.
            if ((defaultMode != CameraMode.MODE_VIDEO && defaultMode != CameraMode.MODE_VIDEO_TIMELAPSE || camera.supportsVideo())
                    && (defaultMode != CameraMode.MODE_PHOTO && defaultMode != CameraMode.MODE_PHOTO_TIMELAPSE
                    && defaultMode != CameraMode.MODE_PHOTO_SELFTIMER || camera.supportsPhoto())) {
                continue;
            }
            // Cameras without a "mode" setting have nothing to switch and are left alone.
            final SettingItem mode = camera.state.settings.get("mode");
            if (mode != null) {
                // The mode command runs on its own thread per camera, so several cameras switch in
                // parallel and the UI thread is not blocked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CommandResult result = null;
                        String target = null;
                        // The target follows `currentMode`, which updateUi has already set when
                        // called from refreshCameras. When the mode is unknown, the camera's own
                        // capabilities and the stored default decide between video and photo, and
                        // video is checked first.
                        if (currentMode == CameraMode.MODE_VIDEO || currentMode == CameraMode.MODE_VIDEO_TIMELAPSE) {
                            target = "video";
                        } else if (currentMode == CameraMode.MODE_UNKNOWN && camera.supportsVideo()
                                && (!camera.supportsPhoto() || defaultMode == CameraMode.MODE_VIDEO || defaultMode == CameraMode.MODE_VIDEO_TIMELAPSE)) {
                            target = "video";
                        } else if (currentMode == CameraMode.MODE_PHOTO || currentMode == CameraMode.MODE_PHOTO_TIMELAPSE || currentMode == CameraMode.MODE_PHOTO_SELFTIMER) {
                            target = "photo";
                        } else if (currentMode == CameraMode.MODE_UNKNOWN && camera.supportsPhoto()
                                && (!camera.supportsVideo() || defaultMode == CameraMode.MODE_PHOTO || defaultMode == CameraMode.MODE_PHOTO_TIMELAPSE || defaultMode == CameraMode.MODE_PHOTO_SELFTIMER)) {
                            target = "photo";
                        }
                        // No command is sent when no target was chosen or the camera already
                        // reports the target value.
                        if (target != null && !mode.value.equals(target)) {
                            result = camera.startVideoWithPath(mode, target, false, true);
                        }
                        // Other listeners are told of the new mode only when the camera accepted
                        // it.
                        if (result != null && result.isSuccess) {
                            FragmentNavigator.broadcastEffectsChanged(mode);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * The marker is added on the main thread because the map is a view. Nothing happens while the
     * map has not been created.
     */
    private void setMapBitmap(final Bitmap bitmap) {
        if (this.mapView != null) {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LiveFragment.this.mapView.addMarkerIcon(bitmap);
                }
            });
        }
    }

    /**
     * The shutter animation plays only for a plain shot. A missing self-timer or burst setting
     * counts as "off"; with either one active, nothing plays here, and the broadcast events in
     * onBroadcast drive the animation instead.
     */
    void playCaptureAnimation(CameraDevice camera) {
        if (camera == null) {
            return;
        }
        SettingItem timerItem = camera.state.settings.get("photo_selftimer");
        SettingItem burstItem = camera.state.settings.get("photo_burst");
        boolean noTimer = timerItem == null || timerItem.value.equals("off");
        boolean noBurst = burstItem == null || burstItem.value.equals("off");
        if (noTimer && noBurst) {
            captureAnimation.startCapture();
        }
    }

    /**
     * In the video family the value is parsed as a long and shown through DateUtil.formatDuration;
     * in the photo family the text is shown as it is. Any other mode returns without touching the
     * views. A null value, or a video value that does not parse, falls through and hides both
     * views.
     */
    private void showRemainingCount(CameraDevice camera, String remainingCount) {
        if (this.currentMode == CameraMode.MODE_VIDEO || this.currentMode == CameraMode.MODE_VIDEO_TIMELAPSE) {
            if (remainingCount != null) {
                try {
                    // A non-numeric count throws NumberFormatException, which is caught below so
                    // the text and icon are hidden instead.
                    this.remainingCountText.setText(DateUtil.formatDuration(Long.valueOf(Long.parseLong(remainingCount)).longValue()));
                    this.remainingCountText.setVisibility(View.VISIBLE);
                    this.remainingModeIcon.setImageResource(DrawableIds.mc_status_video);
                    this.remainingModeIcon.setVisibility(View.VISIBLE);
                    return;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (this.currentMode == CameraMode.MODE_PHOTO || this.currentMode == CameraMode.MODE_PHOTO_SELFTIMER || this.currentMode == CameraMode.MODE_PHOTO_TIMELAPSE || this.currentMode == CameraMode.MODE_PHOTO_CAPTURE) {
            if (remainingCount != null) {
                this.remainingCountText.setText(remainingCount);
                this.remainingCountText.setVisibility(View.VISIBLE);
                this.remainingModeIcon.setImageResource(DrawableIds.mc_status_photo);
                this.remainingModeIcon.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            return;
        }
        // Reached for a null count or a failed parse in the two handled mode families.
        this.remainingCountText.setVisibility(View.GONE);
        this.remainingModeIcon.setVisibility(View.GONE);
    }

    /**
     * Makes the full speed dashboard draggable and lets the simple dashboard switch back to it.
     * Nothing is attached when either view is null.
     */
    private void setupDashboards(final SpeedDashboard dashboard, final SimpleSpeedDashboard simpleDashboard) {
        if (!(dashboard == null || simpleDashboard == null)) {
            dashboard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    int xMarginL = (int) event.getRawX();
                    int xMarginR = (int) event.getRawY();
                    // Action 0 (down) is handled at the bottom, 1 (up) after the move branch, 2
                    // (move) in the middle, and any other action, such as cancel, only restores
                    // the alpha and returns false.
                    if (action != 0) {
                        if (action != 1) {
                            if (action != 2) {
                                dashboard.setAlpha(1.0f);
                                return false;
                            }
                            // The screen size is read again on each move, so the limits follow the
                            // current orientation.
                            int[] screenSize = LiveFragment.this.getScreenSize(LiveFragment.this.getActivity().getWindowManager());
                            int screenWidth = screenSize[0];
                            int screenHeight = screenSize[1];
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dashboard.getLayoutParams();
                            // The raw touch point minus the offset stored at touch-down gives the
                            // new left and top margins.
                            int xMarginL2 = xMarginL - LiveFragment.this.dashboardOffsetX;
                            int xMarginR2 = xMarginR - LiveFragment.this.dashboardOffsetY;
                            // The left margin is clamped to [0, screenWidth - width]. On a
                            // 1080-pixel screen with a 300-pixel board, a finger at raw X 1200
                            // with offset 50 gives 1150, which is clamped to 780.
                            if (xMarginL2 < 0) {
                                xMarginL2 = 0;
                            } else if (xMarginL2 > screenWidth - layoutParams.width) {
                                xMarginL2 = screenWidth - layoutParams.width;
                            }
                            // The top margin is clamped to [-statusBarHeight, screenHeight -
                            // height - statusBarHeight], so the board's screen top stays between 0
                            // and the bottom edge.
                            if (xMarginR2 <= (-LiveFragment.this.statusBarHeight)) {
                                xMarginR2 = -LiveFragment.this.statusBarHeight;
                            } else if (xMarginR2 > ((screenHeight - layoutParams.height) - LiveFragment.this.statusBarHeight)) {
                                xMarginR2 = (screenHeight - layoutParams.height) - LiveFragment.this.statusBarHeight;
                            }
                            layoutParams.leftMargin = xMarginL2;
                            layoutParams.topMargin = xMarginR2;
                            dashboard.setLayoutParams(layoutParams);
                            dashboard.bringToFront();
                            return true;
                        }
                        // On release the board becomes opaque again and boardMoved is set, which
                        // enables the reposition done by the layout listener in initMap after
                        // orientation changes.
                        dashboard.setAlpha(1.0f);
                        LiveFragment.this.boardMoved = true;
                        // A board left against any edge swaps to the simple dashboard, and that
                        // choice is stored so updateSpeedBoardVisibility keeps it after a restart.
                        if (LiveFragment.this.isOutOfScreen(LiveFragment.this.getScreenSize(LiveFragment.this.getActivity().getWindowManager()), (ViewGroup.MarginLayoutParams) dashboard.getLayoutParams())) {
                            simpleDashboard.setVisibility(View.VISIBLE);
                            dashboard.setVisibility(View.INVISIBLE);
                            PreferenceHelper.putInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal());
                        }
                        return true;
                    }
                    // At touch-down the finger-to-margin offsets are saved for the move case, the
                    // parent's screen offset is measured as statusBarHeight, and the board turns
                    // translucent while it is dragged.
                    ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) dashboard.getLayoutParams();
                    LiveFragment.this.dashboardOffsetX = xMarginL - layoutParams2.leftMargin;
                    LiveFragment.this.dashboardOffsetY = xMarginR - layoutParams2.topMargin;
                    LiveFragment.this.statusBarHeight = LiveFragment.this.getLocationOnScreen(dashboard)[1] - layoutParams2.topMargin;
                    dashboard.setAlpha(0.4f);
                    return true;
                }
            });
            // Tapping the simple dashboard shows the full one again and stores the normal mode.
            simpleDashboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dashboard != null) {
                        dashboard.setVisibility(View.VISIBLE);
                    }
                    simpleDashboard.setVisibility(View.INVISIBLE);
                    PreferenceHelper.putInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
                }
            });
        }
    }

    /**
     * A null location is ignored. The map only animates to the new point once it reports itself
     * ready, so updates that arrive earlier simply skip the map.
     */
    private void updateSpeedBoardAndLocation(GpsRecord loc) {
        if (loc != null) {
            if (this.speedDashboard != null) {
                this.speedDashboard.setSpeed(loc.getSpeed());
            }
            if (this.simpleSpeedDashboard != null) {
                this.simpleSpeedDashboard.setSpeed(loc.getSpeed(), speedUnit);
            }
            if (this.mapView != null && this.mapView.isMapReady()) {
                this.mapView.moveToAnimated(loc.getLatitude(), loc.getLongitude(), true);
            }
            if (this.locationInfoView != null) {
                this.locationInfoView.setLocation(loc.getLatitude(), loc.getLongitude());
            }
        }
    }

    /**
     * The level is read as an integer; null leaves the icon unchanged and unparsable text keeps
     * the default of 100. -1 shows charging, 0–25 empty, 26–50 level1, 51–75 level2 and 76–100
     * full; any other number hides the icon. For example, "60" fails the 26–50 test and passes the
     * 51–75 test, so it shows level2.
     */
    private void setBatteryLevel(String level) {
        int l = 100;
        if (level != null) {
            try {
                l = Integer.parseInt(level);
            } catch (NumberFormatException e) {
            }
            if (l == -1) {
                this.batteryIcon.setImageResource(DrawableIds.mc_status_battery_charge);
            } else if (l >= 0 && l <= 25) {
                this.batteryIcon.setImageResource(DrawableIds.mc_status_battery_empty);
            } else if (l <= 25 || l > 50) {
                if (l <= 50 || l > 75) {
                    if (l <= 75 || l > 100) {
                        this.batteryIcon.setVisibility(View.GONE);
                    } else {
                        this.batteryIcon.setImageResource(DrawableIds.mc_status_battery_full);
                    }
                } else {
                    this.batteryIcon.setImageResource(DrawableIds.mc_status_battery_level2);
                }
            } else {
                this.batteryIcon.setImageResource(DrawableIds.mc_status_battery_level1);
            }
        }
    }

    /**
     * Shows or hides the floating control panel and sets its buttons for the current camera count.
     * With cameras present, showPanel false hides the panel and registers this fragment for
     * camera-view taps. Every other path shows the panel and removes that listener, so a
     * camera-view tap only matters while the panel is hidden.
     */
    void updateControlPanel(boolean showPanel, boolean animate) {
        if (this.cameras.size() > 0) {
            this.camerasAvailable = true;
            this.hideLayout.setEnabled(true);
            // The shoot button is disabled and dimmed to half alpha while updateUi could not
            // resolve a mode.
            if (this.currentMode != CameraMode.MODE_UNKNOWN) {
                this.actionButton.setEnabled(true);
                this.actionButton.setAlpha(1.0f);
            } else {
                this.actionButton.setEnabled(false);
                this.actionButton.setAlpha(0.5f);
            }
            if (this.cameras.size() == 1) {
                boolean isPhone = this.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
            }
            this.modeButton.setImageResource(DrawableIds.mc_live_btn_mode);
            // With animate set the panel is moved back to its home spot, shifted down by a fifth
            // of its layout width. For example, a width of 400 gives a Y translation of 80.
            if (animate) {
                this.controlLayout.setTranslationX(0.0f);
                this.controlLayout.setTranslationX(0.0f);
                this.controlLayout.setTranslationY((float) (this.controlLayout.getLayoutParams().width / 5));
            }
            if (!showPanel) {
                this.controlLayout.setVisibility(View.GONE);
                this.liveGroupLayout.setOnCameraViewClickListener(this);
                return;
            }
        } else {
            // Without cameras the panel is always shown and showPanel is ignored; the mode button
            // becomes the settings icon and dragging is disabled through camerasAvailable.
            this.camerasAvailable = false;
            this.hideLayout.setEnabled(false);
            this.actionButton.setEnabled(false);
            this.actionButton.setAlpha(0.5f);
            this.modeButton.setImageResource(DrawableIds.mc_live_btn_setting);
            if (animate) {
                this.controlLayout.setTranslationX(0.0f);
                this.controlLayout.setTranslationY(0.0f);
            }
        }
        this.controlLayout.setVisibility(View.VISIBLE);
        this.liveGroupLayout.setOnCameraViewClickListener(null);
    }

    /**
     * Reports whether the dashboard is within one pixel of an edge, using the same limits that the
     * drag clamps to. Because a drag past an edge is clamped to exactly the limit, any drag that
     * reaches an edge counts; for example, a clamped left margin of 0 satisfies leftMargin < 1.
     */
    private boolean isOutOfScreen(int[] screenSize, ViewGroup.MarginLayoutParams layoutParams) {
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        return layoutParams.leftMargin < 1 || layoutParams.leftMargin > (screenWidth - layoutParams.width) - 1 || layoutParams.topMargin > ((screenHeight - layoutParams.height) - this.statusBarHeight) - 1 || layoutParams.topMargin <= (-this.statusBarHeight) + 1;
    }

    /**
     * Returns the view's on-screen position as {x, y}; a null view yields {0, 0}.
     */
    private int[] getLocationOnScreen(View view) {
        int[] coords = new int[2];
        if (view != null) {
            view.getLocationOnScreen(coords);
        }
        return coords;
    }

    /**
     * Returns {widthPixels, heightPixels} of the default display, read fresh each call so it
     * follows rotation.
     */
    private int[] getScreenSize(WindowManager wm) {
        int[] screenSize = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;
        return screenSize;
    }

    private void hideVrButtons(CameraDevice camera) {
        this.vrModeButton.setVisibility(View.GONE);
        this.glassButton.setVisibility(View.GONE);
        this.camDirectButton.setVisibility(View.GONE);
        this.vrControlButton.setVisibility(View.GONE);
    }

    /**
     * Treats the value as a byte count and divides by 1024 until it is below 1024 or reaches GB.
     * For example, "524288" shows "512.0 KB" and "5368709120" becomes 5242880 KB, then 5120 MB,
     * then "5.0 GB". String.format uses the default locale, so the decimal mark can differ. A null
     * or non-numeric value hides the text and icon.
     */
    private void setFileSizeText(String fileSize) {
        if (fileSize != null) {
            try {
                double free = Double.parseDouble(fileSize) / 1024.0d;
                String sizeAndUnit;
                if (free < 1024.0d) {
                    sizeAndUnit = String.format("%.1f KB", Double.valueOf(free));
                } else {
                    double free2 = free / 1024.0d;
                    sizeAndUnit = free2 < 1024.0d ? String.format("%.1f MB", Double.valueOf(free2))
                            : String.format("%.1f GB", Double.valueOf(free2 / 1024.0d));
                }
                this.remainingCountText.setText(sizeAndUnit);
                this.remainingCountText.setVisibility(View.VISIBLE);
                this.remainingModeIcon.setImageResource(DrawableIds.mc_status_video);
                this.remainingModeIcon.setVisibility(View.VISIBLE);
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        this.remainingCountText.setVisibility(View.GONE);
        this.remainingModeIcon.setVisibility(View.GONE);
    }

    /**
     * Replaces the current page with a new instance of this fragment.
     */
    public static void showLiveFragment(boolean allowAnimation) {
        FragmentNavigator.replace(new LiveFragment(), allowAnimation);
    }

    /**
     * Shows or hides the location info, map button and dashboards together. The map uses INVISIBLE
     * rather than GONE, so it keeps its place in the layout while hidden.
     */
    private void setLiveViewVisible(boolean isVisible) {
        updateSpeedBoardVisibility(isVisible);
        this.locationInfoView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        this.mapButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (this.mapView != null) {
            this.mapView.setVisibility(!isVisible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * With visible false the full board is hidden and the simple one removed. Otherwise the stored
     * board mode decides: normal shows the full board and removes the simple one, and simple hides
     * the full board and shows the simple one. An unknown stored value changes nothing.
     */
    private void updateSpeedBoardVisibility(boolean visible) {
        int boardMode = PreferenceHelper.getInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
        if (!visible) {
            this.speedDashboard.setVisibility(View.INVISIBLE);
        } else if (boardMode == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal()) {
            this.speedDashboard.setVisibility(View.VISIBLE);
        } else if (boardMode == SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal()) {
            this.speedDashboard.setVisibility(View.INVISIBLE);
            this.simpleSpeedDashboard.setVisibility(View.VISIBLE);
            return;
        } else {
            return;
        }
        this.simpleSpeedDashboard.setVisibility(View.GONE);
    }

    /**
     * Starts a new track segment on the map, posted to the main thread; nothing happens before the
     * map exists.
     */
    final void resumeMap() {
        if (this.mapView != null) {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LiveFragment.this.mapView.startTrackSegment();
                }
            });
        }
    }

    /**
     * Centers the map on the current location, posted to the main thread; nothing happens before
     * the map exists.
     */
    final void pauseMap() {
        if (this.mapView != null) {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LiveFragment.this.mapView.centerOnCurrentLocation();
                }
            });
        }
    }

    /**
     * May be called from any thread; the change is posted to the main thread and skipped if the
     * fragment is no longer visible by then.
     */
    final void disableShootButton() {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (LiveFragment.this.isVisible()) {
                    LiveFragment.this.actionButton.setEnabled(false);
                    LiveFragment.this.actionButton.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Mirror of disableShootButton: posted to the main thread and applied only while the fragment
     * is visible.
     */
    final void enableShootButton() {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (LiveFragment.this.isVisible()) {
                    LiveFragment.this.actionButton.setEnabled(true);
                    LiveFragment.this.actionButton.setAlpha(1.0f);
                }
            }
        });
    }

    /**
     * Builds a new map view, hands it to the group layout with the stored map mode (or hidden when
     * the map is switched off), and sets up the dashboards. It runs from onCreateView and again
     * whenever a "map_setting" change arrives in onSettingsChanged.
     */
    private void initMap() {
        boolean isMapShowed = PreferenceHelper.getBoolean("live_map_show", true);
        // The stored mode is used as an index into MapMode.values(), so it must be a valid
        // ordinal.
        int mapMode = PreferenceHelper.getInt("live_map_mode", MapMode.MAP_MINI.ordinal());
        this.mapView = new MapView2(getContext(), MapView2.MapStyle.STYLE_LIVE);
        // The cached track is reloaded right away if the map is already ready, or otherwise once
        // the ready callback fires, so it is loaded in both cases.
        if (this.mapView.isMapReady()) {
            this.mapView.reloadCacheTrack();
        } else {
            this.mapView.setOnMapReadyListener(new MapView2.OnMapReadyListener() {
                @Override
                public void onMapReady(MapView2 mapView) {
                    mapView.reloadCacheTrack();
                }
            });
        }
        if (isMapShowed) {
            this.liveGroupLayout.setMapView(this.mapView, MapMode.values()[mapMode]);
        } else {
            this.liveGroupLayout.setMapView(this.mapView, MapMode.MAP_HIDE);
        }
        // Each layout pass records the current orientation's flag and, if the other orientation's
        // flag is still set and the board was dragged, repositions the board and clears that flag.
        this.speedDashboard.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The pending flags make the dashboard reset only once per orientation switch
                // after a drag, not on every later layout pass.
                if (LiveFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LiveFragment.this.landscapePending = true;
                    if (LiveFragment.this.portraitPending && LiveFragment.this.boardMoved) {
                        LiveFragment.this.positionDashboard();
                        LiveFragment.this.portraitPending = false;
                    }
                } else {
                    LiveFragment.this.portraitPending = true;
                    if (LiveFragment.this.landscapePending && LiveFragment.this.boardMoved) {
                        LiveFragment.this.positionDashboard();
                        LiveFragment.this.landscapePending = false;
                    }
                }
            }
        });
        // The dashboards are wired and the map views made visible only after the map is attached
        // to the layout.
        setupDashboards(this.speedDashboard, this.simpleSpeedDashboard);
        setLiveViewVisible(true);
    }

    /**
     * Starts the shared location tracker and registers this fragment for its updates;
     * onDestroyView removes the listener again.
     */
    private void initLocationService() {
        this.locationTracker = MapClientProxy.getInstance(getActivity().getApplication());
        this.locationTracker.startTracking();
        PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.zenlavik.gps.stop"), 268435456);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 1, getActivity().getIntent(), 268435456);
        new Notification.Builder(getActivity().getApplicationContext()).setContentIntent(pendingIntent).setSmallIcon(DrawableIds.ic_launcher).setLargeIcon(BitmapUtil.decodeRawResource(getContext(), DrawableIds.ic_launcher)).setContentTitle(getString(StringRes.app_name)).setContentText(getString(StringRes.default_notification_content));
        this.locationTracker.setListener(this);
    }

    /**
     * True when the window has no brightness override, the state that restoreScreenBrightness
     * sets; dimScreen sets 0 instead.
     */
    final boolean isBrightnessAuto() {
        return getActivity().getWindow().getAttributes().screenBrightness == -1.0f;
    }

    /**
     * Called from updateUi only when exactly one camera is shown. A missing "battery_level"
     * setting hides the icon; otherwise setBatteryLevel picks the image and the icon is made
     * visible.
     */
    private void updateBatteryIcon() {
        CameraDevice camera = this.cameras.get(0);
        if (camera == null) {
            return;
        }
        SettingItem item = camera.state.settings.get("battery_level");
        if (item == null || item == null) {
            this.batteryIcon.setVisibility(View.GONE);
            return;
        }
        setBatteryLevel(item.value);
        this.batteryIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Single-camera only, like updateBatteryIcon. The card icon is hidden when the "card_status"
     * setting is missing or reads "removed", and shown for any other value.
     */
    private void updateCardStatus() {
        CameraDevice camera = this.cameras.get(0);
        if (camera == null) {
            return;
        }
        SettingItem item = camera.state.settings.get("card_status");
        if (item == null || item.value.equals("removed")) {
            this.sdcardIcon.setVisibility(View.GONE);
        } else {
            this.sdcardIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The add button hides for a full map and, in landscape, also for a half map; the shortcut row
     * hides only for a full map. For example, a half map in portrait shows both, and the same map
     * in landscape hides only the add button.
     */
    final void updateMapViewLayout() {
        boolean showAddButton = this.liveGroupLayout.getMapViewMode() != MapMode.MAP_FULL
                && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || this.liveGroupLayout.getMapViewMode() != MapMode.MAP_HALF);
        boolean showShortcut = this.liveGroupLayout.getMapViewMode() != MapMode.MAP_FULL;
        this.addButton.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
        this.shortcutLayout.setVisibility(showShortcut ? View.VISIBLE : View.GONE);
    }

    /**
     * The burst count shows only for a single camera in a photo-family mode whose "photo_burst"
     * value is set and not "off"; in every other case the text and icon are hidden together.
     */
    private void updateBurstCount() {
        int visibility = View.GONE;
        if (this.cameras.size() == 1) {
            if (this.currentMode == CameraMode.MODE_PHOTO || this.currentMode == CameraMode.MODE_PHOTO_SELFTIMER || this.currentMode == CameraMode.MODE_PHOTO_TIMELAPSE || this.currentMode == CameraMode.MODE_PHOTO_CAPTURE) {
                SettingItem burst = this.cameras.get(0).state.settings.get("photo_burst");
                if (burst != null && burst.value != null && !burst.value.equals("off")) {
                    this.burstText.setText(burst.value);
                    visibility = View.VISIBLE;
                }
            }
        }
        this.burstText.setVisibility(visibility);
        this.burstIcon.setVisibility(visibility);
    }

    /**
     * Shows the free space for the current mode family. The mode-specific "video_free" or
     * "photo_free" value is preferred and shown as a count; if it is missing, "camera_free" is
     * shown as a size. When neither exists, or the mode is in neither family, both views are
     * hidden.
     */
    private void updateFreeSpaceDisplay() {
        CameraDevice camera = this.cameras.get(0);
        if (camera == null) {
            return;
        }
        boolean hasFreeSpaceInfo = false;
        // `currentMode` must already be set, since equals is called on it; updateUi sets it before
        // calling this.
        if (this.currentMode.equals(CameraMode.MODE_VIDEO) || this.currentMode.equals(CameraMode.MODE_VIDEO_TIMELAPSE)) {
            SettingItem freeItem = camera.state.settings.get("video_free");
            if (freeItem != null) {
                hasFreeSpaceInfo = true;
                showRemainingCount(camera, freeItem.value);
            } else {
                SettingItem freeItem2 = camera.state.settings.get("camera_free");
                if (freeItem2 != null) {
                    hasFreeSpaceInfo = true;
                    setFileSizeText(freeItem2.value);
                }
            }
        } else if (this.currentMode.equals(CameraMode.MODE_PHOTO) || this.currentMode.equals(CameraMode.MODE_PHOTO_SELFTIMER) || this.currentMode.equals(CameraMode.MODE_PHOTO_TIMELAPSE) || this.currentMode.equals(CameraMode.MODE_PHOTO_CAPTURE)) {
            SettingItem freeItem3 = camera.state.settings.get("photo_free");
            if (freeItem3 != null) {
                hasFreeSpaceInfo = true;
                showRemainingCount(camera, freeItem3.value);
            } else {
                SettingItem freeItem4 = camera.state.settings.get("camera_free");
                if (freeItem4 != null) {
                    hasFreeSpaceInfo = true;
                    setFileSizeText(freeItem4.value);
                }
            }
        }
        if (!hasFreeSpaceInfo) {
            this.remainingCountText.setVisibility(View.GONE);
            this.remainingModeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Central refresh: resolves `currentMode` from the cameras, picks the shoot-button icon from
     * the stream status or mode, fills the status row for a single camera, and switches between
     * the online and offline layouts. It is called after every camera rebuild and every settings
     * change.
     */
    private void updateUi() {
        if (this.cameras.size() > 0) {
            // The orientation is left open while cameras are connected; portrait is locked below
            // for the offline screen.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // The stored default is the starting guess; each camera below may override it. The
            // stored value must be a valid CameraMode ordinal.
            this.currentMode = CameraMode.values()[PreferenceHelper.getInt("default_mode", CameraMode.MODE_VIDEO.ordinal())];
            boolean singleCamera = this.cameras.size() == 1;
            SettingItem cameraType = null;
            CameraDevice modeCamera = null;
            boolean noModeCamera = true;
            // Cameras that support neither video nor photo are skipped. The loop stops at the
            // first camera that is recording or capturing; otherwise the last eligible camera
            // decides. For example, with an idle video-only camera followed by a recording one,
            // the second sets MODE_VIDEO and ends the loop.
            for (CameraDevice camera : this.cameras) {
                boolean hasVideo = camera.supportsVideo();
                boolean hasPhoto = camera.supportsPhoto();
                boolean recording = camera.isRecording();
                boolean capturing = camera.isCapturing();
                if (!hasVideo && !hasPhoto) {
                    continue;
                }
                // A recording camera forces a video mode and counts as capturing, which stops the
                // loop. With a single camera that supports video timelapse, the timelapse variant
                // is chosen.
                if (recording) {
                    this.currentMode = singleCamera && camera.supportsVideoTimelapse() ? CameraMode.MODE_VIDEO_TIMELAPSE : CameraMode.MODE_VIDEO;
                    capturing = true;
                } else if (!capturing && hasVideo && (!hasPhoto || this.currentMode == CameraMode.MODE_VIDEO || this.currentMode == CameraMode.MODE_VIDEO_TIMELAPSE)) {
                    // An idle camera goes to video when it has no photo support or the current
                    // guess is already in the video family.
                    this.currentMode = singleCamera && camera.supportsVideoTimelapse() ? CameraMode.MODE_VIDEO_TIMELAPSE : CameraMode.MODE_VIDEO;
                } else if (capturing || (hasPhoto && (!hasVideo || this.currentMode == CameraMode.MODE_PHOTO || this.currentMode == CameraMode.MODE_PHOTO_CAPTURE
                        || this.currentMode == CameraMode.MODE_PHOTO_SELFTIMER || this.currentMode == CameraMode.MODE_PHOTO_TIMELAPSE))) {
                    // For a single camera the most specific photo mode it supports wins, in the
                    // order timelapse, capture, self-timer, then plain photo; with several cameras
                    // it is always plain photo.
                    this.currentMode = singleCamera && camera.supportsPhotoTimelapse() ? CameraMode.MODE_PHOTO_TIMELAPSE
                            : singleCamera && camera.supportsPhotoCapture() ? CameraMode.MODE_PHOTO_CAPTURE
                            : singleCamera && camera.supportsSelfTimer() ? CameraMode.MODE_PHOTO_SELFTIMER
                            : CameraMode.MODE_PHOTO;
                }
                modeCamera = camera;
                noModeCamera = false;
                if (capturing) {
                    break;
                }
            }
            // When no camera qualified, the mode is unknown and not stored, so the saved default
            // survives for the next connection.
            if (noModeCamera) {
                this.currentMode = CameraMode.MODE_UNKNOWN;
            } else {
                PreferenceHelper.putInt("default_mode", this.currentMode.ordinal());
            }
            // The first camera with a last file becomes focusedCamera and supplies the thumbnail.
            // The first phone camera supplies the "camera_type" setting for the rotate button.
            FileInfo lastFile = null;
            String streamStatus = null;
            boolean firstStatus = true;
            for (CameraDevice camera : this.cameras) {
                if (lastFile == null) {
                    lastFile = camera.getLastFile();
                    if (lastFile != null) {
                        this.focusedCamera = camera;
                    }
                }
                if (cameraType == null && camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                    cameraType = camera.state.settings.get("camera_type");
                }
                // The RTMP status of all cameras is merged into one value. "disconnect" is
                // ignored, the first other status seeds the value, and afterwards "connected"
                // always wins, "connecting" replaces anything but "connected", and "reconnecting"
                // replaces anything but those two.
                if (camera.state.settings.get("rtmp_status") != null) {
                    // the second "|"-separated field is the connection state; a value without
                    // one is skipped
                    String[] parts = camera.state.settings.get("rtmp_status").value.split("\\|");
                    String firstPart = parts[0];
                    String status = parts.length > 1 ? parts[1] : null;
                    if (status != null && !status.equals("disconnect")) {
                        if (firstStatus) {
                            streamStatus = status;
                            firstStatus = false;
                        }
                        // For example, "a|connecting" then "b|connected" gives "connected", while
                        // "a|reconnecting" then "b|connecting" gives "connecting".
                        if (status.equals("connected") || streamStatus != null && !streamStatus.equals("connected") && status.equals("connecting")
                                || streamStatus != null && !streamStatus.equals("connected") && !streamStatus.equals("connecting")
                                && status.equals("reconnecting")) {
                            streamStatus = status;
                        }
                    }
                }
            }
            // The phone rotate button is shown only when a phone camera's "camera_type" setting
            // offers more than one option.
            this.phoneRotateButton.setVisibility(cameraType != null && cameraType.options.size() > 1 ? View.VISIBLE : View.GONE);
            AnimationDrawable drawable;
            // Any merged stream status takes over the shoot button from the mode icons. A status
            // other than connected, connecting or reconnecting leaves the icon unchanged.
            if (streamStatus != null) {
                if (!streamStatus.equals("connected")) {
                    if (streamStatus.equals("connecting") || streamStatus.equals("reconnecting")) {
                        this.actionButton.setImageResource(DrawableIds.mc_live_btn_live_stream);
                    }
                } else {
                    this.actionButton.setImageResource(DrawableIds.mc_live_btn_live_streaming);
                    // The streaming image is cast to AnimationDrawable, so that resource must be
                    // an animation; it is started only if not already running, so repeated
                    // refreshes do not restart it.
                    drawable = (AnimationDrawable) this.actionButton.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                }
            } else {
                // `modeCamera` is non-null here because a known mode means the first loop found a
                // camera. For MODE_PHOTO_CAPTURE and MODE_UNKNOWN none of these branches sets an
                // image, so the icon stays as it was.
                if (this.currentMode == CameraMode.MODE_VIDEO) {
                    if (singleCamera) {
                        boolean isPhone = this.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
                    }
                    if (!modeCamera.isRecording()) {
                        this.actionButton.setImageResource(DrawableIds.mc_live_btn_video_record);
                    } else {
                        this.actionButton.setImageResource(DrawableIds.mc_live_btn_video_recording);
                        drawable = (AnimationDrawable) this.actionButton.getDrawable();
                        if (!drawable.isRunning()) {
                            drawable.start();
                        }
                    }
                } else if (this.currentMode == CameraMode.MODE_VIDEO_TIMELAPSE) {
                    if (!modeCamera.isVideoTimelapsing()) {
                        this.actionButton.setImageResource(DrawableIds.mc_live_btn_video_timelapse);
                    } else {
                        this.actionButton.setImageResource(DrawableIds.mc_live_btn_video_timelapsing);
                        drawable = (AnimationDrawable) this.actionButton.getDrawable();
                        if (!drawable.isRunning()) {
                            drawable.start();
                        }
                    }
                } else if (this.currentMode == CameraMode.MODE_PHOTO) {
                    this.actionButton.setImageResource(DrawableIds.mc_live_btn_photo_capture);
                } else if (this.currentMode != CameraMode.MODE_PHOTO_TIMELAPSE) {
                    if (this.currentMode == CameraMode.MODE_PHOTO_SELFTIMER) {
                        this.actionButton.setImageResource(DrawableIds.mc_live_btn_photo_timer);
                    }
                } else if (!modeCamera.isPhotoTimelapsing()) {
                    this.actionButton.setImageResource(DrawableIds.mc_live_btn_photo_timelapse);
                } else {
                    this.actionButton.setImageResource(DrawableIds.mc_live_btn_photo_timelapsing);
                    drawable = (AnimationDrawable) this.actionButton.getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                }
            }
            // The thumbnail is decoded from disk only when the file still exists; otherwise the
            // button is hidden.
            if (lastFile != null && lastFile.getFile().exists()) {
                this.thumbButton.setImageBitmap(BitmapUtil.decodeBitmapFile(lastFile.getFile().getAbsolutePath()));
                this.thumbButton.setVisibility(View.VISIBLE);
            } else {
                this.thumbButton.setVisibility(View.GONE);
            }
            // Per-camera status controls are filled only for a single camera; with several cameras
            // the else branch hides them all.
            if (singleCamera) {
                CameraDevice camera = this.cameras.get(0);
                this.snapshotButton.setVisibility(View.VISIBLE);
                this.liveStreamOnlineIcon.setVisibility(View.GONE);
                SettingItem audioItem = camera.state.settings.get("video_audio");
                if (singleCamera) {
                    boolean isPhone = this.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
                }
                if (audioItem != null && camera.supportsVideo()) {
                    this.micButton.setImageResource(audioItem.value.equals("off") ? DrawableIds.mc_live_btn_mic_off
                            : DrawableIds.mc_live_btn_mic_on);
                    this.micButton.setVisibility(View.VISIBLE);
                } else {
                    this.micButton.setVisibility(View.GONE);
                }
                SettingItem hdrItem = camera.state.settings.get("video_hdr");
                // The HDR, SOS, cyclic-recording and sensor-sensitivity buttons are always hidden
                // in this branch, whatever their settings hold.
                this.hdrButton.setVisibility(View.GONE);
                SettingItem sosItem = camera.state.settings.get("sos");
                this.sosButton.setVisibility(View.GONE);
                SettingItem cyclicItem = camera.state.settings.get("video_cyclic");
                this.videoCycleButton.setVisibility(View.GONE);
                SettingItem sensitivityItem = camera.state.settings.get("sensor_sensitivity");
                this.sensorSensitivityButton.setVisibility(View.GONE);
                SettingItem protectItem = camera.state.settings.get("file_protect");
                if (protectItem != null) {
                    this.lockButton.setImageResource(protectItem.value.equals("on") ? DrawableIds.mc_status_lock_on
                            : DrawableIds.mc_status_lock_off);
                    this.lockButton.setVisibility(View.VISIBLE);
                } else {
                    this.lockButton.setVisibility(View.GONE);
                }
                SettingItem pipItem = camera.state.settings.get("pip_style");
                this.cameraRotateButton.setVisibility(pipItem != null ? View.VISIBLE : View.GONE);
                // The resolution text follows the mode family, using "video_resolution" or
                // "photo_resolution"; a missing setting or an unknown mode hides it.
                SettingItem resolutionItem;
                if (this.currentMode != CameraMode.MODE_VIDEO && this.currentMode != CameraMode.MODE_VIDEO_TIMELAPSE) {
                    if (this.currentMode != CameraMode.MODE_PHOTO && this.currentMode != CameraMode.MODE_PHOTO_SELFTIMER
                            && this.currentMode != CameraMode.MODE_PHOTO_TIMELAPSE && this.currentMode != CameraMode.MODE_PHOTO_CAPTURE) {
                        this.resolutionText.setVisibility(View.GONE);
                    } else {
                        resolutionItem = camera.state.settings.get("photo_resolution");
                        if (resolutionItem == null) {
                            this.resolutionText.setVisibility(View.GONE);
                        } else {
                            this.resolutionText.setText(resolutionItem.value);
                            this.resolutionText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    resolutionItem = camera.state.settings.get("video_resolution");
                    if (resolutionItem == null) {
                        this.resolutionText.setVisibility(View.GONE);
                    } else {
                        this.resolutionText.setText(resolutionItem.value);
                        this.resolutionText.setVisibility(View.VISIBLE);
                    }
                }
                // These helpers read `cameras.get(0)`, which is only valid here where exactly one
                // camera is present.
                updateCardStatus();
                updateFreeSpaceDisplay();
                updateBatteryIcon();
                updateBurstCount();
                hideVrButtons(camera);
            } else {
                this.liveStreamOnlineIcon.setVisibility(View.GONE);
                this.micButton.setVisibility(View.GONE);
                this.hdrButton.setVisibility(View.GONE);
                this.sosButton.setVisibility(View.GONE);
                this.videoCycleButton.setVisibility(View.GONE);
                this.sensorSensitivityButton.setVisibility(View.GONE);
                this.lockButton.setVisibility(View.GONE);
                this.resolutionText.setVisibility(View.GONE);
                this.sdcardIcon.setVisibility(View.GONE);
                this.remainingCountText.setVisibility(View.GONE);
                this.remainingModeIcon.setVisibility(View.GONE);
                this.burstText.setVisibility(View.GONE);
                this.burstIcon.setVisibility(View.GONE);
                this.cameraRotateButton.setVisibility(View.GONE);
            }
            // While cameras are connected the online layout is shown and the screen is kept on;
            // the offline branch below clears that flag.
            this.offlineLayout.setVisibility(View.GONE);
            this.onlineLayout.setVisibility(View.VISIBLE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Offline, the page is locked to portrait, the mode falls back to video with the
            // record icon, and the map is hidden.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.currentMode = CameraMode.MODE_VIDEO;
            this.actionButton.setImageResource(DrawableIds.mc_live_btn_video_record);
            this.liveGroupLayout.setMapViewMode(MapMode.MAP_HIDE);
            this.onlineLayout.setVisibility(View.GONE);
            this.offlineLayout.setVisibility(View.VISIBLE);
            this.liveStreamOfflineIcon.setVisibility(View.GONE);
            this.offlineText.setVisibility(View.GONE);
            this.websiteIcon.setVisibility(View.GONE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The panel keeps its current visibility but is moved back to its home position; the
        // map-related buttons are then set for the layout.
        updateControlPanel(this.controlLayout.getVisibility() == View.VISIBLE, true);
        updateMapViewLayout();
    }

    /**
     * Sets the VR control icons from four stored preference ordinals. A value that matches none of
     * the listed constants leaves that button's current image.
     */
    final void updateVrSettingIcons() {
        int direction = PreferenceHelper.getInt("vr_direction", 0);
        int vr = PreferenceHelper.getInt("vr_settings", 0);
        int type = PreferenceHelper.getInt("vr_fisheyes_mode", PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        int control = PreferenceHelper.getInt("vr_control", 0);
        if (direction == PreferenceHelper.SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            this.camDirectButton.setImageResource(DrawableIds.mc_live_btn_cam_bottom);
        } else if (direction == PreferenceHelper.SettingsPosition.SETTINGS_UPPER.ordinal()) {
            this.camDirectButton.setImageResource(DrawableIds.mc_live_btn_cam_upper);
        } else if (direction == PreferenceHelper.SettingsPosition.SETTINGS_FRONT.ordinal()) {
            this.camDirectButton.setImageResource(DrawableIds.mc_live_btn_cam_front);
        }
        if (vr == PreferenceHelper.SettingsType.SETTINGS_VR.ordinal()) {
            this.glassButton.setImageResource(DrawableIds.mc_live_btn_glass_on);
        } else if (vr == PreferenceHelper.SettingsType.SETTINGS_NORMAL.ordinal()) {
            this.glassButton.setImageResource(DrawableIds.mc_live_btn_glass_off);
        }
        if (type == PreferenceHelper.CameraMode.MODE_NORMAL.ordinal()) {
            this.vrModeButton.setImageResource(DrawableIds.mc_live_btn_normal);
        } else if (type == PreferenceHelper.CameraMode.MODE_360_VR.ordinal()) {
            this.vrModeButton.setImageResource(DrawableIds.mc_live_btn_vr);
        } else if (type == PreferenceHelper.CameraMode.MODE_BALL.ordinal()) {
            this.vrModeButton.setImageResource(DrawableIds.mc_live_btn_ball);
        } else if (type == PreferenceHelper.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            this.vrModeButton.setImageResource(DrawableIds.mc_live_btn_segmentation);
        } else if (type == PreferenceHelper.CameraMode.MODE_ASTEROID.ordinal()) {
            this.vrModeButton.setImageResource(DrawableIds.mc_live_btn_asteroid);
        }
        if (control == PreferenceHelper.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            this.vrControlButton.setImageResource(DrawableIds.mc_live_btn_vr_motion_with_touch);
        } else if (control == PreferenceHelper.ControlMode.CONTROL_MOTION.ordinal()) {
            this.vrControlButton.setImageResource(DrawableIds.mc_live_btn_vr_motion);
        } else if (control == PreferenceHelper.ControlMode.CONTROL_TOUCH.ordinal()) {
            this.vrControlButton.setImageResource(DrawableIds.mc_live_btn_vr_touch);
        }
    }

    /**
     * A brightness of 0 is the lowest window brightness. The overlay is shown with it, and since
     * backlightBackground has the page's click listener, a tap on it is handled there.
     */
    final void dimScreen() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = 0.0f;
        backlightBackground.setVisibility(View.VISIBLE);
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Updates are dropped while the page is not visible, so hidden views are not redrawn.
     */
    @Override
    public void onLocationUpdate(double latitude, double longitude, GpsRecord loc) {
        if (isVisible()) {
            updateSpeedBoardAndLocation(loc);
        }
    }

    /**
     * Only event codes 21 and 56 are handled, and both are posted to the main thread. Code 21
     * plays the shutter animation and refreshes the free space; code 56 shows a countdown from the
     * value.
     */
    @Override
    public void onBroadcast(int eventCode, final Object value) {
        Runnable runnable;
        if (eventCode != 21) {
            if (eventCode != 56) {
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (value != null) {
                        // A value that does not parse leaves the count at 0, so a countdown of 0
                        // is shown. Negative numbers are ignored, and a null value does nothing.
                        int burstCount = 0;
                        try {
                            burstCount = Integer.parseInt(value.toString());
                        } catch (NumberFormatException e) {
                        }
                        if (burstCount >= 0) {
                            LiveFragment.this.captureAnimation.showCountdown(burstCount);
                        }
                    }
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    LiveFragment.this.captureAnimation.startCapture();
                    LiveFragment.this.updateFreeSpaceDisplay();
                }
            };
        }
        AppContext.runOnMainThread(runnable);
    }

    /**
     * This listener is registered only while the panel is hidden, so a tap on a camera view brings
     * the panel back.
     */
    @Override
    public void onCameraViewClick(View v, int position) {
        Logger.debug("LiveFragment", "onCameraViewClick: " + v + ", position: " + position);
        if (controlLayout.getVisibility() != View.VISIBLE) {
            updateControlPanel(true, true);
        }
    }

    /**
     * Receives the current mode and advances it: mini to half, half to full, full to mini.
     * MAP_HIDE is left unchanged. The new mode is stored, applied, and the button layout is
     * updated.
     */
    @Override
    public void onMapModeChanged(MapMode mode) {
        if (mode == MapMode.MAP_HALF) {
            mode = MapMode.MAP_FULL;
        } else if (mode == MapMode.MAP_FULL) {
            mode = MapMode.MAP_MINI;
        } else if (mode == MapMode.MAP_MINI) {
            mode = MapMode.MAP_HALF;
        }
        PreferenceHelper.putInt("live_map_mode", mode.ordinal());
        liveGroupLayout.setMapViewMode(mode);
        updateMapViewLayout();
    }

    /**
     * Every camera must accept the mode first; one refusal returns before anything changes,
     * including the stored default. An empty camera list passes, so the mode is still stored.
     */
    @Override
    public void onItemEvent(final CameraMode mode, final String value) {
        for (CameraDevice camera : this.cameras) {
            if (!camera.canStartMode(true, mode)) {
                return;
            }
        }
        if (this.quickSettingLayout.isShown()) {
            this.quickSettingLayout.hide();
        }
        // The default is stored before the cameras answer, so updateUi and updateCaptureModes pick
        // it up even if a camera command later fails.
        PreferenceHelper.putInt("default_mode", mode.ordinal());
        for (final CameraDevice camera : this.cameras) {
            // Each camera gets its own thread. One with a "mode" setting is switched and announces
            // that setting only on success; one without it just triggers a general effects-changed
            // broadcast.
            final SettingItem modeItem = camera.state.settings.get("mode");
            (modeItem != null ? new Thread(new Runnable() {
                @Override
                public void run() {
                    if (camera.startMode(mode, value, true).isSuccess) {
                        FragmentNavigator.broadcastEffectsChanged(modeItem);
                    }
                }
            }) : new Thread(new Runnable() {
                @Override
                public void run() {
                    FragmentNavigator.broadcastEffectsChanged();
                }
            })).start();
        }
    }

    /**
     * The view list is rebuilt from scratch, and any dimmed screen is restored first.
     */
    @Override
    public void onClipsChanged(ArrayList<CameraDevice> cameraList) {
        restoreScreenBrightness();
        refreshCameras();
    }

    /**
     * Location text and dashboards follow the visibility; dashboards are only touched when both
     * exist.
     */
    @Override
    public void onDashboardVisibilityChanged(boolean visible) {
        if (this.locationInfoView != null) {
            this.locationInfoView.setLocationVisibility(visible);
        }
        if (this.speedDashboard != null && this.simpleSpeedDashboard != null) {
            updateSpeedBoardVisibility(visible);
        }
    }

    /**
     * A "map_setting" change rebuilds the map once, even if several such items arrive in one call.
     * The quick settings are then closed and the whole UI refreshed.
     */
    @Override
    public void onSettingsChanged(SettingItem... settings) {
        for (SettingItem item : settings) {
            if (item != null && item.key.equals("map_setting")) {
                initMap();
                break;
            }
        }
        if (this.quickSettingLayout.isShown()) {
            this.quickSettingLayout.hide();
        }
        updateUi();
    }

    /**
     * Only the first camera whose last file equals the new media is used; it becomes focusedCamera
     * and its file becomes the thumbnail.
     */
    @Override
    public void onMediaChanged(FileInfo info) {
        for (CameraDevice camera : this.cameras) {
            FileInfo f = camera.getLastFile();
            if (f == null || !f.equals(info)) {
                continue;
            }
            this.focusedCamera = camera;
            this.thumbButton.setImageBitmap(BitmapUtil.decodeBitmapFile(f.getFile().getAbsolutePath()));
            // The file is decoded again only to read its size for the map marker; the marker is
            // made only for photos.
            Bitmap bitmapForHardware = BitmapUtil.decodeBitmapFile(f.getFile().getAbsolutePath());
            if (bitmapForHardware != null) {
                int srcWidth = bitmapForHardware.getWidth();
                int srcHeight = bitmapForHardware.getHeight();
                // Images smaller than 200 pixels in both dimensions are scaled to half size, and
                // anything else to a fifth. For example, 4000 by 3000 gives 800 by 600, and 150 by
                // 100 gives 75 by 50.
                int width = (int) (srcWidth < 200 && srcHeight < 200 ? ((double) srcWidth) * 0.5d : ((double) srcWidth) * 0.2d);
                int height = (int) (srcWidth < 200 && srcHeight < 200 ? ((double) srcHeight) * 0.5d : ((double) srcHeight) * 0.2d);
                if (f.type == FileInfo.FileType.TYPE_PHOTO) {
                    BitmapUtil.ThumbnailResult result = BitmapUtil.createImageThumbnail(f.getFile().getAbsolutePath(), width, height);
                    if (result != null) {
                        setMapBitmap(result.bitmap);
                    }
                }
            }
            this.thumbButton.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Expects the map to exist; initMap creates it in onCreateView.
     */
    @Override
    public void onClearClicked() {
        this.mapView.clearMarker();
    }

    /**
     * Back first closes an open quick-settings panel and only otherwise leaves the page.
     */
    @Override
    public void goBack() {
        if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        } else {
            super.goBack();
        }
    }

    /**
     * Rebuilds the shown cameras from a copy of the global camera list. The old views are removed,
     * the selected cameras are counted, and a view is made for each selected camera until four are
     * added. Then updateUi resolves the mode before updateCaptureModes uses it.
     */
    public void refreshCameras() {
        cameras.clear();
        for (StatusLayout layout : liveGroupLayout.getCameraViewList()) {
            liveGroupLayout.removeCameraView(layout);
        }
        ArrayList<CameraDevice> list = CameraDevice.copyCameraList();
        // The recording and live-stream status views are handed to a camera only when exactly one
        // is selected, so with several cameras none of them gets those shared views.
        int count = 0;
        for (CameraDevice camera : list) {
            if (camera.isSelected) {
                count++;
            }
        }
        for (CameraDevice camera : list) {
            // The check runs before each add, so at most four cameras are added.
            if (cameras.size() > 3) {
                break;
            }
            if (!camera.isSelected) continue;
            Context context = getContext();
            RecordingStatusView recordingStatusView = count == 1 ? this.recordingStatusView : null;
            LiveStreamStatusView liveStreamStatusView = count == 1 ? this.liveStreamStatusView : null;
            StatusLayout layout = camera.createView(context, recordingStatusView, liveStreamStatusView);
            if (layout != null) {
                // A view can have only one parent, so a view still attached to an older layout is
                // detached before it is added here.
                ViewParent parent = layout.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(layout);
                }
                this.renderer.scaleView(layout);
                this.liveGroupLayout.addCameraView(layout);
                cameras.add(camera);
                // New views start with the active state of the current stream, so a rebuild during
                // a broadcast keeps the streaming mark.
                if (streamController != null) {
                    switch (streamController.getState()) {
                        case STREAMING:
                            layout.setActive(true);
                            break;
                        default:
                            layout.setActive(false);
                            break;
                    }
                }
                // A camera without a layout is not added to `cameras`. Cameras without video or
                // photo support keep their status, and the others have it cleared.
                if (!camera.supportsVideo() && !camera.supportsPhoto()) {
                    continue;
                }
                layout.clearStatus();
                String cameraName = camera.name;
            }
        }
        updateUi();
        updateCaptureModes();
        if (this.quickSettingLayout.isShown()) {
            this.quickSettingLayout.hide();
        }
    }

    /**
     * After rotation the panel is moved back to its home position and the map buttons are set for
     * the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateControlPanel(this.controlLayout.getVisibility() == View.VISIBLE, true);
        updateMapViewLayout();
    }

    /**
     * Creates the view scaler and loads the three sounds into a pool. Each load returns the id
     * that is stored under its name in `soundIds`.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appSettings = FileManager.getInstance();
        this.renderer = new ViewScaler(getActivity(), 1080, 1920, 0);
        this.soundIds = new HashMap<>();
        this.soundPool = new SoundPool(10, 3, 5);
        this.soundIds.put("rec_start", this.soundPool.load(getActivity(), RawIds.mc_rec_start, 1));
        this.soundIds.put("rec_stop", this.soundPool.load(getActivity(), RawIds.mc_rec_stop, 1));
        this.soundIds.put("shutter", this.soundPool.load(getActivity(), RawIds.mc_shutter, 1));
    }

    /**
     * Runs after onDestroyView, when the views are already gone.
     */
    @Override
    public void onDestroy() {
        // Frees the sounds loaded in onCreate.
        this.soundPool.release();
        super.onDestroy();
    }

    /**
     * Inflates and scales the layout, looks up every view, wires the drag and click listeners,
     * then starts location tracking and builds the map. initMap must run after the dashboards are
     * found, since it attaches listeners to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().setLeftIcon(0, null);
        getActionBar().hideAllItems();
        getActionBar().show();
        // Inflating with a null parent means the root view gets no layout params from a container.
        View v = inflater.inflate(LayoutRes.mc_fragment_live, null);
        this.renderer.scaleView(v);
        this.liveGroupLayout = (LiveGroupLayout) v.findViewById(IdRes.group_layout);
        this.quickSettingLayout = (QuickSettingLayout) v.findViewById(IdRes.quick_setting);
        this.onlineLayout = (RelativeLayout) v.findViewById(IdRes.rl_online);
        this.offlineLayout = (RelativeLayout) v.findViewById(IdRes.rl_offline);
        this.controlLayout = (RelativeLayout) v.findViewById(IdRes.rl_ctrl);
        RelativeLayout ctrl_bg = (RelativeLayout) v.findViewById(IdRes.rl_ctrl_bg);
        this.reconnectLayout = (LinearLayout) v.findViewById(IdRes.ll_reconnect);
        this.shortcutLayout = (LinearLayout) v.findViewById(IdRes.ll_shortcut);
        this.hideLayout = (LinearLayout) v.findViewById(IdRes.ll_hide);
        LinearLayout status_tool = (LinearLayout) v.findViewById(IdRes.ll_status);
        this.teachIcon = (ImageView) v.findViewById(IdRes.img_teach);
        this.websiteIcon = (ImageView) v.findViewById(IdRes.img_website);
        this.liveStreamOfflineIcon = (ImageView) v.findViewById(IdRes.img_live_stream_off_line);
        this.offlineText = (TextView) v.findViewById(IdRes.txt_live_stream_off_line);
        this.actionButton = (ImageView) v.findViewById(IdRes.img_action);
        this.folderButton = (ImageView) v.findViewById(IdRes.img_folder);
        this.modeButton = (ImageView) v.findViewById(IdRes.img_mode);
        this.addButton = (ImageView) v.findViewById(IdRes.img_add);
        this.mapButton = (ImageView) v.findViewById(IdRes.img_map);
        this.liveStreamOnlineIcon = (ImageView) v.findViewById(IdRes.img_live_stream_on_line);
        this.snapshotButton = (ImageView) v.findViewById(IdRes.img_snapshot);
        this.backlightButton = (ImageView) v.findViewById(IdRes.img_backlight);
        this.phoneRotateButton = (ImageView) v.findViewById(IdRes.img_phone_rotate);
        this.cameraRotateButton = (ImageView) v.findViewById(IdRes.img_camera_rotate);
        this.micButton = (ImageView) v.findViewById(IdRes.img_mic);
        this.hdrButton = (ImageView) v.findViewById(IdRes.img_hdr);
        this.sosButton = (ImageView) v.findViewById(IdRes.img_sos);
        this.videoCycleButton = (ImageView) v.findViewById(IdRes.img_video_cycle);
        this.sensorSensitivityButton = (ImageView) v.findViewById(IdRes.img_sensor_sensitivity);
        this.lockButton = (ImageView) v.findViewById(IdRes.img_lock);
        this.thumbButton = (ImageView) v.findViewById(IdRes.img_thumb);
        this.vrModeButton = (ImageView) v.findViewById(IdRes.img_vr_mode);
        this.camDirectButton = (ImageView) v.findViewById(IdRes.img_cam_direct);
        this.glassButton = (ImageView) v.findViewById(IdRes.img_glass);
        this.vrControlButton = (ImageView) v.findViewById(IdRes.img_vr_control);
        this.resolutionText = (TextView) v.findViewById(IdRes.txt_resolution);
        this.recordingStatusView = (RecordingStatusView) v.findViewById(IdRes.ui_record_status);
        this.liveStreamStatusView = (LiveStreamStatusView) v.findViewById(IdRes.ui_live_stream_status);
        this.sdcardIcon = (ImageView) v.findViewById(IdRes.img_sdcard);
        ImageView gpsIcon = (ImageView) v.findViewById(IdRes.img_gps);
        this.batteryIcon = (ImageView) v.findViewById(IdRes.img_battery);
        this.remainingModeIcon = (ImageView) v.findViewById(IdRes.img_remaingMode);
        this.remainingCountText = (TextView) v.findViewById(IdRes.txt_remainingcount);
        this.burstIcon = (ImageView) v.findViewById(IdRes.img_burst);
        this.burstText = (TextView) v.findViewById(IdRes.txt_burst);
        this.locationInfoView = (LocationInfoView) v.findViewById(IdRes.loc_info);
        this.backlightBackground = (ImageView) v.findViewById(IdRes.img_back_light_bg);
        this.speedDashboard = (SpeedDashboard) v.findViewById(IdRes.speed_dashboard);
        this.simpleSpeedDashboard = (SimpleSpeedDashboard) v.findViewById(IdRes.small_speed_dashboard);
        this.captureAnimation = (FNCaptureAni) v.findViewById(IdRes.ani_take_photo);
        this.liveGroupLayout.setOnMapModeClickListener(this);
        // The drag listener goes on the panel and on the four buttons that sit on it, so a drag
        // that starts on any of them moves the panel; their clicks still go to the shared click
        // listener.
        this.controlLayout.setOnTouchListener(this.touchListener);
        this.hideLayout.setOnTouchListener(this.touchListener);
        this.actionButton.setOnTouchListener(this.touchListener);
        this.folderButton.setOnTouchListener(this.touchListener);
        this.modeButton.setOnTouchListener(this.touchListener);
        this.reconnectLayout.setOnClickListener(this.clickListener);
        this.hideLayout.setOnClickListener(this.clickListener);
        this.teachIcon.setOnClickListener(this.clickListener);
        this.websiteIcon.setOnClickListener(this.clickListener);
        this.liveStreamOfflineIcon.setOnClickListener(this.clickListener);
        this.actionButton.setOnClickListener(this.clickListener);
        this.folderButton.setOnClickListener(this.clickListener);
        this.modeButton.setOnClickListener(this.clickListener);
        this.addButton.setOnClickListener(this.clickListener);
        this.mapButton.setOnClickListener(this.clickListener);
        this.thumbButton.setOnClickListener(this.clickListener);
        this.liveStreamOnlineIcon.setOnClickListener(this.clickListener);
        this.snapshotButton.setOnClickListener(this.clickListener);
        this.backlightButton.setOnClickListener(this.clickListener);
        this.micButton.setOnClickListener(this.clickListener);
        this.hdrButton.setOnClickListener(this.clickListener);
        this.sosButton.setOnClickListener(this.clickListener);
        this.videoCycleButton.setOnClickListener(this.clickListener);
        this.sensorSensitivityButton.setOnClickListener(this.clickListener);
        this.phoneRotateButton.setOnClickListener(this.clickListener);
        this.cameraRotateButton.setOnClickListener(this.clickListener);
        this.resolutionText.setOnClickListener(this.clickListener);
        this.vrModeButton.setOnClickListener(this.clickListener);
        this.camDirectButton.setOnClickListener(this.clickListener);
        this.glassButton.setOnClickListener(this.clickListener);
        this.vrControlButton.setOnClickListener(this.clickListener);
        this.backlightBackground.setOnClickListener(this.clickListener);
        // The speed unit is read once here and used by every later simple-dashboard update.
        this.preferences = MapSettings.getInstance(getActivity().getApplication());
        this.speedUnit = this.preferences.get(MapSettings.SettingKey.SPEED_UNIT, Integer.valueOf(0)).intValue();
        this.simpleSpeedDashboard.setSpeed(0.0f, this.speedUnit);
        initLocationService();
        initMap();
        return v;
    }

    /**
     * Removing the location listener stops updates from reaching this fragment's views once they
     * are destroyed.
     */
    @Override
    public void onDestroyView() {
        this.liveGroupLayout.removeAllViews();
        if (this.locationTracker != null) {
            this.locationTracker.setListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Each camera view is removed from the group and its status is refreshed on its own thread;
     * onResume rebuilds the views through refreshCameras.
     */
    @Override
    public void onPause() {
        restoreScreenBrightness();
        for (final StatusLayout layout : this.liveGroupLayout.getCameraViewList()) {
            this.liveGroupLayout.removeCameraView(layout);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    layout.refreshStatus();
                }
            }).start();
        }
        super.onPause();
    }

    /**
     * The auto-connect flag is consumed before connecting, so it runs only once. The stream lookup
     * runs on every resume, so a stream created while the page was away is still found.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingAutoConnect) {
            pendingAutoConnect = false;
            ConnectionDialog.startAutoConnect(getActivity());
        }
        // The broadcast LaunchFragment re-created under "liveStreamTag" drives the stream status.
        this.liveStreamController = LiveStreamManager.getInstance(getContext());
        this.streamController = this.liveStreamController.findStream("liveStreamTag");
        if (this.streamController != null) {
            this.streamController.setEventListener(this.liveStreamListener);
        }
        // Rebuilds the camera views removed in onPause.
        refreshCameras();
    }

    /**
     * The ordinal is stored under "preview_live_board_mode", so changing the order of these
     * constants changes what stored values mean.
     */
    public enum SpeedBoardMode {
        SPEED_BOARD_NORMAL,
        SPEED_BOARD_SIMPLE
    }
}
