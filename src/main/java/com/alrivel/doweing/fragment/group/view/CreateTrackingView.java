/*
 * Draws a route-tracking overlay on top of a map and runs the record, pause, resume, finish and
 * clear cycle from one main button and two side buttons. Map objects are only drawn once attachMap
 * supplies the map; after that, points arriving through appendRoutePoints, setRoutePoints or the
 * recorder's saved-route callback are added to the current polyline and start marker. A static
 * state value picks what each main-button press does, and each state change swaps button and text
 * visibility before it notifies the TrackingListener. Speed and distance are stored by setters and
 * only shown when updateTrackingTime redraws the info texts.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.callback.RouteSaveListener;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CreateTrackingView extends RelativeLayout {
    private static final int ROUTE_NORMAL_COLOR = 0xFF2196F3;
    private static final int TRACKING_STATE_DEFAULT = 0;
    private static final int TRACKING_STATE_MEASURING = 1;
    private static final int TRACKING_STATE_STOP = 2;
    private static final String TAG = CreateTrackingView.class.getSimpleName();
    /**
     * Static, so every instance of this view reads and writes the same tracking state; one of the
     * three TRACKING_STATE_ values.
     */
    private static int trackingState = TRACKING_STATE_DEFAULT;

    /**
     * Shared recorder instance; attachMap checks it for a current id and registers a callback on
     * it to rebuild a saved route.
     */
    private CheckInManager trackingRecorder = CheckInManager.getInstance();

    private MapProvider map;
    private FNMapView mapView;
    private LinearLayout infoLayout;
    private LinearLayout largeInfoLayout;
    private TextView durationText;
    private TextView distanceText;
    private TextView speedText;
    private TextView largeDurationText;
    private TextView largeDistanceText;
    private TextView largeSpeedText;
    private TextView startText;
    private TextView finishText;
    private TextView pinVisibleText;
    private RelativeLayout mainButton;
    private RelativeLayout resumeButton;
    private RelativeLayout deleteButton;
    private ImageView minimizeImage;
    private ImageView settingsImage;
    private ImageView positionImage;
    private ImageView mapSwitchImage;
    private ImageView pauseImage;
    private ImageView positionIconImage;
    private MapMarker startMarker;

    /**
     * Polyline that new points go into; null until a tracking start or a saved-route rebuild
     * creates one, and appendRoutePoints does nothing while it is null.
     */
    private MapPolyline currentPolyline;
    /**
     * Every polyline added to the map, so clearRoute can remove all segments of the route, not
     * just the current one.
     */
    private ArrayList<MapPolyline> polylines = new ArrayList<>();
    /**
     * Points of the current segment only; it is cleared whenever a new segment starts, and an
     * empty list means the next point gets a start marker.
     */
    private ArrayList<LatLng2> routePoints = new ArrayList<>();
    /**
     * Cleared on a new segment, on clearRoute and by a non-persisting append; the code here only
     * empties it.
     */
    private ArrayList<LatLng2> pendingPoints = new ArrayList<>();
    /**
     * Shown with a "km" suffix, so it is expected in kilometres; a negative value is shown as
     * dashes.
     */
    private float distance = 0;
    /**
     * Multiplied by 3.6 for the "km/h" label, so it is expected in metres per second; a negative
     * value is shown as dashes.
     */
    private double speed = 0;
    private boolean pinVisible = false;
    private int routeColor = ROUTE_NORMAL_COLOR;
    private Context context = null;
    private TrackingListener listener;
    private GestureDetector gestureDetector;

    public CreateTrackingView(Context context) {
        this(context, null);
    }

    public CreateTrackingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout, binds every clickable child to the single clickListener, hides the
     * settings icon and the large info panel, and inserts a full-size touch layer beneath the
     * inflated children.
     */
    public CreateTrackingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_create_tracking, this, true);
        this.context = context;
        largeInfoLayout = (LinearLayout) findViewById(R.id.ll_gps_info_large);
        infoLayout = (LinearLayout) findViewById(R.id.ll_info);
        durationText = (TextView) findViewById(R.id.txt_duration);
        distanceText = (TextView) findViewById(R.id.txt_distance);
        speedText = (TextView) findViewById(R.id.txt_speed);
        largeDurationText = (TextView) findViewById(R.id.txt_large_duration);
        largeDistanceText = (TextView) findViewById(R.id.txt_large_distance);
        largeSpeedText = (TextView) findViewById(R.id.txt_large_speed);
        startText = (TextView) findViewById(R.id.txt_start);
        finishText = (TextView) findViewById(R.id.txt_finish);
        pinVisibleText = (TextView) findViewById(R.id.txt_pin_visible);
        mainButton = (RelativeLayout) findViewById(R.id.rl_main_btn);
        resumeButton = (RelativeLayout) findViewById(R.id.rl_resume_btn);
        deleteButton = (RelativeLayout) findViewById(R.id.rl_delete_btn);
        minimizeImage = (ImageView) findViewById(R.id.img_minimize);
        settingsImage = (ImageView) findViewById(R.id.img_settings);
        positionImage = (ImageView) findViewById(R.id.img_position);
        mapSwitchImage = (ImageView) findViewById(R.id.img_map_switch);
        pauseImage = (ImageView) findViewById(R.id.img_pause);
        positionIconImage = (ImageView) findViewById(R.id.img_position_icon);
        positionIconImage.setImageResource(R.drawable.icon_img_my_position);
        gestureDetector = new GestureDetector(context, gestureListener);

        // Bind event
        infoLayout.setOnClickListener(clickListener);
        mainButton.setOnClickListener(clickListener);
        resumeButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        pinVisibleText.setOnClickListener(clickListener);
        settingsImage.setOnClickListener(clickListener);
        minimizeImage.setOnClickListener(clickListener);
        positionImage.setOnClickListener(clickListener);
        mapSwitchImage.setOnClickListener(clickListener);

        // Initialize view
        settingsImage.setVisibility(GONE);
        largeInfoLayout.setVisibility(GONE);
        updatePinText();

        // The view for event bridge
        FrameLayout transparentView = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                gestureDetector.onTouchEvent(ev);
                // mapView is only set by attachMap, so a touch reaching this layer before
                // attachMap is not passed on to the map.
                if (mapView != null) {
                    mapView.dispatchTouchEvent(ev);
                }
                // Consumes every touch that reaches this layer, so views below it never see it;
                // the map gets it only through the explicit forward above.
                return true;
            }
        };
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        transparentView.setLayoutParams(params);
        // Index 0 puts the layer at the bottom of the child order, so the buttons and panels drawn
        // above it get touches first.
        addView(transparentView, 0);
    }

    /**
     * Writes the same duration, distance and speed values into both the compact and the large info
     * panel, taking distance and speed from the fields set earlier.
     */
    private void refreshGpsInfo(long mTrackingTime) {
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");

        Log.d(TAG, "refreshGpsInfo: mTrackingTime =" + TimeFormatter.formatDuration(mTrackingTime));
        durationText.setText((mTrackingTime >= 0) ? TimeFormatter.formatDuration(mTrackingTime) : "--:--:--");
        largeDurationText.setText((mTrackingTime >= 0) ? TimeFormatter.formatDuration(mTrackingTime) : "--:--:--");
        distanceText.setText((distance >= 0) ? decimalFormat.format(distance) + " km" : "--- km");
        largeDistanceText.setText((distance >= 0) ? decimalFormat.format(distance) + " km" : "--- km");
        // Speed is converted and truncated to a whole number: 5.0 becomes 18 km/h, and 2.9 gives
        // 10.44, shown as 10 km/h.
        speedText.setText(String.valueOf((speed >= 0) ? ((int) ((speed * 3600 / 1000))) + " km/h" : "--- km/h"));
        largeSpeedText.setText(String.valueOf((speed >= 0) ? ((int) ((speed * 3600 / 1000))) + " km/h" : "--- km/h"));
    }

    public void toggleGpsInfo() {
        largeInfoLayout.setVisibility((largeInfoLayout.getVisibility() == View.VISIBLE) ? GONE : VISIBLE);
    }

    /**
     * Only stores the value; the text changes on the next updateTrackingTime call.
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Redraws all info texts, so it is also the point where values stored by setDistance and
     * setSpeed become visible; a negative time shows dashes.
     */
    public void updateTrackingTime(long sec) {
        refreshGpsInfo(sec);
    }

    /**
     * Stores the map references that the drawing methods need; when the recorder already has a
     * current id, it moves straight into the measuring state and waits for the recorder to hand
     * back the recorded points.
     */
    public void attachMap(final FNMapView mapView, final MapProvider mainMapView) {
        Tracker.start();
        CreateTrackingView.this.mapView = mapView;
        CreateTrackingView.this.map = mainMapView;

        if (trackingRecorder.getCurrentId() != null) {
            startTracking();
            // startTracking creates no polyline, so until this callback runs, currentPolyline may
            // still be null and appended points are dropped.
            trackingRecorder.setTrackFinishListener(new RouteSaveListener() {
                @Override
                public void onRouteSaved(ArrayList<LatLng2> tempRoutePoints, double speedToShow, float distanceToShow, long mTrackingTime) {
                    // Rebuild the recorded route; a point with a zero coordinate starts a new segment
                    PolylineOptions2 options = new PolylineOptions2();
                    options.color(routeColor);
                    options.width(8.64f);
                    for (LatLng2 point : tempRoutePoints) {
                        // A zero latitude or longitude is a segment break: the points collected so
                        // far become one polyline, and a fresh one begins. For [A, B, (0,0), C]
                        // this gives polyline A–B and then polyline C, and only C keeps a start
                        // marker.
                        if (point.latitude == 0 || point.longitude == 0) {
                            currentPolyline = map.addPolyline(options);
                            polylines.add(currentPolyline);
                            routePoints.clear();
                            if (startMarker != null) {
                                startMarker.remove();
                                startMarker = null;
                            }
                            options = new PolylineOptions2();
                            options.color(routeColor);
                            options.width(8.64f);
                            continue;
                        }
                        // The first point after an empty list gets the start-dot marker, so after
                        // a break the marker moves to the first point of the new segment.
                        if (routePoints.size() == 0) {
                            TextView textView = new TextView(getContext());
                            textView.setLayoutParams(new android.view.ViewGroup.LayoutParams(0x22, 0x22));
                            textView.setBackgroundResource(R.drawable.start_dot);
                            MarkerConfig config = new MarkerConfig();
                            config.position(point);
                            config.anchor(0.5f, 0.5f);
                            config.icon(BitmapDescriptorFactory2.fromView(textView));
                            startMarker = map.addMarker(config);
                        }
                        routePoints.add(point);
                        options.add(point);
                    }
                    // Adds the last segment; when the list ends with a break, this polyline has no
                    // points.
                    currentPolyline = map.addPolyline(options);
                    polylines.add(currentPolyline);

                    // Only stored here; the info texts show these values after the next
                    // updateTrackingTime.
                    speed = speedToShow;
                    distance = distanceToShow;
                }
            });
        }
    }

    /**
     * Adds points to the current segment and replaces the polyline's whole point list with
     * routePoints. When persist is false, pendingPoints are also discarded, and the pin text is
     * refreshed only if a start marker was placed or pending points were dropped.
     */
    public void appendRoutePoints(boolean persist, LatLng2... points) {
        Tracker.start();
        // Points passed before attachMap, or before any segment exists, are dropped rather than
        // kept for later.
        if (map == null || currentPolyline == null) return;
        boolean needToUpdatePinText = false;
        for (LatLng2 point : points) {
            if (routePoints.size() == 0) {
                needToUpdatePinText = true;
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(new android.view.ViewGroup.LayoutParams(0x22, 0x22));
                textView.setBackgroundResource(R.drawable.start_dot);

                MarkerConfig config = new MarkerConfig();
                config.position(point);
                config.anchor(0.5f, 0.5f);
                config.icon(BitmapDescriptorFactory2.fromView(textView));
                startMarker = map.addMarker(config);
            }
            routePoints.add(point);
        }
        // Passes the full accumulated list, not just the new points, so the polyline always
        // matches routePoints.
        currentPolyline.setPoints(routePoints);
        if (!persist && pendingPoints.size() != 0) {
            pendingPoints.clear();
            needToUpdatePinText = true;
        }
        if (needToUpdatePinText) updatePinText();
    }

    /**
     * Resets pin visibility, which also notifies the listener, and restores the default route
     * color. It then removes every polyline and the start marker from the map and empties both
     * point lists.
     */
    private void clearRoute() {
        Tracker.start();
        setPinVisible(false);
        setRouteColor(ROUTE_NORMAL_COLOR);

        for (MapPolyline polyline : polylines) {
            polyline.remove();
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }

        routePoints.clear();
        pendingPoints.clear();

        updatePinText();
    }

    private void updatePinText() {
        Tracker.start();
        pinVisibleText.setText(getContext().getString(this.pinVisible ? R.string.btn_hide_point : R.string.btn_show_point));
    }

    /**
     * The listener is told before the equality check, so it hears about every call even when the
     * value does not change; only the stored flag and the text are skipped in that case.
     */
    private void setPinVisible(boolean pinVisible) {
        Tracker.start();
        if (listener != null) {
            listener.onPinVisibleChanged(CreateTrackingView.this, pinVisible);
        }

        if (this.pinVisible == pinVisible) return;
        this.pinVisible = pinVisible;
        updatePinText();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getRouteColor() {
        return routeColor;
    }

    /**
     * Returns a new array, so a caller changing it does not touch routePoints.
     */
    public LatLng2[] getRoutePoints() {
        return routePoints.toArray(new LatLng2[0]);
    }

    public int getTrackingState() {
        return trackingState;
    }

    public void setListener(TrackingListener listener) {
        this.listener = listener;
    }

    public void setPositionIcon(int imageID) {
        positionIconImage.setImageResource(imageID);
    }

    /**
     * One handler for every bound child, dispatched on view id; the map-switch, minimize and
     * position buttons only forward to the listener, which may be null.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_info:
                    toggleGpsInfo();
                    break;
                case R.id.img_map_switch:
                    if (listener != null) {
                        listener.onMapSwitch(CreateTrackingView.this);
                    }
                    break;
                case R.id.img_minimize:
                    if (listener != null) {
                        listener.onMinimize();
                    }
                    break;
                case R.id.img_position:
                    if (listener != null) {
                        listener.onPositionClick(CreateTrackingView.this);
                    }
                    break;
                case R.id.txt_pin_visible:
                    setPinVisible(!pinVisible);
                    break;
                // The main button steps through the states: default starts a new route, measuring
                // pauses, and stopped finishes the route only after a connectivity check, showing
                // a no-network dialog if the check fails.
                case R.id.rl_main_btn:
                    if (trackingState == TRACKING_STATE_DEFAULT) {
                        startNewTracking();
                    } else if (trackingState == TRACKING_STATE_MEASURING) {
                        pauseTracking();
                    } else if (trackingState == TRACKING_STATE_STOP) {
                        ConnectionReceiver.checkConnectivity(context, new ConnectionReceiver.ConnectionListener() {
                            @Override
                            public void onConnectionChecked(boolean isConnected) {
                                if (isConnected) {
                                    finishTracking();
                                } else {
                                    AlertDialogs.showTextDialog(context, context.getString(R.string.title_create_drawing), context.getString(R.string.msg_no_network));
                                }
                            }
                        });
                    }
                    break;
                // Resume is ignored unless tracking is paused.
                case R.id.rl_resume_btn:
                    if (trackingState == TRACKING_STATE_STOP) {
                        resumeTracking();
                    }
                    break;
                case R.id.rl_delete_btn:
                    clearTracking();
                    break;
            }
        }
    };

    /**
     * Starts a route from scratch with a new polyline segment; returns without any change if no
     * map is attached, so the state stays default.
     */
    private void startNewTracking() {
        if (map == null) {
            return;
        }
        PolylineOptions2 options = new PolylineOptions2();
        options.color(routeColor);
        options.width(8.64f);

        // Earlier polylines stay on the map and in polylines; only the start marker and the point
        // lists are reset, so a new segment begins.
        currentPolyline = map.addPolyline(options);
        polylines.add(currentPolyline);

        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }

        routePoints.clear();
        pendingPoints.clear();

        pauseImage.setVisibility(VISIBLE);
        startText.setVisibility(GONE);
        finishText.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        resumeButton.setVisibility(GONE);
        durationText.setVisibility(VISIBLE);
        distanceText.setVisibility(VISIBLE);
        speedText.setVisibility(VISIBLE);
        minimizeImage.setVisibility(VISIBLE);
        trackingState = TRACKING_STATE_MEASURING;
        if (listener != null) {
            listener.onStartNewTracking();
        }
    }

    /**
     * Opens a new segment after a pause and shows the measuring controls again; it differs from
     * startNewTracking in notifying onStartTracking instead of onStartNewTracking.
     */
    private void resumeTracking() {
        PolylineOptions2 options = new PolylineOptions2();
        options.color(routeColor);
        options.width(8.64f);

        currentPolyline = map.addPolyline(options);
        polylines.add(currentPolyline);

        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }

        routePoints.clear();
        pendingPoints.clear();

        pauseImage.setVisibility(VISIBLE);
        startText.setVisibility(GONE);
        finishText.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        resumeButton.setVisibility(GONE);
        durationText.setVisibility(VISIBLE);
        distanceText.setVisibility(VISIBLE);
        speedText.setVisibility(VISIBLE);
        minimizeImage.setVisibility(VISIBLE);
        trackingState = TRACKING_STATE_MEASURING;
        if (listener != null) {
            listener.onStartTracking();
        }
    }

    /**
     * Enters the measuring state for a route the recorder already has, without creating a
     * polyline; the recorder's saved-route callback provides the segments.
     */
    private void startTracking() {
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }

        routePoints.clear();
        pendingPoints.clear();

        pauseImage.setVisibility(VISIBLE);
        startText.setVisibility(GONE);
        finishText.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        resumeButton.setVisibility(GONE);
        durationText.setVisibility(VISIBLE);
        distanceText.setVisibility(VISIBLE);
        speedText.setVisibility(VISIBLE);
        minimizeImage.setVisibility(VISIBLE);
        trackingState = TRACKING_STATE_MEASURING;
        if (listener != null) {
            listener.onStartTracking();
        }
    }

    /**
     * Switches to the stopped state: hides the live info and pause icon, and shows the finish,
     * resume and delete controls.
     */
    private void pauseTracking() {
        pauseImage.setVisibility(GONE);
        startText.setVisibility(GONE);
        finishText.setVisibility(VISIBLE);
        deleteButton.setVisibility(VISIBLE);
        resumeButton.setVisibility(VISIBLE);
        durationText.setVisibility(GONE);
        distanceText.setVisibility(GONE);
        speedText.setVisibility(GONE);
        minimizeImage.setVisibility(GONE);
        settingsImage.setVisibility(GONE);
        trackingState = TRACKING_STATE_STOP;
        if (listener != null) {
            listener.onPauseTracking();
        }
    }

    /**
     * Reached only from the stopped state after a connectivity check passes; wipes the drawn route
     * and returns to the default state, with the start text shown.
     */
    private void finishTracking() {
        clearRoute();

        pauseImage.setVisibility(GONE);
        startText.setVisibility(VISIBLE);
        finishText.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        resumeButton.setVisibility(GONE);
        durationText.setVisibility(VISIBLE);
        distanceText.setVisibility(VISIBLE);
        speedText.setVisibility(VISIBLE);
        minimizeImage.setVisibility(VISIBLE);
        trackingState = TRACKING_STATE_DEFAULT;
        if (listener != null) {
            listener.onFinishTracking();
        }
    }

    /**
     * Same reset as finishTracking, but with no connectivity check and notifying onClearTracking
     * instead.
     */
    private void clearTracking() {
        clearRoute();

        pauseImage.setVisibility(GONE);
        startText.setVisibility(VISIBLE);
        finishText.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        resumeButton.setVisibility(GONE);
        durationText.setVisibility(VISIBLE);
        distanceText.setVisibility(VISIBLE);
        speedText.setVisibility(VISIBLE);
        minimizeImage.setVisibility(VISIBLE);
        trackingState = TRACKING_STATE_DEFAULT;
        if (listener != null) {
            listener.onClearTracking();
        }
    }

    /**
     * A confirmed single tap anywhere on the touch layer hides the large info panel, which the
     * info row can toggle open again.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            largeInfoLayout.setVisibility(GONE);
            return true;
        }
    };

    /**
     * Callbacks for the host; every call site checks for a null listener first, so none is
     * required.
     */
    public interface TrackingListener {
        void onPositionClick(CreateTrackingView view);

        void onMapSwitch(CreateTrackingView view);

        void onMinimize();

        void onClearTracking();

        void onPinVisibleChanged(CreateTrackingView view, boolean visible);

        void onStartNewTracking();

        void onStartTracking();

        void onPauseTracking();

        void onFinishTracking();
    }

    /**
     * An unchanged color returns early; otherwise only the current polyline is recolored, and
     * earlier segments keep their color.
     */
    public void setRouteColor(int routeColor) {
        Tracker.start();
        if (this.routeColor == routeColor) return;
        this.routeColor = routeColor;
        if (currentPolyline != null) {
            currentPolyline.setColor(routeColor);
        }
    }

    /**
     * A null array is ignored; any other goes through appendRoutePoints with persist false, so
     * pending points are also cleared.
     */
    public void setRoutePoints(LatLng2[] routePoints) {
        Tracker.start();
        if (routePoints == null) return;
        appendRoutePoints(false, routePoints);
    }
}
