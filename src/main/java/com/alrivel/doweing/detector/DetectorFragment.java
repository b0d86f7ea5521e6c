/*
 * Lets the user aim a direction on a map. A full-screen touch area turns a detector icon toward
 * the finger, and Send hands the chosen heading on. That heading is the screen angle plus the map
 * bearing. show() seeds the camera, speed limit and starting heading before the fragment is
 * displayed. onCreateView wires the views and forwards the lifecycle to the map view. Its ready
 * callback stores the map, positions the camera, rotates and reveals the icon, and adds a
 * current-location marker. Touches are ignored until that callback has set map.
 */
package com.alrivel.doweing.detector;

import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class DetectorFragment extends BaseFragment {
    private FNMapView mapView;
    private View touchArea;
    private ImageView closeIcon;
    private ImageView detectorIcon;
    private TextView speedLimitText;
    private Button sendButton;

    private MapProvider map;
    /**
     * Whole-degree heading on the map, reduced modulo 360; stays null until the map is ready
     * unless show() supplied one.
     */
    private Integer targetHeading;
    /**
     * Camera to open on; when null, setupMap builds one from the last GPS fix.
     */
    private CameraState cameraPosition;

    private GpsManager gpsTracker = GpsManager.getInstance();

    /**
     * Only displayed in the speed-limit text; show() overrides this default.
     */
    private int speedLimit = 120;

    /**
     * Compares raw screen coordinates with the display center and returns degrees clockwise from
     * straight up, in [0, 360).
     */
    private double touchAngle(MotionEvent event) {
        // Angle of the touch point around the center of the screen.
        int centerX = getResources().getDisplayMetrics().widthPixels / 2;
        int centerY = getResources().getDisplayMetrics().heightPixels / 2;

        double x = event.getRawX() - centerX;
        double y = event.getRawY() - centerY;

        // atan2 takes (x, y), so the angle is measured from the downward y axis. Touch right of
        // center: π/2, then 3π/2 = 270°, then (270 + 180) % 360 = 90. Touch above: π, then π =
        // 180°, then 0. Touch below: 0, then 2π = 360°, then 180.
        double angle = Math.atan2(x, y);
        angle = angle < 0 ? -angle : Math.PI * 2 - angle; // Map to (0, 2pi]
        angle = Math.toDegrees(angle);
        angle = (angle + 180) % 360; // Rotate by half a turn

        return angle;
    }


    private ResponsiveScaler scaler;

    /**
     * Values go straight into the new instance's fields before the navigator displays it. A null
     * cameraPosition falls back to the GPS fix, and a null defaultHeading becomes 0 once the map
     * loads.
     */
    public static void show(boolean animated, CameraState cameraPosition, int speedLimit, Integer defaultHeading) {
        DetectorFragment fragment = new DetectorFragment();
        fragment.cameraPosition = cameraPosition;
        fragment.speedLimit = speedLimit;
        fragment.targetHeading = defaultHeading;
        FragmentNavigator.getInstance().show(fragment, animated);
    }

    /**
     * DOWN and MOVE are consumed so the touch area keeps receiving the move stream and the icon
     * follows the finger; UP, CANCEL and other actions return false.
     */
    private View.OnTouchListener rotateTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                rotateToTouch(event);
                return true;
            } else {
                return false;
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_send:
                    // Send stores the heading as text for CreatePinFragment and then falls through
                    // into the close case, so both buttons finish the screen; a heading that is
                    // still null is stored as "null".
                    CreatePinFragment.speedCamDirection = String.valueOf(targetHeading);
                case R.id.iv_close:
                    finish();
                    break;
            }
        }
    };

    /**
     * The icon sits on screen, so it takes the screen angle, while the stored heading adds the map
     * bearing. Example: bearing 300 and a touch at 90 give (int)390 % 360 = 30, because the cast
     * applies before the modulo.
     */
    private void rotateToTouch(MotionEvent event) {
        // map is set only in the map-ready callback, so earlier touches are dropped.
        if (map == null) {
            return;
        }
        double angle = touchAngle(event);
        targetHeading = (int) (map.getCameraPosition().bearing + angle) % 360;

        detectorIcon.setRotation((float) angle);
    }

    private void setupMap(MapProvider map) {
        MapUiSettings settings = map.getUiSettings();
        settings.setZoomGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setTiltGesturesEnabled(false);

        // Without a camera from show(), the last GPS fix at zoom 17 is used; with neither, the map
        // keeps its starting camera.
        if (cameraPosition == null) {
            Location curLocation = gpsTracker.getLastLocation();
            if (curLocation != null) {
                CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
                builder.target(new LatLng2(curLocation.getLatitude(), curLocation.getLongitude()));
                builder.zoom(17.0f);
                // This local shadows the field only inside this block; the update below reads the
                // field.
                CameraState cameraPosition = builder.build();
                this.cameraPosition = cameraPosition;
            }
        }

        if (this.cameraPosition != null) {
            map.updateCamera(CameraUpdateFactory2.cameraPosition(cameraPosition));
        }
    }

    /**
     * Needs the loaded map and the scaler from onCreate, and draws nothing without a GPS fix. The
     * 50x50 circle-cropped icon is scaled like the layout, then turned into the marker bitmap.
     */
    private void addLocationMarker() {
        Location curLocation = gpsTracker.getLastLocation();
        if (curLocation == null) {
            return;
        }

        final FrameLayout layout = new FrameLayout(requireContext());
        final FNCropImageView icon = new FNCropImageView(requireContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 50, Gravity.CENTER);
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        icon.setImageResource(R.drawable.circle_current_location);
        layout.addView(icon);
        scaler.scaleTree(layout);

        map.clear();

        MarkerConfig markerOptions = new MarkerConfig();
        markerOptions.setIcon(BitmapDescriptorFactory2.fromView(layout));
        markerOptions.setAnchor(0.5f, 1);
        markerOptions.setPosition(new LatLng2(curLocation.getLatitude(), curLocation.getLongitude()));
        map.addMarker(markerOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView and addLocationMarker scale views with it; 1080x1920 are
        // passed as the reference size.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.hide();

        View v = inflater.inflate(R.layout.fragment_detector, container, false);
        scaler.scaleTree(v);

        mapView = v.findViewById(R.id.map);
        touchArea = v.findViewById(R.id.touch_area);
        closeIcon = v.findViewById(R.id.iv_close);
        detectorIcon = v.findViewById(R.id.iv_detector);
        speedLimitText = v.findViewById(R.id.tv_speed_limit);
        sendButton = v.findViewById(R.id.btn_send);

        // Hidden until the map is ready, because its rotation depends on the map bearing.
        detectorIcon.setVisibility(View.GONE);
        // The map view needs the fragment lifecycle forwarded: created here, then paused, resumed
        // and destroyed in the overrides below.
        mapView.onCreate(savedInstanceState);
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider map) {
                DetectorFragment.this.map = map;
                setupMap(map);

                // The heading icon is shown only after the map is ready.
                CameraState pos = DetectorFragment.this.map.getCameraPosition();
                float mapBearing = pos.bearing;
                // Inverse of rotateToTouch: heading 30 with bearing 300 gives (30 − 300 + 360) %
                // 360 = 90 on screen. A missing heading becomes 0, and the icon keeps its current
                // rotation.
                if (targetHeading == null) {
                    targetHeading = 0;
                } else {
                    detectorIcon.setRotation((targetHeading - mapBearing + 360) % 360);
                }

                detectorIcon.setVisibility(View.VISIBLE);
                // Runs after the map field is set, which the marker code relies on.
                addLocationMarker();
            }
        });

        touchArea.setOnTouchListener(rotateTouchListener);
        closeIcon.setOnClickListener(buttonClickListener);
        speedLimitText.setText(String.valueOf(speedLimit));
        sendButton.setOnClickListener(buttonClickListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Destroyed with the fragment's view, because the map view was created in onCreateView.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
