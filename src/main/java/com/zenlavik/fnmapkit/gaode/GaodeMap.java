/*
 * Adapts the AMap SDK to the MapProvider API with a TextureMapView and a FrameLayout layer above
 * it, converters between the kit's model types and AMap types, and Gaode* wrappers around AMap
 * objects. initialize must run first, then setOnMapLoadedListener(MapReadyCallback) must fetch the
 * map; until then most calls return early or return null. Camera callbacks, touches, marker clicks
 * and developer camera calls feed handleEvent, which tracks the move source in cameraState and
 * reports started, move, canceled and idle events, with a 150 ms timer deciding idleness. Custom
 * info windows are views in the overlay layer, tracked per marker in markerOverlays through the
 * shared MarkerListener.
 */
package com.zenlavik.fnmapkit.gaode;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GaodeMap extends MapProvider {
	private static final String TAG = "b";

	/**
	 * True while bearingListener is registered with the controller; set and cleared only in
	 * setGesturesEnabled.
	 */
	private boolean bearingLocked = false;

	/**
	 * Shared instance from getInstance; this map registers bearingListener on it while the bearing
	 * is locked.
	 */
	private BearingController cameraController = BearingController.getInstance();
	private AMap map;
	/**
	 * Per-marker info window state keyed by the AMap Marker; entries come from addMarker or from
	 * opening an info window, and leave on marker removal or clear.
	 */
	private HashMap<Marker, MarkerOverlayInfo> markerOverlays = new HashMap<>();
	/**
	 * Layer added above the map view to hold info window views; not the host container passed to
	 * initialize, which holds both.
	 */
	private FrameLayout overlayContainer;

	private OnCameraIdleListener cameraIdleListener;
	private OnCameraMoveListener cameraMoveListener;
	private OnCameraMoveStartedListener cameraMoveStartedListener;
	private OnCameraMoveCanceledListener cameraMoveCanceledListener;
	private InfoWindowAdapter infoWindowAdapter;

	private TextureMapView mapView;

	/* ======== Event handling ======== */

	private enum CameraEvent {
		MAP_MOVE, MARKER_CLICK, DEVELOPER_ANIMATION
	}

	/**
	 * Source flags read by handleEvent: developerMoving is set by developer camera calls,
	 * gestureActive by a touch-down; marker clicks and the idle check clear both.
	 */
	private boolean developerMoving = false;
	private boolean gestureActive = false;
	/**
	 * -1 while idle, 1 while a gesture moves the camera, 2 for other camera moves,
	 * 3 during a developer animation and 4 while the bearing is locked.
	 */
	private int cameraState = -1;

	/**
	 * Turns raw camera events into listener calls. For MAP_MOVE the source is developer (3),
	 * gesture (1) or other (2); if that source is already moving only onCameraMove fires,
	 * otherwise a different move in progress is canceled, the new state is reported as started,
	 * then onCameraMove fires. Example: during a gesture (state 1) moveCamera raises
	 * DEVELOPER_ANIMATION, so state 1 is canceled, state 3 starts and one move is reported.
	 */
	private void handleEvent(CameraEvent event) {
		switch (event) {
		case MAP_MOVE:
			// Any further movement voids a pending idle check so idle is not reported mid-move.
			cancelIdleTimer();
			if (developerMoving) {
				// Same source already moving: only onCameraMove fires, not a second started
				// event.
				if (cameraState == 3) {
					if (cameraMoveListener != null) {
						cameraMoveListener.onCameraMove();
					}
					return;
				}

				// Skipped when idle (-1), so a move starting from rest reports only started.
				if (cameraState != -1 && cameraMoveCanceledListener != null) {
					cameraMoveCanceledListener.onCameraMoveCanceled();
				}

				cameraState = 3;
				if (cameraMoveStartedListener != null) {
					cameraMoveStartedListener.onCameraMoveStarted(cameraState);
				}
			} else if (gestureActive) {
				if (cameraState == 1) {
					if (cameraMoveListener != null) {
						cameraMoveListener.onCameraMove();
					}
					return;
				}

				if (cameraState != -1 && cameraMoveCanceledListener != null) {
					cameraMoveCanceledListener.onCameraMoveCanceled();
				}

				cameraState = 1;
				if (cameraMoveStartedListener != null) {
					cameraMoveStartedListener.onCameraMoveStarted(cameraState);
				}
			} else {
				// State 4 counts as an ongoing move here, so camera changes while the bearing is
				// locked and at rest only report onCameraMove, with no new started event.
				if (cameraState == 2 || cameraState == 4) {
					if (cameraMoveListener != null) {
						cameraMoveListener.onCameraMove();
					}
					return;
				}

				if (cameraState != -1 && cameraMoveCanceledListener != null) {
					cameraMoveCanceledListener.onCameraMoveCanceled();
				}

				cameraState = 2;
				if (cameraMoveStartedListener != null) {
					cameraMoveStartedListener.onCameraMoveStarted(cameraState);
				}
			}

			// A newly started move also reports its first onCameraMove.
			if (cameraMoveListener != null) {
				cameraMoveListener.onCameraMove();
			}
			break;
		case MARKER_CLICK:
			gestureActive = false;
			developerMoving = false;

			// Flags are cleared first, so the resulting move counts as other (2), not as a gesture
			// or developer move.
			handleEvent(CameraEvent.MAP_MOVE);

			// Scheduling here lets idle follow even if AMap reports no further camera change for
			// this event.
			scheduleIdleCheck();
			break;
		case DEVELOPER_ANIMATION:
			gestureActive = false;
			developerMoving = true;

			handleEvent(CameraEvent.MAP_MOVE);

			scheduleIdleCheck();
			break;
		}
	}

	/**
	 * Waits 150 ms after the last camera activity, then settles the state to idle; any MAP_MOVE
	 * before then cancels the timer.
	 */
	private synchronized void scheduleIdleCheck() {
		idleTimer.cancel();
		// A cancelled java.util.Timer cannot schedule new tasks, so each check gets a fresh one.
		idleTimer = new Timer();
		idleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mapView == null) {
					return;
				}

				// The timer thread hands off to the view's UI thread, where the state change and
				// listener calls run.
				mapView.post(new Runnable() {
					@Override
					public void run() {
						// Nothing to settle when already idle, or when already resting in the
						// locked state 4.
						if (cameraState == -1 || (bearingLocked && cameraState == 4)) {
							return;
						}

						gestureActive = false;
						developerMoving = false;
						cameraState = -1;
						if (cameraIdleListener != null) {
							cameraIdleListener.onCameraIdle();
						}

						// With the bearing locked, rest is not plain idle: right after
						// onCameraIdle the state becomes 4 and is reported as a started move.
						if (bearingLocked) {
							cameraState = 4;
							if (cameraMoveStartedListener != null) {
								cameraMoveStartedListener.onCameraMoveStarted(cameraState);
							}
						}
					}
				});
			}
		}, 150);
	}


	/* ======== Compatible layer utilities ======== */

	static com.amap.api.maps.model.CameraPosition toCameraPosition(CameraState marker) {
		return new com.amap.api.maps.model.CameraPosition(toAMapLatLng(marker.target), marker.zoom, marker.tilt, marker.bearing);
	}

	static LatLng toAMapLatLng(LatLng2 position) {
		return new LatLng(position.latitude, position.longitude);
	}

	static LatLngBounds toLatLngBounds(LatLngBounds2 bounds) {
		return new LatLngBounds(toAMapLatLng(bounds.southwest), toAMapLatLng(bounds.northeast));
	}

	/**
	 * A non-null position wins and is used with width and height; otherwise the bounds place the
	 * image. Throws NullPointerException when the image is missing or resolves to no
	 * BitmapDescriptor.
	 */
	static GroundOverlayOptions toGroundOverlayOptions(GroundOverlayConfig options) {
		ImageDescriptor image = options.getImage();
		if (image != null) {
			BitmapDescriptor descriptor = image.resolve(BitmapDescriptorFactory.class, BitmapDescriptor.class);
			if (descriptor != null) {
				LatLng2 position = options.getPosition();
				return (position != null
						? new GroundOverlayOptions()
								.anchor(options.getAnchorU(), options.getAnchorV())
								.bearing(options.getBearing())
								.image(descriptor)
								.position(toAMapLatLng(position), options.getWidth(), options.getHeight())
						: new GroundOverlayOptions()
								.anchor(options.getAnchorU(), options.getAnchorV())
								.bearing(options.getBearing())
								.image(descriptor)
								.positionFromBounds(toLatLngBounds(options.getBounds())))
						.transparency(options.getTransparency())
						.visible(options.isVisible())
						.zIndex(options.getZIndex());
			}
		}
		throw new NullPointerException("image == null or image cannot be transformed to bitmapDescriptor");
	}

	static MarkerOptions toMarkerOptions(MarkerConfig options) {
		ImageDescriptor icon = options.getIcon();

		// The icon may be null, in which case both info window offsets below are 0.
		MarkerOptions markerOptions = new MarkerOptions()
				.alpha(options.getAlpha())
				.anchor(options.getAnchorU(), options.getAnchorV())
				.draggable(options.isDraggable());

		BitmapDescriptor unwrappedIcon = icon != null ? icon.resolve(BitmapDescriptorFactory.class, BitmapDescriptor.class) : null;
		// The x offset is measured from the icon's center: a 40x60 icon with info window anchor
		// (1.0, 0.0) gives x = 40 - 20 = 20 and y = 0, while anchor (0.5, 0.0) gives 0 and 0.
		// Casts truncate toward zero.
		markerOptions.icon(unwrappedIcon)
				.setFlat(options.isFlat())
				.setInfoWindowOffset(
						unwrappedIcon != null ? (int) (unwrappedIcon.getWidth() * options.getInfoWindowAnchorU()) - unwrappedIcon.getWidth() / 2 : 0,
						unwrappedIcon != null ? (int) (unwrappedIcon.getHeight() * options.getInfoWindowAnchorV()) : 0)
				.position(toAMapLatLng(options.getPosition()))
				.rotateAngle(options.getRotation())
				.snippet(options.getSnippet())
				.title(options.getTitle())
				.visible(options.isVisible())
				.zIndex(options.getZIndex());

		return markerOptions;
	}

	static PolylineOptions toPolylineOptions(PolylineOptions2 options) {
		List<com.amap.api.maps.model.LatLng> list = new ArrayList<>();
		for (LatLng2 point : options.getPoints()) {
			list.add(toAMapLatLng(point));
		}

		// Joint type 0 maps to dotted type 0 and 2 maps to 1; 1 and any other value are logged and
		// keep 0.
		int jointType = options.getJointType();
		int dotType = 0;
		switch (jointType) {
			case 0:
				dotType = 0;
				break;
			case 1:
				Log.w(TAG, "GaodeMap does not support joint type == BEVEL");
				break;
			case 2:
				dotType = 1;
				break;
			default:
				Log.w(TAG, "GaodeMap has known joint type " + jointType);
				break;
		}

		PolylineOptions polylineOptions = new PolylineOptions()
				.addAll(list)
				.color(options.getColor())
				.geodesic(options.isGeodesic())
				.setDottedLineType(dotType)
				.visible(options.isVisible())
				.width(options.getWidth())
				.zIndex(options.getZIndex());

		return polylineOptions;
	}

	static CameraUpdate toCameraUpdate(CameraUpdateBuilder builder) {
		// The builder produces the AMap update through CameraUpdateFactory, converting any camera
		// state, point or bounds it carries with the resolver below; callers skip the update when
		// this returns null.
		return builder.resolve(CameraUpdateFactory.class, CameraUpdate.class,
				new CameraUpdateBuilder.Resolver() {
					@Override
					public Object resolve(CameraState position) {
						return toCameraPosition(position);
					}

					@Override
					public Object resolve(LatLng2 center) {
						return toAMapLatLng(center);
					}

					@Override
					public Object resolve(LatLngBounds2 bounds) {
						return toLatLngBounds(bounds);
					}
				});
	}


	/* ======== Wrapper unwrapping utilities ======== */

	static CameraState toCameraState(com.amap.api.maps.model.CameraPosition position) {
		return new CameraState(toGeoPoint(position.target), position.zoom, position.tilt, position.bearing);
	}

	static LatLng2 toGeoPoint(LatLng position) {
		return new LatLng2(position.latitude, position.longitude);
	}

	static LatLngBounds2 toGeoBounds(LatLngBounds bounds) {
		return new LatLngBounds2(toGeoPoint(bounds.southwest), toGeoPoint(bounds.northeast));
	}

	static MapRegion toVisibleRegionBounds(VisibleRegion region) {
		// Converts all four corners and the bounding box of the visible region.
		return new MapRegion(
				toGeoPoint(region.nearLeft),
				toGeoPoint(region.nearRight),
				toGeoPoint(region.farLeft),
				toGeoPoint(region.farRight),
				toGeoBounds(region.latLngBounds));
	}


	/* ======== Wrapping utilities ======== */

	private MapMarker wrapMarker(Marker marker) {
		// Each call makes a new wrapper, and GaodeMarker equality follows the wrapped Marker. The
		// shared markerListener lets the wrapper report back to this map.
		return new GaodeMarker(marker, markerListener);
	}

	private MapOverlay wrapGroundOverlay(GroundOverlay overlay) {
		return new GaodeGroundOverlay(overlay);
	}

	private MapPolyline wrapPolyline(Polyline polyline) {
		return new GaodePolyline(polyline);
	}

	private MapProjection wrapProjection(Projection projection) {
		return new GaodeProjection(projection);
	}

	private MapUiSettings wrapUiSettings(UiSettings uiSettings) {
		return new GaodeUiSettings(uiSettings);
	}


	/* ======== Inner types ======== */

	private class MarkerOverlayInfo {
		/**
		 * Offsets are added to the info window's screen position; view is the info window
		 * currently in the overlay layer, or null.
		 */
		final int offsetX, offsetY;
		View view;

		/**
		 * Zero offsets, used when an info window opens for a marker that has no entry.
		 */
		MarkerOverlayInfo() {
			offsetX = 0;
			offsetY = 0;
		}

		MarkerOverlayInfo(int offsetX, int offsetY, float zIndex, boolean visible) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}

		/**
		 * Applies only to a shown view; with none, the z-index is read from the marker when a view
		 * is next created.
		 */
		void setZIndex(float zIndex) {
			if (view != null) {
				ViewCompat.setZ(view, zIndex);
			}
		}
	}


	/**
	 * Applies bearings from the controller only while locked and resting in state 4; otherwise
	 * returns false and leaves the camera alone. When applied, the camera keeps its target, zoom
	 * and tilt and jumps to the new bearing without animation.
	 */
	private BearingController.BearingListener bearingListener = new BearingController.BearingListener() {
		@Override
		public boolean onBearingChanged(float bearing) {
			if (!bearingLocked || cameraState != 4) {
				return false;
			}

			map.moveCamera(CameraUpdateFactory.newCameraPosition(
					new com.amap.api.maps.model.CameraPosition.Builder(map.getCameraPosition()).bearing(bearing).build()));
			return true;
		}
	};

	private void cancelIdleTimer() {
		idleTimer.cancel();
	}

	/**
	 * Created with the object, so cancelIdleTimer and scheduleIdleCheck always have a timer to
	 * cancel.
	 */
	private Timer idleTimer = new Timer();

	private GaodeMarker.MarkerListener markerListener = new GaodeMarker.MarkerListener() {
		@Override
		public void onMarkerRemoved(Marker marker) {
			// The view is taken off the layer along with the entry, so the removed marker's info
			// window goes with it.
			MarkerOverlayInfo info = markerOverlays.remove(marker);
			if (info != null && info.view != null) {
				overlayContainer.removeView(info.view);
			}
		}

		@Override
		public void onMarkerZIndexChanged(Marker marker, float zIndex) {
			MarkerOverlayInfo overlayInfo = markerOverlays.get(marker);
			if (overlayInfo != null) {
				overlayInfo.setZIndex(zIndex);
			}
		}

		@Override
		public void onMarkerInfoVisibilityChanged(Marker marker, boolean visibility) {
			MarkerOverlayInfo overlayInfo = markerOverlays.get(marker);
			// Showing needs an adapter; with none, a show request falls to the else branch and
			// removes any view already shown.
			if (visibility && infoWindowAdapter != null) {
				View infoView;
				if (overlayInfo == null) {
					infoView = null;
					overlayInfo = new MarkerOverlayInfo();

					markerOverlays.put(marker, overlayInfo);
				} else {
					infoView = overlayInfo.view;
				}

				// The old view is removed before a fresh one is requested, so reopening replaces
				// views rather than stacking them.
				if (infoView != null) {
					overlayContainer.removeView(infoView);
				}

				infoView = infoWindowAdapter.getInfoWindow(wrapMarker(marker));
				if (infoView != null) {
					// UNSPECIFIED lets the view report its natural size, which the placement below
					// needs before layout.
					infoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					infoView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					// Place the info window centered above the marker
					Point point = map.getProjection().toScreenLocation(marker.getPosition());
					// Translation puts the view's bottom center on the marker's screen point plus
					// offsets: a marker at (300, 500) with a 200x80 view and zero offsets gives
					// (200, 420). The point comes from the projection at show time.
					infoView.setTranslationX(overlayInfo.offsetX + point.x - (float) infoView.getMeasuredWidth() / 2);
					infoView.setTranslationY(overlayInfo.offsetY + point.y - (float) infoView.getMeasuredHeight());
					ViewCompat.setZ(infoView, marker.getZIndex());
					overlayContainer.addView(infoView);
				}

				// Null when the adapter returned no view, so a later hide has nothing to remove.
				overlayInfo.view = infoView;
			} else if (overlayInfo != null && overlayInfo.view != null) {
				overlayContainer.removeView(overlayInfo.view);
				overlayInfo.view = null;
			}
		}
	};

	/* ======== Overrides MapProvider ======== */

	@Override
	protected void initialize(Context context, FrameLayout overlayContainer, Bundle savedInstanceState) {
		// The host container is emptied, then gets the map view and, added after it so it draws on
		// top, the info window layer.
		overlayContainer.removeAllViews();
		mapView = new TextureMapView(context) {
		};
		overlayContainer.addView(mapView);

		this.overlayContainer = new FrameLayout(context);
		overlayContainer.addView(this.overlayContainer);

		// Passes saved state to the map view; the AMap instance itself is fetched later in
		// setOnMapLoadedListener.
		mapView.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// Lifecycle calls before initialize are ignored.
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

	@Override
	protected void onDestroy() {
		if (mapView == null) {
			return;
		}

		// Stops any pending idle check and unregisters from the bearing controller before the map
		// view is destroyed.
		cancelIdleTimer();
		if (bearingLocked) {
			cameraController.removeListener(bearingListener);
		}
		mapView.onDestroy();
	}

	@Override
	protected void setOnMapLoadedListener(final MapReadyCallback callback) {
		if (mapView == null) {
			return;
		}

		// Must come before every other map call, since those return early while map is null.
		// Listeners are bound before the callback runs, so the caller can use the map at once.
		map = mapView.getMap();
		bindListeners();

		if (callback != null) {
			callback.onMapReady(this);
		}
	}

	@Override
	public CameraState getCameraPosition() {
		if (map == null) {
			return null;
		}

		return toCameraState(map.getCameraPosition());
	}

	@Override
	public MapProjection getProjection() {
		if (map == null) {
			return null;
		}

		return wrapProjection(map.getProjection());
	}

	@Override
	public MapUiSettings getUiSettings() {
		if (map == null) {
			return null;
		}

		return wrapUiSettings(map.getUiSettings());
	}

	@Override
	public boolean isBearingLocked() {
		return bearingLocked;
	}

	@Override
	public void animateCamera(CameraUpdateBuilder update, final CancelableCallback callback) {
		if (map == null) {
			return;
		}

		CameraUpdate cameraUpdate = toCameraUpdate(update);
		if (cameraUpdate != null) {
			// Marked before the animation starts so its first camera change is attributed to the
			// developer (state 3).
			handleEvent(CameraEvent.DEVELOPER_ANIMATION);

			// Only AMap's finish and cancel reach the caller's callback; with no callback, null is
			// passed.
			map.animateCamera(cameraUpdate, callback != null ? new AMap.CancelableCallback() {
				@Override
				public void onFinish() {
					callback.onFinish();
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}
			} : null);
		}
	}

	@Override
	public void clear() {
		if (map == null) {
			return;
		}

		// Removes the map's objects, then every info window view and entry, so markerOverlays
		// matches the emptied map.
		map.clear();
		overlayContainer.removeAllViews();
		markerOverlays.clear();
	}

	@Override
	public MapMarker addMarker(MarkerConfig options) {
		if (map == null) {
			return null;
		}

		Marker marker = map.addMarker(toMarkerOptions(options));
		// The entry is stored before any info window opens, so the options' offsets apply to the
		// first placement.
		markerOverlays.put(marker, new MarkerOverlayInfo(
				options.getOffsetX(), options.getOffsetY(),
				marker.getZIndex(), options.isOpen()));
		// Markers created open show their info window at once, through the same path as
		// showInfoWindow.
		if (options.isOpen()) {
			markerListener.onMarkerInfoVisibilityChanged(marker, true);
		}
		return wrapMarker(marker);
	}

	@Override
	public MapPolyline addPolyline(PolylineOptions2 options) {
		if (map == null) {
			return null;
		}

		return wrapPolyline(map.addPolyline(toPolylineOptions(options)));
	}

	@Override
	public MapOverlay addGroundOverlay(GroundOverlayConfig options) {
		if (map == null) {
			return null;
		}

		// Fails with NullPointerException from toGroundOverlayOptions when the image cannot be
		// resolved.
		return wrapGroundOverlay(map.addGroundOverlay(toGroundOverlayOptions(options)));
	}

	@Override
	public void animateCamera(CameraUpdateBuilder update) {
		if (map == null) {
			return;
		}

		CameraUpdate cameraUpdate = toCameraUpdate(update);
		if (cameraUpdate != null) {
			// Marks the move as a developer move the same way as the callback variant.
			handleEvent(CameraEvent.DEVELOPER_ANIMATION);
			map.animateCamera(cameraUpdate);
		}
	}

	private void bindListeners() {
		// Every camera change feeds MAP_MOVE; the finish callback only starts the 150 ms idle
		// countdown.
		map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				handleEvent(CameraEvent.MAP_MOVE);
			}

			@Override
			public void onCameraChangeFinish(CameraPosition position) {
				scheduleIdleCheck();
			}
		});

		map.setAMapGestureListener(new AMapGestureListener() {
			@Override
			public void onDoubleTap(float x, float y) {
			}

			@Override
			public void onSingleTap(float x, float y) {
			}

			@Override
			public void onFling(float velocityX, float velocityY) {
			}

			@Override
			public void onScroll(float distanceX, float distanceY) {
			}

			@Override
			public void onLongPress(float x, float y) {
			}

			@Override
			public void onDown(float x, float y) {
				// A touch-down marks the following camera changes as gesture moves (state 1) until
				// a marker click, a developer call or the idle check clears the flag.
				gestureActive = true;
			}

			@Override
			public void onUp(float x, float y) {
			}

			@Override
			public void onMapStable() {
			}
		});

		map.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
			}
		});

		map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Counts as a non-gesture move that ends in idle; returning false leaves the click
				// unconsumed for AMap's default handling.
				handleEvent(CameraEvent.MARKER_CLICK);
				return false;
			}
		});
	}

	@Override
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		if (map == null) {
			return;
		}

		// The adapter is consulted whenever an info window is shown.
		this.infoWindowAdapter = adapter;
	}

	@Override
	public void setMapType(int mapType) {
		if (map == null) {
			return;
		}

		// Codes 1, 2, 5, 6 and 7 map to AMap types; 0, 3, 4 and any other value only log and leave
		// the map type unchanged.
		switch (mapType) {
		case 0:
			Log.w(TAG, "GaodeMap does not support map type == MAP_TYPE_NONE");
			break;
		case 1:
			map.setMapType(AMap.MAP_TYPE_NORMAL);
			break;
		case 2:
			map.setMapType(AMap.MAP_TYPE_SATELLITE);
			break;
		case 3:
			Log.w(TAG, "GaodeMap does not support map type == MAP_TYPE_TERRAIN");
			break;
		case 4:
			Log.w(TAG, "GaodeMap does not support map type == MAP_TYPE_HYBRID");
			break;
		case 5:
			map.setMapType(AMap.MAP_TYPE_NIGHT);
			break;
		case 6:
			map.setMapType(AMap.MAP_TYPE_NAVI);
			break;
		case 7:
			map.setMapType(AMap.MAP_TYPE_BUS);
			break;
		default:
			Log.w(TAG, "GaodeMap does not support map type == " + mapType);
			break;
		}
	}

	@Override
	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		if (map == null) {
			return;
		}

		// Like the other listener setters, a call made before the map exists is dropped and the
		// listener is never stored.
		this.cameraIdleListener = listener;
	}

	@Override
	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		if (map == null) {
			return;
		}

		this.cameraMoveListener = listener;
	}

	@Override
	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		if (map == null) {
			return;
		}

		this.cameraMoveStartedListener = listener;
	}

	@Override
	public void setOnMapClickListener(OnMapClickListener listener) {
		if (map == null) {
			return;
		}
	}

	@Override
	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		if (map == null) {
			return;
		}

		// A null listener clears AMap's listener rather than being wrapped.
		map.setOnMapLoadedListener(listener != null ? new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				listener.onMapLoaded();
			}
		} : null);
	}

	@Override
	public void setOnMapLongClickListener(final OnMapLongClickListener listener) {
		if (map == null) {
			return;
		}

		map.setOnMapLongClickListener(listener != null ? new AMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				// The AMap point is converted to LatLng2 before it reaches the caller.
				listener.onMapLongClick(toGeoPoint(latLng));
			}
		} : null);
	}

	@Override
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		if (map == null) {
			return;
		}
	}

	@Override
	public void setGesturesEnabled(boolean locked, boolean fromCurrentBearing) {
		if (map == null) {
			return;
		}

		// Locking registers bearingListener with a starting bearing of either the camera's current
		// one or 0; repeated calls in the same state do nothing.
		if (locked && !bearingLocked) {
			if (fromCurrentBearing) {
				float bearing = map.getCameraPosition().bearing;
				cameraController.addListener(bearingListener, bearing, true);
			} else {
				cameraController.addListener(bearingListener, 0, false);
			}

			bearingLocked = true;
			// Locking at rest enters state 4 at once and reports it as a started move; locking
			// mid-move leaves it to the idle check to enter state 4.
			if (cameraState == -1) {
				cameraState = 4;
				if (cameraMoveStartedListener != null) {
					cameraMoveStartedListener.onCameraMoveStarted(cameraState);
				}
			}
		} else if (!locked && bearingLocked) {
			cameraController.removeListener(bearingListener);

			bearingLocked = false;
			// Unlocking from state 4 runs the idle check, which, now that bearingLocked is false,
			// moves to -1 and reports onCameraIdle after 150 ms.
			if (cameraState == 4) {
				scheduleIdleCheck();
			}
		}
	}

	@Override
	public void setMyLocationEnabled(boolean locked) {
		// Same as locking or unlocking with the current bearing as the start.
		setGesturesEnabled(locked, true);
	}

	@Override
	public void moveCamera(CameraUpdateBuilder update) {
		if (map == null) {
			return;
		}

		CameraUpdate cameraUpdate = toCameraUpdate(update);
		if (cameraUpdate != null) {
			// Marked as a developer move before the jump, so the resulting camera change reports
			// state 3.
			handleEvent(CameraEvent.DEVELOPER_ANIMATION);
			map.moveCamera(cameraUpdate);
		}
	}
}
