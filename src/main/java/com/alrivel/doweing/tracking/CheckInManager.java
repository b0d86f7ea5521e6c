/*
 * Coordinates GPS tracking for timed group check-ins, an active group id and a recorded session
 * track, all through one shared instance. Check-in records live in activeRecords, keyed by start
 * time. GPS tracking starts when the first record arrives or an active id is set, and is stopped
 * only when there are no records and no active id. While tracking, a main-thread handler checks
 * once a second for records whose end time has passed and removes them. GpsManager events arrive
 * through locationCallback, which publishes positions to groups, forwards updates to
 * TrackListeners and hands loaded tracks to the session or finish listener. Changes to check-ins
 * reach TrackIdListeners only when the caller's SwitchListener runs the runnable given to
 * onToggle.
 */
package com.alrivel.doweing.tracking;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.callback.RouteListener;
import com.alrivel.doweing.callback.RouteSaveListener;
import com.alrivel.doweing.callback.SwitchListener;
import com.alrivel.doweing.callback.TrackIdListener;
import com.alrivel.doweing.callback.TrackListener;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.gps.TrackingListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.notification.ForegroundService;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CheckInManager {
	private static final String logTag = "a";

	private static CheckInManager instance;
	private GpsManager gpsManager = GpsManager.getInstance();
	private RealtimeGroupManager repository = RealtimeGroupManager.getInstance();
	private SocialEnvironment session = SocialEnvironment.getInstance();
	/**
	 * activeId alone is enough to keep GPS tracking on. currentId is set by setCurrentId and
	 * cleared by reset and setSessionListener.
	 */
	private Long activeId, currentId;

	private final ArrayList<TrackIdListener> checkInListeners = new ArrayList<>();
	private final ArrayList<TrackListener> locationListeners = new ArrayList<>();
	/**
	 * Keyed by each record's start time, so two records with the same start time merge into one
	 * entry.
	 */
	private final HashMap<Long, TrackRecord> activeRecords = new HashMap<>();

	private RouteListener sessionListener;
	private RouteSaveListener trackFinishListener;

	private CheckInManager() {
		// Every field initializer, including locationCallback declared below, runs before this
		// body, so the listener passed here is already built.
		gpsManager.setListener(locationCallback);
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is the once-a-second expiry sweep.
			if (msg.what == 0) {
				long t = System.currentTimeMillis();
				ArrayList<Long> ids = new ArrayList<>();
				for (Map.Entry<Long, TrackRecord> entry : activeRecords.entrySet()) {
					Long id = entry.getKey();
					TrackRecord record = entry.getValue();
					// Ids are collected first and removed after the loop, because removeCheckIns
					// edits this map and changing it while iterating would throw
					// ConcurrentModificationException.
					if (record.getEndTime() <= t)
						ids.add(id);
				}
				// No SwitchListener is passed, so expired check-ins are dropped without onToggle
				// and without TrackIdListener notifications.
				if (ids.size() != 0)
					removeCheckIns(ids.toArray(new Long[0]), null);

				// Queues the next sweep one second later.
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	private TrackingListener locationCallback = new TrackingListener() {

		@Override
		public void onDurationChanged(long time) {
			Tracker.start();
			for (TrackListener listener : locationListeners) {
				listener.onTimeUpdated(time);
			}
		}

		@Override
		public void onLocationUpdated(Location location, float distance, long time) {
			Tracker.start();

			GeoLocation loc = GeoLocation.fromLocation(location);
			CheckInManager.this.dispatchLocation(loc, distance, time);
		}

		@Override
		public void onTrackTick(Location location, boolean post) {
			Tracker.start();

			// A copy of the map, so the background thread below never reads the live map that the
			// main thread changes.
			HashMap<Long, TrackRecord> records = getActiveRecords();
			ArrayList<Long> ids = repository.getConnectedGroupIds();
			Long userId = session.getOwnerId();
			if (userId == null)
				return;

			if (post) {
				// When post is true, a new thread is started on each tick. It calls publish
				// directly and uses its result.
				new Thread(new Runnable() {
					@Override
					public void run() {
						long lastValid = System.currentTimeMillis();
						for (Long id : ids) {
							TrackRecord record = records.get(id);
							// A connected group gets this position only if it has a record and
							// that record's getElapsed() is at most 1000 above the current time in
							// milliseconds.
							if (record != null && record.getElapsed() - 1000 <= lastValid) {
								double lat = location.getLatitude();
								double lng = location.getLongitude();
								// Speed is sent as -1 when the fix carries no speed.
								float sp = location.hasSpeed() ? location.getSpeed() : -1f;

								switch (record.getSource()) {
									case BLUR:
										// shift the position randomly by up to 0.01 degrees
										lat += -0.01 + Math.random() * 0.02;
										lng += -0.01 + Math.random() * 0.02;
										break;
								}

								GeoLocation loc = GeoLocation.of(lat, lng, sp);
								boolean result = repository.publish(id, userId, loc);
								// The record's resume is called only after publish reports
								// success.
								if (result)
									record.resume();
							}
						}
					}
				}).start();

			} else {
				// When post is false, only the active group is published to, and check-in records
				// are ignored.
				if (activeId != null) {
					GeoLocation loc = GeoLocation.fromLocation(location);
					repository.publishInBackground(activeId, userId, loc);
				}
			}
		}

		@Override
		public void onTrackLoaded(ArrayList<LatLng2> points, double distance, float elevation, long time) {
			Tracker.start();

			Log.w(logTag, "onLocationTrackFinish");

			// The two setters below each null the other listener, so normally only one of these
			// branches runs. In session mode the stored track is cleared before the points are
			// handed over.
			if (sessionListener != null) {
				gpsManager.clearTrack();
				sessionListener.onRouteUpdated(points, distance, elevation, time);
			}

			if (trackFinishListener != null) {
				trackFinishListener.onRouteSaved(points, distance, elevation, time);
			}
		}
	};

	private void notifyIdsChanged(ArrayList<Long> ids) {
		Tracker.start();
		for (TrackIdListener listener : checkInListeners) {
			// Each listener gets its own copy, so one listener changing the list cannot affect the
			// others.
			listener.onTrackIdsChanged(new ArrayList<>(ids));
		}
	}

	private void notifyRecordsChanged(HashMap<Long, TrackRecord> records) {
		Tracker.start();
		for (TrackIdListener listener : checkInListeners) {
			listener.onTrackMapChanged(new HashMap<>(records));
		}
	}

	private void notifyIdsRemoved(ArrayList<Long> ids) {
		Tracker.start();
		for (TrackIdListener listener : checkInListeners) {
			listener.onTrackIdsRemoved(new ArrayList<>(ids));
		}
	}

	public static CheckInManager getInstance() {
		// The lock covers only the null check and creation.
		synchronized (CheckInManager.class) {
			if (instance == null)
				instance = new CheckInManager();
		}
		return instance;
	}

	/**
	 * Leaves activeId, check-in records and GPS tracking unchanged. It only drops session state
	 * and the stored track.
	 */
	public void reset() {
		currentId = null;
		sessionListener = null;
		trackFinishListener = null;
		gpsManager.clearTrack();
	}

	public void startCheckInRecord(Activity activity, TrackRecord record, SwitchListener callback) {
		Tracker.start();

		ArrayList<TrackRecord> records = new ArrayList<>();
		records.add(record);
		startCheckIn(activity, records, callback);
	}

	public void startCheckIn(Activity activity, final ArrayList<TrackRecord> records, final SwitchListener listener) {
		Tracker.start();

		// If any permission is missing, it requests them with code 0, reports onToggle(false) with
		// an empty runnable and records nothing.
		String[] permissions = gpsManager.getMissingPermissions(activity);
		if (permissions.length != 0) {
			ActivityCompat.requestPermissions(activity, permissions, 0);
			if (listener != null) {
				listener.onToggle(false, new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			return;
		}

		final ArrayList<Long> addedIds = new ArrayList<>();
		final HashMap<Long, TrackRecord> updatedRecords = new HashMap<>();

		long t = System.currentTimeMillis();
		for (TrackRecord newRecord : records) {
			// Records whose end time has already passed are skipped.
			if (newRecord.getEndTime() <= t)
				continue;

			long id = newRecord.getStartTime();
			TrackRecord oldRecord = activeRecords.get(id);
			if (oldRecord == null) {
				// Only the first record added while no group is active starts the sweep and GPS.
				// In every other case they are already running.
				if (activeId == null && activeRecords.size() == 0) {
					handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, 1000);
					gpsManager.startTracking();
				}

				activeRecords.put(id, newRecord);
				addedIds.add(id);

			} else {
				// An existing record with the same start time is updated in place, and that same
				// object is reported as updated.
				oldRecord.setEndTime(newRecord.getEndTime());
				oldRecord.advance(newRecord.getLastTime());
				oldRecord.setSource(newRecord.getSource());
				updatedRecords.put(id, oldRecord);
			}
		}

		// The foreground service is started only if at least one record was added or updated.
		if ((addedIds.size() > 0) || (updatedRecords.size() > 0))
			ForegroundService.start(MyApplication.getAppContext());

		// With a null listener, the records still change but no TrackIdListener is told.
		if (listener != null) {
			listener.onToggle(true, new Runnable() {
				@Override
				public void run() {
					if (addedIds.size() > 0)
						notifyIdsChanged(addedIds);
					if (updatedRecords.size() > 0)
						notifyRecordsChanged(updatedRecords);
				}
			});
		}
	}

	public void stopCheckIn(final SwitchListener listener) {
		Tracker.start();

		// The ids are copied before clear() so the removal notice can still list them.
		final ArrayList<Long> ids = new ArrayList<>(activeRecords.keySet());
		activeRecords.clear();
		// With an active group set, GPS and the sweep keep running.
		if (activeId == null) {
			handler.removeMessages(0);
			gpsManager.stopTracking();
		}

		// Stops the foreground service even if there were no records.
		ForegroundService.stop(MyApplication.getAppContext());
		if (listener != null) {
			listener.onToggle(true, new Runnable() {
				@Override
				public void run() {
					notifyIdsRemoved(ids);
				}
			});
		}
	}

	public void addCheckInListener(TrackIdListener listener) {
		Tracker.start();

		// A null listener throws, and adding the same listener twice only logs a warning.
		if (listener == null)
			throw new IllegalArgumentException("listener == null");
		if (checkInListeners.contains(listener))
			Log.w(logTag, "listener already registered.");
		else
			checkInListeners.add(listener);
	}

	/**
	 * Switches to session mode: drops the finish listener, and stops tracking unless a group is
	 * active or check-in records remain, before loading the saved track.
	 */
	public void setSessionListener(RouteListener listener) {
		currentId = null;
		trackFinishListener = null;

		if (activeId == null && activeRecords.size() == 0)
			gpsManager.stopTracking();

		sessionListener = listener;
		gpsManager.stopRecording();
		gpsManager.loadTrack();
	}

	/**
	 * Unlike setSessionListener, this leaves currentId, GPS tracking and recording unchanged.
	 */
	public void setTrackFinishListener(RouteSaveListener listener) {
		sessionListener = null;
		trackFinishListener = listener;
		gpsManager.loadTrack();
	}

	public void addLocationListener(TrackListener listener) {
		Tracker.start();

		if (listener == null)
			throw new IllegalArgumentException("listener == null");
		if (locationListeners.contains(listener))
			Log.w(logTag, "listener already registered.");
		else
			locationListeners.add(listener);
	}

	public void dispatchLocation(GeoLocation location, float distance, long time) {
		Tracker.start();
		for (TrackListener listener : locationListeners) {
			listener.onPointUpdated(location, distance, time);
		}
	}

	public void setActiveId(Long id) {
		Tracker.start();
		activeId = id;
		// Only acts when there are no check-in records. For example, with records present,
		// setActiveId(null) leaves GPS on, because the records still need it.
		if (activeRecords.size() == 0) {
			if (id != null) {
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 1000);
				gpsManager.startTracking();
			} else {
				handler.removeMessages(0);
				gpsManager.stopTracking();
			}
		}
	}

	public void removeCheckIn(Long id, SwitchListener listener) {
		Tracker.start();
		removeCheckIns(new Long[]{id}, listener);
	}

	public void removeCheckIns(Long[] ids, final SwitchListener listener) {
		Tracker.start();

		final ArrayList<Long> removedIds = new ArrayList<>();
		for (Long id : ids) {
			// Ids that are not present are ignored. A repeated id counts once, because its second
			// remove returns null.
			if (activeRecords.remove(id) != null) {
				// When the last record goes, the foreground service stops. GPS and the sweep stop
				// too unless an active group is set.
				if (activeRecords.size() == 0) {
					if (activeId == null) {
						handler.removeMessages(0);
						gpsManager.stopTracking();
					}
					ForegroundService.stop(MyApplication.getAppContext());
				}
				removedIds.add(id);
			}
		}

		if (listener != null) {
			listener.onToggle(true, new Runnable() {
				@Override
				public void run() {
					if (removedIds.size() > 0)
						notifyIdsRemoved(removedIds);

				}
			});
		}
	}

	public ArrayList<Long> getActiveIds() {
		Tracker.start();

		long t = System.currentTimeMillis();
		ArrayList<Long> ids = new ArrayList<>();
		for (Map.Entry<Long, TrackRecord> entry : activeRecords.entrySet()) {
			Long id = entry.getKey();
			TrackRecord record = entry.getValue();
			// Leaves out records that have expired but are still in the map, which can happen for
			// up to a second between sweeps.
			if (record.getEndTime() > t)
				ids.add(id);
		}

		return ids;
	}

	public void removeCheckInListener(TrackIdListener listener) {
		Tracker.start();

		if (listener == null)
			throw new IllegalArgumentException("listener == null");
		// remove returns false when the listener was never added, and this only logs a warning.
		if (!checkInListeners.remove(listener))
			Log.w(logTag, "listener not registered.");
	}

	public void removeLocationListener(TrackListener listener) {
		Tracker.start();

		if (listener == null)
			throw new IllegalArgumentException("listener == null");
		if (!locationListeners.remove(listener))
			Log.w(logTag, "listener not registered.");
	}

	public void setCurrentId(Long id) {
		currentId = id;

		// Starts GPS only when no group is active. Recording starts in either case.
		if (activeId == null)
			gpsManager.startTracking();
		gpsManager.startRecording();
	}

	public HashMap<Long, TrackRecord> getActiveRecords() {
		// A new map holding the same record objects, so changes to a returned record also change
		// the stored one.
		return new HashMap<>(activeRecords);
	}

	public Long getCurrentId() {
		return currentId;
	}

	/**
	 * Pauses only the recording. GPS tracking and check-in publishing keep going.
	 */
	public void pauseTracking() {
		gpsManager.pauseRecording();
	}

	public void resumeTracking() {
		gpsManager.resumeRecording();
	}
}
