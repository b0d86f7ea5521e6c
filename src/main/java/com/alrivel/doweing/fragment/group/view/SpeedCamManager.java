/*
 * Keeps the alert logic and map drawing for speed-camera and check-in points near the user's
 * current GPS fix. Static checks combine four things to decide whether to alert: the distance from
 * GpsManager's last location, each point's range, a check-in's start and end time, and its
 * check-in comments. refreshMap redraws the map with a single marker for the current point. A
 * lazily created single instance owns a SoundPool with three preloaded alert sounds and a list of
 * concealed point ids that it mirrors to preferences. Error reports go through a confirmation
 * dialog and are posted as point comments, with the result passed to an optional callback.
 */
package com.alrivel.doweing.fragment.group.view;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.media.SoundPool;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SpeedCamManager {
    /**
     * Tag passed with refreshMap's timing event.
     */
    private static final String TAG = "f";

    /**
     * Held statically so showErrorReportDialog can refuse to open a second report dialog while
     * this one is still showing. It keeps the last dialog after dismissal and is replaced on the
     * next call.
     */
    private static Dialog reportDialog;

    /**
     * Maps a sound name to the id SoundPool.load returned for it. The constructor fills it with
     * three entries, and getSoundIds hands it out for callers to play through getSoundPool.
     */
    private HashMap<String, Integer> soundIds = new HashMap<>();

    /**
     * Ids of concealed points. conceal and clearConcealed mirror them to the
     * conceal_check_in_pin_id preference, and the constructor reloads them only while
     * conceal_check_in_date is non-zero.
     */
    private ArrayList<Long> checkedInPinIds = new ArrayList<>();
    private SoundPool soundPool;

    /**
     * Returns the cached speed for the pin. It gives -1 when the pin has no entry or the speed is
     * negative, so callers can test for -1 as "unknown".
     */
    public static float speedFromCache(HashMap<Long, GeoLocation> cache, long pinId) {
        GeoLocation geoLocation = cache.get(pinId);

        float speed;

        if (geoLocation != null) {
            speed = geoLocation.getSpeed();

            if (speed < 0) {
                speed = -1;
            }
        } else {
            speed = -1;
        }

        return speed;
    }

    /**
     * Turns the stored string ids back into longs. A null set yields an empty list, and an entry
     * that fails to parse is logged and skipped, so {"12", "x"} gives [12].
     */
    private ArrayList<Long> parseIds(Set<String> prefPinIds) {
        ArrayList<Long> pinIds = new ArrayList<>();

        if (prefPinIds == null) {
            return pinIds;
        }

        for (String id : prefPinIds) {
            try {
                pinIds.add(Long.parseLong(id));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return pinIds;
    }

    /**
     * An empty list gives null rather than an empty set; otherwise each id becomes its decimal
     * string and duplicates collapse in the HashSet.
     */
    private Set<String> toIdSet(ArrayList<Long> checkedInPinIds) {
        if (checkedInPinIds.size() == 0) {
            return null;
        }

        Set<String> ids = new HashSet<>();

        for (Long u : checkedInPinIds) {
            ids.add(String.valueOf(u));
        }

        return ids;
    }

    /**
     * Creates the single instance on the first call while holding the class lock, so the sound
     * loading and preference restore in the constructor run once.
     */
    public static SpeedCamManager getInstance() {
        synchronized (SpeedCamManager.class) {
            if (instance == null) {
                instance = new SpeedCamManager();
            }
        }

        return instance;
    }

    /**
     * Resetting the date to 0 as well as the ids matters. The constructor restores ids only when
     * the date is non-zero, and conceal stamps a new date only when it is 0.
     */
    public void clearConcealed() {
        checkedInPinIds.clear();

        PreferenceStore.setLongPref("conceal_check_in_date", 0L);
        PreferenceStore.setStringSetPref("conceal_check_in_pin_id", null);
    }

    /**
     * Range check against GpsManager's last fix. It is false when the pin is null, when the
     * distance is -1 (no fix or no pin position), or when the pin is neither a SpeedCamPoint nor a
     * CheckInPoint. A distance of 80 against a range of 100 gives true, and exactly 100 still
     * counts as in range.
     */
    public static boolean isInRange(PointModel pin) {
        Tracker.start();

        float distanceToPin = distanceToPin(pin);

        if (pin != null && distanceToPin >= 0) {
            if (pin instanceof SpeedCamPoint) {
                return distanceToPin <= ((SpeedCamPoint) pin).getRange();
            } else if (pin instanceof CheckInPoint) {
                return distanceToPin <= ((CheckInPoint) pin).getRange();
            }
        }

        return false;
    }

    /**
     * A speed camera alerts whenever it is in range. A check-in point must also be within its
     * start and end time and have no check-in comment whose user id equals pinId. Any other point
     * type never alerts.
     */
    public static boolean shouldAlert(PointModel pin, long pinId) {
        Tracker.start();

        if (pin == null) {
            return false;
        }

        boolean shouldAlert = false;

        if (pin.getType() == PoiType.SPEED_CAM) {
            shouldAlert = isInRange(pin);
        } else if (pin.getType() == PoiType.CHECK_IN) {
            if (isInRange(pin) && isWithinValidPeriod(pin) && !hasPinWithId(pin, pinId)) {
                shouldAlert = true;
            }
        }

        return shouldAlert;
    }

    /**
     * Scans only CheckInComment entries and stops at the first whose user id equals pinId; other
     * comment kinds never match.
     */
    public static boolean hasPinWithId(PointModel pin, long pinId) {
        boolean isFoundUserItem = false;

        for (CommentItem commentItem : pin.getComments()) {
            if (commentItem instanceof CheckInComment) {
                long userId = commentItem.getUserId();

                if (pinId == userId) {
                    isFoundUserItem = true;
                    break;
                }
            }
        }

        return isFoundUserItem;
    }

    /**
     * Only a CheckInPoint can be within its period; other types and null give false.
     */
    public static boolean isWithinValidPeriod(PointModel pin) {
        Tracker.start();

        if (pin == null) {
            return false;
        }

        if (pin instanceof CheckInPoint) {
            CheckInPoint res = (CheckInPoint) pin;

            long currentTime = System.currentTimeMillis();
            Date sdt = null, edt = null;

            // An empty start or end string is not parsed and leaves that side open; a string the
            // parser turns into null is treated the same way.
            if (res.getStartTime().length() > 0) {
                sdt = TimeFormatter.parseUtc(res.getStartTime(), "yyyy-MM-dd HH:mm:ss");
            }

            if (res.getEndTime().length() > 0) {
                edt = TimeFormatter.parseUtc(res.getEndTime(), "yyyy-MM-dd HH:mm:ss");
            }

            boolean withinValidPeriod;

            // Both bounds are inclusive. With a start of 10:00 and no end, the point is valid from
            // 10:00 on. With 10:00 to 12:00, the instant 12:00 itself still counts.
            if ((sdt == null && edt == null) ||
                    ((sdt == null || sdt.getTime() <= currentTime) &&
                            (edt == null || edt.getTime() >= currentTime))) {
                withinValidPeriod = true;
            } else {
                withinValidPeriod = false;
            }

            return withinValidPeriod;
        }

        return false;
    }

    /**
     * Returns {checked-in users, everyone else}. A user id counts once when that user appears in
     * userLocations and has any CheckInComment on the pin. The second entry is the size of
     * userLocations minus that count, so 5 locations with 2 checked-in users give {2, 3}. Null or
     * empty input, or a null pin, gives {0, 0}.
     */
    public static int[] countMatchingPins(Collection<UserLocation> userLocations, PointModel pin) {
        if (userLocations == null || userLocations.size() == 0 || pin == null) {
            return new int[2];
        }

        // A set, so a user with several check-in comments is counted once.
        Set<Long> matchingUserLocationIds = new HashSet<>();

        for (CommentItem commentItem : pin.getComments()) {
            for (UserLocation userLocation : userLocations) {
                if (commentItem.getUserId() == userLocation.getUserId()) {
                    if (commentItem instanceof CheckInComment) {
                        matchingUserLocationIds.add(userLocation.getUserId());
                    }
                }
            }
        }

        return new int[]{
                matchingUserLocationIds.size(), userLocations.size() - matchingUserLocationIds.size()
        };
    }

    /**
     * Picks at most 3 user locations whose users have check-in comments on the pin, taking the
     * newest comment first. Null or empty input gives an empty list.
     */
    public static ArrayList<UserLocation> selectTopPins(Collection<UserLocation> userLocations, PointModel pin) {
        ArrayList<UserLocation> selectedUserLocations = new ArrayList<>();

        if (userLocations == null || userLocations.size() == 0 || pin == null) {
            return selectedUserLocations;
        }

        ArrayList<CommentItem> sortedCommentItems = pin.getComments();

        // Sorts by created time descending so the most recent check-ins pick their users first.
        // Collections.sort reorders the list object that getComments returned.
        Collections.sort(sortedCommentItems, new Comparator<CommentItem>() {
            @Override
            public int compare(CommentItem o1, CommentItem o2) {
                return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
            }
        });

        for (CommentItem commentItem : sortedCommentItems) {
            if (!(commentItem instanceof CheckInComment)) {
                continue;
            }

            for (UserLocation userLocation : userLocations) {
                if (commentItem.getUserId() == userLocation.getUserId()) {
                    // A location already picked is not added again, so a user with several
                    // check-ins takes one slot. The method returns as soon as the third location
                    // is added.
                    if (!selectedUserLocations.contains(userLocation)) {
                        selectedUserLocations.add(userLocation);

                        if (selectedUserLocations.size() == 3) {
                            return selectedUserLocations;
                        }
                    }
                }
            }
        }

        return selectedUserLocations;
    }

    /**
     * Loads the three alert sounds with priority 1 into a pool of up to 10 streams. SoundPool.load
     * returns the id right away and loads the sample in the background.
     */
    private SpeedCamManager() {
        soundPool = new SoundPool.Builder().setMaxStreams(10).build();

        soundIds.put("speed_cam_passing", soundPool.load(MyApplication.getAppContext(), R.raw.speed_cam_passing, 1));
        soundIds.put("speed_cam_remind", soundPool.load(MyApplication.getAppContext(), R.raw.speed_cam_remind, 1));
        soundIds.put("speeding", soundPool.load(MyApplication.getAppContext(), R.raw.speeding, 1));

        // Concealed ids survive a restart only while the conceal date preference is non-zero;
        // otherwise the list starts empty.
        long currentCheckInTime = PreferenceStore.getLongPref("conceal_check_in_date", 0L);

        if (currentCheckInTime != 0) {
            Set<String> prefPinId = PreferenceStore.getStringSetPref("conceal_check_in_pin_id", (Set)null);

            checkedInPinIds = parseIds(prefPinId);
        }
    }

    /**
     * Returns the straight-line distance in metres from GpsManager's last location to the pin via
     * Location.distanceBetween. It returns -1 when the pin, its position or the last fix is
     * missing, and callers treat any negative value as unknown.
     */
    public static float distanceToPin(PointModel pin) {
        if (pin == null) {
            return -1;
        }

        LatLng2 latLng = pin.getLatLng();
        Location loc = GpsManager.getInstance().getLastLocation();

        float dist = -1;
        float[] dz = new float[1];

        if (latLng != null && loc != null) {
            Location.distanceBetween(latLng.latitude, latLng.longitude,
                    loc.getLatitude(), loc.getLongitude(), dz);

            dist = dz[0];
        }

        return dist;
    }

    private static SpeedCamManager instance;

    /**
     * Centres the camera on the check-in point at zoom 16, north up and flat, then replaces every
     * map marker with one oval showing the point's emoji.
     */
    private static void drawCheckInPin(Context context, MapProvider mapProvider, PointModel res) {
        Tracker.start();
        LatLng2 latLng = res.getLatLng();

        if (latLng == null) {
            return;
        }

        int oval_width = 130, oval_height = 130;

        ResponsiveScaler scaler = new ResponsiveScaler(context, 1080, 1920, 0);

        FrameLayout markerView = new FrameLayout(context);

        CameraState.CameraPositionBuilder positionBuilder = new CameraState.CameraPositionBuilder();

        positionBuilder.setBearing(0);
        positionBuilder.setTarget(latLng);
        positionBuilder.setZoom(16);
        positionBuilder.setTilt(0);

        mapProvider.updateCamera(CameraUpdateFactory2.cameraPosition(positionBuilder.build()));

        TextView markerBackground = new TextView(context);

        markerBackground.setLayoutParams(new ViewGroup.LayoutParams(oval_width, oval_height));
        markerBackground.setGravity(Gravity.CENTER);
        markerBackground.setText(res.getEmoji());
        markerBackground.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dw_title2));
        markerBackground.setBackgroundResource(R.drawable.oval_normal);

        markerView.addView(markerBackground);

        scaler.scaleTree(markerView);

        // Clearing before adding leaves this marker as the only one on the map.
        mapProvider.clear();

        MarkerConfig mk = new MarkerConfig();

        mk.setIcon(BitmapDescriptorFactory2.fromView(markerView));
        // Anchor 0.5, 1 puts the bottom centre of the icon on the point.
        mk.setAnchor(0.5f, 1f);
        mk.setPosition(latLng);

        mapProvider.addMarker(mk);

        // The my-location layer is switched off only when the bearing is locked.
        if (mapProvider.isBearingLocked()) {
            mapProvider.setMyLocationEnabled(false);
        }
    }

    /**
     * Draws the speed-limit marker at the camera position but centres the view on the user's last
     * fix, keeping the current bearing at tilt 65. The view zooms out as the camera gets farther
     * away. Nothing is drawn without a fix, a pin position or a non-negative distance.
     */
    private static void drawSpeedCamPin(Context context, MapProvider mapProvider, PointModel res, float distance) {
        Tracker.start();
        Location loc = GpsManager.getInstance().getLastLocation();

        if (loc == null || res == null) {
            return;
        }

        LatLng2 latLng = res.getLatLng();

        if (latLng == null || distance < 0.f) {
            return;
        }

        int oval_width = 141, oval_height = 141;
        int layout_width = 130, layout_height = 130;

        ResponsiveScaler scaler = new ResponsiveScaler(context, 1080, 1920, 0);
        FrameLayout markerView = new FrameLayout(context);

        markerView.setLayoutParams(new ViewGroup.LayoutParams(oval_width, oval_height));
        markerView.setBackgroundResource(R.drawable.oval_normal);

        TextView markerBackground = new TextView(context);

        markerBackground.setLayoutParams(new FrameLayout.LayoutParams(layout_width, layout_height, Gravity.CENTER_HORIZONTAL));
        markerBackground.setBackgroundResource(R.drawable.icon_speed_limit_s);
        markerBackground.setGravity(Gravity.CENTER);
        markerBackground.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34.56f);
        // Shows the speed limit for a SpeedCamPoint and a placeholder for any other point type.
        markerBackground.setText((res instanceof SpeedCamPoint) ? String.valueOf(((SpeedCamPoint) res).getSpeedLimit()) : "??");

        markerView.addView(markerBackground);

        scaler.scaleTree(markerView);

        mapProvider.clear();

        MarkerConfig mk = new MarkerConfig();

        mk.setIcon(BitmapDescriptorFactory2.fromView(markerView));
        mk.setAnchor(0.5f, 1f);
        mk.setPosition(latLng);

        mapProvider.addMarker(mk);

        // Gesture handling is changed only when the bearing is not locked.
        if (!mapProvider.isBearingLocked()) {
            mapProvider.setGesturesEnabled(true, false);
        }

        float zoom = 19;

        // Zoom out one level for each doubling of the distance beyond 300 m
        if (distance >= 300) {
            // For example, 1200 m gives 19 - log2(4) = 17 and 600 m gives 18, while anything under
            // 300 m stays at 19. The result has no lower limit.
            zoom = zoom - (float) (Math.log(distance / 300) / Math.log(2));
        }

        CameraState.CameraPositionBuilder positionBuilder = new CameraState.CameraPositionBuilder();

        // Keeping the current bearing stops each refresh from rotating the map back to north.
        positionBuilder.setBearing(mapProvider.getCameraPosition().bearing);
        positionBuilder.setTarget(new LatLng2(loc.getLatitude(), loc.getLongitude()));
        positionBuilder.setZoom(zoom);
        positionBuilder.setTilt(65);

        mapProvider.moveCamera(CameraUpdateFactory2.cameraPosition(positionBuilder.build()));
    }

    /**
     * Redraws the map for the sector's pin. Speed cameras use the passed distance, check-in points
     * ignore it, and other types draw nothing. The timing event is recorded only when both a pin
     * and a map provider are present.
     */
    public static void refreshMap(Context context, PinSector pinSector, MapProvider mapProvider, float distance) {
        Tracker.start();

        Tracker.Event tracker = Tracker.newEvent();

        PointModel pin = pinSector.pin;

        if (pin == null || mapProvider == null) {
            return;
        }

        if (pin.getType() == PoiType.SPEED_CAM) {
            drawSpeedCamPin(context, mapProvider, pin, distance);
        } else if (pin.getType() == PoiType.CHECK_IN) {
            drawCheckInPin(context, mapProvider, pin);
        }

        tracker.record(TAG, "refreshMap(PinDialog)");
    }

    /**
     * Opens the confirmation dialog only if no report dialog exists or the previous one has
     * closed, so repeated taps don't stack dialogs. Yes dismisses and submits errorText as a
     * comment; No and the close icon only dismiss.
     */
    public static void showErrorReportDialog(final Context context, final PointModel pin, final String errorText, final ReportCallback callback) {
        Tracker.start();

        if (pin == null) {
            return;
        }

        final Dialog finalReportDialog;

        if (reportDialog == null || !reportDialog.isShowing()) {
            ResponsiveScaler scaler = new ResponsiveScaler(context, 1080, 1920, 0);
            reportDialog = new Dialog(context);

            // The listeners capture this final local copy, since the static field can be replaced
            // by a later call.
            finalReportDialog = reportDialog;
            finalReportDialog.setContentView(R.layout.dialog_speed_cam_error_report);

            scaler.scaleTree(finalReportDialog.findViewById(R.id.layout_main));

            finalReportDialog.findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalReportDialog.dismiss();
                }
            });

            finalReportDialog.findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalReportDialog.dismiss();
                    submitErrorReport(context, pin, errorText, callback);
                }
            });

            finalReportDialog.findViewById(R.id.iv_report_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalReportDialog.dismiss();
                }
            });

            finalReportDialog.show();
        }
    }

    /**
     * Posts errorText as a comment on the pin. On success it shows a toast and, if a callback was
     * given, hands it the original pin and the new comment; on failure it shows an API error
     * dialog.
     */
    private static void submitErrorReport(final Context context, final PointModel pin, final String errorText, final ReportCallback callback) {
        PointManager.newPointComment(pin, errorText,
                new LinkAttachmentConsumer() {
                    @Override
                    public void onDataReady(ApiError apiError, PointModel pinModel, CommentItem commentItem) {
                        Tracker.start();

                        if (apiError == null) {
                            ToastHelper.showToast(context, context.getString(R.string.alert_error_report_success_message), Toast.LENGTH_SHORT).show();

                            if (callback != null) {
                                callback.onReported(pin, commentItem);
                            }
                        } else {
                            AlertDialogs.showApiErrorDialog(context, context.getString(R.string.msg_add_group_pin_comment_failed), apiError);
                        }
                    }
                });
    }

    /**
     * Adds each id once and writes the full id list back each time. The conceal date is stamped
     * only on the first conceal after a clear, so later calls keep the original time.
     */
    public void conceal(long pinId) {
        if (isConcealed(pinId)) {
            return;
        }

        checkedInPinIds.add(pinId);

        if (PreferenceStore.getLongPref("conceal_check_in_date", 0L) == 0) {
            PreferenceStore.setLongPref("conceal_check_in_date", System.currentTimeMillis());
        }

        PreferenceStore.setStringSetPref("conceal_check_in_pin_id", toIdSet(checkedInPinIds));
    }

    /**
     * Membership test on the in-memory list, which the constructor restored from preferences.
     */
    public boolean isConcealed(long pinId) {
        return checkedInPinIds.contains(pinId);
    }

    /**
     * Returns the live map, keyed by speed_cam_passing, speed_cam_remind and speeding.
     */
    public HashMap<String, Integer> getSoundIds() {
        return soundIds;
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }

    /**
     * Called after a report comment is posted successfully.
     */
    public interface ReportCallback {
        void onReported(PointModel pin, CommentItem comment);
    }
}
