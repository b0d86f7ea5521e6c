package com.zenlavik.fnmulticam.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenlavik.map.widget.impl.MapViewListener;
import com.zenlavik.map.widget.impl.MapWidget;
import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.map.DeviceSupport;
import app.gps.error.GpsDataException;
import app.data.GpsRecord;

public class MapView2 extends RelativeLayout {
	/**
	 * The caches are static, so markers and segments outlive a single view and are redrawn by
	 * reloadCacheTrack on any new instance.
	 */
	private static ArrayList<Object[]> markerCache = new ArrayList<>();
	private static ArrayList<Object[]> trackCache = new ArrayList<>();
	private static final Object CACHE_LOCK = new Object();
	private boolean mapReady = false;

	private TrackProvider trackSource;
	private MapWidget map;
	private Activity activity;

	// recording
	private Object[] pendingPoint;
	private int mapType;

	private MapStyle style;

	/**
	 * map display style
	 */
	public enum MapStyle {
		STYLE_LIVE,
		STYLE_PREVIEW
	}

	/**
	 * map ready listener
	 */
	public interface OnMapReadyListener {
		void onMapReady(MapView2 map);
	}

	private OnMapReadyListener readyListener;

	public MapView2(Context context, MapStyle style) {
		super(context);
		activity = (Activity) context;
		this.style = style;
		initMap(context);
	}

	private void initMap(Context context) {
		map = new MapWidget(context);
		map.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(map);
		createMap();
	}

	private void createMap() {
		MapSettings setting = MapSettings.getInstance(activity.getApplication());
		// check map type exists
		mapType = setting.get(MapSettings.SettingKey.MAP_TYPE, 0);
		// Falls back in order 0, then 1, then 2 when the stored provider is unavailable; provider
		// 2 is used without being checked.
		if(!DeviceSupport.isMapTypeSupported(mapType)) {
			if(DeviceSupport.isMapTypeSupported(0)) {
				mapType = 0;
			} else if(DeviceSupport.isMapTypeSupported(1)){
				mapType = 1;
			} else {
				mapType = 2;
			}
		}

		FragmentManager manager = ((FragmentActivity)activity).getSupportFragmentManager();

		MapWidget.Builder builder = new MapWidget.Builder(getContext(), manager);
		builder.setProvider(mapType);
		if(style == MapStyle.STYLE_LIVE) {
			builder.enable();
		}

		trackSource = MapClientProxy.getInstance(activity.getApplication());
		Location lastLocation = trackSource.getLastLocation();
		// The start position is only set for provider 0 or 1, and provider 2 starts without one.
		if (lastLocation != null) {
			// type 0 takes a Google position, type 1 an AMap position
			if(mapType == 0) {
				builder.setDefaultLocation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
			} else if(mapType == 1) {
				builder.setAmapLocation(new com.amap.api.maps.model.LatLng(lastLocation.getLatitude(),
						lastLocation.getLongitude()));
			}
		}

		try {
			map.setup(builder, new MapLoadedListener() {
				@Override
				public void onMapLoaded() {
					// The ready flag and listener are only set when the widget reports it has
					// loaded; a listener set after that is never called.
					mapReady = true;
					if (readyListener != null) {
						readyListener.onMapReady(MapView2.this);
					}
				}
			});
		} catch (GpsDataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * end the current track segment at current gps location
	 */
	public void centerOnCurrentLocation() {
		Location location = trackSource.getLastLocation();
		if (location != null) {
			map.stopRecording(location.getLatitude(), location.getLongitude());
			// Closes the open segment by filling its end slot; with no open segment, the recording
			// stops but nothing is cached.
			synchronized (CACHE_LOCK) {
				if(pendingPoint != null) {
					pendingPoint[1] = location;
					pendingPoint = null;
				}
			}
		}
	}

	/**
	 * add a point marker at target location
	 * @param lat target latitude
	 * @param lng target longitude
	 */
	public void moveTo(double lat, double lng) {
		map.addPointMarker(lat, lng, null);
	}

	/**
	 * move to target latitude with animation feature
	 * @param lat target latitude
	 * @param lng target longitude
	 * @param roll whether move with roll effect
	 */
	public void moveToAnimated(double lat, double lng, boolean roll) {
		map.updateLocation(lat, lng, roll);
	}

	/**
	 * add marker with custom icon
	 * @param icon icon bitmap
	 */
	public void addMarkerIcon(Bitmap icon) {
		Location location = trackSource.getLastLocation();
		if (location != null) {
			map.addPointMarker(location.getLatitude(), location.getLongitude(), icon);
			// cache for reload, keeps the last 10 markers
			synchronized (CACHE_LOCK) {
				markerCache.add(new Object[] {location, icon});
				// Keeps at most 10 markers: for example, an 11th add removes the oldest.
				if(markerCache.size() > 10) {
					markerCache.remove(0);
				}
			}
		}
	}

	/**
	 * draw gpsrecord type tracks
	 * @param list list to draw
	 */
	public void drawTrack(List<GpsRecord> list) {
		map.drawRoute(list);
	}

	/**
	 * start a track segment at current gps location, the segment is finished
	 * by {@link #centerOnCurrentLocation()}
	 */
	public void startTrackSegment() {
		Location location = trackSource.getLastLocation();
		if (location != null) {
			map.startRecording(location.getLatitude(), location.getLongitude());
			synchronized (CACHE_LOCK) {
				// An unfinished earlier segment is assumed to be the last track entry and is
				// removed before a new one opens.
				if(pendingPoint != null) {
					if(trackCache.size() > 0) {
						trackCache.remove(trackCache.size() - 1);
					}
					pendingPoint = null;
				}
				// The entry is added to trackCache before its start is set, so it has a null start
				// for an instant, but it is still filled under the lock.
				pendingPoint = new Object[2];
				trackCache.add(pendingPoint);
				pendingPoint[0] = location;
			}
		}
	}

	/**
	 * set a start point to current track
	 * @param latitude latitude to set
	 * @param longitude longitude to set
	 */
	public void setStartPoint(double latitude, double longitude) {
		map.startRecording(latitude, longitude);
	}

	/**
	 * clear gps marker
	 */
	public void clearMarker() {
		map.refreshLocation(null);
	}

	/**
	 * set end point of current track
	 * @param latitude latitude of current track
	 * @param longitude longitude of current track
	 */
	public void setEndPoint(double latitude, double longitude) {
		map.stopRecording(latitude, longitude);
	}

	/**
	 * clear caches and markers, resets map view to initial state
	 */
	public void reset() {
		synchronized (CACHE_LOCK) {
			trackCache.clear();
			markerCache.clear();
			// The still-open segment is kept across a reset so a later centerOnCurrentLocation can
			// finish it.
			if(pendingPoint != null) {
				trackCache.add(pendingPoint);
			}
		}
		map.refreshLocation(null);
		reloadCacheTrack();
	}

	public boolean isMapReady() {
		return mapReady;
	}

	/**
	 * reload cached markers and track segments onto the map
	 */
	public void reloadCacheTrack() {
		long start = System.currentTimeMillis();
		synchronized (CACHE_LOCK) {
			for(Object[] cache : markerCache) {
				Location location = (Location)cache[0];
				Bitmap bitmap = (Bitmap)cache[1];
				map.addPointMarker(location.getLatitude(), location.getLongitude(), bitmap);
			}

			List<Location> track = trackSource.getTrack();
			int index = 0;
			// index carries over between segments, so each segment searches the track only after
			// the previous match; segments must be cached in track order.
			for(Object[] cache : trackCache) {
				Location from = (Location)cache[0];
				Location to = (Location)cache[1];
				// Open or half-filled segments are skipped.
				if(from == null || to == null) {
					continue;
				}

				// draw a complete track
				List<Location> recoveryTrack = null;
				for(; index < track.size(); index++) {
					Location point = track.get(index);
					// Locations are matched with equals against the service track; if the end is
					// never found, the rest of the track is drawn.
					if(from.equals(point)) {
						recoveryTrack = new ArrayList<>();
					} else if(recoveryTrack != null) {
						recoveryTrack.add(point);

						if(to.equals(point)) {
							break;
						}
					}
				}

				if(recoveryTrack != null) {
					map.startRecording(from.getLatitude(), from.getLongitude());
					map.stopRecording(to.getLatitude(), to.getLongitude());
					map.drawTrack(recoveryTrack);
				}
			}
		}

		Log.d("FNMapView",  "[Performance] take " + (System.currentTimeMillis() - start) + "ms to reloadCacheTrack");
	}

	/**
	 * set drawer type
	 * @param drawer new drawer type
	 */
	public void setMyLocationType(int drawer) {
		map.setMyLocationType(drawer);
	}

	/**
	 * set map ready listener
	 * @param listener listener to set
	 */
	public void setOnMapReadyListener(OnMapReadyListener listener) {
		this.readyListener = listener;
	}

	/**
	 * set map interaction listener
	 * @param listener listener to set
	 */
	public void setOnMapViewListener(final MapViewListener listener) {
		if(map != null) {
			map.setOnMapViewListener(listener);
		}
	}
}
