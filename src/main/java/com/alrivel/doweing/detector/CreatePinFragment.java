/*
 * Builds and submits a map pin of one of four kinds (normal, check-in, audio guide, speed camera),
 * either new or edited, from a map picker plus a form list. The open methods fill fields before
 * the fragment is shown, onCreate reads the edited pin into index and media fields, and
 * onCreateView wires the map, emoji popup and a RecyclerView whose rows rebuildItems derives from
 * those fields. Adapter, map, recorder, player and speech callbacks write user choices back into
 * the same fields. Confirming runs validateAndSubmit, then uploadFileAt compresses new files one
 * by one, submitPin creates or pushes the pin, and uploadMediaAt attaches or deletes media in
 * sequence before a success dialog closes the screen. Search mode, meaning the form list is
 * hidden, is the map-picking state that back presses and action bar changes depend on.
 */
package com.alrivel.doweing.detector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioCallback;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.audio.AudioPlayerListener;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.detector.form.CreatePinAdapter;
import com.alrivel.doweing.detector.form.FormItem;
import com.alrivel.doweing.detector.form.row.ClickedInputRow;
import com.alrivel.doweing.detector.form.row.DateRow;
import com.alrivel.doweing.detector.form.row.DropdownRow;
import com.alrivel.doweing.detector.form.row.InputParams;
import com.alrivel.doweing.detector.form.row.TitleRow;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.data.callback.LinkAttachmentEventConsumer;
import com.alrivel.doweing.data.callback.LinkCallback;
import com.alrivel.doweing.data.callback.LinkConsumer;
import com.alrivel.doweing.data.callback.LinkParamConsumer;
import com.alrivel.doweing.data.callback.LinkParamNotifier;
import com.alrivel.doweing.data.callback.LinkRecordConsumer;
import com.alrivel.doweing.data.callback.LinkRecordNotifier;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.data.callback.ModelSecondaryConsumer;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import hani.momanii.supernova_emoji_library.Helper.EmojiconGridView;
import hani.momanii.supernova_emoji_library.Helper.EmojiconsPopup;
import hani.momanii.supernova_emoji_library.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The form list, adapter and map callbacks all read and write the same instance fields, so a user
 * choice takes effect by updating a field and then calling one of the refresh methods. Nothing is
 * kept in saved state: open, openEdit and openForResult set fields on a new instance before it is
 * shown.
 */
public class CreatePinFragment extends BaseFragment {
    private final static String TAG = CreatePinFragment.class.getSimpleName();

    /**
     * Process-wide singletons. The fragment registers its own callbacks on the player and speech
     * manager for each use and clears the speech callback in onDestroyView.
     */
    private AudioPlayer voicePlayer = AudioPlayer.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    private SpeechManager speechManager = SpeechManager.getInstance();
    /**
     * The confirmed pin position. submitPin reads its target, so validateAndSubmit refuses to
     * continue while it is null. It is set when the user taps the here text, recentres on the GPS
     * fix, or configureMap falls back to the last location. It is not set by camera drags alone.
     */
    private CameraState cameraState;
    private MapProvider mapController;
    private MapOverlay rangeOverlay;
    /**
     * Mirrors of the text inputs, kept up to date by onInputChanged so that rebuilding the rows,
     * which makes new InputParams from these values, keeps what the user typed.
     */
    private String title, description, ttsText;
    private ResponsiveScaler scaler;
    private LoadingDialog loadingDialog;
    private PieProgressDialog progressDialog;
    /**
     * voiceMedia holds the recorded or existing voice clip and guideAudio holds the audio file
     * chosen for an audio guide. Both are CachedFile values that validateAndSubmit uploads when
     * isLocalOnly() is true.
     */
    private CachedFile voiceMedia, guideAudio;
    /**
     * Newly picked videos and pictures that are not yet on the server. validateAndSubmit turns
     * each of them into an upload entry, and onMediaDelete removes them.
     */
    private ArrayList<CachedFile> mediaList = new ArrayList<>();
    /**
     * Attachments the edited pin already has and should keep. After pushPoint, submitPin deletes
     * any server attachment missing from this list, so removing an item here is how a delete is
     * requested.
     */
    private ArrayList<CachedFile> selectedMedia = new ArrayList<>();
    /**
     * Backing list shared by reference with the adapter created in onCreate. It must be changed in
     * place and then notified, and never replaced.
     */
    private ArrayList<FormItem> itemList = new ArrayList<>();
    private CreatePinAdapter adapter;
    private GroupLocation group;
    private PointModel editingPin;
    private InputParams titleInput, descriptionInput, ttsTextInput;
    private VoiceRow voiceItem;
    private ClickedInputRow speedDirectionItem, chooseFileItem, removeFileItem;
    private FormItem chooseFileRow, removeFileRow, voiceRow, audioTitleItem, voiceTitleItem, guideTitleItem, ttsInputRow;
    private DropdownRow mainSpinner, resourceSpinner, typeSpinner, speedLimitSpinner, altitudeSpinner;
    private DateRow dateRangeItem;
    private Intent resultIntent;
    /**
     * Emoji picked in the popup. It is shown only for NORMAL pins, and submitPin sends the text of
     * emojiInput rather than this field.
     */
    private String selectedEmoji = null;
    private PoiType pinType = PoiType.NORMAL;
    /**
     * Selected positions in the dropdown arrays. mainIndex indexes the range array of the current
     * pin type, so its meaning changes with pinType. loadPinFields replaces these defaults with
     * stored values or with per-type fallbacks.
     */
    private int mainIndex = 0, resourceIndex = 0, typeIndex = 0, speedLimitIndex = 8, altitudeIndex = 0;
    /**
     * Id of a newly created pin, set in the create callback of submitPin and passed on by
     * showSuccessDialog when a target fragment is waiting.
     */
    private long pinId = -1;
    private Date startDate, endDate;

    private View pinMainView;
    private RelativeLayout speedPinLayout;
    private FNMapView mapView;
    private EditText emojiInput;
    private GroupLocationSearchView locationSearchView;
    private TextView messageText, hereText, speedLimitText;
    private ImageView emojiDefaultImage;
    private RecyclerView infoList;
    private EmojiconsPopup emojiPopup;
    private View searchLocButton, positionButton;

    /**
     * Direction text for a speed camera, or "none". It is public and static, so all instances
     * share it. loadPinFields sets it from the edited point or resets it for a new pin.
     * drawRangeOverlay parses it, submitPin sends it, and onClickedInputClick needs it to parse as
     * an integer whenever it is not "none".
     */
    public static String speedCamDirection = "none";

    /**
     * Places a circular current-location icon at the last GPS fix. It does nothing when there is
     * no fix yet.
     */
    private void addCurrentLocationMarker() {
        Location location = locationManager.getLastLocation();
        if (location == null) {
            return;
        }

        // The icon is built as a view tree, a 50 by 50 circle-cropped image centred in a
        // FrameLayout, and scaled by the shared scaler. BitmapDescriptorFactory2.fromView then
        // turns it into a marker image.
        FrameLayout parent = new FrameLayout(requireContext());
        FNCropImageView child = new FNCropImageView(requireContext());
        child.setLayoutParams(new FrameLayout.LayoutParams(50, 50, Gravity.CENTER));
        child.setScaleType(ImageView.ScaleType.FIT_CENTER);
        child.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        child.setImageResource(R.drawable.circle_current_location);
        parent.addView(child);
        scaler.scaleTree(parent);

        // The map is cleared before the marker is added, so repeated calls leave only one location
        // marker.
        mapController.clear();
        MarkerConfig markerConfig = new MarkerConfig();
        markerConfig.setIcon(BitmapDescriptorFactory2.fromView(parent));
        // Anchor (0.5, 1.0) puts the bottom centre of the icon on the coordinate.
        markerConfig.setAnchor(0.5f, 1.0f);
        markerConfig.setPosition(new LatLng2(location.getLatitude(), location.getLongitude()));
        mapController.addMarker(markerConfig);
    }

    /**
     * Maps a stored value back to its position in one of seven option arrays, chosen by type: 0
     * camera type, 1 speed limit, 2 check-in range, 3 guide range, 4 guide resource type, 5
     * speed-camera range, 6 altitude. Numeric arrays are compared through String.valueOf, so
     * passing "60" finds a speed-limit entry of 60. It returns -1 when nothing matches or the type
     * is unknown, and loadPinFields then uses its own default. value must not be null.
     */
    public static int indexOfValue(int type, String value) {
        switch (type) {
            case 0:
                for (int i = 0; i < SpeedCamPoint.TYPE_VALUES.length; i++) {
                    if (value.equals(SpeedCamPoint.TYPE_VALUES[i])) return i;
                }
                break;

            case 1:
                for (int i = 0; i < SpeedCamPoint.SPEED_LIMIT_VALUES.length; i++) {
                    if (value.equals(String.valueOf(SpeedCamPoint.SPEED_LIMIT_VALUES[i]))) return i;
                }
                break;

            case 2:
                for (int i = 0; i < CheckInPoint.RANGE_OPTIONS.length; i++) {
                    if (value.equals(String.valueOf(CheckInPoint.RANGE_OPTIONS[i]))) return i;
                }
                break;

            case 3:
                for (int i = 0; i < AudioGuidePoint.RANGES.length; i++) {
                    if (value.equals(String.valueOf(AudioGuidePoint.RANGES[i]))) return i;
                }
                break;

            case 4:
                for (int i = 0; i < AudioGuidePoint.RESOURCE_TYPES.length; i++) {
                    if (value.equals(String.valueOf(AudioGuidePoint.RESOURCE_TYPES[i]))) return i;
                }
                break;

            case 5:
                for (int i = 0; i < SpeedCamPoint.RANGE_VALUES.length; i++) {
                    if (value.equals(String.valueOf(SpeedCamPoint.RANGE_VALUES[i]))) return i;
                }
                break;

            case 6:
                for (int i = 0; i < SpeedCamPoint.ALTITUDE_VALUES.length; i++) {
                    if (value.equals(SpeedCamPoint.ALTITUDE_VALUES[i])) return i;
                }
                break;
        }
        return -1;
    }

    /**
     * Closing the keyboard also closes the emoji popup, since emojiInput uses that popup instead
     * of a soft keyboard.
     */
    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
        emojiPopup.dismiss();
    }

    /**
     * Locks the map to pan only, with zoom, rotate and compass off, so the range overlay keeps a
     * fixed scale and orientation. It also sets the starting camera and hooks camera events so the
     * overlay follows the map centre.
     */
    private void configureMap(MapProvider map) {
        MapUiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);

        // With no saved camera, as for openForResult, the last GPS fix at zoom 17 becomes the
        // starting and confirmed position. With neither a saved camera nor a fix, the camera is
        // left where the map put it.
        if (cameraState == null) {
            Location location = locationManager.getLastLocation();
            if (location != null) {
                CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
                builder.setTarget(new LatLng2(location.getLatitude(), location.getLongitude()));
                builder.setZoom(17.0f);
                cameraState = builder.build();
            }
        }

        if (cameraState != null) {
            map.updateCamera(CameraUpdateFactory2.cameraPosition(cameraState));
        }

        // Returning true consumes marker taps, so the location marker does not trigger the map's
        // default marker behaviour.
        map.setOnMarkerClickListener(new MapProvider.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(MapMarker marker) {
                return true;
            }
        });

        // Tapping the map enters search mode, hiding the form so the user can pick a spot.
        map.setOnMapClickListener(new MapProvider.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng2 latLng) {
                if (!isSearchMode()) {
                    setSearchMode(true);
                }
                drawRangeOverlay();
            }
        });
        map.setOnCameraMoveStartedListener(new MapProvider.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // reason 1: camera moved by a user gesture
                if (reason == 1) {
                    if (!isSearchMode()) {
                        setSearchMode(true);
                    }
                }
                drawRangeOverlay();
            }
        });
        // The overlay is removed while the camera moves and redrawn at the new centre when it
        // stops. This keeps it centred without redrawing the bitmap on every frame.
        map.setOnCameraMoveListener(new MapProvider.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                releaseRangeOverlay();
            }
        });
        map.setOnCameraIdleListener(new MapProvider.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                drawRangeOverlay();
            }
        });
    }

    /**
     * Sets the preview pin above the map for a pin type. The first three types show an emoji image
     * on a pin background. SPEED_CAM swaps in a badge that shows the speed limit at
     * speedLimitIndex, which is why onDropdownSelected calls this again after the limit changes.
     */
    private void updateTypeViews(PoiType type) {
        switch (type) {
            case NORMAL:
                emojiDefaultImage.setVisibility(View.VISIBLE);
                speedPinLayout.setVisibility(View.GONE);
                emojiDefaultImage.setImageResource(R.drawable.icon_pininfor_emoji);
                pinMainView.setBackgroundResource(R.drawable.icon_pin_30_unread_s);
                break;

            case CHECK_IN:
                emojiDefaultImage.setVisibility(View.VISIBLE);
                speedPinLayout.setVisibility(View.GONE);
                emojiDefaultImage.setImageResource(R.drawable.icon_img_auto_checkin_1);
                pinMainView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
                break;

            case AUDIO_GUIDE:
                emojiDefaultImage.setVisibility(View.VISIBLE);
                speedPinLayout.setVisibility(View.GONE);
                emojiDefaultImage.setImageResource(R.drawable.ic_pin_avg_point_normal);
                pinMainView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
                break;

            case SPEED_CAM:
                emojiDefaultImage.setVisibility(View.GONE);
                speedPinLayout.setVisibility(View.VISIBLE);
                speedLimitText.setText(String.valueOf(SpeedCamPoint.SPEED_LIMIT_VALUES[speedLimitIndex]));
                pinMainView.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
                break;
        }
    }

    /**
     * Opens the form for a new pin of the given type, starting the map at the given camera.
     */
    public static void open(GroupLocation group, CameraState cameraState, PoiType pinType) {
        CreatePinFragment fragment = new CreatePinFragment();
        fragment.group = group;
        fragment.editingPin = null;
        fragment.cameraState = cameraState;
        fragment.pinType = pinType;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Opens the form for an existing pin. For types other than AUDIO_GUIDE, the first audio
     * becomes the voice clip. Audio-guide audio is assigned later by loadPinFields according to
     * its resource type. Existing videos and photos go into selectedMedia so that submitPin keeps
     * them.
     */
    public static void openEdit(GroupLocation group, PointModel pin, CameraState cameraState) {
        CreatePinFragment fragment = new CreatePinFragment();
        fragment.group = group;
        fragment.editingPin = pin;
        fragment.cameraState = cameraState;
        fragment.pinType = pin.getType();
        // The voice clip is added to selectedMedia too, so editing without touching it does not
        // delete it. onVoiceDelete removes it from that list to request a delete.
        if (fragment.pinType != PoiType.AUDIO_GUIDE) {
            ArrayList<AudioItem> audios = pin.getAudios();
            if (audios.size() > 0) {
                fragment.voiceMedia = audios.get(0);
                fragment.selectedMedia.add(fragment.voiceMedia);
            }
        }
        fragment.selectedMedia.addAll(pin.getVideos());
        fragment.selectedMedia.addAll(pin.getPhotos());
        fragment.selectedEmoji = pin.getEmoji();

        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Same preparation as openEdit, but editingPin may be null for a new pin. The target fragment
     * and request code are kept so finish() can return the created or edited id. The camera is
     * left null, so configureMap starts from the GPS fix.
     */
    public static void openForResult(GroupLocation group, PointModel editingPin, PoiType pinType, BaseFragment target, int request) {
        CreatePinFragment fragment = new CreatePinFragment();
        fragment.setTargetFragment(target, request);
        fragment.group = group;
        fragment.editingPin = editingPin;
        // With no camera state, the user must confirm a position through the here text or the
        // position button, or validateAndSubmit stops with the pick-position message.
        fragment.cameraState = null;
        fragment.pinType = pinType;
        if (editingPin != null) {
            if (pinType != PoiType.AUDIO_GUIDE && editingPin.getAudios().size() > 0) {
                fragment.voiceMedia = editingPin.getAudios().get(0);
                fragment.selectedMedia.add(fragment.voiceMedia);
            }
            fragment.selectedMedia.addAll(editingPin.getVideos());
            fragment.selectedMedia.addAll(editingPin.getPhotos());
        }

        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Safe to call repeatedly. The recorder and player callbacks call it on every terminal event,
     * even when no dialog was shown.
     */
    private void dismissLoadingDialog() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Cancels, dismisses and forgets the upload progress dialog. Every failure branch of the
     * upload chain calls this before showing its error, and showSuccessDialog calls it first.
     */
    private void dismissProgress() {
        Tracker.start();
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Draws the detection range of the current pin type as a ground overlay centred on the map's
     * camera target. It returns without drawing until the map is ready or when the type has no
     * range, as for NORMAL.
     */
    private void drawRangeOverlay() {
        if (mapController == null) return;

        releaseRangeOverlay();

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.dw_primary));

        // The 500 by 500 bitmap is only a texture. Its real size on the map comes from setPosition
        // below, so a circle of radius 250 fills it exactly.
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int range;
        // Speed cameras draw a pie wedge from the parsed direction angles at alpha 0x66 (102 of
        // 255). Check-in and guide pins draw a full disc at the fainter 0x33 (51 of 255). The
        // range comes from the type's own array at mainIndex.
        if (pinType == PoiType.SPEED_CAM) {
            range = SpeedCamPoint.RANGE_VALUES[mainIndex];
            float[] angles = SpeedCamPoint.parseDirectionAngles(speedCamDirection);
            // Canvas arcs start at the 3 o'clock position, so subtracting 90 makes an input angle
            // of 0 start at the top of the bitmap, wrapping negatives by adding 270. For example,
            // an angle of 30 gives 300, and an angle of 120 gives 30. The sweep is used as parsed.
            float startAngle = angles[0] - 90 < 0 ? angles[0] + 270 : angles[0] - 90;
            float sweepAngle = angles[1];

            fillPaint.setAlpha(0x66);
            canvas.translate(250, 250);
            canvas.drawArc(new RectF(-250, -250, 250, 250), startAngle, sweepAngle, true, fillPaint);
        } else if (pinType == PoiType.CHECK_IN) {
            range = CheckInPoint.RANGE_OPTIONS[mainIndex];
            fillPaint.setAlpha(0x33);
            canvas.drawCircle(250, 250, 250, fillPaint);
        } else if (pinType == PoiType.AUDIO_GUIDE) {
            range = AudioGuidePoint.RANGES[mainIndex];
            fillPaint.setAlpha(0x33);
            canvas.drawCircle(250, 250, 250, fillPaint);
        } else {
            range = 0;
        }

        // A zero or negative range would give an empty overlay, so the bitmap is recycled and
        // nothing is added. Any old overlay was already released above.
        if (range <= 0) {
            bitmap.recycle();
            return;
        }

        GroundOverlayConfig overlayConfig = new GroundOverlayConfig();
        overlayConfig.setAnchor(0.5f, 0.5f);
        LatLng2 target = mapController.getCameraPosition().target;
        // Width and height are both twice the range, so the drawn radius equals the range. For
        // example, a range of 300 gives a 600 by 600 overlay anchored at its centre on the camera
        // target.
        float size = range * 2;
        overlayConfig.setPosition(target, size, size);
        overlayConfig.setImage(BitmapDescriptorFactory2.fromBitmap(bitmap));
        rangeOverlay = mapController.addGroundOverlay(overlayConfig);
    }

    /**
     * Puts the pin id under a create or edit key on the activity's intent and stores that intent
     * in resultIntent. finish() sees the non-null resultIntent and delivers it to the target
     * fragment instead of running its normal back-press steps.
     */
    private void finishWithPinResult(long id) {
        if (getTargetFragment() instanceof BaseFragment) {
            resultIntent = requireActivity().getIntent();
            // The key tells the receiver which action produced the id: EXTRA_CREATE_PIN when there
            // was no pin being edited, EXTRA_EDIT_PIN otherwise.
            resultIntent.putExtra((editingPin == null) ? "EXTRA_CREATE_PIN" : "EXTRA_EDIT_PIN", id);
        }
        finish();
    }

    /**
     * Uses PrintAttributes.Margins only as a holder for four ints, which FormItem takes as row
     * margins. Titles use 52, 59, 81, 0 and input rows use 29, 29, 29, 0 throughout rebuildItems.
     */
    private PrintAttributes.Margins createMargins(int left, int top, int right, int bottom) {
        return new PrintAttributes.Margins(left, top, right, bottom);
    }

    /**
     * Joins string resources with "/" for a hint, so {"a","b","c"} becomes "a/b/c". A single
     * element is returned as it is, and the array must have at least one element.
     */
    private String joinWithSlash(String[] parts) {
        StringBuilder builder = new StringBuilder();
        int length = parts.length;
        int i = 1;
        if (length > 1) {
            builder.append(parts[0]);
            for (; i < parts.length; i++) {
                builder.append("/");
                builder.append(parts[i]);
            }
        } else {
            builder = new StringBuilder(parts[0]);
        }
        return builder.toString();
    }

    /**
     * Turns an int array into strings for a spinner by cutting up Arrays.toString. For example,
     * {50, 100} becomes "[50, 100]", splitting on the brackets gives "" and "50, 100", and
     * splitting element 1 on ", " yields "50" and "100". The array must not be empty.
     */
    private String[] formatIntArray(int[] data) {
        return Arrays.toString(data).split("[\\[\\]]")[1].split(", ");
    }

    /**
     * Search mode has no flag of its own. It is true exactly when setSearchMode(true) has hidden
     * the form list, so callers must switch modes only through setSearchMode.
     */
    private boolean isSearchMode() {
        return (infoList.getVisibility() == View.GONE);
    }

    /**
     * Builds display labels for spinner values, one per input, using the label helper of the
     * current pin type. rebuildItems calls it only for AUDIO_GUIDE resource types and for
     * SPEED_CAM camera types and altitudes.
     */
    private String[] localizeNames(String[] names) {
        String[] result = new String[names.length];

        for (int i = 0; i < names.length; i++) {
            switch (pinType) {
                case NORMAL:
                    break;

                case CHECK_IN:
                    break;

                case AUDIO_GUIDE:
                    result[i] = AudioGuidePoint.getResourceTypeName(requireContext(), names[i]);
                    break;

                case SPEED_CAM:
                    result[i] = SpeedCamPoint.getLocalizedLabel(requireContext(), names[i]);
                    break;
            }
        }
        return result;
    }

    /**
     * Lists which of the two permissions needed for voice recording, RECORD_AUDIO and
     * WRITE_EXTERNAL_STORAGE, are not yet granted. An empty array means recording may start.
     * canPlayVoice requests the listed ones and onRequestPermissionsResult re-checks them.
     */
    private String[] getMissingPermissions(Context context) {
        ArrayList<String> missingList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            missingList.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            missingList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return missingList.toArray(new String[0]);
    }

    /**
     * Runs once in onCreate, after the open methods have set pinType and editingPin. It copies the
     * edited pin's data into the title, description, index and media fields that rebuildItems
     * turns into rows. For a new pin it leaves the per-type default indices in place.
     */
    private void loadPinFields() {
        switch (pinType) {
            case NORMAL:
                title = (editingPin != null && editingPin.getTitle() != null) ? editingPin.getTitle() : "";
                // The description field is filled from getUniqueKey() of the edited pin. It is
                // null for a new pin, and onInputChanged also stores an empty entry as null.
                description = (editingPin != null) ? editingPin.getUniqueKey() : null;
                break;

            case CHECK_IN:
                title = (editingPin != null && editingPin.getTitle() != null) ? editingPin.getTitle() : "";
                description = (editingPin != null) ? editingPin.getUniqueKey() : null;

                if (editingPin instanceof CheckInPoint) {
                    CheckInPoint point = (CheckInPoint) editingPin;
                    int mainTemp = indexOfValue(2, String.valueOf(point.getRange()));
                    // Empty start or end strings mean no date set. Otherwise the UTC text in
                    // "yyyy-MM-dd HH:mm:ss" is parsed, the same pattern submitPin writes back.
                    Date startTemp = (!point.getStartTime().equals("")) ? TimeFormatter.parseUtc(point.getStartTime(), "yyyy-MM-dd HH:mm:ss") : null;
                    Date endTemp = (!point.getEndTime().equals("")) ? TimeFormatter.parseUtc(point.getEndTime(), "yyyy-MM-dd HH:mm:ss") : null;

                    // A stored range that is not in RANGE_OPTIONS falls back to index 3, the same
                    // default a new check-in pin gets.
                    mainIndex = (mainTemp > -1) ? mainTemp : 3;
                    startDate = startTemp;
                    endDate = endTemp;
                } else {
                    mainIndex = 3;
                }

                break;

            case AUDIO_GUIDE:
                title = (editingPin != null && editingPin.getTitle() != null) ? editingPin.getTitle() : "";
                description = (editingPin != null) ? editingPin.getUniqueKey() : null;

                if (editingPin instanceof AudioGuidePoint) {
                    AudioGuidePoint point = (AudioGuidePoint) editingPin;
                    int mainTemp = indexOfValue(3, String.valueOf(point.getRange()));
                    int resourceTemp = indexOfValue(4, point.getResourceType());

                    mainIndex = (mainTemp > -1) ? mainTemp : 4;
                    resourceIndex = (resourceTemp > -1) ? resourceTemp : 0;

                    ArrayList<AudioItem> audios = point.getAudios();
                    AudioItem first = null;
                    if (audios.size() > 0) {
                        first = audios.get(0);
                    }

                    // The resource type decides which field holds the stored first audio. 0 puts
                    // it in guideAudio, the chosen-file row. 1 puts it in voiceMedia, the voice
                    // row, which onCreate hands to VoiceRow. 2 is text to speech, so the TTS
                    // content is loaded instead. Either audio is also added to selectedMedia so
                    // submitPin keeps it.
                    switch (resourceIndex) {
                        case 0:
                            if (first != null) {
                                guideAudio = first;
                                selectedMedia.add(first);
                            }
                            break;

                        case 1:
                            if (first != null) {
                                voiceMedia = first;
                                selectedMedia.add(first);
                            }
                            break;

                        case 2:
                            ttsText = point.getTtsContent();
                            break;
                    }
                } else {
                    mainIndex = 4;
                }

                break;

            case SPEED_CAM:
                // Speed-camera pins get a fixed title from resources and no title row, so
                // titleInput stays null and validateAndSubmit skips the title check.
                title = getString(R.string.pin_type_speed_cam);

                description = (editingPin != null) ? editingPin.getUniqueKey() : null;

                if (editingPin instanceof SpeedCamPoint) {
                    SpeedCamPoint point = (SpeedCamPoint) editingPin;
                    int mainTemp = indexOfValue(5, String.valueOf(point.getRange()));
                    int typeTemp = indexOfValue(0, point.getCameraType());
                    int limitTemp = indexOfValue(1, String.valueOf(point.getSpeedLimit()));
                    int altitudeTemp = indexOfValue(6, point.getAltitude());

                    mainIndex = (mainTemp > -1) ? mainTemp : 12;
                    typeIndex = (typeTemp > -1) ? typeTemp : 0;
                    speedLimitIndex = (limitTemp > -1) ? limitTemp : 8;
                    altitudeIndex = (altitudeTemp > -1) ? altitudeTemp : 0;

                    // An edited camera keeps its stored direction. Unmatched stored values fall
                    // back to range index 12, limit index 8, and index 0 for type and altitude.
                    speedCamDirection = point.getDirection();

                } else {
                    speedCamDirection = "none";
                    mainIndex = 12;
                }
                break;
        }
    }

    /**
     * Rebuilds the action bar from current state. Call it after any change to recording, playback,
     * search mode or the pin type title.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateActionBar() {
        FNActionBar actionBar = getActionBar();
        // While recording (muted), playing (looping) or picking a position, only a back arrow is
        // shown and there is no confirm action, so a submit cannot start mid-recording or with the
        // form hidden. The arrow calls finish(), which first undoes that state.
        if (voiceItem.muted || voiceItem.looping || isSearchMode()) {
            actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    finish();
                }
            });
            actionBar.hideEndText();
        } else {
            actionBar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    finish();
                }
            });
            // The confirm action stops any recording or playback before validating, so an active
            // voice clip is not left running while the upload starts.
            actionBar.setEndText((editingPin == null) ? getString(R.string.confirm_create) : getString(R.string.confirm_edit),
                    getResources().getColor(R.color.dw_primary),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            stopVoicePlayback();
                            validateAndSubmit();
                        }
                    });
        }
        actionBar.hideEndImages();

        // Cover mode and the pick-position hint are shown only while choosing a spot on the map.
        // Otherwise the title follows the pin type.
        if (isSearchMode()) {
            actionBar.setCoverMode(true);
            actionBar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
            actionBar.setHint(getString(R.string.point_pick_position_message));
        } else {
            actionBar.setCoverMode(false);
            String title = "";
            switch (pinType) {
                case NORMAL:
                    title = getString(R.string.title_chat_tool_box_pin);
                    break;

                case CHECK_IN:
                    title = getString(R.string.title_check_in);
                    break;

                case AUDIO_GUIDE:
                    title = getString(R.string.pin_type_audio_guide);
                    break;

                case SPEED_CAM:
                    title = getString(R.string.pin_type_speed_cam);
                    break;
            }
            actionBar.setTitleDefaultColor(title, Gravity.CENTER, null);
            actionBar.hideHint();
        }
    }

    /**
     * Syncs the emoji field and default icon, then refreshes every form row and the action bar.
     * The recorder and player callbacks call it on each progress tick, so it is kept cheap: no
     * rows are rebuilt here.
     */
    private void refreshInputs() {
        Tracker.start();
        // Only NORMAL pins show the chosen emoji. Other types always show their default image,
        // even if selectedEmoji was set through openEdit.
        if (pinType == PoiType.NORMAL && selectedEmoji != null) {
            emojiInput.setText(selectedEmoji);
            emojiDefaultImage.setVisibility(View.GONE);
        } else {
            emojiInput.setText("");
            emojiDefaultImage.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
        updateActionBar();
    }

    /**
     * Keeps the two audio rows under the resource spinner in step with resourceIndex. add=true
     * appends the pair for the first build inside rebuildItems. add=false swaps whatever pair is
     * in the list for the pair that matches the current choice, in the same place.
     */
    private void refreshInfoItems(boolean add) {
        ArrayList<FormItem> audioItems = new ArrayList<>();
        switch (resourceIndex) {
            case 0:
                audioItems.add(audioTitleItem);
                audioItems.add((guideAudio != null) ? removeFileRow : chooseFileRow);
                break;

            case 1:
                audioItems.add(voiceTitleItem);
                audioItems.add(voiceRow);
                break;

            case 2:
                audioItems.add(guideTitleItem);
                audioItems.add(ttsInputRow);
                break;
        }

        // startIndex ends at the index of the title row found. Because a title always comes just
        // before its own row, removing both leaves earlier rows unmoved, and inserting at
        // startIndex puts the new pair where the old one was. For example, changing resource 0 to
        // 2 replaces audioTitleItem and chooseFileRow with guideTitleItem and ttsInputRow.
        int startIndex = -1;
        if (add) {
            itemList.addAll(audioItems);
        } else {
            ArrayList<FormItem> delete = new ArrayList<>();
            for (int i = 0; i < itemList.size(); i++) {
                FormItem item = itemList.get(i);
                // Rows are matched against the saved row objects from initAudioItems, so those
                // must be the same instances that were added. That is why initAudioItems builds
                // them once.
                if (item.equals(audioTitleItem) || item.equals(voiceTitleItem) || item.equals(guideTitleItem)) {
                    startIndex = i;
                    delete.add(item);
                } else if (item.equals(chooseFileRow) || item.equals(removeFileRow) || item.equals(voiceRow) || item.equals(ttsInputRow)) {
                    delete.add(item);
                }
            }

            // When no audio title is in the list, as for pin types other than AUDIO_GUIDE, the
            // list is left unchanged and the adapter is not notified.
            if (startIndex > -1 && audioItems.size() > 0) {
                itemList.removeAll(delete);
                itemList.addAll(startIndex, audioItems);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the audio-guide row objects once. Later rebuilds reuse the same instances, so
     * refreshInfoItems can find and replace them, and typed TTS text in ttsTextInput survives a
     * rebuild.
     */
    private void initAudioItems() {
        if (audioTitleItem != null) return;

        // The remove-file row starts with a fixed label when a guide audio was loaded, or none
        // otherwise. handleActivityResult relabels it with the chosen file's name.
        String filename = (guideAudio != null) ? "audio.wav" : null;

        chooseFileItem = new ClickedInputRow(getString(R.string.btn_choose_file), R.drawable.ic_basic_arrow_right_normal);
        removeFileItem = new ClickedInputRow(filename, R.drawable.ic_basic_close_normal);
        ttsTextInput = new InputParams(ttsText,
                getString(R.string.bulletin_input_tip), 2000, true, true);

        audioTitleItem = FormItem.ofTitle(new TitleRow(getString(R.string.point_audio_title), null), createMargins(52, 59, 81, 0));
        chooseFileRow = FormItem.ofClickedInput(chooseFileItem, createMargins(29, 29, 29, 0));
        removeFileRow = FormItem.ofClickedInput(removeFileItem, createMargins(29, 29, 29, 0));
        voiceTitleItem = FormItem.ofTitle(new TitleRow(getString(R.string.point_voice_message), getString(R.string.point_voice_hint)), createMargins(52, 59, 81, 0));
        voiceRow = FormItem.ofVoice(voiceItem, createMargins(29, 29, 29, 0));
        guideTitleItem = FormItem.ofTitle(new TitleRow(getString(R.string.point_audio_guide_input_tts_text), null), createMargins(52, 59, 81, 0));
        ttsInputRow = FormItem.ofInput(ttsTextInput, createMargins(29, 29, 29, 0));
    }

    /**
     * Rebuilds every form row from the current fields. It runs on first display and after media
     * are added or deleted. The list is cleared and refilled in place because the adapter holds
     * the same list.
     */
    private void rebuildItems() {
        Tracker.start();
        new ArrayList<String>().toArray(new String[0]);
        Tracker.Event event = Tracker.newEvent();

        // Each pass creates new InputParams from title and description, so text the user typed
        // reaches the new rows only through onInputChanged having updated those fields.
        itemList.clear();
        switch (pinType) {
            case NORMAL:
                // The 30 put into the hint placeholder is shown only as text. The title input
                // itself is created with -1 as its length argument, while description inputs use
                // 2000.
                titleInput = new InputParams(title,
                        getString(R.string.basic_title), -1, false, false);
                descriptionInput = new InputParams(description,
                        getString(R.string.bulletin_input_tip), 2000, true, false);

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_voice_message),
                        getString(R.string.point_voice_hint)), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofVoice(voiceItem, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.basic_title),
                        getString(R.string.bulletin_title_hint).replace("${NUM}", String.valueOf(30))), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofInput(titleInput, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.basic_description), null), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofInput(descriptionInput, createMargins(29, 29, 29, 0)));
                break;

            case CHECK_IN:
                titleInput = new InputParams(title,
                        getString(R.string.basic_title), -1, false, false);
                descriptionInput = new InputParams(description,
                        getString(R.string.bulletin_input_tip), 2000, true, false);
                mainSpinner = new DropdownRow(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, formatIntArray(CheckInPoint.RANGE_OPTIONS)), mainIndex);
                dateRangeItem = new DateRow(startDate, endDate);

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_voice_message),
                        getString(R.string.point_voice_hint)), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofVoice(voiceItem, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.basic_title),
                        getString(R.string.bulletin_title_hint).replace("${NUM}", String.valueOf(30))), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofInput(titleInput, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.basic_description), null), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofInput(descriptionInput, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_range_title),
                        getString(R.string.point_range_hint)), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDropdown(mainSpinner, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_checkin_title),
                        getString(R.string.point_checkin_hint)), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDate(dateRangeItem, createMargins(29, 29, 29, 0)));

                break;

            case AUDIO_GUIDE:
                titleInput = new InputParams(title,
                        getString(R.string.basic_title), -1, false, false);
                descriptionInput = new InputParams(description,
                        getString(R.string.bulletin_input_tip), 2000, true, false);
                mainSpinner = new DropdownRow(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, formatIntArray(AudioGuidePoint.RANGES)), mainIndex);
                resourceSpinner = new DropdownRow(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, localizeNames(AudioGuidePoint.RESOURCE_TYPES)), resourceIndex);

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.basic_title),
                        getString(R.string.bulletin_title_hint).replace("${NUM}", String.valueOf(30))), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofInput(titleInput, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.basic_description), null), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofInput(descriptionInput, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_range_title),
                        getString(R.string.point_range_hint)), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDropdown(mainSpinner, createMargins(29, 29, 29, 0)));
                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_audio_guide_resource_type_title),
                        null), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDropdown(resourceSpinner, createMargins(29, 29, 29, 0)));
                // Audio-guide rows end with the resource-dependent pair. initAudioItems must run
                // first, because refreshInfoItems adds its saved rows.
                initAudioItems();
                refreshInfoItems(true);

                break;

            case SPEED_CAM:
                // The direction row shows the direction with a degree sign and a "selected" note
                // in the safe colour once one is set. Otherwise it shows "none" with an
                // "unselected" note in gray.
                boolean hasSpeedCamDirection = speedCamDirection.equals("none") ? false : true;

                descriptionInput = new InputParams(description,
                        getString(R.string.bulletin_input_tip), 2000, true, false);
                mainSpinner = new DropdownRow(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, formatIntArray(SpeedCamPoint.RANGE_VALUES)), mainIndex);
                typeSpinner = new DropdownRow(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, localizeNames(SpeedCamPoint.TYPE_VALUES)), typeIndex);
                // speedDirectionItem is rebuilt on each pass, which is how a direction chosen
                // elsewhere appears after the next rebuildItems.
                speedDirectionItem = new ClickedInputRow(
                        speedCamDirection + (hasSpeedCamDirection ? "\u00b0" : ""),
                        getString(hasSpeedCamDirection ? R.string.basic_selected : R.string.point_unselected_item),
                        getResources().getColor(hasSpeedCamDirection ? R.color.dw_safe : R.color.dw_gray4));
                speedLimitSpinner = new DropdownRow(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, formatIntArray(SpeedCamPoint.SPEED_LIMIT_VALUES)), speedLimitIndex);
                altitudeSpinner = new DropdownRow(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, localizeNames(SpeedCamPoint.ALTITUDE_VALUES)), altitudeIndex);

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_voice_message),
                        getString(R.string.point_voice_hint)), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofVoice(voiceItem, createMargins(29, 29, 29, 0)));

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_speed_cam_speed_limit_title),
                        getString(R.string.unit_speed).replace("${NUM}", "40-180")), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDropdown(speedLimitSpinner, createMargins(29, 29, 29, 0)));

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_speed_cam_direction_title),
                        getString(R.string.point_speed_cam_direction_hint)), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofClickedInput(speedDirectionItem, createMargins(29, 29, 29, 0)));

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_speed_cam_range_title),
                        getString(R.string.point_speed_cam_range_hint).replace("${DISTANCE}", "300")), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDropdown(mainSpinner, createMargins(29, 29, 29, 0)));

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_speed_cam_altitude_title),
                        joinWithSlash(getResources().getStringArray(R.array.speed_cam_altitude))), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDropdown(altitudeSpinner, createMargins(29, 29, 29, 0)));

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_speed_cam_type_title),
                        joinWithSlash(getResources().getStringArray(R.array.speed_cam_type))), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofDropdown(typeSpinner, createMargins(29, 29, 29, 0)));

                itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.basic_description), null), createMargins(52, 59, 81, 0)));
                itemList.add(FormItem.ofInput(descriptionInput, createMargins(29, 29, 29, 0)));

                break;
        }

        // The media section is a title, an add-image tile, then kept attachments and finally new
        // picks. The span lookup in onCreateView makes the tiles one column wide, so they fill
        // three per row.
        itemList.add(FormItem.ofTitle(new TitleRow(getString(R.string.point_media_title), null), createMargins(52, 59, 81, 29)));
        itemList.add(FormItem.ofAddImage());
        // Only videos and pictures from selectedMedia become tiles. Kept audio stays there without
        // a tile and is shown through the voice or guide rows.
        for (CachedFile media : selectedMedia) {
            if (media instanceof VideoItem || media instanceof Picture) {
                itemList.add(FormItem.ofMedia(media));
            }
        }
        // Newly picked files follow the kept ones. onMediaDelete removes a tile's file from both
        // lists and rebuilds.
        for (CachedFile media : mediaList) {
            itemList.add(FormItem.ofMedia(media));
        }

        adapter.notifyDataSetChanged();
        event.record(TAG, "refreshListView: mediaSize(): " + itemList.size());
    }

    /**
     * The only switch between picking a position and editing the form. It swaps the list for the
     * here text and the map buttons, then updates the action bar, because isSearchMode reads the
     * list visibility this sets.
     */
    private void setSearchMode(boolean isSearch) {
        if (isSearch) {
            infoList.setVisibility(View.GONE);
            hereText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            positionButton.setVisibility(View.VISIBLE);
            searchLocButton.setVisibility(View.VISIBLE);
        } else {
            infoList.setVisibility(View.VISIBLE);
            hereText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            positionButton.setVisibility(View.GONE);
            searchLocButton.setVisibility(View.GONE);
        }

        updateActionBar();
    }

    /**
     * Removes the current range overlay, if any, and forgets it, so drawRangeOverlay never leaves
     * two overlays on the map.
     */
    private void releaseRangeOverlay() {
        if (rangeOverlay != null) {
            rangeOverlay.remove();
            rangeOverlay = null;
        }
    }

    /**
     * Stops an active recording (muted) and an active playback (looping), and returns true if
     * either was running. finish() uses the result to spend one back press on stopping audio.
     * onPause and the confirm action call it only for the stop.
     */
    private boolean stopVoicePlayback() {
        boolean isPlaying = false;
        if (voiceItem.muted) {
            voicePlayer.stopRecording();
            isPlaying = true;
        }
        if (voiceItem.looping) {
            voicePlayer.stop();
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Shows a single loading dialog and ignores repeated calls while one is open. It is dismissed
     * by the recorder or player callback that follows.
     */
    private void showLoadingDialog() {
        Tracker.start();
        if (loadingDialog == null) {
            LoadingDialog dialog = new LoadingDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    /**
     * A new pin (no pin was being edited) shows the create message. Closing the dialog returns the
     * result when the fragment was opened for one.
     */
    @SuppressWarnings("ConstantConditions")
    private void showSuccessDialog(PointModel pointModel) {
        Tracker.start();

        // The progress dialog is closed before the success message, so only the message stays on
        // screen.
        dismissProgress();
        AlertDialogs.showDialogWithListeners(requireContext(), getString(R.string.title_chat_tool_box_pin),
                getString((editingPin == null) ? R.string.msg_create_group_pin_successfully : R.string.msg_edit_group_pin_successfully),
                null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getTargetFragment() != null) {
                            finishWithPinResult(pinId);
                        } else {
                            finish();
                        }
                    }
                });
    }

    /**
     * Shows the pie progress dialog at the start of an upload, creating it once and showing it
     * again if it already exists. updateProgress later writes percentages into it.
     */
    private void showUploadProgress() {
        Tracker.start();
        if (progressDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            progressDialog = dialog;
        } else {
            progressDialog.show();
        }
    }

    /**
     * Second step of the upload chain. It builds the type-specific params string and creates or
     * updates the pin at cameraState.target, then passes a list of media entries to uploadMediaAt.
     * The list passed in holds the compressed files to attach. In the edit path, delete entries
     * for dropped attachments are added to its front.
     */
    @SuppressWarnings("ConstantConditions")
    private void submitPin(final ArrayList<PinMediaEntry> mediaList) {
        Tracker.start();
        String emojiText = emojiInput.getText().toString();
        String[] params = new String[1];
        // An empty emoji field is sent as a fixed default emoji, so the server never receives an
        // empty emoji.
        if (emojiText.length() == 0) {
            emojiText = "\uD83D\uDCCD";
        }

        // Each type encodes its extra settings into one string from the array entries at the
        // chosen indices. NORMAL sets none, so params[0] stays null. Check-in dates are written as
        // UTC "yyyy-MM-dd HH:mm:ss", with empty strings for unset dates, matching what
        // loadPinFields parses.
        Date selectedStartDate = null, selectedEndDate = null;
        switch (pinType) {
            case CHECK_IN:
                selectedStartDate = startDate;
                selectedEndDate = endDate;
                String tempStart = (selectedStartDate != null) ? TimeFormatter.formatUtc(selectedStartDate.getTime(), "yyyy-MM-dd HH:mm:ss") : "";
                String tempEnd = (selectedEndDate != null) ? TimeFormatter.formatUtc(selectedEndDate.getTime(), "yyyy-MM-dd HH:mm:ss") : "";
                params[0] = CheckInPoint.buildParams(CheckInPoint.RANGE_OPTIONS[mainIndex], tempStart, tempEnd);
                break;

            case AUDIO_GUIDE:
                String tempTTs = (resourceIndex == 2) ? ttsText : null;
                params[0] = AudioGuidePoint.buildParams(AudioGuidePoint.RANGES[mainIndex], AudioGuidePoint.RESOURCE_TYPES[resourceIndex], tempTTs);
                break;

            case SPEED_CAM:
                params[0] = SpeedCamPoint.toJsonParams(SpeedCamPoint.TYPE_VALUES[typeIndex], SpeedCamPoint.RANGE_VALUES[mainIndex], SpeedCamPoint.ALTITUDE_VALUES[altitudeIndex], speedCamDirection, SpeedCamPoint.SPEED_LIMIT_VALUES[speedLimitIndex]);
                break;
        }

        // A new pin is created first, and its media can be attached only after the server returns
        // it. That is why the attach loop starts from the callback with the returned pin and
        // records pinId there.
        if (editingPin == null) {
            GroupApi.newGroupPoint(group, pinType, title, description, emojiText,
                    cameraState.target, params[0],
                    new ModelSecondaryConsumer<GroupLocation>() {
                        @Override
                        public void onDataReady(ApiError error, GroupLocation data, PointModel pin) {
                            Tracker.start();
                            if (!isAdded()) return;

                            if (error == null) {
                                pinId = pin.getId();
                                // All entries here are attachments, so uploadMediaAt gets the full
                                // count as mediaSize for its progress maths.
                                uploadMediaAt(pin, mediaList, 0, 0, mediaList.size());
                            } else {
                                dismissProgress();
                                AlertDialogs.showApiErrorDialog(requireContext(),
                                        getString(R.string.msg_create_group_pin_failed), error);
                            }
                        }
                    });
        } else {
            PointManager.pushPoint(editingPin, pinType, title, description, emojiText,
                    cameraState.target, params[0],
                    new LinkCallback() {
                        @Override
                        public void onDataReady(ApiError error, PointModel data) {
                            Tracker.start();
                            if (!isAdded()) return;

                            if (error == null) {
                                // For audio guides only the audio for the active resource type is
                                // kept. With file resource (0), the voice clip and any audio not
                                // in selectedMedia are deleted. With voice resource (1), the guide
                                // file and unselected audio are deleted. With TTS (2), every audio
                                // is deleted.
                                if (pinType == PoiType.AUDIO_GUIDE) {
                                    switch (resourceIndex) {
                                        case 0:
                                            for (AudioItem audio : data.getAudios()) {
                                                // add(0, ...) puts deletes ahead of the new
                                                // attachments in the same list, so old audio is
                                                // removed before new files are attached.
                                                if (audio.equals(voiceMedia) || !selectedMedia.contains(audio)) {
                                                    mediaList.add(0, new PinMediaEntry(false, audio));
                                                }
                                            }
                                            break;

                                        case 1:
                                            for (AudioItem audio : data.getAudios()) {
                                                if (audio.equals(guideAudio) || !selectedMedia.contains(audio)) {
                                                    mediaList.add(0, new PinMediaEntry(false, audio));
                                                }
                                            }
                                            break;

                                        case 2:
                                            for (AudioItem audio : data.getAudios()) {
                                                mediaList.add(0, new PinMediaEntry(false, audio));
                                            }
                                            break;
                                    }
                                } else {
                                    // For other pin types, only audio no longer in selectedMedia
                                    // is deleted. onVoiceDelete removing the clip from that list
                                    // is what triggers this.
                                    for (AudioItem audio : data.getAudios()) {
                                        if (!selectedMedia.contains(audio)) {
                                            mediaList.add(0, new PinMediaEntry(false, audio));
                                        }
                                    }
                                }

                                // Videos and photos the user removed are missing from
                                // selectedMedia, so each becomes a delete entry.
                                for (VideoItem video : data.getVideos()) {
                                    if (!selectedMedia.contains(video)) {
                                        mediaList.add(0, new PinMediaEntry(false, video));
                                    }
                                }

                                for (Picture picture : data.getPhotos()) {
                                    if (!selectedMedia.contains(picture)) {
                                        mediaList.add(0, new PinMediaEntry(false, picture));
                                    }
                                }
                                // mediaSize is the count after the deletes were added, so progress
                                // covers both deletes and attachments.
                                uploadMediaAt(data, mediaList, 0, 0, mediaList.size());
                            } else {
                                dismissProgress();
                                AlertDialogs.showApiErrorDialog(requireContext(),
                                        getString(R.string.msg_edit_group_pin_failed), error);
                            }
                        }
                    });
        }
    }

    /**
     * First step of the upload chain. It compresses the entries in order, each starting in the
     * previous one's callback, and stores the returned file name in remoteUrl. It then calls
     * submitPin with the same list. start counts completed files times 100 and totalSize is the
     * file count times 100.
     */
    private void uploadFileAt(final ArrayList<PinMediaEntry> mediaList, final int index, final int start, final int totalSize) {
        Tracker.start();
        // With nothing to compress, the pin is submitted at once.
        if (mediaList.size() == 0) {
            submitPin(mediaList);
            return;
        }

        final PinMediaEntry entry = mediaList.get(index);
        FileProcessor.compressFile(requireContext(), entry.media.getLocalFile(), new FileProgressListener() {
            @Override
            public void onProgress(int percentage) {
                Tracker.start();
                // Compression fills 0 to 90 percent. For example, with two files totalSize is 200,
                // and the second file at 50 percent reports (100 + 50) * 90 / 200 = 67.
                updateProgress((start + percentage) * 90 / totalSize);
            }

            @Override
            public void onFileReady(ApiError error, File file, CachedFile cachedFile) {
                Tracker.start();
                if (!isAdded()) return;

                if (error == null) {
                    // The name from the compression result is what uploadMediaAt later passes to
                    // the attach call for this entry.
                    entry.remoteUrl = cachedFile.getFileName();
                    // Moves to the next file only after this one is done, so at most one
                    // compression runs. The last file hands the list to submitPin. A failure stops
                    // the chain and leaves the pin unsent.
                    if (index < mediaList.size() - 1) {
                        uploadFileAt(mediaList, index + 1, start + 100, totalSize);
                    } else {
                        submitPin(mediaList);
                    }
                } else {
                    dismissProgress();
                    AlertDialogs.showApiErrorDialog(requireContext(), (editingPin == null)
                            ? getString(R.string.msg_create_group_pin_failed)
                            : getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }

    /**
     * Ignored when no progress dialog exists, for example after a failure closed it.
     */
    private void updateProgress(int percentage) {
        Tracker.start();
        if (progressDialog != null) {
            progressDialog.setPercentage(percentage);
        }
    }

    // picks the detection range that matches the chosen speed limit
    private void updateSpeedCamCategory() {
        // Speed-limit positions 0 to 1 select range index 0, 2 to 4 select 2, 5 to 7 select 7, and
        // anything else selects 12. For example, choosing speedLimitIndex 3 sets mainIndex to 2.
        // The default limit index 8 matches the default range index 12 used in loadPinFields.
        int newMainIndex;
        if (speedLimitIndex >= 0 && speedLimitIndex <= 1)
            newMainIndex = 0;
        else if (speedLimitIndex >= 2 && speedLimitIndex <= 4)
            newMainIndex = 2;
        else if (speedLimitIndex >= 5 && speedLimitIndex <= 7)
            newMainIndex = 7;
        else
            newMainIndex = 12;

        // Only the range row is refreshed, with payload 0, and only if a row holds mainSpinner.
        // mainIndex is not changed when no such row exists. The overlay is not redrawn here.
        for (int i = 0; i < itemList.size(); i++) {
            FormItem item = itemList.get(i);
            if (item.data.equals(mainSpinner)) {
                mainIndex = newMainIndex;
                mainSpinner.selected = mainIndex;
                adapter.notifyItemChanged(i, 0);
                break;
            }
        }
    }

    /**
     * Last step of the upload chain. It handles one entry per call, by type and by isRemote: true
     * attaches the uploaded file by remoteUrl, false deletes the existing attachment. The next
     * call starts from the success callback with the updated pin returned by the server. An empty
     * list goes straight to the success dialog.
     */
    private void uploadMediaAt(final PointModel pointModel, final ArrayList<PinMediaEntry> mediaList, final int index, final int start, final int mediaSize) {
        Tracker.start();
        // Edits that change no media, and new pins without media, end here with the success
        // dialog.
        if (mediaList.size() == 0) {
            showSuccessDialog(pointModel);
            return;
        }

        // Entries run strictly in list order, so the delete entries that submitPin put first
        // complete before any attachment.
        PinMediaEntry item = mediaList.get(index);
        if (item.media instanceof Picture) {
            final Picture picture = (Picture) item.media;
            // isRemote marks entries whose file was compressed in uploadFileAt and must now be
            // attached. Entries created in submitPin with false are deletions of what the pin
            // already has.
            if (item.isRemote) {
                PointManager.newPointPicture(pointModel, item.remoteUrl, new LinkRecordConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data, Picture picture) {
                        Tracker.start();
                        if (!isAdded()) return;

                        if (error == null) {
                            if (index < mediaList.size() - 1) {
                                // Attach and delete steps fill 90 to 100 percent. For example,
                                // with mediaSize 4, finishing the first entry (start 0) reports (1
                                // / 4) * 10 + 90 = 92.
                                updateProgress((int) (((float) (start + 1) / mediaSize) * 10 + 90));
                                uploadMediaAt(data, mediaList, index + 1, start + 1, mediaSize);
                            } else {
                                showSuccessDialog(data);
                            }
                        } else {
                            dismissProgress();
                            AlertDialogs.showApiErrorDialog(requireContext(), (editingPin == null)
                                    ? getString(R.string.msg_create_group_pin_failed)
                                    : getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                });
            } else {
                // Deleting a picture follows the same success, next-or-finish, and failure pattern
                // as attaching one. Any error stops the chain with a create or edit failure
                // dialog.
                PointManager.deletePicture(pointModel, picture, new LinkRecordNotifier() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data, Picture attachment) {
                        Tracker.start();
                        if (!isAdded()) return;

                        if (error == null) {
                            if (index < mediaList.size() - 1) {
                                updateProgress((int) (((float) (start + 1) / mediaSize) * 10 + 90));
                                uploadMediaAt(data, mediaList, index + 1, start + 1, mediaSize);
                            } else {
                                showSuccessDialog(data);
                            }
                        } else {
                            dismissProgress();
                            AlertDialogs.showApiErrorDialog(requireContext(), (editingPin == null)
                                    ? getString(R.string.msg_create_group_pin_failed)
                                    : getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                });
            }
        } else if (item.media instanceof AudioItem) {
            final AudioItem audio = (AudioItem) item.media;
            // Audio entries follow the same pattern, using the audio attach and delete calls.
            if (item.isRemote) {
                PointManager.newPointAudio(pointModel, item.remoteUrl, new LinkConsumer() {
                    @Override
                    public void onDataReady(ApiError error, PointModel data, AudioItem item) {
                        Tracker.start();
                        if (!isAdded()) return;

                        if (error == null) {
                            if (index < mediaList.size() - 1) {
                                updateProgress((int) (((float) (start + 1) / mediaSize) * 10 + 90));
                                uploadMediaAt(data, mediaList, index + 1, start + 1, mediaSize);
                            } else {
                                showSuccessDialog(data);
                            }
                        } else {
                            dismissProgress();
                            AlertDialogs.showApiErrorDialog(requireContext(), (editingPin == null)
                                    ? getString(R.string.msg_create_group_pin_failed)
                                    : getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                });
            } else {
                PointManager.deleteAudio(pointModel, audio, new LinkAttachmentEventConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data, AudioItem item) {
                        Tracker.start();
                        if (!isAdded()) return;

                        if (error == null) {
                            if (index < mediaList.size() - 1) {
                                updateProgress((int) (((float) (start + 1) / mediaSize) * 10 + 90));
                                uploadMediaAt(data, mediaList, index + 1, start + 1, mediaSize);
                            } else {
                                showSuccessDialog(data);
                            }
                        } else {
                            dismissProgress();
                            AlertDialogs.showApiErrorDialog(requireContext(), (editingPin == null)
                                    ? getString(R.string.msg_create_group_pin_failed)
                                    : getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                });
            }
        } else if (item.media instanceof VideoItem) {
            final VideoItem video = (VideoItem) item.media;
            // Video entries follow the same pattern, using the video attach and delete calls.
            if (item.isRemote) {
                PointManager.newPointVideo(pointModel, item.remoteUrl, new LinkParamConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data, VideoItem item) {
                        Tracker.start();
                        if (!isAdded()) return;

                        if (error == null) {
                            if (index < mediaList.size() - 1) {
                                updateProgress((int) (((float) (start + 1) / mediaSize) * 10 + 90));
                                uploadMediaAt(data, mediaList, index + 1, start + 1, mediaSize);
                            } else {
                                showSuccessDialog(data);
                            }
                        } else {
                            dismissProgress();
                            AlertDialogs.showApiErrorDialog(requireContext(), (editingPin == null)
                                    ? getString(R.string.msg_create_group_pin_failed)
                                    : getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                });
            } else {
                PointManager.deleteVideo(pointModel, video, new LinkParamNotifier() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data, VideoItem attachment) {
                        Tracker.start();
                        if (!isAdded()) return;

                        if (error == null) {
                            if (index < mediaList.size() - 1) {
                                updateProgress((int) (((float) (start + 1) / mediaSize) * 10 + 90));
                                uploadMediaAt(data, mediaList, index + 1, start + 1, mediaSize);
                            } else {
                                showSuccessDialog(data);
                            }
                        } else {
                            dismissProgress();
                            AlertDialogs.showApiErrorDialog(requireContext(), (editingPin == null)
                                    ? getString(R.string.msg_create_group_pin_failed)
                                    : getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs the local checks in order (date order, required audio or TTS for a guide, non-empty
     * title, a chosen location). Then it shows the progress dialog, checks the network, and starts the compress,
     * submit and attach chain. Any failed check shows a dialog and returns before anything is
     * sent.
     */
    private void validateAndSubmit() {
        Tracker.start();
        // The check-in date check reads the dates held in the date row. Only a start after the end
        // is refused, and a missing start or end passes.
        if (pinType == PoiType.CHECK_IN && dateRangeItem != null) {
            Date startDate = dateRangeItem.startDate;
            Date endDate = dateRangeItem.endDate;

            if (startDate != null && endDate != null && startDate.after(endDate)) {
                AlertDialogs.showTextDialog(getContext(), getString(R.string.title_date_setting_error),
                        getString(R.string.msg_date_setting_error));
                return;
            }
        }

        // For an audio guide, the active resource type must have its content: a chosen file for 0,
        // a recorded clip for 1, or non-empty TTS text for 2. The failure dialog title says create
        // or edit according to editingPin.
        if (pinType == PoiType.AUDIO_GUIDE && resourceIndex > -1) {
            String msg = null;
            if (resourceIndex == 0 && guideAudio == null) {
                msg = getString(R.string.point_audio_guide_warning_message1);
            } else if (resourceIndex == 1 && voiceMedia == null) {
                msg = getString(R.string.point_audio_guide_warning_message2);
            } else if (resourceIndex == 2 && (ttsText == null || ttsText.isEmpty())) {
                msg = getString(R.string.point_audio_guide_warning_message3);
            }

            if (msg != null) {
                if (editingPin == null) {
                    AlertDialogs.showTextDialog(requireContext(),
                            getString(R.string.msg_create_group_pin_failed), msg);
                } else {
                    AlertDialogs.showTextDialog(requireContext(),
                            getString(R.string.msg_edit_group_pin_failed), msg);
                }
                return;
            }
        }

        // A null titleInput means the type has no title row, which is only SPEED_CAM, so the check
        // is skipped.
        if (titleInput != null && titleInput.text.length() == 0) {
            if (editingPin == null) {
                AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_create_group_pin_failed)
                        , getString(R.string.msg_create_group_pin_title_required));
            } else {
                AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed)
                        , getString(R.string.msg_create_group_pin_title_required));
            }
            return;
        }

        // A position must have been confirmed before anything is sent, because submitPin reads
        // cameraState.target.
        if (cameraState == null) {
            AlertDialogs.showTextDialog(requireContext(), (editingPin == null)
                    ? getString(R.string.msg_create_group_pin_failed)
                    : getString(R.string.msg_edit_group_pin_failed),
                    getString(R.string.point_pick_position_message));
            return;
        }

        // The progress dialog appears before the network check, so every branch after this point
        // must close it: the no-network branch here, and the failure and success branches of the
        // chain.
        showUploadProgress();

        ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionReceiver.ConnectionListener() {

            @Override
            public void onConnectionChecked(boolean hasInternet) {
                if (hasInternet) {
                    // Builds the upload list. Only files that exist only on the device are
                    // included, since clips that are already attached stay on the server. The
                    // voice clip or guide file is chosen by resource type in the same way as in
                    // validation, and TTS guides upload no audio.
                    ArrayList<PinMediaEntry> mediaList = new ArrayList<>();
                    if (pinType == PoiType.AUDIO_GUIDE) {
                        switch (resourceIndex) {
                            case 0:
                                if (guideAudio != null && guideAudio.isLocalOnly()) {
                                    mediaList.add(new PinMediaEntry(true, guideAudio));
                                }
                                break;

                            case 1:
                                if (voiceMedia != null && voiceMedia.isLocalOnly()) {
                                    mediaList.add(new PinMediaEntry(true, voiceMedia));
                                }
                                break;
                        }
                    } else {
                        if (voiceMedia != null && voiceMedia.isLocalOnly()) {
                            mediaList.add(new PinMediaEntry(true, voiceMedia));
                        }
                    }

                    // Newly picked videos and pictures from the fragment field, which this local
                    // list shadows, are always uploaded.
                    for (CachedFile media : CreatePinFragment.this.mediaList) {
                        if (media instanceof VideoItem) {
                            mediaList.add(new PinMediaEntry(true, media));

                        } else if (media instanceof Picture) {
                            mediaList.add(new PinMediaEntry(true, media));
                        }
                    }

                    // totalSize is the file count times 100, matching uploadFileAt's progress
                    // maths. An empty list makes uploadFileAt submit at once.
                    uploadFileAt(mediaList, 0, 0, mediaList.size() * 100);
                } else {
                    dismissProgress();
                    AlertDialogs.showTextDialog(requireContext(),
                            (editingPin == null) ? getString(R.string.msg_create_group_pin_failed) : getString(R.string.msg_edit_group_pin_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    /**
     * Receives gallery results for the request codes this fragment starts the gallery with: 1 for
     * videos, 2 for pictures, 3 for the guide audio file. Cancelled results are ignored. Files are
     * looked up asynchronously through FileProcessor.queryFiles before the form is rebuilt.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 1:
                // A new video selection replaces earlier unsent picks. Existing videos of that
                // kind are removed first, and z is stepped back after each removal so the element
                // that shifted into that slot is not skipped.
                for (int z = 0; z < mediaList.size(); z++) {
                    CachedFile item = mediaList.get(z);
                    if (item instanceof VideoItem) {
                        mediaList.remove(z);
                        z--;
                    }
                }
                ArrayList<File> mediaFiles = new ArrayList<>();
                for (String path : data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH")) {
                    mediaFiles.add(new File(path));
                }
                // Only returned items that really are videos are kept. On error the old picks are
                // already gone and the form is not rebuilt.
                FileProcessor.queryFiles(mediaFiles.toArray(new File[0]), new ListKeyCallback() {
                    @Override
                    public void onDataReady(ApiError error, ArrayList<CachedFile> files) {
                        if (error != null) return;
                        for (CachedFile file : files) {
                            if (file instanceof VideoItem) {
                                mediaList.add(file);
                            }
                        }
                        rebuildItems();
                    }
                });
                break;

            case 2:
                for (int z = 0; z < mediaList.size(); z++) {
                    CachedFile item = mediaList.get(z);
                    if (item instanceof Picture) {
                        mediaList.remove(z);
                        z--;
                    }
                }
                ArrayList<File> imageFiles = new ArrayList<>();
                for (String path : data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH")) {
                    imageFiles.add(new File(path));
                }
                FileProcessor.queryFiles(imageFiles.toArray(new File[0]), new ListKeyCallback() {
                    @Override
                    public void onDataReady(ApiError error, ArrayList<CachedFile> files) {
                        if (error != null) return;
                        for (CachedFile file : files) {
                            if (file instanceof Picture) {
                                mediaList.add(file);
                            }
                        }
                        rebuildItems();
                    }
                });
                break;

            // A single path is looked up. When it resolves to an AudioItem it becomes guideAudio,
            // and the remove row shows its name, or "unknown" if the local file is missing.
            case 3:
                File[] audios = new File[]{new File(data.getStringExtra("EXTRA_MEDIA_PATH"))};
                FileProcessor.queryFiles(audios, new ListKeyCallback() {

                    @Override
                    public void onDataReady(ApiError error, ArrayList<CachedFile> files) {
                        if (error != null) return;
                        CachedFile file = files.get(0);
                        if (file instanceof AudioItem) {
                            guideAudio = file;
                            removeFileItem.label = file.getLocalFile().exists() ? file.getFileName() : "unknown";
                        }

                        // Called even when the result was not an AudioItem. With guideAudio set,
                        // the choose row becomes the remove row.
                        refreshInfoItems(false);
                    }
                });
                break;
        }
    }

    /**
     * One back press (finish) undoes one layer, in this order: it hands back a pending result, closes the
     * emoji popup, stops recording or playback, then leaves search mode after moving the camera
     * back to the saved state. Only when none of these apply does it leave the fragment.
     */
    @Override
    public void finish() {
        // A pending result, set by finishWithPinResult, goes to the target fragment, and
        // navigation pops back to it. Without a target this step is skipped and the back-press
        // steps below run.
        if (resultIntent != null) {
            BaseFragment target = (BaseFragment) getTargetFragment();
            if (target != null) {
                target.dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
                popTo(target.getClass());
                return;
            }
        }

        // Each of the following steps returns after doing its one thing, so a single back press
        // never does two of them.
        if (emojiPopup.isShowing()) {
            emojiPopup.dismiss();
            return;
        }

        if (stopVoicePlayback()) {
            return;
        }

        // Leaving search mode moves the camera back to the last confirmed position, dropping any
        // unconfirmed drag.
        if (isSearchMode()) {
            if (mapController != null) {
                mapController.updateCamera(CameraUpdateFactory2.cameraPosition(cameraState));
            }
            setSearchMode(false);
            return;
        }

        super.finish();
    }

    /**
     * Runs after an open method has set the fields. loadPinFields must run before VoiceRow is
     * created, because it may set voiceMedia for voice-based audio guides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scaler uses a 1080 by 1920 reference size. The same instance scales the root view,
        // the location marker icon and the adapter's rows.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        // The adapter gets the itemList reference and the itemListener. All form edits come back
        // through that listener.
        adapter = new CreatePinAdapter(requireContext(), this.itemList, scaler, itemListener);

        loadPinFields();
        voiceItem = new VoiceRow(voiceMedia);
    }

    /**
     * Creates the view each time it is shown. Steps that depend on fields, such as the type views
     * and the form rows, run at the end, after every view reference has been found.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Group and edited pin are refreshed before the form is drawn. Any edited values come from
        // fields set earlier in onCreate.
        group.refresh();
        if (editingPin != null) {
            editingPin.refresh();
        }

        View rootView;
        // Forces portrait orientation, and only requests it when the activity is not already in
        // portrait.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The speech callback is registered here and cleared in onDestroyView, so TTS progress
        // only reaches a live view.
        speechManager.setCallback(progressListener);

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setAllowIndicatorShown(false);
        actionBar.show();

        rootView = inflater.inflate(R.layout.fragment_create_pin, container, false);
        scaler.scaleTree(rootView);

        mapView = (FNMapView) rootView.findViewById(R.id.map);

        emojiInput = (EditText) rootView.findViewById(R.id.et_pin_emoji);
        messageText = (TextView) rootView.findViewById(R.id.txt_pin_msg);
        hereText = (TextView) rootView.findViewById(R.id.txt_pin_here);
        speedLimitText = (TextView) rootView.findViewById(R.id.txt_speed_limit);

        emojiDefaultImage = (ImageView) rootView.findViewById(R.id.img_pin_emoji_default);
        infoList = (RecyclerView) rootView.findViewById(R.id.rv_info);
        speedPinLayout = (RelativeLayout) rootView.findViewById(R.id.rl_speed_pin);
        pinMainView = rootView.findViewById(R.id.view_pin_main);

        locationSearchView = (GroupLocationSearchView) rootView.findViewById(R.id.searchview_search_location);
        searchLocButton = rootView.findViewById(R.id.view_search_loc);
        positionButton = rootView.findViewById(R.id.view_position);

        locationSearchView.setListener(searchListener);

        updateTypeViews(pinType);

        emojiPopup = new EmojiconsPopup(rootView, requireContext(), true);
        mapView.onCreate(savedState);
        // When the map is ready, it is stored for the other methods, which check it for null
        // first. Then the overlay is drawn, the camera is set, and the location marker is added.
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider map) {
                mapController = map;
                drawRangeOverlay();
                configureMap(map);
                addCurrentLocationMarker();
            }
        });

        // Three columns: form rows fill the full width and media tiles take one column each,
        // placing three media tiles side by side.
        GridLayoutManager lm = new GridLayoutManager(requireContext(), 3);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                FormItem.ItemType type = itemList.get(position).type;
                boolean isFullSpan = (type == FormItem.ItemType.TYPE_TITLE
                        || type == FormItem.ItemType.TYPE_INPUT
                        || type == FormItem.ItemType.TYPE_CLICKED_INPUT
                        || type == FormItem.ItemType.TYPE_DROPDOWN
                        || type == FormItem.ItemType.TYPE_VOICE
                        || type == FormItem.ItemType.TYPE_DATE);

                return isFullSpan ? 3 : 1;
            }
        });

        infoList.setLayoutManager(lm);
        infoList.setAdapter(adapter);
        infoList.addOnScrollListener(scrollListener);

        ((ViewGroup) emojiInput.getParent()).setFocusableInTouchMode(true);
        // TYPE_NULL stops the soft keyboard. Focus on the field opens the emoji popup, but only
        // for NORMAL pins. Making the parent focusable lets focus leave the field, which closes
        // the popup.
        emojiInput.setInputType(InputType.TYPE_NULL);
        emojiInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused && pinType == PoiType.NORMAL) {
                    emojiPopup.showAtBottom();
                } else {
                    emojiPopup.dismiss();
                }
            }
        });

        hereText.setOnClickListener(clickListener);
        positionButton.setOnClickListener(clickListener);
        searchLocButton.setOnClickListener(clickListener);

        // The popup is full width and 800 high. Picking an emoji stores and shows it, and
        // backspace clears the choice and brings back the default icon.
        emojiPopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, 800);
        emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emoji) {
                selectedEmoji = emoji.getEmoji();
                emojiInput.setText(selectedEmoji);
                emojiDefaultImage.setVisibility(View.GONE);
            }
        });
        emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View view) {
                selectedEmoji = null;
                emojiInput.setText("");
                emojiDefaultImage.setVisibility(View.VISIBLE);
            }
        });

        // Starts in form mode. The order matters: setSearchMode updates the action bar, which
        // needs voiceItem from onCreate, then refreshInputs and rebuildItems fill the views.
        setSearchMode(false);
        refreshInputs();
        rebuildItems();
        return rootView;
    }

    /**
     * Undoes onCreateView: forwards destroy to the map, removes the scroll listener, drops the
     * speech callback and pauses any speech still running.
     */
    @Override
    public void onDestroyView() {
        adapter.setSpinnerTouched(false);
        mapView.onDestroy();
        infoList.removeOnScrollListener(scrollListener);
        speechManager.setCallback(null);
        if (speechManager.isSpeaking()) {
            speechManager.pause();
        }

        super.onDestroyView();
    }

    /**
     * Backgrounding stops recording and playback, so no audio keeps running while the fragment is
     * hidden.
     */
    @Override
    public void onPause() {
        stopVoicePlayback();
        mapView.onPause();
        super.onPause();
    }

    /**
     * Checks the permissions again instead of reading the request result. If either is still
     * missing, a dialog that cannot be cancelled offers the app's system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (getMissingPermissions(requireContext()).length != 0) {
            FNAlertDialog dialog = new FNAlertDialog(requireContext());
            dialog.setTitleText(getString(R.string.dialog_title_permission_denied));
            dialog.setContentText(getString(R.string.dialog_msg_permission_denied));
            dialog.setCancelable(false);
            dialog.setConfirmText(getString(R.string.confirm_confirm));
            dialog.setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(FNAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", requireContext().getPackageName(), null));
                    requireActivity().startActivity(intent);
                }
            });
            dialog.setCancelText(getString(R.string.confirm_cancel));
            dialog.show();
        }
    }

    /**
     * Forwards resume to the map view, as the other lifecycle methods forward create, pause and
     * destroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * One step of the upload chain. isRemote true means a local file that uploadFileAt compresses
     * and uploadMediaAt attaches. false means an existing attachment that uploadMediaAt deletes.
     */
    private class PinMediaEntry {

        final boolean isRemote;
        final CachedFile media;
        /**
         * Filled by uploadFileAt with the name returned from compression. It stays null for delete
         * entries.
         */
        String remoteUrl;

        PinMediaEntry(boolean isRemote, CachedFile media) {
            this.isRemote = isRemote;
            this.media = media;
        }
    }

    /**
     * Handles the three map-picking controls shown only in search mode.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tracker.start();
            switch (v.getId()) {
                case R.id.txt_pin_here:
                    // Tapping the here text is the only place a dragged map position becomes the
                    // confirmed cameraState. Form mode comes back with it.
                    cameraState = mapController.getCameraPosition();
                    setSearchMode(false);
                    break;

                case R.id.view_search_loc:
                    getActionBar().setCoverMode(false);
                    getActionBar().hideHint();
                    locationSearchView.setVisibility(View.VISIBLE);
                    break;

                case R.id.view_position:
                    // Recentres on the GPS fix at zoom 17 and also makes it the confirmed
                    // position. It stays in search mode, and does nothing without a fix or before
                    // the map is ready.
                    Location location = locationManager.getLastLocation();
                    if (location != null) {
                        CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
                        builder.setTarget(new LatLng2(location.getLatitude(), location.getLongitude()));
                        builder.setZoom(17.0f);

                        cameraState = builder.build();
                        mapController.updateCamera(CameraUpdateFactory2.cameraPosition(cameraState));
                    }
                    break;
            }
        }

    };

    /**
     * Recorder events. The muted flag means a recording is running, and the visible flag tells
     * onStopped whether the user pressed done.
     */
    private AudioPlayerListener recordCallback = new AudioPlayerListener() {

        // During recording, start and end both hold the elapsed duration, so the voice row shows
        // the running length.
        @Override
        public void onPositionChanged(int duration) {
            Tracker.start();
            voiceItem.start = duration;
            voiceItem.end = duration;

            refreshInputs();
        }

        // Recording has started: onStarted sets muted and visible and clears the loading dialog
        // shown by onVoicePlay.
        @Override
        public void onStarted(AudioPlayer player) {
            Tracker.start();
            voiceItem.muted = true;
            voiceItem.visible = true;

            refreshInputs();
            dismissLoadingDialog();
        }

        // A finished recording is moved into the voice cache folder as tempAudio.wav, replacing
        // any earlier one. If making the folder, deleting the old file or renaming fails, the
        // original file is kept. queryFiles then turns it into voiceMedia for the voice row.
        @Override
        public void onFinished(AudioPlayer player, String filename) {
            Tracker.start();
            File file = new File(filename);
            File newFile = new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav");
            // The folder is created if missing and the old temp file is deleted before renaming,
            // because the rename would not replace an existing file.
            if ((newFile.getParentFile().exists() || newFile.getParentFile().mkdirs())
                    && (!newFile.exists() || newFile.delete())) {

                if (file.renameTo(newFile)) {
                    file = newFile;
                }
            }

            voiceItem.muted = false;
            voiceItem.end = 0;

            File[] files = new File[]{file};
            FileProcessor.queryFiles(files, new ListKeyCallback() {

                @Override
                public void onDataReady(ApiError error, ArrayList<CachedFile> itemList) {
                    if (error != null) return;
                    CachedFile file = itemList.get(0);
                    voiceMedia = file;
                    voiceItem.media = voiceMedia;

                    refreshInputs();
                    dismissLoadingDialog();
                }
            });
        }

        // A cancelled recording keeps no file and only resets the row state.
        @Override
        public void onCancelled(AudioPlayer player) {
            Tracker.start();
            voiceItem.muted = false;
            voiceItem.end = 0;

            refreshInputs();
            dismissLoadingDialog();
        }

        // The stop path depends on the visible flag. onVoiceDone sets it to false before stopping,
        // so the file is kept like in onFinished. A stop from stopVoicePlayback, on back press,
        // pause or confirm, leaves it true and the recording is thrown away with start reset to 0.
        @Override
        public void onStopped(AudioPlayer player, String filename) {
            Tracker.start();
            File file;

            // The combined condition moves the file into the temp name only when every step works.
            // Otherwise the original path is queried.
            if (!voiceItem.visible) {
                file = new File(filename);
                File newFile = new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav");
                if ((newFile.getParentFile().exists() || newFile.getParentFile().mkdirs())
                        && (!newFile.exists() || newFile.delete()) && file.renameTo(newFile)) {
                    file = newFile;
                }
            } else {
                voiceItem.start = 0;
                file = null;
            }

            voiceItem.muted = false;
            voiceItem.end = 0;

            if (file != null) {
                FileProcessor.queryFiles(new File[]{file}, new ListKeyCallback() {

                    @Override
                    public void onDataReady(ApiError error, ArrayList<CachedFile> itemList) {
                        if (error != null) return;
                        CachedFile file = itemList.get(0);
                        voiceMedia = file;
                        voiceItem.media = voiceMedia;

                        refreshInputs();
                        dismissLoadingDialog();
                    }
                });
            } else {
                refreshInputs();
                dismissLoadingDialog();
            }
        }

    };

    /**
     * Playback events for the voice clip. looping means playback is running, which the action bar,
     * finish() and onVoicePlay all check. end tracks progress and is reset to 0 when playback
     * ends, stops or fails.
     */
    private AudioCallback audioCallback = new AudioCallback() {

        // end is the playback position shown by the voice row. Each tick calls refreshInputs to
        // redraw.
        @Override
        public void onProgress(int duration) {
            Tracker.start();
            voiceItem.end = duration;

            refreshInputs();
        }

        // Playback has started, so the action bar hides the confirm action until it stops.
        @Override
        public void onStart(AudioPlayer player) {
            Tracker.start();
            voiceItem.looping = true;

            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onStop(AudioPlayer player) {
            Tracker.start();
            voiceItem.looping = false;
            voiceItem.end = 0;

            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onComplete(AudioPlayer player) {
            Tracker.start();
            voiceItem.looping = false;
            voiceItem.end = 0;

            refreshInputs();
            dismissLoadingDialog();
        }

        @Override
        public void onError(AudioPlayer player) {
            Tracker.start();
            voiceItem.looping = false;
            voiceItem.end = 0;

            refreshInputs();
            dismissLoadingDialog();
        }

    };

    /**
     * Receives every user action from the form rows and writes it into the fragment's fields. Most
     * branches then call one of the refresh methods.
     */
    private CreatePinAdapter.CreatePinListener itemListener = new CreatePinAdapter.CreatePinListener() {

        // Opens the gallery for pictures (request 2), with this screen's unsent picks preselected.
        // Channels allow 9999 picks. Otherwise the 20-item cap counts kept attachments, for
        // example 5 kept items allow 15 new picks.
        @Override
        public void onAddImage() {
            Tracker.start();
            ArrayList<String> list = new ArrayList<>();
            for (CachedFile m : mediaList) {
                if (m instanceof Picture) {
                    list.add(m.getLocalFile().getAbsolutePath());
                }
            }

            int maxSelectionCount = (group.getType() == Visibility.CHANNEL)
                    ? 9999 : 20 - selectedMedia.size();

            GalleryFragment.startWithSelection(CreatePinFragment.this, 2, 82,
                    GalleryFragment.LayoutType.GRID, maxSelectionCount, list.toArray(new String[0]));
        }

        // Removing the clip from selectedMedia makes submitPin delete it from an edited pin. For a
        // new clip it just drops the file.
        @Override
        public void onVoiceDelete() {
            if (voiceMedia != null) {
                selectedMedia.remove(voiceMedia);
                voiceMedia = null;
                voiceItem.media = voiceMedia;
            }

            voiceItem.start = 0;
            refreshInputs();
        }

        // Marks the stop as user-confirmed before stopping, so onStopped keeps the recording. The
        // loading dialog is closed by that callback.
        @Override
        public void onVoiceDone() {
            showLoadingDialog();

            voiceItem.visible = false;
            voicePlayer.stopRecording();
        }

        // Opens the gallery for videos (request 1), with selection limited to one and the current
        // unsent video preselected.
        @Override
        public void onAddVideo() {
            Tracker.start();
            ArrayList<String> list = new ArrayList<>();
            for (CachedFile m : mediaList) {
                if (m instanceof VideoItem) {
                    list.add(m.getLocalFile().getAbsolutePath());
                }
            }

            GalleryFragment.startWithSelection(CreatePinFragment.this, 1, 84,
                    GalleryFragment.LayoutType.GRID, 1, list.toArray(new String[0]));
        }

        @Override
        public void onAddAudio() {
            Tracker.start();
        }

        @Override
        public void onMediaClick(CachedFile media) {
            Tracker.start();
        }

        // Removes the file from both lists, since a tile may come from either, then rebuilds the
        // tiles.
        @Override
        public void onMediaDelete(CachedFile media) {
            Tracker.start();
            mediaList.remove(media);
            selectedMedia.remove(media);

            rebuildItems();
        }

        // Routes typed text to the field behind the edited input, matched by comparing the
        // InputParams objects. An empty description is stored as null.
        @Override
        public void onInputChanged(InputParams inputParams, String text) {
            if (inputParams.equals(titleInput)) {
                title = text;
            } else if (inputParams.equals(descriptionInput)) {
                description = (text != null && text.isEmpty()) ? null : text;
            } else if (inputParams.equals(ttsTextInput)) {
                ttsText = text;
            }
        }

        // The TTS input's done action works as a play and pause toggle. If speech is running, it
        // pauses and clears the playing mark on that row. Otherwise it speaks the text split into
        // sentences, and progressListener sets the mark when speech starts.
        @Override
        public void onInputDone(InputParams inputParams, String text) {
            Tracker.start();
            if (speechManager.isSpeaking()) {
                speechManager.pause();
                int index = -1;
                for (int i = 0; i < itemList.size(); i++) {
                    FormItem item = itemList.get(i);
                    if (item.data.equals(ttsTextInput)) {
                        ttsTextInput.ttsPlaying = false;
                        index = i;
                        break;
                    }
                }

                if (index > -1) {
                    adapter.notifyItemChanged(index);
                }
            } else {
                speechManager.speakAll(SpeechManager.Mode.NORMAL, SpeechManager.splitSentences(getContext(), text), 0);
            }

        }

        // Date index 0 sets the start and 1 sets the end, only for the check-in date row.
        // submitPin reads these fields, and validateAndSubmit compares the row's own dates.
        @Override
        public void onDateSet(DateRow dateRow, int index, Date date) {
            if (dateRow.equals(dateRangeItem)) {
                if (index == 0) {
                    startDate = date;
                } else if (index == 1) {
                    endDate = date;
                }
            }
        }

        // Spinner choices update the matching index. A range change redraws the overlay, a
        // resource change swaps the audio rows, and a speed-limit change also resets the range and
        // redraws the pin badge.
        @Override
        public void onDropdownSelected(DropdownRow item, int position) {

            if (item.equals(mainSpinner)) {
                mainIndex = position;
                drawRangeOverlay();
            } else if (item.equals(resourceSpinner)) {
                resourceIndex = position;
                refreshInfoItems(false);
            } else if (item.equals(typeSpinner)) {
                typeIndex = position;
            } else if (item.equals(speedLimitSpinner)) {
                speedLimitIndex = position;
                updateSpeedCamCategory();
                updateTypeViews(PoiType.SPEED_CAM);
            } else if (item.equals(altitudeSpinner)) {
                altitudeIndex = position;
            }
        }

        // The icon on the file row either opens the single-file gallery (request 3) or clears the
        // chosen guide file. Clearing it also removes the file from selectedMedia, so an edited
        // pin loses it on submit.
        @Override
        public void onClickedInputIconClick(ClickedInputRow item) {
            if (item.equals(chooseFileItem)) {
                GalleryFragment.start(CreatePinFragment.this,
                        3, 8, GalleryFragment.LayoutType.LINEAR);
            } else if (item.equals(removeFileItem)) {
                selectedMedia.remove(guideAudio);
                guideAudio = null;
                refreshInfoItems(false);
            }
        }

        // Tapping the direction row opens DetectorFragment with the confirmed camera, the chosen
        // speed limit and the current direction as an integer, or null when unset. Tapping either
        // file row opens the audio gallery.
        @Override
        public void onClickedInputClick(ClickedInputRow item) {
            if (item.equals(speedDirectionItem)) {
                DetectorFragment.show(false, cameraState, SpeedCamPoint.SPEED_LIMIT_VALUES[speedLimitIndex],
                        speedCamDirection.equals("none") ? null : Integer.valueOf(speedCamDirection));
            } else if (item.equals(chooseFileItem) || item.equals(removeFileItem)) {
                GalleryFragment.start(CreatePinFragment.this,
                        3, 8, GalleryFragment.LayoutType.LINEAR);
            }
        }

        // Called before voice actions. If a permission is missing it requests them with code 0 and
        // returns false, so no recording starts until onRequestPermissionsResult has run and the
        // user tries again.
        @Override
        public boolean canPlayVoice() {
            String[] missingPermissions = getMissingPermissions(requireContext());
            if (missingPermissions.length > 0) {
                ActivityCompat.requestPermissions(requireActivity(), missingPermissions, 0);
                return false;
            }
            return true;
        }

        // A single play button with four outcomes. With no clip it starts or stops recording. With
        // a clip it starts or stops playback, from the local file when it exists and otherwise
        // from its remote URL. The loading dialog shown first is closed by the recorder or player
        // callback.
        @Override
        public void onVoicePlay() {
            showLoadingDialog();

            // New recordings go to voice_record.m4a in the cache. onFinished or onStopped then
            // moves the result to the voice folder.
            if (voiceMedia == null) {
                if (voiceItem.muted) {
                    voicePlayer.stopRecording();
                } else {
                    File file = new File(MyApplication.cacheDirPath, "voice_record.m4a");
                    voicePlayer.record(file.getAbsolutePath(), recordCallback);
                }
            } else {
                if (voiceItem.looping) {
                    voicePlayer.stop();
                } else {
                    if (voiceMedia.getLocalFile().exists()) {
                        voicePlayer.play(voiceMedia.getLocalFile().getAbsolutePath(), audioCallback);
                    } else {
                        voicePlayer.play(voiceMedia.getRemoteUrl(), audioCallback);
                    }
                }
            }
        }

    };


    /**
     * Whenever the user starts dragging the list, this clears the adapter's spinner-touched flag.
     * onDestroyView clears the same flag.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                adapter.setSpinnerTouched(false);
            }
        }

    };

    /**
     * Keeps the TTS row's playing mark in step with the speech engine. onStart and onComplete look
     * up the row holding ttsTextInput, set the mark, and refresh only that row. Nothing happens
     * when no such row is in the list.
     */
    private SpeechManager.SpeechCallback progressListener = new SpeechManager.SpeechCallback() {

        @Override
        public void onStart(int code) {
            Tracker.start();
            int index = -1;
            for (int i = 0; i < itemList.size(); i++) {
                FormItem item = itemList.get(i);
                if (item.data.equals(ttsTextInput)) {
                    ttsTextInput.ttsPlaying = true;
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                adapter.notifyItemChanged(index);
            }
        }

        @Override
        public void onComplete(int code) {
            Tracker.start();
            int index = -1;
            for (int i = 0; i < itemList.size(); i++) {
                FormItem item = itemList.get(i);
                if (item.data.equals(ttsTextInput)) {
                    ttsTextInput.ttsPlaying = false;
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                adapter.notifyItemChanged(index);
            }
        }

        // Progress and error events are not used.
        @Override
        public void onProgress(int code) {

        }

        @Override
        public void onError(int code) {

        }

    };

    /**
     * Receives a place picked in the location search and moves the map there at zoom 17.
     * cameraState is not changed: the user still confirms with the here text.
     */
    private GroupLocationSearchView.SearchListener searchListener = new GroupLocationSearchView.SearchListener() {

        @Override
        public void onLocationSelected(String name, LatLng2 latlng) {
            Tracker.start();
            if (!isAdded()) return;

            // Results that arrive after the fragment is detached, or before the map is ready, are
            // ignored.
            if (mapController != null) {
                CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
                builder.setTarget(latlng);
                builder.setZoom(17.0f);
                CameraState state = builder.build();

                mapController.updateCamera(CameraUpdateFactory2.cameraPosition(state));
            }
        }

        @Override
        public void onDismiss() {
        }

    };
}
