/*
 * Adapts a networked camera to the CameraDevice contract: each command becomes a blocking
 * TransferManager request, and the reply map is read through its errorCode, where 0 takes the
 * success branch, and its param. connect keeps the camera's setting descriptors. getFileList then
 * builds state.settings from them once, caches key items in fields that the predicates and command
 * guards read, and refreshes them on later calls. Camera notifications arrive in onStatusChanged,
 * and download progress arrives in onFileTransfer and onThumbTransfer, which move finished files
 * into their FileInfo paths. Known cameras persist in the cameraInfoCache preference as
 * ';'-separated ssid,mac,name records.
 */
package com.zenlavik.fnmulticam.remote.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraState;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusLayout;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.DownloadItemDialog;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.message.ErrorMessages;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.device.net.Logger;
import device.core.media.video.decoder.IdrDecoder;
import app.transfer.FileTransferHandler;
import app.transfer.TransferManager;
import app.transfer.TransferStatus;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCameraHandler extends CameraDevice implements FileTransferHandler {
	/**
	 * Network name given at construction; it may be null, and saveToCache then writes it into the
	 * cache as the text "null", which loadCachedCameras recognizes.
	 */
	public String ssid;
	/**
	 * Stored upper-cased. removeFromCache and saveToCache do nothing and return false while it is
	 * null, so only cameras with a mac are ever persisted.
	 */
	public String mac;
	/**
	 * True only while a blocking TransferManager request or a snapshot is in flight; isLocked
	 * reports it alongside the view's recording state.
	 */
	private boolean inCall = false;
	/**
	 * Changed only through setMediaReady and returned by isPlaybackMode; nothing else in this
	 * class reads or writes it.
	 */
	private boolean mediaReady = false;
	/**
	 * Set when the automatic clock write in getFileList fails. stopRecording retries the write
	 * once after a successful stop, and stopCapture clears it.
	 */
	private boolean cameraClockPending = false;
	/**
	 * Derived from the rtmp_status item when settings are first built. While true, mode, file,
	 * photo and recording commands report error -104 and fail, and startVideoWithPath lets through
	 * only the rtmp_enable key.
	 */
	private boolean rtmpBusy = false;
	/**
	 * Starts true and can only be turned false by getFileList, or set either way by setP2p;
	 * isPlaybackPaused returns it.
	 */
	private boolean p2pEnabled = true;
	private TransferManager transferManager;
	/**
	 * Fed by onThumbTransfer when a thumbnail transfer ends with DOWNLOAD_NOT_SUPPORT; its
	 * callback sends each result back into onThumbTransfer.
	 */
	private MediaSaveQueue saveQueue;
	private FileManager fileManager;
	private RemoteCameraView cameraView;
	/**
	 * Setting descriptors from the last successful connect; getFileList iterates it to build
	 * state.settings, so connect must have succeeded before the first getFileList.
	 */
	private ArrayList<HashMap<String, Object>> settingInfos;
	/**
	 * The fields from mode to cardStatus are shortcuts to entries of state.settings, assigned by
	 * getFileList when it builds the map; stopCapture nulls mode, status, both timelapse items,
	 * captureMode, photoBurst, photoSelftimer and cameraClock.
	 */
	private SettingItem mode;
	private SettingItem status;
	private SettingItem videoTimelapse;
	private SettingItem photoTimelapse;
	private SettingItem captureMode;
	private SettingItem photoSelftimer;
	private SettingItem photoBurst;
	private SettingItem cameraClock;
	private SettingItem videoFisheyeMode;
	private SettingItem photoFisheyeMode;
	private SettingItem fisheyeMode;
	private SettingItem timeSyncWay;
	private SettingItem pipStyle;
	private SettingItem batteryLevel;
	private SettingItem rtmpStatus;
	private SettingItem rtspTransport;
	private SettingItem cardStatus;
	/**
	 * Created for an event download in onThumbTransfer, then fed each progress update by
	 * onFileTransfer until a status other than DOWNLOADING arrives.
	 */
	private DownloadItemDialog downloadDialog;
	/**
	 * Most recent snapshot or captured thumbnail; getCurrentFile returns it and release clears it.
	 */
	private FileInfo lastFile;
	/**
	 * The battery poll thread, or null when none runs; startPolling uses the null test to keep a
	 * single poller, and the thread clears the field itself when its loop ends.
	 */
	private Thread pollThread = null;
	/**
	 * Loop condition of the poll thread; stopPolling clears it and interrupts the current sleep.
	 */
	private boolean polling = false;
	/**
	 * Listing entries whose names contain state.streamUrl followed by a dot. startPlayback removes
	 * each one it pairs with a regular file, so after a listing it holds only the unmatched ones.
	 */
	private ArrayList<FileInfo> eventFiles;
	/**
	 * The auto-record prompt, kept so notifications 19 and 46 can dismiss it while it is still
	 * showing.
	 */
	MessageDialog messageDialog;

	public RemoteCameraHandler(String ssid, String mac, String ip) {
		super();
		eventFiles = new ArrayList<>();

		new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							stopCapture(true);
							AppContext.post(new Runnable() {
								@Override
								public void run() {
									ConnectionDialog.startConnect(MainActivity.instance, RemoteCameraHandler.this);
								}
							});
						}
					}).start();
				}
			}
		};

		if (ssid == null && mac == null && ip == null) {
			throw new IllegalArgumentException("ssid == null && mac == null && ip == null");
		}

		type = CameraType.CAMERA_REMOTE;
		state = new CameraState();
		name = ssid != null ? ssid : ip != null ? ip : mac;
		this.ssid = ssid;
		// Upper-casing here keeps the stored records consistent with saveToCache, which
		// upper-cases each cached record before searching it for ",mac,".
		this.mac = mac != null ? mac.toUpperCase() : null;
		this.ip = ip;
		fileManager = FileManager.getInstance();
		transferManager = new TransferManager();
		saveQueue = new MediaSaveQueue(transferManager);
		// Saved results re-enter onThumbTransfer with showError false, so the IdrDecoder check
		// there is skipped for them; a missing source is reported as DOWNLOAD_SOURCE_NOT_FOUND.
		saveQueue.setCallback(new MediaSaveQueue.SaveCallback() {
			@Override
			public void onSaved(boolean isFound, Object id, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo) {
				onThumbTransfer(id, file, srcPath, sizeNow, sizeAll, fileInfo, false, (isFound ? TransferStatus.DOWNLOADED : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND));
			}
		});
	}

	/**
	 * Rebuilds handlers from the cache string. Records without exactly three comma-separated
	 * fields are skipped, and ip is never cached. A record whose ssid field is the text "null" is
	 * built from the mac and takes the cached name; any other record is built from ssid and mac,
	 * so its name becomes the ssid. For example, "null,AA:BB,Cam;Lobby,CC:DD,x;" yields a camera
	 * named Cam and one named Lobby.
	 */
	public static ArrayList<RemoteCameraHandler> loadCachedCameras() {
		ArrayList<RemoteCameraHandler> cameraList = new ArrayList<RemoteCameraHandler>();
		String cachedInfo = PreferenceHelper.getString("cameraInfoCache", "");
		String[] cameras = cachedInfo.split(";");
		for (String getcam : cameras) {
			String[] tempName = getcam.split(",");
			if (tempName.length == 3) {
				RemoteCameraHandler cam;
				if (tempName[0].equals("null")) {
					cam = new RemoteCameraHandler(null, tempName[1], null);
					cam.name = tempName[2];
				} else {
					cam = new RemoteCameraHandler(tempName[0], tempName[1], null);
				}
				cameraList.add(cam);
			}
		}

		return cameraList;
	}

	/**
	 * Shown only when the camera exposes a check_auto_record setting. The dialog cannot be
	 * cancelled, so one of the two buttons must be chosen, and each button's listener gets this
	 * handler and that item.
	 */
	private void showAutoRecordDialog() {
		SettingItem item = state.settings.get("check_auto_record");
		if (item != null) {
			MessageDialog dialog = new MessageDialog(MainActivity.instance);
			dialog.setTitle(MainActivity.instance.getString(StringRes.fn_title_check_auto_record));
			dialog.setMessage(MainActivity.instance.getString(StringRes.fn_msg_check_auto_record));
			dialog.setCancelable(false);
			dialog.setPositiveButton(MainActivity.instance.getString(StringRes.fn_btn_check_auto_record_start_now), new CameraOnListener(this, item), true);
			dialog.setNegativeButton(MainActivity.instance.getString(StringRes.fn_btn_check_auto_record_cancel), new CameraOffListener(this, item), true);
			messageDialog = dialog;
			messageDialog.show();
		}
	}

	/**
	 * Starts at most one background loop. The loop waits 30 seconds, then re-reads battery_level
	 * and broadcasts it every 30 seconds until polling turns false. polling is set before start so
	 * the first check sees true. Because pollThread is cleared only when the loop exits, a call
	 * made after stopPolling but before that exit starts nothing.
	 */
	private void startPolling() {
		if (pollThread == null) {
			pollThread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						// an interrupt only shortens the wait
					}

					// An interrupt during the first wait still leads here, so a stop before the
					// first read skips the loop entirely.
					while (polling) {
						applySetting(batteryLevel);
						FragmentNavigator.broadcastEffectsChanged(batteryLevel);

						try {
							Thread.sleep(30 * 1000);
						} catch (InterruptedException e) {
							// an interrupt only shortens the wait
						}
					}

					pollThread = null;
				}
			};

			polling = true;
			pollThread.start();
		}
	}

	/**
	 * Re-reads free-space items from the camera. camera_free is read whenever it exists,
	 * video_free when isPhotoMode holds (mode unknown or "video"), and photo_free when
	 * isRecordingAudio holds (mode unknown or "photo"). While mode is still null, both extra reads
	 * run.
	 */
	private void updateFreeSpace() {
		SettingItem cameraItem = state.settings.get("camera_free");
		if (cameraItem != null) {
			applySetting(cameraItem);
		}

		if (isPhotoMode()) {
			SettingItem videoItem = state.settings.get("video_free");
			if (videoItem != null) {
				applySetting(videoItem);
			}
		}

		if (isRecordingAudio()) {
			SettingItem photoItem = state.settings.get("photo_free");
			if (photoItem != null) {
				applySetting(photoItem);
			}
		}
	}

	/**
	 * Maps a notification id to a toast string; ids other than 4, 43, 63 and 60 return without
	 * showing anything.
	 */
	private void showEventMessage(int id, int cameraType) {
		int msgId;
		switch (id) {
			case 4:
				msgId = StringRes.fn_msg_card_removed;
				// For id 4 the card-removed text is kept only when a card_status item exists and
				// reads "removed"; otherwise the no-more-space text is used.
				if (cardStatus == null || !cardStatus.value.equals("removed")) {
					msgId = StringRes.fn_msg_no_more_space_stop;
				}
				break;
			case 43:
				msgId = StringRes.fn_msg_file_locked;
				break;
			case 63:
				msgId = StringRes.fn_msg_camera_event_folder_full;
				break;
			case 60:
				msgId = StringRes.fn_msg_unknown_error;
				break;
			default:
				return;
		}
		AppContext.showToast(msgId, cameraType);
	}

	/**
	 * Returns true and starts reconnect(true, true) on a new thread when a session key is held and
	 * the reply's errorCode equals -3. The caller returns at once with the reply wrapped as its
	 * result and skips the rest of its handling.
	 */
	private boolean handleSessionExpired(HashMap busyInfo) {
		if (state.sessionKey != null && busyInfo.get("errorCode").equals(-3)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					reconnect(true, true);
				}
			}).start();

			return true;
		}

		return false;
	}

	/**
	 * The three disable helpers send "off" only when their item exists and is not already "off".
	 * The flag is passed as both showError and showMessage of startVideoWithPath, and the result
	 * is discarded.
	 */
	private void disablePhotoSelftimer(boolean restricting) {
		if (photoSelftimer != null && !photoSelftimer.value.equals("off")) {
			startVideoWithPath(photoSelftimer, "off", restricting, restricting);
		}
	}

	/**
	 * startMode calls this when it switches to plain photo or to self-timer, since the photo
	 * timelapse and self-timer settings exclude each other there.
	 */
	private void disablePhotoTimelapse(boolean restricting) {
		if (photoTimelapse != null && !photoTimelapse.value.equals("off")) {
			startVideoWithPath(photoTimelapse, "off", restricting, restricting);
		}
	}

	private void disableVideoTimelapse(boolean restricting) {
		if (videoTimelapse != null && !videoTimelapse.value.equals("off")) {
			startVideoWithPath(videoTimelapse, "off", restricting, restricting);
		}
	}

	/**
	 * Returns the fisheye_mode item's value, not the name field, or null until getFileList has
	 * created that item.
	 */
	@Override
	public String getName() {
		return fisheyeMode != null ? fisheyeMode.value : null;
	}

	/**
	 * Returns the photo_fisheye_mode item's value, or null until that item exists.
	 */
	@Override
	public String getSsid() {
		return photoFisheyeMode != null ? photoFisheyeMode.value : null;
	}

	/**
	 * Returns the video_fisheye_mode item's value, or null until that item exists.
	 */
	@Override
	public String getMac() {
		return videoFisheyeMode != null ? videoFisheyeMode.value : null;
	}

	/**
	 * Rebuilds the cache string without any record containing the mac text, then removes the p2p
	 * uid stored for that mac. Returns false without touching preferences when mac is null.
	 */
	public boolean removeFromCache() {
		if (mac == null) {
			return false;
		}

		String cachedInfo = PreferenceHelper.getString("cameraInfoCache", "");
		String[] cameras = cachedInfo.split(";");
		String updatedInfo = "";
		for (String cam : cameras) {
			if (!cam.equals("")) {
				if (!cam.contains(mac)) {
					updatedInfo += cam + ";";
				}
			}
		}

		PreferenceHelper.putString("cameraInfoCache", updatedInfo);
		PreferenceHelper.removeP2pUid(mac);
		return true;
	}

	public HashMap getTransferCounts() {
		return transferManager.getDefaultCount();
	}

	/**
	 * Falls back to "udp" until getFileList has created an rtsp_transport item.
	 */
	public String getRtspTransport() {
		return rtspTransport != null ? rtspTransport.value : "udp";
	}

	/**
	 * Writes this camera as "ssid,mac,name" and keeps every record for other macs. A record for
	 * this mac is replaced, except when this handler has no ssid and the record has one: then the
	 * record is kept and nothing new is added. For example, cache "Home,AA:BB,Home;" stays
	 * unchanged for (null, AA:BB), and becomes "Home2,AA:BB,Home2;" for ssid Home2.
	 */
	public boolean saveToCache() {
		if (mac == null) {
			return false;
		}

		String cachedInfo = PreferenceHelper.getString("cameraInfoCache", "");
		String[] cameras = cachedInfo.split(";");
		String latestInfo = ssid + "," + mac + "," + name;
		boolean appendNew = true;
		String updatedInfo = "";
		for (String cam : cameras) {
			if (!cam.equals("")) {
				// The surrounding commas make the test match the middle field, the mac, of a
				// well-formed record.
				if (cam.toUpperCase().contains("," + mac + ",")) {
					if (ssid == null && !cam.startsWith("null,")) {
						appendNew = false;
						updatedInfo += cam + ";";
					}
				} else {
					updatedInfo += cam + ";";
				}
			}
		}

		if (appendNew) {
			updatedInfo += latestInfo + ";";
		}

		PreferenceHelper.putString("cameraInfoCache", updatedInfo);
		return true;
	}

	/**
	 * Reads pollThread once into a local so the poller clearing the field cannot cause a null
	 * dereference here; the interrupt cuts the 30-second sleep short so the loop sees polling
	 * false promptly.
	 */
	public void stopPolling() {
		Thread thread = pollThread;
		if (thread != null) {
			polling = false;
			thread.interrupt();
		}
	}

	/**
	 * Blocking handshake. On errorCode 0 it copies reply keys into state as written here (chip
	 * into sessionKey, model into mac, brand into model, sec_postfix into streamUrl), keeps
	 * settinginfos for getFileList, and registers this handler as the transfer listener. Any other
	 * reply becomes a failed result built from the map. inCall covers only the request.
	 */
	@Override
	public CommandResult connect() {
		inCall = true;
		LiveFragment.pendingAutoConnect = false;
		HashMap connectInfo = transferManager.getByNameFlag(ip, true);
		inCall = false;
		if (connectInfo.get("errorCode").equals(0)) {
			Object obj = connectInfo.get("chip");
			if (obj != null) {
				state.sessionKey = obj.toString();
			}

			obj = connectInfo.get("app_type");
			if (obj != null) {
				state.ssid = obj.toString();
			}

			obj = connectInfo.get("");
			if (obj != null) {
				state.bssid = obj.toString();
			}

			obj = connectInfo.get("");
			if (obj != null) {
				state.token = obj.toString();
			}

			obj = connectInfo.get("");
			if (obj != null) {
				state.password = obj.toString();
			}

			obj = connectInfo.get("model");
			if (obj != null) {
				state.mac = obj.toString();
			}

			obj = connectInfo.get("brand");
			if (obj != null) {
				state.model = obj.toString();
			}

			obj = connectInfo.get("root_path");
			if (obj != null) {
				state.lastError = obj.toString();
			}

			obj = connectInfo.get("sec_postfix");
			if (obj != null) {
				state.streamUrl = obj.toString();
			}

			obj = connectInfo.get("");
			if (obj != null) {
				state.uid = obj.toString();
			}

			obj = connectInfo.get("settinginfos");
			if (obj != null && obj instanceof ArrayList) {
				settingInfos = (ArrayList<HashMap<String, Object>>) obj;
				// Clearing only when a list arrived means a reply without settinginfos keeps the
				// old items, and getFileList then takes its refresh branch instead of rebuilding.
				state.settings.clear();
			}

			// Registered only after a successful handshake; stopCapture later passes null to
			// addListener.
			transferManager.addListener(this);
			return new CommandResult(true);
		}

		return new CommandResult(connectInfo);
	}

	@Override
	public CommandResult startSession(String name, String uuid) {
		HashMap connectInfo = transferManager.getByNameAndKey(name, uuid);
		if (connectInfo.get("errorCode").equals(0)) {
			Object obj = connectInfo.get("param");
			if (obj != null) {
				CommandResult result = new CommandResult(true);
				result.setStreamingPath(obj.toString());

				return result;
			}
		}

		return new CommandResult(connectInfo);
	}

	@Override
	public CommandResult startPlayback(String path, boolean isVideo) {
		if (!isPlaybackSupported()) {
			CommandResult result = startVideoWithPath(mode, "playback", false, isVideo);
			if (!result.isSuccess) {
				return result;
			}
		}

		inCall = true;
		HashMap listInfo = transferManager.getStatusByName(path);
		inCall = false;
		if (handleSessionExpired(listInfo)) {
			return new CommandResult(listInfo);
		}

		if (isVideo) {
			// With isVideo set, the reply is reported to the user before the success check,
			// whatever its outcome.
			ErrorMessages.handleResultMap(listInfo, 0);
		}

		if (listInfo.get("errorCode").equals(0)) {
			ArrayList<HashMap> sources = (ArrayList<HashMap>) listInfo.get("param");
			if (sources != null) {
				eventFiles.clear();
				ArrayList<FileInfo> list = new ArrayList<FileInfo>();
				for (HashMap item : sources) {
					Object obj = item.get("permission");
					boolean readonly = obj != null && obj.equals("readonly");
					obj = item.get("path");
					String name = obj != null ? obj.toString() : null;
					obj = item.get("date");
					String date = obj != null ? obj.toString() : null;
					obj = item.get("size");
					long size = -1;
					try {
						// A missing or unparsable size stays -1, which rejects the entry in the
						// check below.
						size = obj != null ? Long.parseLong(obj.toString()) : -1;
					} catch (NumberFormatException e) {
					}

					if (name != null && date != null && size > -1) {
						FileInfo info = new FileInfo(name, date, size, readonly);
						boolean changed = false;
						obj = item.get("resolution");
						if (obj != null) {
							info.resolution = obj.toString();
							changed = true;
						}

						obj = item.get("framerate");
						if (obj != null) {
							// framerate may be fractional text and is truncated, so "29.97"
							// becomes 29; duration must be integer text, and a
							// NumberFormatException from it is not caught in this method.
							info.frameRate = (int) Float.parseFloat(obj.toString());
							changed = true;
						}

						obj = item.get("duration");
						if (obj != null) {
							info.duration = Integer.parseInt(obj.toString());
							changed = true;
						}

						// A cache record is written only when one of these extra fields arrived
						// and none exists yet.
						if (changed && !info.cacheExists) {
							info.createCacheInfo();
						}

						if (info.name.toLowerCase().contains(state.streamUrl + ".")) {
							eventFiles.add(info);
						} else {
							list.add(info);
						}
					} else {
						Logger.info("RemoteCameraHandler", "fileObject error: " + item);
					}
				}

				// Pairs each regular file with its event copy by inserting streamUrl before every
				// dot of its name and comparing without case. With streamUrl "_s", "a.mp4" becomes
				// "a_s.mp4" and matches "A_S.MP4", which becomes its replacement and is removed
				// from eventFiles so it pairs only once.
				for (FileInfo info : list) {
					for (int i = 0; i < eventFiles.size(); i++) {
						FileInfo event = eventFiles.get(i);
						if (info.name.replace(".", state.streamUrl + ".").equalsIgnoreCase(event.name)) {
							info.replacement = event;
							eventFiles.remove(i);
							break;
						}
					}
				}

				CommandResult result = new CommandResult(true);
				result.setFileList(list);

				return result;
			}
		}

		return new CommandResult(listInfo);
	}

	@Override
	public StatusLayout createView(Context context, RecordingStatusView recordingView, LiveStreamStatusView liveStreamView) {
		return cameraView = new RemoteCameraView(context, this, recordingView, liveStreamView);
	}

	@Override
	public StatusLayout createStatusView() {
		return cameraView;
	}

	@Override
	public CommandResult startConnection(String mediaId, UsbFile input, boolean throwError) {
		return new CommandResult(false);
	}

	@Override
	public CommandResult startMode(CameraMode mode, String subMode, boolean isVideo) {
		if (rtmpBusy) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		CommandResult result = null;
		if (this.mode != null) {
			if (mode == CameraMode.MODE_VIDEO) {
				if (!this.mode.value.equals("video")) {
					result = startVideoWithPath(this.mode, "video", false, isVideo);
				}

				disableVideoTimelapse(isVideo);
			} else if (mode == CameraMode.MODE_VIDEO_TIMELAPSE && subMode != null) {
				// Sub-mode items are looked up in state.settings by key rather than through the
				// cached fields, so the key must be present there.
				SettingItem item = state.settings.get("video_timelapse");
				if (!this.mode.value.equals("video")) {
					startVideoWithPath(this.mode, "video", false, isVideo);
				}

				result = startVideoWithPath(item, subMode, false, isVideo);
			} else if (mode == CameraMode.MODE_PHOTO) {
				if (!this.mode.value.equals("photo")) {
					result = startVideoWithPath(this.mode, "photo", false, isVideo);
				}

				disablePhotoSelftimer(isVideo);
				disablePhotoTimelapse(isVideo);
			} else if (mode == CameraMode.MODE_PHOTO_SELFTIMER) {
				SettingItem item = state.settings.get("photo_selftimer");
				if (!this.mode.value.equals("photo")) {
					startVideoWithPath(this.mode, "photo", false, isVideo);
				}

				result = startVideoWithPath(item, subMode, false, isVideo);
				disablePhotoTimelapse(isVideo);
			} else if (mode == CameraMode.MODE_PHOTO_TIMELAPSE) {
				SettingItem item = state.settings.get("photo_timelapse");
				if (!this.mode.value.equals("photo")) {
					startVideoWithPath(this.mode, "photo", false, isVideo);
				}

				result = startVideoWithPath(item, subMode, false, isVideo);
				disablePhotoSelftimer(isVideo);
			}

			// A failed step is reported only when isVideo is set, and the returned result keeps
			// just the error code.
			if (result != null && !result.isSuccess) {
				if (isVideo) {
					ErrorMessages.handleResult(result, 0);
				}

				return new CommandResult(false, result.errorCode);
			}
		}

		return new CommandResult(true);
	}

	@Override
	public CommandResult startFileAction(FileInfo file) {
		if (rtmpBusy) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		inCall = true;
		HashMap takeInfo = transferManager.getByName(file.path);
		inCall = false;
		if (handleSessionExpired(takeInfo)) {
			return new CommandResult(takeInfo);
		}

		return new CommandResult(takeInfo.get("errorCode").equals(0));
	}

	@Override
	public CommandResult startVideoWithPath(SettingItem setting, String value, boolean showError, boolean showMessage) {
		// rtmp_enable is the only key allowed through while rtmpBusy is set.
		if (rtmpBusy && !setting.key.equals("rtmp_enable")) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		inCall = true;
		HashMap startInfo = transferManager.getStatusByNameAndKey(setting.key, value);
		inCall = false;
		if (handleSessionExpired(startInfo)) {
			return new CommandResult(startInfo);
		}

		if (cameraView != null && cameraView.isShown() && !cameraView.isPlaying()) {
			cameraView.clearStatus();
		}

		if (startInfo.get("errorCode").equals(0)) {
			String resetFlag = (String) startInfo.get("param");
			if (showError) {
				if (resetFlag != null && resetFlag.equals("reset_after_camera_restart")) {
					ErrorMessages.reportError(2, 0);
				} else if (resetFlag != null && resetFlag.equals("reset_after_camera_wifi_restart")) {
					ErrorMessages.reportError(3, 0);
				} else if (resetFlag != null && resetFlag.equals("reset_after_disconnect")) {
					ErrorMessages.reportError(4, 0);
				} else {
					ErrorMessages.reportError(1, 0);
				}
			}

			if (resetFlag == null || !resetFlag.equals("reset_immediate")) {
				setting.setValue(value);
			}

			// Dependent refreshes: a mode change other than to playback re-reads status and free
			// space; a fisheye change re-reads the matching resolution's value and options; a
			// resolution change re-reads the matching free space; burst and self-timer re-read
			// each other, as do sensitivity and parking monitor.
			if (setting.key.equals("mode")) {
				if (value != null && !value.equals("playback")) {
					if (status != null) {
						applySetting(status);

						if (cameraView != null && cameraView.isShown()) {
							cameraView.bindStatus();
						}
					}

					updateFreeSpace();
				}
			} else if (setting.key.equals("video_fisheye_mode")) {
				SettingItem vResolution = state.settings.get("video_resolution");
				if (vResolution != null) {
					applySetting(vResolution);
					refreshSetting(vResolution);
				}
			} else if (setting.key.equals("photo_fisheye_mode")) {
				SettingItem pResolution = state.settings.get("photo_resolution");
				if (pResolution != null) {
					applySetting(pResolution);
					refreshSetting(pResolution);
				}
			} else if (setting.key.equals("photo_resolution")) {
				SettingItem photo = state.settings.get("photo_free");
				if (photo != null) {
					applySetting(photo);
				}
			} else if (setting.key.equals("video_resolution")) {
				SettingItem video = state.settings.get("video_free");
				if (video != null) {
					applySetting(video);
				}
			} else if (setting.key.equals("photo_burst")) {
				SettingItem selftimer = state.settings.get("photo_selftimer");
				if (selftimer != null) {
					applySetting(selftimer);
				}
			} else if (setting.key.equals("photo_selftimer")) {
				SettingItem burst = state.settings.get("photo_burst");
				if (burst != null) {
					applySetting(burst);
				}
			} else if (setting.key.equals("sensor_sensitivity")) {
				if (value != null && value.equals("")) {
					SettingItem x = state.settings.get("gsensor_x");
					if (x != null) {
						applySetting(x);
					}

					SettingItem y = state.settings.get("gsensor_y");
					if (y != null) {
						applySetting(y);
					}

					SettingItem z = state.settings.get("gsensor_z");
					if (z != null) {
						applySetting(z);
					}
				}

				SettingItem gsensor = state.settings.get("parking_monitor_emr");
				if (gsensor != null) {
					applySetting(gsensor);
				}
			} else if (setting.key.equals("parking_monitor_emr")) {
				SettingItem parking = state.settings.get("sensor_sensitivity");
				if (parking != null) {
					applySetting(parking);
				}
			}

			CommandResult result = new CommandResult(true);
			result.setParam(resetFlag);

			return result;
		}

		if (showMessage) {
			ErrorMessages.handleResultMap(startInfo, 0);
		}

		return new CommandResult(startInfo);
	}

	@Override
	public CommandResult applySetting(SettingItem setting) {
		inCall = true;
		HashMap info = transferManager.getCountByName(setting.key);
		inCall = false;
		if (handleSessionExpired(info)) {
			return new CommandResult(info);
		}

		if (info.get("errorCode").equals(0)) {
			String param = (String) info.get("param");
			if (param != null) {
				setting.setValue(param);
				CommandResult result = new CommandResult(true);
				result.setParam(param);

				return result;
			}
		}

		return new CommandResult(info);
	}

	public CommandResult refreshSetting(SettingItem setting) {
		// Same pattern as applySetting, but it fetches the option list and hands it to
		// parseOptions instead of changing the value.
		inCall = true;
		HashMap info = transferManager.getSizeByName(setting.key);
		inCall = false;
		if (handleSessionExpired(info)) {
			return new CommandResult(info);
		}

		if (info.get("errorCode").equals(0)) {
			String param = (String) info.get("param");
			if (param != null) {
				setting.parseOptions(param);
				CommandResult result = new CommandResult(true);
				result.setParam(param);

				return result;
			}
		}

		return new CommandResult(info);
	}

	@Override
	public CommandResult startTimelapse(boolean showMessage) {
		if (rtmpBusy) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		inCall = true;
		HashMap recordInfo = transferManager.getDefaultMeta();
		inCall = false;
		if (handleSessionExpired(recordInfo)) {
			return new CommandResult(recordInfo);
		}

		if (showMessage) {
			ErrorMessages.handleResultMap(recordInfo, 0);
		}

		if (cameraView != null && cameraView.isShown() && !cameraView.isPlaying()) {
			cameraView.clearStatus();
		}

		if (isCharging() && status != null) {
			applySetting(status);
			FragmentNavigator.broadcastEffectsChanged(status);
			if (cameraView != null && cameraView.isShown()) {
				cameraView.bindStatus();
			}
		}

		if (recordInfo.get("errorCode").equals(0)) {
			CommandResult result = new CommandResult(true);
			String path = (String) recordInfo.get("param");
			if (path != null) {
				FileInfo mediaInfo =
					new FileInfo(path, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
				transferManager.download("snapshot", mediaInfo.getThumbCacheDir(), mediaInfo.path, false, 0);
				result.setParam(path);
			}

			SettingItem photoItem = state.settings.get("photo_free");
			if (photoItem != null) {
				applySetting(photoItem);
				FragmentNavigator.broadcastEffectsChanged(photoItem);
			}

			return result;
		}

		return new CommandResult(recordInfo);
	}

	@Override
	public CommandResult takePhoto(boolean showError) {
		if (rtmpBusy) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		if (cameraView == null) {
			if (showError) {
				ErrorMessages.reportError(-101, 0);
			}

			return new CommandResult(false);
		}

		inCall = true;
		CommandResult result = cameraView.takeSnapshot();
		inCall = false;

		if (showError) {
			ErrorMessages.reportError(result.isSuccess ? 6 : -101, 0);
		}

		String path = result.param;
		if (path != null) {
			FileInfo item = new FileInfo(new File(path));
			if (fileManager.createThumbnail(item)) {
				lastFile = item;
				FragmentNavigator.broadcastMediaRemoved(item);
			}

			if (fileManager.tryDeleteItem(item)) {
				FragmentNavigator.broadcastMediaChanged(item);
			}
		}

		return result;
	}

	@Override
	public CommandResult startRecording(boolean showMessage) {
		if (rtmpBusy) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		inCall = true;
		HashMap<String, Object> recordInfo = transferManager.getDefaultSpeed();
		inCall = false;
		if (handleSessionExpired(recordInfo)) {
			return new CommandResult(recordInfo);
		}

		if (showMessage) {
			ErrorMessages.handleResultMap(recordInfo, 0);
		}

		if (cameraView != null && cameraView.isShown() && !cameraView.isPlaying()) {
			cameraView.clearStatus();
		}

		if (status != null) {
			applySetting(status);
			FragmentNavigator.broadcastEffectsChanged(status);
			if (cameraView != null && cameraView.isShown()) {
				cameraView.bindStatus();
			}
		}

		return new CommandResult(recordInfo);
	}

	@Override
	public CommandResult stopTimelapse(boolean showMessage) {
		if (rtmpBusy) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		inCall = true;
		HashMap recordInfo = transferManager.getDefaultHeader();
		inCall = false;
		if (handleSessionExpired(recordInfo)) {
			return new CommandResult(recordInfo);
		}

		if (showMessage) {
			ErrorMessages.handleResultMap(recordInfo, 0);
		}

		if (cameraView != null && cameraView.isShown() && !cameraView.isPlaying()) {
			cameraView.clearStatus();
		}

		if (isCharging() && status != null) {
			applySetting(status);
			FragmentNavigator.broadcastEffectsChanged(status);
			if (cameraView != null && cameraView.isShown()) {
				cameraView.bindStatus();
			}
		}

		if (recordInfo.get("errorCode").equals(0)) {
			CommandResult result = new CommandResult(true);
			String path = (String) recordInfo.get("param");
			if (path != null) {
				FileInfo mediaInfo =
					new FileInfo(path, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
				transferManager.download("snapshot", mediaInfo.getThumbCacheDir(), mediaInfo.path, false, 0);
				result.setParam(path);
			}

			SettingItem photoItem = state.settings.get("photo_free");
			if (photoItem != null) {
				applySetting(photoItem);
				FragmentNavigator.broadcastEffectsChanged(photoItem);
			}

			return result;
		}

		return new CommandResult(recordInfo);
	}

	@Override
	public CommandResult stopRecording(boolean showMessage) {
		if (rtmpBusy) {
			ErrorMessages.reportError(-104, 0);
			return new CommandResult(false);
		}

		inCall = true;
		HashMap takeInfo = transferManager.getDefaultPath();
		inCall = false;
		if (handleSessionExpired(takeInfo)) {
			return new CommandResult(takeInfo);
		}

		if (showMessage) {
			ErrorMessages.handleResultMap(takeInfo, 0);
		}

		if (cameraView != null && cameraView.isShown() && !cameraView.isPlaying()) {
			cameraView.clearStatus();
		}

		if (status != null) {
			applySetting(status);
			FragmentNavigator.broadcastEffectsChanged(status);
			if (cameraView != null && cameraView.isShown()) {
				cameraView.bindStatus();
			}
		}

		if (takeInfo.get("errorCode").equals(0)) {
			if (cameraClockPending && cameraClock != null) {
				cameraClockPending = false;

				// The pattern yyyy-MM-dd HH:mm:ss is formatted in the device's default time zone,
				// matching the text getFileList writes for automatic sync.
				startVideoWithPath(cameraClock, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), false,
					false);
			}

			CommandResult result = new CommandResult(true);
			String path = (String) takeInfo.get("param");
			if (path != null) {
				FileInfo mediaInfo =
					new FileInfo(path, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
				transferManager.download("snapshot", mediaInfo.getThumbCacheDir(), mediaInfo.path, false, 0);
				result.setParam(path);
			}

			SettingItem videoItem = state.settings.get("video_free");
			if (videoItem != null) {
				applySetting(videoItem);
				FragmentNavigator.broadcastEffectsChanged(videoItem);
			}

			SettingItem cameraItem = state.settings.get("camera_free");
			if (cameraItem != null) {
				applySetting(cameraItem);
				FragmentNavigator.broadcastEffectsChanged(cameraItem);
			}

			return result;
		}

		return new CommandResult(takeInfo);
	}

	@Override
	public CommandResult getVideoResult() {
		HashMap statusInfo = transferManager.getDefaultProgress();
		if (statusInfo.get("errorCode").equals(0)) {
			return new CommandResult(true);
		}

		return new CommandResult(statusInfo);
	}

	@Override
	public CommandResult getPlaybackResult() {
		HashMap statusInfo = transferManager.getDefaultTotal();
		if (statusInfo.get("errorCode").equals(0)) {
			return new CommandResult(true);
		}

		return new CommandResult(statusInfo);
	}

	@Override
	public CommandResult getPhotoResult() {
		HashMap statusInfo = transferManager.getDefaultState();
		if (statusInfo.get("errorCode").equals(0)) {
			return new CommandResult(true);
		}

		return new CommandResult(statusInfo);
	}

	@Override
	public CommandResult getStatus() {
		HashMap statusInfo = transferManager.getDefaultSize();
		if (handleSessionExpired(statusInfo)) {
			return new CommandResult(statusInfo);
		}

		if (statusInfo.get("errorCode").equals(0)) {
			String timeStr = (String) statusInfo.get("param");
			if (timeStr != null) {
				try {
					CommandResult result = new CommandResult(true);
					result.setRecordTime(Integer.parseInt(timeStr));

					return result;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		return new CommandResult(statusInfo);
	}

	@Override
	public CommandResult getFileList() {
		if (state.settings.size() == 0) {
			// Store setting items in map if not initialized
			for (HashMap<String, Object> info : settingInfos) {
				String type = (String) info.get("type");
				String param = (String) info.get("param");
				String permission = (String) info.get("permission");
				String lengthLimit = (String) info.get("limit_length");
				String charLimit = (String) info.get("limit_character");
				Boolean allowEmpty = (Boolean) info.get("allow_empty_password");
				String options = (String) info.get("options");
				SettingItem item = null;
				SettingItem.SettingListener listener = null;
				boolean showMessage = true;

				// These keys get showMessage false, and stamp gets it too when its permission is
				// multiple_settable.
				if (type.equals("camera_reset") || type.equals("format") || type.equals("wifi") ||
					type.equals("rtmp_stream_id")) {
					showMessage = false;
				} else if (type.equals("camera_free")) {
					// camera_free gets a listener that re-reads the item on a new thread whenever
					// it reports a change, broadcasts it on success and reports notice 5 or the
					// error code.
					listener = new SettingItem.SettingListener() {
						@Override
						public void onSettingChanged(SettingItem item) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									CommandResult result = applySetting(item);
									if (result.isSuccess) {
										FragmentNavigator.broadcastEffectsChanged(item);
									}

									ErrorMessages.reportError(result.isSuccess ? 5 : result.errorCode.intValue(), 0);
								}
							}).start();
						}
					};
				} else if (type.equals("stamp")) {
					if (permission != null && permission.equals("multiple_settable")) {
						showMessage = false;
					}
				}

				// The permission text picks the SettingPermission, and a missing permission
				// becomes PERMISSION_UNKNOWN. An unrecognized text creates no item, so that key
				// stays out of state.settings. Readonly items pass true as the ninth argument only
				// when they carry non-empty options; the others always pass true.
				if (permission == null) {
					item = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, type, param, options,
										   SettingItem.SettingPermission.PERMISSION_UNKNOWN, lengthLimit, charLimit,
										   allowEmpty, true, showMessage, listener);
				} else if (permission.equals("settable")) {
					item = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, type, param, options,
										   SettingItem.SettingPermission.PERMISSION_SETTABLE, lengthLimit, charLimit,
										   allowEmpty, true, showMessage, listener);
				} else if (permission.equals("multiple_settable")) {
					item = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, type, param, options,
										   SettingItem.SettingPermission.PERMISSION_MULTIPLE_SETTABLE, lengthLimit,
										   charLimit, allowEmpty, true, showMessage, listener);
				} else if (permission.equals("setonly")) {
					item = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, type, param, options,
										   SettingItem.SettingPermission.PERMISSION_WRITEONLY, lengthLimit, charLimit,
										   allowEmpty, true, showMessage, listener);
				} else if (permission.equals("readonly")) {
					item = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, type, param, options,
										   SettingItem.SettingPermission.PERMISSION_READONLY, lengthLimit, charLimit,
										   allowEmpty, options != null && !options.equals(""), showMessage, listener);
				}

				// Keys with a dedicated field are also kept there for the predicates and command
				// guards.
				if (item != null) {
					state.settings.put(type, item);

					if (type.equals("mode")) {
						mode = item;
					} else if (type.equals("status")) {
						status = item;
					} else if (type.equals("video_timelapse")) {
						videoTimelapse = item;
					} else if (type.equals("photo_timelapse")) {
						photoTimelapse = item;
					} else if (type.equals("capture_mode")) {
						captureMode = item;
					} else if (type.equals("photo_selftimer")) {
						photoSelftimer = item;
					} else if (type.equals("camera_clock")) {
						cameraClock = item;
					} else if (type.equals("video_fisheye_mode")) {
						videoFisheyeMode = item;
					} else if (type.equals("photo_fisheye_mode")) {
						photoFisheyeMode = item;
					} else if (type.equals("fisheye_mode")) {
						fisheyeMode = item;
					} else if (type.equals("time_sync_way")) {
						timeSyncWay = item;
					} else if (type.equals("pip_style")) {
						pipStyle = item;
					} else if (type.equals("photo_burst")) {
						photoBurst = item;
					} else if (type.equals("battery_level")) {
						batteryLevel = item;
					} else if (type.equals("rtmp_status")) {
						rtmpStatus = item;
						// Parsed as url|state: "off|connected" or "abc|disconnect" clears
						// rtmpBusy, "abc|connected" sets it, and text that does not split into
						// exactly two parts clears it.
						String[] status = rtmpStatus.value.split("\\|");
						if (status.length == 2) {
							String url = status[0];
							String state = status[1];
							rtmpBusy = !(url.equals("off") || state.equals("disconnect"));
						} else {
							rtmpBusy = false;
						}
					} else if (type.equals("rtsp_transport")) {
						rtspTransport = item;
					} else if (type.equals("card_status")) {
						cardStatus = item;
					} else if ((type.equals("p2p_online_playback_enable") && item.value.equals("off")) ||
							   (type.equals("p2p_download_file_enable") && item.value.equals("off"))) {
						p2pEnabled = false;
					}
				}
			}
		} else {
			// A failed read returns at once, leaving later items unrefreshed and skipping the
			// clock and polling steps below.
			for (SettingItem item : state.settings.values()) {
				if (item.value != null && !item.value.equals("")) {
					CommandResult result = applySetting(item);
					if (!result.isSuccess) {
						return result;
					}

					result = refreshSetting(item);
					if (!result.isSuccess) {
						return result;
					}
				}
			}
		}

		// time_sync_way "auto" maps to AUTOMATIC_SYNC and anything else to MANUAL_SYNC; the choice
		// is saved under the camera_clock preference and copied into the camera_clock item
		// locally, without a request to the camera.
		if (timeSyncWay != null) {
			String timeSyncWayValue = timeSyncWay.value.equals("auto") ? "AUTOMATIC_SYNC" : "MANUAL_SYNC";
			PreferenceHelper.putString("camera_clock", timeSyncWayValue);

			if (cameraClock != null) {
				cameraClock.setValue(timeSyncWayValue);
			}
		}

		// With automatic sync the phone's current time is written to the camera; if that write
		// fails, cameraClockPending makes the next successful stopRecording retry it.
		if (cameraClock != null && cameraClock.value.equals("AUTOMATIC_SYNC")) {
			CommandResult result = startVideoWithPath(cameraClock,
													  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
													  false, false);
			cameraClockPending = !result.isSuccess;
		}

		// startPolling ignores the call while a poll thread exists, so repeated refreshes do not
		// stack pollers.
		if (batteryLevel != null) {
			startPolling();
		}

		return new CommandResult(true);
	}

	@Override
	public CommandResult stopByName(String name) {
		HashMap statusInfo = transferManager.getStateByName(name);
		if (statusInfo.get("errorCode").equals(0)) {
			return new CommandResult(true);
		}

		return new CommandResult(statusInfo);
	}

	@Override
	public CommandResult stopCapture(boolean showMessage) {
		transferManager.addListener(null);
		mode = null;
		status = null;
		videoTimelapse = null;
		photoTimelapse = null;
		captureMode = null;
		photoBurst = null;
		photoSelftimer = null;
		cameraClock = null;
		cameraClockPending = false;
		state.reset();
		CameraDevice.unregister(this, showMessage);

		// Only this final request's errorCode decides the returned success; the teardown above
		// happens whatever it returns.
		HashMap statusInfo = transferManager.getDefault();
		stopPolling();

		return new CommandResult(statusInfo.get("errorCode").equals(0));
	}

	@Override
	public synchronized void deleteFile(FileInfo file, boolean showError) {
		transferManager.setFlagByName(file == null ? null : file.path, showError);
	}

	@Override
	public synchronized void deleteFileAt(FileInfo file, boolean showError, int retryTime) {
		transferManager.download(file, file.getThumbCacheDir(), file.path, showError, retryTime);
	}

	@Override
	public synchronized void deleteFileWithOptions(FileInfo file, boolean isLocal, int retryTime, boolean isRef) {
		transferManager.downloadWithFlag(file, file.getFileCacheDir(), file.path, isLocal, retryTime, isRef);
	}

	@Override
	public void pause() {
		Logger.info("RemoteCameraHandler", "onDisconnected");
		new Thread(new Runnable() {
			@Override
			public void run() {
				reconnect(true, true);
			}
		}).start();
	}

	@Override
	public void cancel() {
		Logger.info("RemoteCameraHandler", "onCameraUnstableAndReconnectSuccess");
	}

	@Override
	public void onStatusChanged(int id, HashMap otherInfo) {
		Logger.info("RemoteCameraHandler", "onNotification: id: " + id + ", otherInfo: " + otherInfo);

		Thread thread;
		switch (id) {
			case 0: {
				String fileName = null;
				Object param = otherInfo.get("param");
				// Id 0 carries the file name either as JSON, when the text contains
				// asd_event_capture, whose param field is read, or as newline-separated lines,
				// where the shortFn= line is taken with backslashes turned into slashes and
				// carriage returns removed.
				if (param != null && param.toString().contains("asd_event_capture")) {
					try {
						fileName = new JSONObject(param.toString()).optString("param");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (param != null && param.toString().contains("shortFn=")) {
					String[] infos = param.toString().split("\n");
					for (String info : infos) {
						if (info.startsWith("shortFn=")) {
							fileName = info.replace("shortFn=", "").replace("", "").replace("\\", "/").replace("\r", "");
							break;
						}
					}
				}

				if (fileName != null) {
					FileInfo mediaInfo =
						new FileInfo(fileName, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0,
									 false);
					// Requested under id event_download, which onThumbTransfer turns into a
					// full-file download with a DownloadItemDialog.
					transferManager.download("event_download", mediaInfo.getThumbCacheDir(), mediaInfo.path, false, 0);
				}
				return;
			}
			case 2:
				return;
			case 4:
			// 4 and 63 show their toast, then re-read status and the free-space items in the
			// background, rebind the view and broadcast whatever was re-read.
			case 63:
				showEventMessage(id, 0);

				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						ArrayList<SettingItem> items = new ArrayList<>();
						if (status != null) {
							applySetting(status);
							items.add(status);
						}

						SettingItem item = state.settings.get("camera_free");
						if (item != null) {
							applySetting(item);
							items.add(item);
						}

						if (isPhotoMode()) {
							SettingItem videoItem = state.settings.get("video_free");
							if (videoItem != null) {
								applySetting(videoItem);
								items.add(videoItem);
							}
						}

						if (isRecordingAudio()) {
							SettingItem photoItem = state.settings.get("photo_free");
							if (photoItem != null) {
								applySetting(photoItem);
								items.add(photoItem);
							}
						}

						if (cameraView != null && cameraView.isShown()) {
							cameraView.bindStatus();
						}

						if (items.size() > 0) {
							FragmentNavigator.broadcastEffectsChanged(items.toArray(new SettingItem[items.size()]));
						}
					}
				});
				break;
			case 9:
			case 53:
			case 54:
				// Card events are ignored until a card_status item exists.
				if (cardStatus == null) {
					return;
				}

				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						applySetting(cardStatus);
						updateFreeSpace();
						FragmentNavigator.broadcastEffectsChanged(cardStatus);
					}
				});
				break;
			case 19: {
				// 19 closes a pending auto-record prompt and marks status as record locally,
				// without asking the camera.
				if (messageDialog != null && messageDialog.isShowing()) {
					messageDialog.dismiss();
					messageDialog = null;
				}

				SettingItem item = status;
				if (item != null) {
					item.setValue("record");
					if (cameraView != null && cameraView.isShown()) {
						if (!cameraView.isPlaying()) {
							cameraView.clearStatus();
						}

						cameraView.bindStatus();
					}

					FragmentNavigator.broadcastEffectsChanged(status);
				}
				return;
			}
			case 60:
				showEventMessage(id, 0);
				// falls through to the idle status update
			case 20: {
				SettingItem item = status;
				if (item != null) {
					item.setValue("idle");
					if (cameraView != null && cameraView.isShown()) {
						if (!cameraView.isPlaying()) {
							cameraView.clearStatus();
						}

						cameraView.bindStatus();
					}

					FragmentNavigator.broadcastEffectsChanged(status);
				}
				return;
			}
			case 21: {
				// 21 requests the new photo's thumbnail under "snapshot", refreshes free space in
				// the background only when burst is absent or off, and forwards count to the UI.
				String path = (String) otherInfo.get("param");
				Object count = otherInfo.get("count");
				if (path != null) {
					FileInfo mediaInfo =
						new FileInfo(path, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
					transferManager.download("snapshot", mediaInfo.getThumbCacheDir(), mediaInfo.path, false, 0);
				}

				if (photoBurst == null || photoBurst.value.equals("off")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (isRecordingAudio()) {
								SettingItem photoItem = state.settings.get("photo_free");
								if (photoItem != null) {
									applySetting(photoItem);
								}
							}

							if (isRecordingAudio()) {
								SettingItem cameraItem = state.settings.get("camera_free");
								if (cameraItem != null) {
									applySetting(cameraItem);
								}
							}
						}
					}).start();
				}

				FragmentNavigator.broadcastEvent(id, count);
				return;
			}
			case 26:
				if (batteryLevel == null) {
					return;
				}

				// 26 reads battery_level once, independent of the polling loop.
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						applySetting(batteryLevel);
						FragmentNavigator.broadcastEffectsChanged(batteryLevel);
					}
				});
				break;
			case 33:
				// 33 clears the status view only when it is idle: shown, not playing and not
				// recording.
				if (cameraView != null && cameraView.isShown() && !cameraView.isPlaying() && !cameraView.isRecording()) {
					cameraView.clearStatus();
				}
				return;
			case 34:
				if (cameraView != null && cameraView.isShown()) {
					cameraView.refreshStatus();
				}
				return;
			case 35: {
				final SettingItem videoItem = state.settings.get("video_free");
				if (videoItem != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							applySetting(videoItem);
							FragmentNavigator.broadcastEffectsChanged(videoItem);
						}
					}).start();
				}
				return;
			}
			case 37:
			case 50:
				// 37 and 50 only send a status request; its reply is not used here.
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						transferManager.getDefaultStatus();
					}
				});
				break;
			case 38: {
				SettingItem item = state.settings.get("video_audio");
				if (item != null) {
					item.setValue("");
					FragmentNavigator.broadcastEffectsChanged(item);
				}
				return;
			}
			case 39: {
				// 39 sets video_audio to "off" locally and broadcasts it.
				SettingItem item = state.settings.get("video_audio");
				if (item != null) {
					item.setValue("off");
					FragmentNavigator.broadcastEffectsChanged(item);
				}
				return;
			}
			case 40:
			case 51:
				// 40 and 51 reconnect in the background, the same way pause does.
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						reconnect(true, true);
					}
				});
				break;
			case 41:
				return;
			case 42: {
				// 42 sets file_protect to "off" locally and broadcasts it.
				SettingItem item = state.settings.get("file_protect");
				if (item != null) {
					item.setValue("off");
					FragmentNavigator.broadcastEffectsChanged(item);
				}
				return;
			}
			case 43: {
				showEventMessage(id, 0);

				SettingItem item = state.settings.get("file_protect");
				if (item != null) {
					item.setValue("");
					FragmentNavigator.broadcastEffectsChanged(item);
				}
				return;
			}
			case 44:
				if (cameraView != null && cameraView.isShown()) {
					cameraView.clearStatus();
				}
				return;
			case 45:
				// 45, 46 and 47 move the local mode to photo, video and playback; only 46 also
				// closes the prompt, re-reads status on a thread and broadcasts an empty item
				// array.
				if (mode != null && !mode.value.equals("photo")) {
					mode.setValue("photo");
					FragmentNavigator.broadcastEffectsChanged(mode);
				}
				return;
			case 46:
				if (messageDialog != null && messageDialog.isShowing()) {
					messageDialog.dismiss();
					messageDialog = null;
				}

				if (mode == null || mode.value.equals("video")) {
					return;
				}

				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						mode.setValue("video");
						applySetting(status);
						FragmentNavigator.broadcastEffectsChanged(new SettingItem[]{});
					}
				});
				break;
			case 47:
				if (mode != null && !mode.value.equals("playback")) {
					mode.setValue("playback");
					FragmentNavigator.broadcastEffectsChanged(mode);
				}
				return;
			case 52:
				if (cameraView != null && cameraView.isShown()) {
					cameraView.clearStatus();
				}
				return;
			case 55:
				// 55 stops the polling loop, then reads battery_level once more if the item
				// exists.
				stopPolling();
				if (batteryLevel == null) {
					return;
				}

				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						applySetting(batteryLevel);
						FragmentNavigator.broadcastEffectsChanged(batteryLevel);
					}
				});
				break;
			case 56:
				FragmentNavigator.broadcastEvent(id, otherInfo.get("count"));
				return;
			case 57:
			case 58:
				if (pipStyle == null) {
					return;
				}

				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						startVideoWithPath(pipStyle, "", false, false);
						FragmentNavigator.broadcastEffectsChanged(pipStyle);
					}
				});
				break;
			case 59:
				if (cameraView != null && cameraView.isShown()) {
					// let the preview stop before confirming the event
					cameraView.stopWithCallback(new FNPlayerView.FinishCallback() {
						@Override
						public void onFinished() {
							if (transferManager != null) {
								transferManager.stopTask(id);
							}
						}
					});
					return;
				}

				// Without a shown view, stopTask runs immediately on this thread.
				if (transferManager != null) {
					transferManager.stopTask(id);
				}
				return;
			case 61:
				showAutoRecordDialog();
				return;
			case 62:
				// 62 passes a null path to setFlagByName, the same call deleteFile makes for a
				// null file.
				transferManager.setFlagByName(null, false);
				return;
			case 66:
				// 66 rebuilds or refreshes all settings through getFileList, then broadcasts with
				// no items.
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						getFileList();
						FragmentNavigator.broadcastEffectsChanged();
					}
				});
				break;
			case 67: {
				ArrayList<SettingItem> updatedItems = new ArrayList<>();
				// 67 carries a settinginfos list; each known key gets its value and options
				// applied locally, unknown keys are skipped, and the updated items are broadcast
				// together.
				for (HashMap infoMap : (ArrayList<HashMap>) otherInfo.get("settinginfos")) {
					String type = (String) infoMap.get("type");
					String param = (String) infoMap.get("param");
					String options = (String) infoMap.get("options");

					SettingItem item = state.settings.get(type);
					if (item != null) {
						item.setValue(param);
						item.parseOptions(options);
						updatedItems.add(item);
					}
				}

				FragmentNavigator.broadcastEffectsChanged(updatedItems.toArray(new SettingItem[0]));
				return;
			}
			default:
				return;
		}

		// Reached only by cases that assigned thread and broke; every other case returned.
		thread.start();
	}

	@Override
	public void onFileTransfer(Object id, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo,
							TransferStatus status) {
		Logger.info("RemoteCameraHandler", "onFileTransfer: status: " + status + ", srcPath: " + srcPath +
										   ", sizeNow: " + sizeNow + ", sizeAll: " + sizeAll + ", fileInfo: " +
										   fileInfo);

		if (id != null && id instanceof FileInfo) {
			FileInfo info = (FileInfo) id;
			if (!info.cacheExists) {
				if (fileInfo != null && fileInfo.size() > 0) {
					Object obj = fileInfo.get("resolution");
					info.resolution = obj != null ? obj.toString() : null;
					obj = fileInfo.get("duration");
					try {
						// A missing value sets -1, while unparsable text leaves the previous value
						// because the assignment never completes.
						info.duration = obj != null ? Integer.parseInt(obj.toString()) : -1;
					} catch (NumberFormatException e) {
						// keep the previous value
					}

					obj = fileInfo.get("framerate");
					try {
						info.frameRate = obj != null ? Integer.parseInt(obj.toString()) : -1;
					} catch (NumberFormatException e) {
						// keep the previous value
					}

					obj = fileInfo.get("download_play");
					info.downloadPlay = obj != null ? obj.toString() : null;
					info.createCacheInfo();
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (info.isDeletable() && fileManager.tryDeleteItem(info)) {
								FragmentNavigator.broadcastMediaChanged(info);
							}
						}
					}).start();
				} else {
					// An empty metadata map marks the item indexed without writing a cache record.
					info.indexed = true;
				}
			}

			if (status == TransferStatus.DOWNLOADED) {
				info.startOffset = -1;
				info.endOffset = -1;
				File dstDir = info.getFile().getParentFile();
				// When the target directory neither exists nor can be created, the downloaded file
				// is deleted instead of moved.
				if (dstDir.exists() || dstDir.mkdirs()) {
					file.renameTo(info.getFile());
					fileManager.notifyMediaScanner(info.getFile());
					// If the modification time cannot be set to the FileInfo's timestamp, or reads
					// back different, a fresh FileInfo for the file calls replaceWith with this
					// one.
					if (!info.getFile().setLastModified(info.timestamp) ||
						info.getFile().lastModified() != info.timestamp) {
						new FileInfo(info.getFile()).replaceWith(info);
					}
				} else {
					file.delete();
				}
			} else {
				info.startOffset = sizeNow;
				info.endOffset = sizeAll;
			}

			FragmentNavigator.broadcastProgressChanged(info, sizeNow, sizeAll, status);
			// The dialog gets every update and is dropped after the first status other than
			// DOWNLOADING.
			if (downloadDialog != null) {
				downloadDialog.bindItem(this, info, status, sizeNow, sizeAll);
				if (status != TransferStatus.DOWNLOADING) {
					downloadDialog = null;
				}
			}
		}
	}

	@Override
	public void onThumbTransfer(Object id, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo,
									boolean showError, TransferStatus status) {
		Logger.info("RemoteCameraHandler", "onThumbTransfer: status: " + status + ", srcPath: " + srcPath +
										   ", sizeNow: " + sizeNow + ", sizeAll: " + sizeAll + ", fileInfo: " +
										   fileInfo);

		if (status == TransferStatus.DOWNLOADING) {
			return;
		}

		FileInfo info = null;
		if (id != null && id instanceof FileInfo) {
			info = (FileInfo) id;
		} else if (id != null && id instanceof String && id.equals("snapshot")) {
			// A snapshot reply without date leaves info null, so the transfer is ignored; event
			// downloads fall back to the current time instead.
			Object obj = fileInfo.get("date");
			if (obj != null) {
				info = new FileInfo(srcPath, obj.toString(), sizeAll, false);
			}
		} else if (id != null && id instanceof String && id.equals("event_download")) {
			Object obj = fileInfo.get("date");
			if (obj != null) {
				info = new FileInfo(srcPath, obj.toString(), sizeAll, false);
			} else {
				info = new FileInfo(srcPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), sizeAll, false);
			}

			if (status != TransferStatus.DOWNLOADING) {
				downloadDialog = new DownloadItemDialog(MainActivity.instance);
				deleteFileWithOptions(info, true, 0, true);
			}
		}

		if (info != null) {
			if (info != null && !info.cacheExists) {
				if (fileInfo != null && fileInfo.size() > 0) {
					Object obj = fileInfo.get("resolution");
					info.resolution = obj != null ? obj.toString() : null;
					obj = fileInfo.get("duration");
					try {
						info.duration = obj != null ? Integer.parseInt(obj.toString()) : -1;
					} catch (NumberFormatException e) {
						// keep the previous value
					}

					obj = fileInfo.get("framerate");
					try {
						info.frameRate = obj != null ? Integer.parseInt(obj.toString()) : -1;
					} catch (NumberFormatException e) {
						// keep the previous value
					}

					obj = fileInfo.get("download_play");
					info.downloadPlay = obj != null ? obj.toString() : null;
					obj = fileInfo.get("permission");
					// emergency mirrors a readonly permission in the reply.
					info.emergency = obj != null && obj.equals("readonly");
					info.createCacheInfo();
					final FileInfo checkedInfo = info;
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (checkedInfo.isDeletable() && fileManager.tryDeleteItem(checkedInfo)) {
								FragmentNavigator.broadcastMediaChanged(checkedInfo);
							}
						}
					}).start();
				} else {
					info.indexed = true;
				}
			}

			final FileInfo finalInfo = info;
			if (status == TransferStatus.DOWNLOADED) {
				// A finished thumbnail gets a cache record before the move, even when the metadata
				// map was empty.
				if (!finalInfo.cacheExists) {
					finalInfo.createCacheInfo();
				}

				// On a background thread, pinned stays true while the file is checked and moved.
				// With showError, a file that IdrDecoder rejects is deleted. Otherwise the file is
				// renamed to the thumbnail path; snapshot and event ids also become lastFile, and
				// their temporary parent directory is removed after the move.
				new Thread(new Runnable() {
					@Override
					public void run() {
						finalInfo.pinned = true;
						if (showError && !IdrDecoder.isValid(file)) {
							finalInfo.pinned = false;
							file.delete();
							Logger.info("RemoteCameraHandler", file.getAbsolutePath() + ", decodeIdr error");
						} else {
							File dstDir = finalInfo.getThumbDir().getParentFile();
							if (!dstDir.exists() && !dstDir.mkdirs()) {
								finalInfo.pinned = false;
								file.delete();
							} else {
								if (!id.equals("snapshot") && !id.equals("event_download")) {
									file.renameTo(finalInfo.getThumbDir());
								} else {
									lastFile = finalInfo;

									File oldDir = file.getParentFile();
									file.renameTo(finalInfo.getThumbDir());
									fileManager.deleteRecursive(oldDir);
								}

								finalInfo.pinned = false;
								FragmentNavigator.broadcastMediaRemoved(finalInfo);
							}
						}
					}
				}).start();
			} else if (status == TransferStatus.DOWNLOAD_NOT_SUPPORT) {
				// The save queue is given the source, the item's size, two 440 arguments, JPEG
				// format and 50, and its callback later reports back into this method.
				saveQueue.enqueue(id, file, srcPath, info.size, 440, 440, Bitmap.CompressFormat.JPEG, 50);
			}
		}
	}

	@Override
	public FileInfo getCurrentFile() {
		return lastFile;
	}

	@Override
	public boolean isFileSaved(FileInfo file) {
		return transferManager.isNameActive(file == null ? null : file.path);
	}

	@Override
	public boolean isConnectedNow() {
		return true;
	}

	@Override
	public boolean isReady() {
		// Ready once getFileList has created a capture_mode item; stopCapture makes it false
		// again.
		return captureMode != null;
	}

	@Override
	public boolean isSaving() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		// True when the photo timelapse item is on and status reads "capture".
		return isCharging() && isAvailable();
	}

	@Override
	public boolean isAvailable() {
		return status != null && status.value.equals("capture");
	}

	@Override
	public boolean isRecordingVideo() {
		// True when a self-timer item exists and is not "off" while the photo timelapse is off.
		return photoSelftimer != null && !isCharging() && !photoSelftimer.value.equals("off");
	}

	@Override
	public boolean isRecordingAudio() {
		// True while mode is unknown or "photo"; the free-space refreshes use it to decide on
		// photo_free.
		return mode == null || mode.value.equals("photo");
	}

	@Override
	public boolean isPlaybackSupported() {
		// False only when mode offers playback but is not in it, which makes startPlayback switch
		// mode first.
		return mode == null || !mode.options.contains("playback") || mode.value.equals("playback");
	}

	@Override
	public boolean isPlaybackMode() {
		return mediaReady;
	}

	@Override
	public boolean isLocked() {
		// True during any blocking camera call or while the view records.
		return inCall || (cameraView != null && cameraView.isRecording());
	}

	@Override
	public boolean isMuted() {
		// True when the video timelapse is on and status reads "record".
		return isOtgConnected() && isRemoteOnly();
	}

	@Override
	public boolean supportsPhoto() {
		return mode == null || mode.options.contains("photo");
	}

	@Override
	public boolean isBusy() {
		// True whenever a photo_timelapse item exists, whatever its value.
		return photoTimelapse != null;
	}

	@Override
	public boolean isCharging() {
		// photo_timelapse exists and is not "off"; the timelapse commands use this to decide on a
		// status refresh.
		return photoTimelapse != null && !photoTimelapse.value.equals("off");
	}

	@Override
	public boolean isTimelapse() {
		// True when capture_mode is not "normal" while the photo timelapse is off.
		return captureMode != null && !isCharging() && !captureMode.value.equals("normal");
	}

	@Override
	public boolean isRemoteOnly() {
		return status != null && status.value.equals("record");
	}

	@Override
	public boolean isPlaybackPaused() {
		return p2pEnabled;
	}

	@Override
	public boolean isLive() {
		return videoTimelapse != null;
	}

	@Override
	public boolean isPaused() {
		return photoSelftimer != null;
	}

	@Override
	public boolean isPhotoMode() {
		// True while mode is unknown or "video"; it selects the video_free refresh.
		return mode == null || mode.value.equals("video");
	}

	@Override
	public boolean isOtgConnected() {
		// True when a video_timelapse item exists and is not "off".
		return videoTimelapse != null && !videoTimelapse.value.equals("off");
	}

	@Override
	public void release() {
		lastFile = null;
	}

	@Override
	public synchronized void removeFile(FileInfo file) {
		transferManager.clearByName(file == null ? null : file.path);
		saveQueue.cancel(file != null ? file.path : null);
	}

	@Override
	public void disconnect() {
	}

	public void setP2p(boolean enabled) {
		p2pEnabled = enabled;
	}

	public void setMediaReady(boolean ready) {
		mediaReady = ready;
	}

	@Override
	public void setMuted(boolean mute) {
		cameraView.setAudioEnabled(mute);
	}

	/**
	 * Joins domain, uid, password, name and mac as key=value pairs separated by '&',
	 * Base64-encodes the bytes without line wrapping and stores the text in uid.
	 */
	public void buildP2pUid(String mac, String uid, String psk, String name, String domain) {
		this.uid =
			"" + Base64.encodeToString(("SELECT_KEY_P2P_DOMAIN=" + domain + "&SELECT_KEY_P2P_UID=" + uid +
								   "&SELECT_KEY_P2P_PASSWORD=" + psk + "&SELECT_KEY_NAME=" + name + "&SELECT_KEY_MAC_ADDR=" +
								   mac).getBytes(), Base64.NO_WRAP);
	}

	@Override
	public boolean equals(Object item) {
		if (item == null || !(item instanceof RemoteCameraHandler)) {
			return false;
		}

		RemoteCameraHandler remote = (RemoteCameraHandler) item;
		if (remote.mac == null && mac == null && remote.ssid == null && ssid == null) {
			return remote.ip != null && ip != null && remote.ip.equals(ip);
		}

		if (remote.mac != null && mac != null) {
			return remote.mac.equalsIgnoreCase(mac) && (remote.ssid == null || ssid == null || remote.ssid.equals(ssid));
		}

		return remote.ssid != null && ssid != null && remote.ssid.equals(ssid);
	}

	@Override
	public String toString() {
		return "type: " + type + ", name: " + name + ", ssid: " + ssid + ", mac: " + mac + "" + ip;
	}

}
