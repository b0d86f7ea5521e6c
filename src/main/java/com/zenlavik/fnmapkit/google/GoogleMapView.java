/*
 * Adapts a Google Maps SDK MapView to the library's MapProvider API. initialize stacks a MapView
 * and an overlay FrameLayout in the root view; setOnMapLoadedListener(MapReadyCallback) then
 * fetches the GoogleMap asynchronously, wires the SDK listeners and reports readiness, and until
 * then most methods return early or null. Static wrap* and to* helpers convert between library
 * model types and SDK types in both directions. Custom info windows are plain views in the
 * overlay, tracked per Marker in markerInfos and re-placed on camera moves, idle and layout
 * changes. cameraMoveState, tracking and animating together merge SDK camera events with
 * bearing-follow mode driven by the shared BearingController.
 */
package com.zenlavik.fnmapkit.google;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.zenlavik.fnmapkit.BearingController;
import com.zenlavik.fnmapkit.CameraUpdateBuilder;
import com.zenlavik.fnmapkit.MapProjection;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.ImageDescriptor;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.MapRegion;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMapView extends MapProvider {
    private static final String TAG = "b";

    /**
     * True while bearingListener is registered with the BearingController; only setGesturesEnabled
     * changes it, and isBearingLocked reports it.
     */
    private boolean tracking = false;

    /**
     * Set before each camera change issued through this class and cleared by the idle handler;
     * while true, bearing updates are ignored and developer-animation move events are accepted.
     */
    private boolean animating = false;

    // -1 while idle, a GoogleMap move reason (1 to 3) while the camera moves, 4 while following the bearing
    private int cameraMoveState = -1;

    /**
     * Kept in a field so animateCamera and moveCamera can call it directly and raise a
     * move-started event for the changes they issue.
     */
    private GoogleMap.OnCameraMoveStartedListener googleCameraMoveStartedListener;

    private MapProvider.OnCameraMoveStartedListener cameraMoveStartedListener;

    private MapProvider.OnCameraMoveListener cameraMoveListener;

    private MapProvider.OnCameraMoveCanceledListener cameraMoveCanceledListener;

    private MapProvider.OnCameraIdleListener cameraIdleListener;

    private MapProvider.OnMapClickListener mapClickListener;

    private MapProvider.OnMarkerClickListener markerClickListener;

    /**
     * When non-null, marker clicks build info-window views through it and place them in
     * markerContainer; when null, the click handlers skip all info-window work.
     */
    private MapProvider.InfoWindowAdapter infoWindowAdapter;

    private MapView mapView;

    private GoogleMap googleMap;

    /**
     * Added to the root after mapView, so its children draw above the map; info-window views
     * inside it are placed purely by translation.
     */
    private FrameLayout markerContainer;

    private BearingController bearingController = BearingController.getInstance();

    /**
     * Applies a bearing only in follow mode (tracking, no pending developer move, state 4),
     * keeping the current target, zoom and tilt; it returns whether the value was used. The SDK
     * moveCamera is called here rather than this class's moveCamera, so animating stays false and
     * no synthetic move event is raised.
     */
    private BearingController.BearingListener bearingListener = new BearingController.BearingListener() {
        @Override
        public boolean onBearingChanged(float bearing) {
            if (tracking && !animating && cameraMoveState == 4) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(googleMap.getCameraPosition()).bearing(bearing).build()));
                return true;
            }
            return false;
        }
    };

    /**
     * GoogleMarker wrappers call back into this object, keeping markerInfos and the overlay views
     * in step with each marker's removal, rotation and info-window state.
     */
    private GoogleMarker.MarkerListener markerInfoListener = new GoogleMarker.MarkerListener() {
        @Override
        public void remove(Marker marker) {
            // Dropping the entry together with its view keeps a removed marker from leaving a
            // stray view in the overlay.
            MarkerInfo markerInfo = markerInfos.remove(marker);
            if (markerInfo != null) {
                View view = markerInfo.view;
                if (view != null) {
                    markerContainer.removeView(view);
                }
            }
        }

        @Override
        public void rotate(Marker marker, float rotation) {
            MarkerInfo markerInfo = markerInfos.get(marker);
            if (markerInfo != null) {
                markerInfo.setRotation(rotation);
            }
        }

        @Override
        public void setOpen(Marker marker, boolean open) {
            // Opening with an adapter creates an entry with zero offsets when none exists and
            // always replaces any current view with a fresh one. Closing, or opening with no
            // adapter, keeps the entry so its offsets survive and only detaches the view.
            MarkerInfo markerInfo = markerInfos.get(marker);
            View oldView = null;

            if (open && infoWindowAdapter != null) {
                if (markerInfo == null) {
                    markerInfo = new MarkerInfo();
                    markerInfos.put(marker, markerInfo);
                } else {
                    oldView = markerInfo.view;
                }

                if (oldView != null) {
                    markerContainer.removeView(oldView);
                }

                // The adapter may return null; the entry is still marked open but holds no view,
                // so a later click on the marker runs setOpen(true) again.
                View view = infoWindowAdapter.getInfoWindow(wrapMarker(marker));
                if (view != null) {
                    // Measuring with an unspecified spec gives the view its natural size before
                    // any layout pass, which the centring below and updateInfoWindowPositions both
                    // need.
                    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    Point point = googleMap.getProjection().toScreenLocation(marker.getPosition());
                    // The view's bottom-centre lands on the marker's screen point. Example: marker
                    // at (300, 500), view 200 by 80, offsets 0 gives translation (300 - 100, 500 -
                    // 80) = (200, 420); offsets shift this further.
                    view.setTranslationX(markerInfo.offsetX + point.x - view.getMeasuredWidth() / 2f);
                    view.setTranslationY(markerInfo.offsetY + point.y - view.getMeasuredHeight());
                    markerContainer.addView(view);
                }
                markerInfo.view = view;
                markerInfo.open = true;

            } else if (markerInfo != null) {
                markerInfo.open = false;
                oldView = markerInfo.view;
                if (oldView != null) {
                    markerContainer.removeView(oldView);
                    markerInfo.view = null;
                }
            }
        }
    };

    /**
     * Keyed by the SDK Marker, so lookups depend on Marker equality. Entries come from addMarker
     * and setOpen and are removed by the remove callback or by clear.
     */
    private HashMap<Marker, MarkerInfo> markerInfos = new HashMap<>();

    private MapProjection wrapProjection(Projection delegate) {
        return new com.zenlavik.fnmapkit.google.GoogleProjection(delegate);
    }

    private MapUiSettings wrapUiSettings(UiSettings delegate) {
        return new com.zenlavik.fnmapkit.google.GoogleUiSettings(delegate);
    }

    /**
     * These converters copy plain values field by field between library and SDK types; a null
     * argument makes the field access throw NullPointerException.
     */
    static CameraState wrapCameraPosition(CameraPosition delegate) {
        return new CameraState(wrapLatLng(delegate.target), delegate.zoom, delegate.tilt, delegate.bearing);
    }

    private MapOverlay wrapGroundOverlay(GroundOverlay delegate) {
        return new com.zenlavik.fnmapkit.google.GoogleGroundOverlay(delegate);
    }

    static LatLng2 wrapLatLng(LatLng delegate) {
        return new LatLng2(delegate.latitude, delegate.longitude);
    }

    static LatLngBounds2 wrapLatLngBounds(LatLngBounds delegate) {
        return new LatLngBounds2(wrapLatLng(delegate.southwest), wrapLatLng(delegate.northeast));
    }

    /**
     * Each call returns a new wrapper, so two wrappers for the same marker are distinct objects
     * sharing markerInfoListener.
     */
    private MapMarker wrapMarker(Marker delegate) {
        return new GoogleMarker(delegate, markerInfoListener);
    }

    private MapPolyline wrapPolyline(Polyline delegate) {
        return new com.zenlavik.fnmapkit.google.GooglePolyline(delegate);
    }

    static MapRegion wrapVisibleRegion(VisibleRegion delegate) {
        return new MapRegion(
                wrapLatLng(delegate.nearLeft),
                wrapLatLng(delegate.nearRight),
                wrapLatLng(delegate.farLeft),
                wrapLatLng(delegate.farRight),
                wrapLatLngBounds(delegate.latLngBounds));
    }

    static CameraPosition toCameraPosition(CameraState wrapper) {
        return new CameraPosition(toLatLng(wrapper.target), wrapper.zoom, wrapper.tilt, wrapper.bearing);
    }

    static LatLng toLatLng(LatLng2 wrapper) {
        return new LatLng(wrapper.latitude, wrapper.longitude);
    }

    static LatLngBounds toLatLngBounds(LatLngBounds2 wrapper) {
        return new LatLngBounds(toLatLng(wrapper.southwest), toLatLng(wrapper.northeast));
    }

    /**
     * The image is required and an exception is thrown when it is missing or does not resolve. A
     * non-null position takes priority and sets width and height; otherwise the bounds are used
     * and must be non-null, as toLatLngBounds reads their fields.
     */
    static GroundOverlayOptions toGroundOverlayOptions(GroundOverlayConfig option) {
        GroundOverlayOptions result;
        ImageDescriptor image = option.getImage();

        BitmapDescriptor bitmapDescriptor = null;

        if (image != null) {
            bitmapDescriptor = image.resolve(BitmapDescriptorFactory.class, BitmapDescriptor.class);
        }

        if (bitmapDescriptor == null) {
            throw new NullPointerException("image == null or image cannot be transformed to bitmapDescriptor");
        }

        LatLng2 p = option.getPosition();

        if (p != null) {
            result = new GroundOverlayOptions()
                    .anchor(option.getAnchorU(), option.getAnchorV())
                    .bearing(option.getBearing())
                    .image(bitmapDescriptor)
                    .position(toLatLng(p), option.getWidth(), option.getHeight());

        } else {
            result = new GroundOverlayOptions()
                    .anchor(option.getAnchorU(), option.getAnchorV())
                    .bearing(option.getBearing())
                    .image(bitmapDescriptor)
                    .positionFromBounds(toLatLngBounds(option.getBounds()));
        }

        // Transparency, visibility and z-index are applied after the branch, so both placement
        // modes get them.
        return result
                .transparency(option.getTransparency())
                .visible(option.isVisible())
                .zIndex(option.getZIndex());
    }

    static MarkerOptions toMarkerOptions(MarkerConfig option) {
        ImageDescriptor iconDescriptor = option.getIcon();
        // A null icon descriptor leaves the icon null. The position must be non-null, since
        // toLatLng reads its fields.
        return new MarkerOptions()
                .alpha(option.getAlpha())
                .anchor(option.getAnchorU(), option.getAnchorV())
                .draggable(option.isDraggable())
                .icon(iconDescriptor != null ? iconDescriptor.resolve(BitmapDescriptorFactory.class, BitmapDescriptor.class) : null)
                .flat(option.isFlat())
                .infoWindowAnchor(option.getInfoWindowAnchorU(), option.getInfoWindowAnchorV())
                .position(toLatLng(option.getPosition()))
                .rotation(option.getRotation())
                .snippet(option.getSnippet())
                .title(option.getTitle())
                .visible(option.isVisible())
                .zIndex(option.getZIndex());
    }

    static PolylineOptions toPolylineOptions(PolylineOptions2 option) {
        List<LatLng> points = new ArrayList<>();
        for (LatLng2 point :
                option.getPoints()) {
            points.add(toLatLng(point));
        }

        // Library joint codes 0, 1 and 2 map to SDK constants; any other value is logged and
        // passed to the SDK unchanged.
        int jointType = option.getJointType();
        switch (jointType) {
            case 0:
                jointType = JointType.DEFAULT;
                break;
            case 1:
                jointType = JointType.BEVEL;
                break;
            case 2:
                jointType = JointType.ROUND;
                break;
            default:
                Log.w(TAG, "GoogleMap has known joint type " + jointType);
                break;
        }

        return new PolylineOptions()
                .addAll(points)
                .color(option.getColor())
                .geodesic(option.isGeodesic())
                .jointType(jointType)
                .visible(option.isVisible())
                .width(option.getWidth())
                .zIndex(option.getZIndex());
    }

    /**
     * The builder resolves itself against CameraUpdateFactory and calls back through the resolver
     * to convert its model arguments. Callers treat a null result as nothing to apply.
     */
    static CameraUpdate toCameraUpdate(CameraUpdateBuilder builder) {
        return builder.resolve(CameraUpdateFactory.class, CameraUpdate.class, new CameraUpdateBuilder.Resolver() {
            @Override
            public Object resolve(CameraState target) {
                return toCameraPosition(target);
            }

            @Override
            public Object resolve(LatLng2 target) {
                return toLatLng(target);
            }

            @Override
            public Object resolve(LatLngBounds2 target) {
                return toLatLngBounds(target);
            }
        });
    }

    /**
     * Called from onMapReady once googleMap is set. The SDK listeners registered here read this
     * class's listener fields at event time, so the public setters can swap listeners at any point
     * after the map is ready.
     */
    private void initMapListeners() {
        googleCameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // A gesture or API animation ends follow mode, so when the state is 4 a cancel is
                // reported before the state takes the new reason.
                switch (reason) {
                    case REASON_GESTURE:
                        if (cameraMoveState == 4 && cameraMoveCanceledListener != null) {
                            cameraMoveCanceledListener.onCameraMoveCanceled();
                        }
                        cameraMoveState = reason;
                        break;
                    case REASON_API_ANIMATION:
                        if (cameraMoveState == 4 && cameraMoveCanceledListener != null) {
                            cameraMoveCanceledListener.onCameraMoveCanceled();
                        }
                        cameraMoveState = reason;
                        break;
                    case REASON_DEVELOPER_ANIMATION:
                        // Developer-animation events count only when this class set animating, and
                        // only once per move. Example: animateCamera sets animating, calls this
                        // handler itself and moves the state to 3; when the SDK then reports the
                        // same move, the state is already 3, so the return prevents a second
                        // notification.
                        if (!animating || cameraMoveState == REASON_DEVELOPER_ANIMATION) {
                            return;
                        }

                        if (cameraMoveState == 4 && cameraMoveCanceledListener != null) {
                            cameraMoveCanceledListener.onCameraMoveCanceled();
                        }
                        cameraMoveState = reason;
                        break;
                }

                // Reason values outside the three cases leave the state unchanged but still
                // notify.
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(cameraMoveState);
                }
            }
        };
        googleMap.setOnCameraMoveStartedListener(googleCameraMoveStartedListener);
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Info windows are re-placed on every camera frame so they stay pinned to their
                // markers.
                updateInfoWindowPositions();
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
            }
        });
        googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                // While following, SDK cancels are not forwarded; leaving follow mode is reported
                // by the move-started handler instead.
                if (cameraMoveState == 4) {
                    return;
                }

                if (cameraMoveCanceledListener != null) {
                    cameraMoveCanceledListener.onCameraMoveCanceled();
                }
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                updateInfoWindowPositions();

                // Only the end of a real move counts. Idle while following (4) or already idle
                // (-1) is ignored. Example: following, the user drags, so the state becomes 1 and
                // a cancel is reported; on idle the state returns to -1, idle is reported, and
                // because tracking holds, follow resumes as state 4 with a started event.
                if (cameraMoveState != -1 && cameraMoveState != 4) {
                    animating = false;
                    cameraMoveState = -1;
                    if (cameraIdleListener != null) {
                        cameraIdleListener.onCameraIdle();
                    }

                    if (tracking) {
                        cameraMoveState = 4;

                        if (cameraMoveStartedListener != null) {
                            cameraMoveStartedListener.onCameraMoveStarted(cameraMoveState);
                        }
                    }
                }
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Every open custom info window is closed before the click is forwarded.
                // setOpen(false) only changes entry fields and never adds or removes keys, so
                // iterating the map at the same time is allowed.
                if (infoWindowAdapter != null) {
                    for (Map.Entry<Marker, MarkerInfo> entry : markerInfos.entrySet()) {
                        if (entry.getValue().open) {
                            markerInfoListener.setOpen(entry.getKey(), false);
                        }
                    }
                }

                if (mapClickListener != null) {
                    mapClickListener.onMapClick(wrapLatLng(latLng));
                }
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean hasInfoWindow = infoWindowAdapter != null;

                // Other markers' open windows are closed. useDefaultInfoWindow becomes true only
                // when the clicked marker already shows a view, which is then kept as it is;
                // otherwise setOpen(true) opens it after the loop, where adding a new entry can no
                // longer disturb the iteration. A second click therefore never closes a shown
                // window.
                if (hasInfoWindow) {
                    Marker selected;
                    MarkerInfo markerInfo;
                    boolean useDefaultInfoWindow = false;
                    for (Map.Entry<Marker, MarkerInfo> entry : markerInfos.entrySet()) {
                        selected = entry.getKey();
                        markerInfo = entry.getValue();

                        if (selected.equals(marker)) {
                            if (markerInfo.view != null) {
                                useDefaultInfoWindow = true;
                            }
                        } else if (markerInfo.open) {
                            markerInfoListener.setOpen(selected, false);
                        }
                    }

                    if (!useDefaultInfoWindow) {
                        markerInfoListener.setOpen(marker, true);
                    }
                }

                // Returns true only when the library listener consumes the click; false lets the
                // SDK run its default marker-click handling.
                return markerClickListener != null && markerClickListener.onMarkerClick(wrapMarker(marker));
            }
        });
    }

    /**
     * Uses the same bottom-centre formula as setOpen with the sizes measured when each view was
     * created; views are not measured again.
     */
    private void updateInfoWindowPositions() {
        if (googleMap == null) {
            return;
        }

        Projection projection = googleMap.getProjection();
        MarkerInfo markerInfo;
        View infoWindow;
        Point point;
        for (Map.Entry<Marker, MarkerInfo> entry : markerInfos.entrySet()) {
            markerInfo = entry.getValue();

            infoWindow = entry.getValue().view;

            if (infoWindow != null) {
                point = projection.toScreenLocation(entry.getKey().getPosition());
                infoWindow.setTranslationX(markerInfo.offsetX + point.x - infoWindow.getMeasuredWidth() / 2f);
                infoWindow.setTranslationY(markerInfo.offsetY + point.y - infoWindow.getMeasuredHeight());
            }
        }
    }

    @Override
    public MapOverlay addGroundOverlay(GroundOverlayConfig option) {
        return googleMap != null ? wrapGroundOverlay(googleMap.addGroundOverlay(toGroundOverlayOptions(option))) : null;
    }

    @Override
    public MapMarker addMarker(MarkerConfig option) {
        if (googleMap != null) {
            Marker delegate = googleMap.addMarker(toMarkerOptions(option));
            // An entry is stored for each added marker to hold its pixel offsets and initial open
            // flag; no view is created here.
            markerInfos.put(delegate, new MarkerInfo(option.getOffsetX(), option.getOffsetY(), delegate.getZIndex(), option.isOpen()));
            return wrapMarker(delegate);
        }

        return null;
    }

    @Override
    public MapPolyline addPolyline(PolylineOptions2 option) {
        return googleMap != null ? wrapPolyline(googleMap.addPolyline(toPolylineOptions(option))) : null;
    }

    @Override
    public void clear() {
        if (googleMap != null) {
            // The overlay views and markerInfos are emptied as well, since the SDK clear removes
            // the markers they belong to.
            googleMap.clear();
            markerContainer.removeAllViews();
            markerInfos.clear();
        }
    }

    @Override
    public void setMapType(int type) {
        if (googleMap == null) {
            return;
        }

        // Library codes 0 to 4 map to SDK map types; 5, 6, 7 and any other value are logged and
        // return without changing the current type.
        int googleType;
        switch (type) {
            case 0:
                googleType = GoogleMap.MAP_TYPE_NONE;
                break;
            case 1:
                googleType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case 2:
                googleType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case 3:
                googleType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case 4:
                googleType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case 5:
                Log.w(TAG, "GoogleMap does not support map type == MAP_TYPE_NIGHT");
                return;
            case 6:
                Log.w(TAG, "GoogleMap does not support map type == MAP_TYPE_NAVI");
                return;
            case 7:
                Log.w(TAG, "GoogleMap does not support map type == MAP_TYPE_BUS");
                return;
            default:
                Log.w(TAG, "GoogleMap does not support map type == " + type);
                return;
        }
        googleMap.setMapType(googleType);

    }

    @Override
    protected void initialize(Context context, FrameLayout rootView, Bundle savedInstanceState) {
        rootView.removeAllViews();
        mapView = new MapView(context) {
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Detaching from the window ends bearing follow, since setMyLocationEnabled(false)
                // calls setGesturesEnabled(false, true).
                GoogleMapView.this.setMyLocationEnabled(false);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // A size change alters screen projection, so info windows are re-placed after
                // layout.
                if (changed) {
                    updateInfoWindowPositions();
                }
            }
        };

        rootView.addView(mapView);

        markerContainer = new FrameLayout(context);
        rootView.addView(markerContainer);

        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void animateCamera(CameraUpdateBuilder update) {
        if (googleMap == null) {
            return;
        }

        // animating must be set before the synthetic move-started call, or the guard for developer
        // animations would drop it.
        CameraUpdate cameraUpdate = toCameraUpdate(update);
        if (cameraUpdate != null) {
            animating = true;
            googleMap.animateCamera(cameraUpdate);
            if (googleCameraMoveStartedListener != null) {
                googleCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        }
    }

    @Override
    public void animateCamera(CameraUpdateBuilder update, final CancelableCallback callback) {
        if (googleMap == null) {
            return;
        }

        CameraUpdate cameraUpdate = toCameraUpdate(update);
        if (cameraUpdate != null) {
            animating = true;
            // The library callback is adapted to the SDK interface; a null callback passes null to
            // the SDK.
            googleMap.animateCamera(cameraUpdate, callback != null ? new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void onFinish() {
                    callback.onFinish();
                }
            } : null);
            if (googleCameraMoveStartedListener != null) {
                googleCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        }
    }

    @Override
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        if (googleMap == null) {
            return;
        }
        cameraIdleListener = listener;
    }

    @Override
    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        if (googleMap == null) {
            return;
        }
        cameraMoveListener = listener;
    }

    @Override
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        if (googleMap == null) {
            return;
        }
        cameraMoveStartedListener = listener;
    }

    @Override
    public void setOnMapClickListener(OnMapClickListener listener) {
        if (googleMap == null) {
            return;
        }
        mapClickListener = listener;
    }

    @Override
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        if (googleMap == null) {
            return;
        }

        // Map-loaded and long-click listeners are handed straight to the SDK instead of being
        // stored in fields.
        googleMap.setOnMapLoadedCallback(listener != null ? new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                listener.onMapLoaded();
            }
        } : null);
    }

    @Override
    public void setOnMapLongClickListener(final OnMapLongClickListener listener) {
        if (googleMap == null) {
            return;
        }

        googleMap.setOnMapLongClickListener(listener != null ? new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                listener.onMapLongClick(wrapLatLng(latLng));
            }
        } : null);
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        if (googleMap == null) {
            return;
        }
        markerClickListener = listener;
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        if (googleMap == null) {
            return;
        }
        infoWindowAdapter = adapter;
    }


    @Override
    protected void setOnMapLoadedListener(final MapReadyCallback callback) {
        if (mapView == null) {
            return;
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                GoogleMapView.this.googleMap = googleMap;
                initMapListeners();

                if (callback != null) {
                    callback.onMapReady(GoogleMapView.this);
                }
            }
        });
    }

    @Override
    public void setMyLocationEnabled(boolean enable) {
        setGesturesEnabled(enable, true);
    }

    @Override
    public void setGesturesEnabled(boolean enable, boolean keepBearing) {
        if (googleMap == null) {
            return;
        }

        // Acts only on a change of tracking, so repeated calls with the same enable value do
        // nothing. With keepBearing the current camera bearing and true are given to the
        // controller; otherwise 0 and false.
        if (enable && !tracking) {
            if (keepBearing) {
                float from = googleMap.getCameraPosition().bearing;
                bearingController.addListener(bearingListener, from, true);
            } else {
                bearingController.addListener(bearingListener, 0, false);
            }

            tracking = true;

            // Follow mode starts right away only from idle; if the camera is moving, the idle
            // handler switches to state 4 once the move ends.
            if (cameraMoveState == -1) {
                cameraMoveState = 4;
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(cameraMoveState);
                }
            }
        } else if (!enable && tracking) {
            bearingController.removeListener(bearingListener);
            tracking = false;

            // Leaving follow mode from state 4 returns to idle and reports it as a camera idle.
            if (cameraMoveState == 4) {
                cameraMoveState = -1;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        }
    }

    @Override
    public CameraState getCameraPosition() {
        return googleMap != null ? wrapCameraPosition(googleMap.getCameraPosition()) : null;
    }

    @Override
    public void moveCamera(CameraUpdateBuilder update) {
        if (googleMap == null) {
            return;
        }

        CameraUpdate cameraUpdate = toCameraUpdate(update);
        if (cameraUpdate != null) {
            // Same flow as animateCamera: animating is set first and a synthetic move-started
            // event is raised; the SDK idle event later clears it.
            animating = true;
            googleMap.moveCamera(cameraUpdate);
            if (googleCameraMoveStartedListener != null) {
                googleCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        }
    }

    @Override
    public MapProjection getProjection() {
        return googleMap != null ? wrapProjection(googleMap.getProjection()) : null;
    }

    @Override
    public MapUiSettings getUiSettings() {
        return googleMap != null ? wrapUiSettings(googleMap.getUiSettings()) : null;
    }

    @Override
    public boolean isBearingLocked() {
        return tracking;
    }

    @Override
    protected void onDestroy() {
        if (mapView == null) {
            return;
        }
        // Unregistering from the shared singleton stops it from calling into this instance after
        // the map is destroyed.
        if (tracking) {
            bearingController.removeListener(bearingListener);
        }
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mapView == null) {
            return;
        }
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        if (mapView == null) {
            return;
        }
        mapView.onResume();
    }

    /**
     * Per-marker info-window state: fixed pixel offsets, whether the window is meant to be open,
     * and the view now in the overlay, if any.
     */
    private class MarkerInfo {
        final int offsetX, offsetY;
        boolean open;
        View view;

        /**
         * Used by setOpen for markers with no entry: zero offsets and open.
         */
        MarkerInfo() {
            this.offsetX = 0;
            this.offsetY = 0;
            this.open = true;
        }

        MarkerInfo(int offsetX, int offsetY, float zIndex, boolean open) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.open = open;
        }

        void setRotation(float rotation) {
            if (view != null) {
                ViewCompat.setZ(view, rotation);
            }
        }
    }
}
