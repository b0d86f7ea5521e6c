/*
 * Tracks which cameras are reachable and tells screens when that changes. Wi-Fi polling, remote
 * discovery callbacks and USB broadcasts pass camera objects through addCamera, which keeps one
 * shared instance per equal camera. updateCameras then rebuilds the connected and other lists
 * under the connectedCameras lock. Scanning starts when the first listener is added and stops when
 * the last is removed; change notifications are posted to the main thread and fanned out to every
 * listener. A broadcast receiver reconnects remote cameras when Wi-Fi or network state drops, and
 * connects or stops OTG cameras on USB attach and detach.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.transfer.OtgHandler;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import app.transfer.DeviceListener;
import app.transfer.RemoteDiscovery;
import app.device.net.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A singleton class that tracks the local, Wi-Fi and OTG cameras
 */
public class CameraScanner {

	private WifiHelper wifiManager;
	private RemoteDiscovery connectionManager;

	/**
	 * Last list passed as updateCameras' Wi-Fi argument; each update compares against it to find
	 * cameras that left, then keeps the new list object.
	 */
	private ArrayList<RemoteCameraHandler> wifiCameras;
	/**
	 * Last list passed as updateCameras' third argument, which deviceListener fills with
	 * discovered remote cameras.
	 */
	private ArrayList<RemoteCameraHandler> usbCameras;
	/**
	 * Every instance addCamera has stored; lookups use equals, so an equal new object is merged
	 * into the stored one rather than added.
	 */
	private ArrayList<CameraDevice> allCameras;
    private final CameraDevice localCamera = new PhoneCamera(AppContext.getAppContext().getString(StringRes.fn_title_camera_local));

	/**
	 * Its monitor also guards otherCameras, wifiCameras, usbCameras, listener and scanThread
	 * changes in updateCameras, startScan and stopScan.
	 */
	private final ArrayList<CameraDevice> connectedCameras = new ArrayList<>();
	private final ArrayList<CameraDevice> otherCameras = new ArrayList<>();
	/**
	 * Current polling thread; its loop runs only while this field still refers to it, so setting
	 * it to null ends the loop.
	 */
	private Thread scanThread;

	/**
	 * Fan-out listener installed by startScan; null whenever no scan is running.
	 */
	private FileListListener listener;
	private List<FileListListener> listeners;
	private static CameraScanner instance;

	private CameraScanner(Context context) {

		wifiManager = WifiHelper.getInstance(context);
		connectionManager = RemoteDiscovery.getInstance(context);
		listeners = Collections.synchronizedList(new ArrayList<FileListListener>());

		wifiCameras = new ArrayList<>();
		usbCameras = new ArrayList<>();
		allCameras = new ArrayList<>();
	}

	/**
	 * Created lazily on first call, under the class lock, with the application context.
	 */
	public static CameraScanner getInstance() {

		synchronized (CameraScanner.class) {
			if (instance == null) {
				instance = new CameraScanner(AppContext.getAppContext());
			}

			return instance;
		}
	}

	/**
	 * Returns the canonical instance. A new camera is stored and returned, while for an equal
	 * stored one the stored instance is updated and returned. Remote cameras take the new IP only
	 * when it is non-null, and OTG cameras always take the new mass storage device. The casts
	 * require the incoming camera to be the same handler class as the stored one.
	 */
	private synchronized CameraDevice addCamera(CameraDevice camera) {
		int idx = allCameras.indexOf(camera);
		if (idx == -1) {
			allCameras.add(camera);
		} else {
			CameraDevice oldCamera = allCameras.get(idx);
			if (oldCamera instanceof RemoteCameraHandler) {
				RemoteCameraHandler oldRemote = (RemoteCameraHandler) oldCamera;
				RemoteCameraHandler newRemote = (RemoteCameraHandler) camera;
				if (newRemote.ip != null) oldRemote.ip = newRemote.ip;
			} else if (oldCamera instanceof OtgHandler) {
				OtgHandler oldOtg = (OtgHandler) oldCamera;
				OtgHandler newOtg = (OtgHandler) camera;
				oldOtg.setDevice(newOtg.getMassStorageDevice());
			}
			camera = oldCamera;
		}

		return camera;
	}

	/**
	 * Each call applies its changes on a new thread while holding the connectedCameras lock, so
	 * separate calls may apply in either order. A null argument leaves that category unchanged,
	 * and local is only ever added. Only additions to or removals from connectedCameras set
	 * isModified, so a change confined to others is stored without a notification.
	 */
	private void updateCameras(
		final CameraDevice local,
		final ArrayList<RemoteCameraHandler> wifi,
		final ArrayList<RemoteCameraHandler> otg,
		final ArrayList<RemoteCameraHandler> others
	) {

        new Thread(new Runnable() {
            @Override
            public void run() {

				synchronized (connectedCameras) {
                    boolean isModified = false;
                    // Update local device

                    if (local != null && !connectedCameras.contains(local)) {
                        connectedCameras.add(local);
                        isModified = true;
                    }
                    // Update wifi devices

                    if (wifi != null) {
                        // Worked case: old wifiCameras [A, B], new [B, C]. The copy starts as [B,
                        // C]; A is not in it and not in usbCameras, so A leaves connectedCameras.
                        // B is removed from the copy, and C remains and is added.
                        ArrayList<RemoteCameraHandler> list = new ArrayList<>(wifi);
                        for (RemoteCameraHandler camera : wifiCameras) {
                            if (!list.remove(camera) && !usbCameras.contains(camera) &&
                                connectedCameras.remove(camera)) {
                                isModified = true;
                            }
                        }
                        if (list.size() > 0) {
                            for (RemoteCameraHandler camera : list) {
                                if (!connectedCameras.contains(camera)) {
                                    connectedCameras.add(camera);
                                    isModified = true;
                                }
                            }
                        }
                        // Stores the caller's list object itself; the discovery branch below
                        // already compares against this new value.
                        wifiCameras = wifi;
                    }
                    // Update discovered devices
                    if (otg != null) {
                        for (RemoteCameraHandler camera : usbCameras) {
                            // A camera that is also in the current Wi-Fi list stays connected when
                            // it drops out of this list.
                            if (!wifiCameras.contains(camera) && connectedCameras.remove(camera)) {
                                isModified = true;
                            }
                        }

                        for (RemoteCameraHandler camera : otg) {
                            if (!connectedCameras.contains(camera)) {
                                connectedCameras.add(camera);
                                isModified = true;
                            }
                        }

                        usbCameras = otg;
                    }

                    if (others != null) {
                        // Replaced wholesale, and never holds a camera that is also connected.
                        otherCameras.clear();
                        otherCameras.addAll(others);
                        otherCameras.removeAll(connectedCameras);
                    }

                    if (isModified) {
                        // Snapshots are taken under the lock, but listener is read only when the
                        // main thread runs the task, so a task queued before stopScan delivers
                        // nothing.
                        final ArrayList<CameraDevice> connected = new ArrayList<>(connectedCameras);
                        final ArrayList<CameraDevice> others = new ArrayList<>(otherCameras);
                        AppContext.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.onFileListChanged(connected, others);
                            }
                        });
                    }
                }
            }
        }).start();
    }
	/**
	 * Receives the devices found by remote discovery
	 */
	private DeviceListener deviceListener = new DeviceListener() {

		@Override
		public void onDevicesFound(ArrayList<HashMap<String, String>> devices) {

        // Each discovered map needs an IP, and entries without one are skipped. The cache supplies
        // the others list and, for entries with a MAC but no SSID, an existing camera to reuse.
        HashSet<String> p2pUidSet = PreferenceHelper.getP2pUidSet();
        ArrayList<RemoteCameraHandler> list = RemoteCameraHandler.loadCachedCameras();
        ArrayList<RemoteCameraHandler> connected = new ArrayList<RemoteCameraHandler>();

        for (HashMap<String, String> item : devices) {

            String ip = item.get("IP");
            if (ip == null) continue;

			String ssid = item.get("SSID");
			String mac = item.get("MAC");
			String name = item.get("MSG");
            String uid = item.get("UID");
            String proc = item.get("PROTOCOL");

            RemoteCameraHandler camera = null;
            // The first cached camera with this MAC is merged through addCamera and given the new
            // IP; cached cameras need a non-null mac for this comparison.
            if (ssid == null && mac != null) {
				for (RemoteCameraHandler temp : list) {
                    if (!temp.mac.equals(mac)) continue;
                    camera = (RemoteCameraHandler) addCamera(temp);
                    camera.ip = ip;
                    break;
                }
            }
            // With no cache hit, or when an SSID is present, a new handler is merged through
            // addCamera; its name becomes the SSID, else the MSG value, else stays as it was.
            if (camera == null) {
                camera = (RemoteCameraHandler) addCamera(new RemoteCameraHandler(ssid, mac, ip));
                if (ssid != null) camera.name = ssid;
                else if (name != null) camera.name = name;
            }
            // Overwrites the SSID even with null, so a MAC-only entry clears any SSID the reused
            // camera had.
            camera.ssid = ssid;
            camera.setP2p(proc != null && proc.equals("P2P"));
            // Looks for the first saved P2P entry that starts with this MAC and splits it on '|';
            // entries with fewer than five fields are skipped and the search goes on. Example: an
            // entry with four '|' separators yields five fields, passed in order to buildP2pUid.
            if (mac != null && uid != null) {
                for (String item1 : p2pUidSet) {
                    if (!item1.startsWith(mac)) continue;
                    String[] fields = item1.split("\\|");
                    if (fields.length < 5) continue;
                    camera.buildP2pUid(fields[0], fields[1], fields[2], fields[3], fields[4]);
                    break;
                }
            }
            connected.add(camera);
        }
        // Discovered cameras go into the third slot and the cache into others; the local and Wi-Fi
        // categories stay unchanged.
        updateCameras(null, null, connected, list);
    }
    };
	public CameraDevice getLocalCamera() {
		return localCamera;
	}
	/**
	 * Builds a new list on each call, one OtgHandler per attached mass storage device, each
	 * swapped for the stored instance when an equal one exists; an empty list means nothing is
	 * attached.
	 */
	public ArrayList<CameraDevice> getOtgCameras(){
		ArrayList<CameraDevice> otgCameras = new ArrayList<>();
		for (UsbMassStorageDevice item : UsbMassStorageDevice.getMassStorageDevices(AppContext.getAppContext())) {
			otgCameras.add(addCamera(new OtgHandler(item)));
		}
		return otgCameras;
	}
	/**
	 * Describes the access point the phone is joined to, using its gateway as the camera IP.
	 * Returns null when the BSSID, SSID or IP is missing, or the SSID is one of the two
	 * placeholder values checked; otherwise returns the canonical instance from addCamera.
	 */
	public CameraDevice getConnectedWifiCamera() {

		String ssid = wifiManager.getSsid();
		String mac = wifiManager.getBssid();
		String ip = wifiManager.getGatewayIp();
		if (mac == null ||
			ssid == null || ssid.equals("<unknown ssid>") || ssid.equals("0x") ||
			ip == null
		) {
			return null;
		}
		return addCamera(new RemoteCameraHandler(ssid, mac, ip));
	}

	/**
	 * Registers the connectivity and USB receiver
	 */
	public void registerReceiver() {
		// Covers Wi-Fi, hotspot and connectivity changes, plus a custom OTG action and USB attach
		// and detach.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		intentFilter.addAction("com.alrivel.otg");
		intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		try {
			AppContext.getAppContext().registerReceiver(receiver, intentFilter);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
	}

	public void unregisterReceiver() {
		// Android throws IllegalArgumentException for a receiver that is not registered; it is
		// only logged, so an extra call does not fail.
		try {
			AppContext.getAppContext().unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds a listener for camera list changes
	 */
	public synchronized void addListener(FileListListener listener) {

		// Duplicate non-null listeners are refused; a null listener passes this check and is
		// added.
		if (listener != null && listeners.contains(listener)) {
			Log.e("FNCameraScanner", "This listener is registered");
			return;
		}
		int size = listeners.size();
		listeners.add(listener);

		// The first listener starts scanning with a fan-out listener that calls every registered
		// one in turn; its first lists come from the initial update startScan triggers, not from
		// the snapshot below.
		if (size == 0 && listeners.size() != 0) {
			startScan(new FileListListener() {

				@Override
				public void onFileListChanged(ArrayList<CameraDevice> connected, ArrayList<CameraDevice> others) {

					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).onFileListChanged(connected, others);
					}
				}
			});
		} else if (listener != null) {

			// Later listeners get the current lists at once on the main thread, but only when at
			// least one list is non-empty.
			synchronized (connectedCameras) {
				if (connectedCameras.size() != 0 || otherCameras.size() != 0) {
					final ArrayList<CameraDevice> connected = new ArrayList<>(connectedCameras);
                    final ArrayList<CameraDevice> others = new ArrayList<>(otherCameras);
                    AppContext.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFileListChanged(connected, others);
                        }
                    });
                }
            }
        }
    }

    /**
     * Method to remove listener
     */
    public synchronized void removeListener(FileListListener listener) {

        // Scanning stops only when this removal empties the list; removing an unregistered
        // listener just logs.
        int size = listeners.size();
        if (!listeners.remove(listener)) {
            Log.e("FNCameraScanner", "This listener is not registered");
        } else if (size != 0 && listeners.size() == 0) {
            stopScan();
        }
    }

    /**
     * Method to start scan
     */
    private void startScan(FileListListener listener) {

        // Seeds the lists with the local and cached cameras and subscribes to discovery before any
        // polling. With Wi-Fi off it returns here: discovery stays subscribed, but no polling
        // thread is started.
        synchronized (connectedCameras) {
            this.listener = listener;

			ArrayList<RemoteCameraHandler> list = RemoteCameraHandler.loadCachedCameras();
            updateCameras(localCamera, null, null, list);
            connectionManager.addListener(deviceListener);
			if (!wifiManager.isWifiEnabled()) return;

			scanThread = new Thread(new Runnable() {
				@Override
				public void run() {

					Thread currentThread = Thread.currentThread();

					while (scanThread != null && scanThread.equals(currentThread)) {

						ArrayList<RemoteCameraHandler> list = RemoteCameraHandler.loadCachedCameras();
						ArrayList<RemoteCameraHandler> connected = new ArrayList<RemoteCameraHandler>();

						if (wifiManager.isWifiEnabled()) {
                            wifiManager.startScan();

                            List<ScanResult> cameras = wifiManager.getScanResults();
                            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

                                for (ScanResult i : cameras) {

                                    // Configured networks store SSIDs in double quotes, so the
                                    // scan SSID is quoted before comparing.
                                    String ssid = "\"" + i.SSID + "\"";
                                    for (WifiConfiguration j : networks) {
                                        if (ssid.equals(j.SSID)) {
                                            // Only a network that is both visible and configured
                                            // is considered, and only cameras already cached are
                                            // reported as connected, with the network id recorded.
                                            // The inner loop stops at the first configured match.
                                            RemoteCameraHandler camera = (RemoteCameraHandler) addCamera(new RemoteCameraHandler(i.SSID, i.BSSID, null));

                                            if (list.contains(camera)) {
                                    camera.networkId = j.networkId;
                                    connected.add(camera); }

                                        break;
										}
                                    }
                                }
                        }
						// Runs on every pass, so while Wi-Fi is disabled an empty list removes all
						// Wi-Fi cameras from the connected list. The 3 s sleep sets the poll rate;
						// an interrupt from stopScan only cuts it short, and the loop then exits
						// because scanThread no longer refers to this thread.
						updateCameras(null, connected, null, list); try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {}
                }
            }
        });

        scanThread.start();
        }

    }

    /**
     * Method to stop scan
     */
    private void stopScan() {

        // Clears every list and the fan-out listener without notifying anyone, unsubscribes from
        // discovery and ends the polling thread.
        synchronized (connectedCameras) {

            listener = null;

            connectedCameras.clear();
            otherCameras.clear();
			wifiCameras.clear();
			usbCameras.clear();
            connectionManager.removeListener(deviceListener);

            if (scanThread != null) {
                scanThread.interrupt();
                scanThread = null;
            }
        }
    }

    /**
     * Reacts to Wi-Fi connectivity changes and USB attach/detach events
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the Wi-Fi, hotspot and connectivity actions can set isChange; the OTG and USB
            // actions do their work on background threads instead.
            String action = intent.getAction();

            boolean isChange = false;

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                // Any Wi-Fi state other than enabled counts as a change, including the disabled
                // default used when the extra is missing.
                isChange = (state != WifiManager.WIFI_STATE_ENABLED);
            } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {

				// Any hotspot state other than 13 counts as a change; the default of 14 makes a
				// missing extra count too.
				int state = intent.getIntExtra("wifi_state", 14);
                isChange = (state != 13);
            } else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Any network state other than connected, such as connecting or disconnected,
                // counts as a change.
                isChange = (info.getState() != NetworkInfo.State.CONNECTED);

            } else if (action.equals("com.alrivel.otg")) {

				// Connects OTG cameras that report a live connection but are not registered yet.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ArrayList<CameraDevice> camers = CameraScanner.getInstance().getOtgCameras();
						for (CameraDevice item : camers) {
							if(item.isConnectedNow() && !CameraDevice.copyCameraList().contains(item)){
								item.connect();
							}
						}
					}
				}).start();
			} else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {

				new Thread(new Runnable() {
					@Override
					public void run() {
						// On attach, connects each OTG camera that is either not connected or not
						// registered, unlike the custom action above, which needs both a live
						// connection and no registration.
						ArrayList<CameraDevice> cameras = CameraScanner.getInstance().getOtgCameras();
						for (CameraDevice item : cameras) {
							if (!item.isConnectedNow() || !CameraDevice.copyCameraList().contains(item)) {
								item.connect();
							}
						}
					}
				}).start();
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {

				new Thread(new Runnable() {
					@Override
					public void run() {

						// A registered OTG camera missing from the fresh enumeration has its
						// capture stopped with cleanup; cameras still enumerated are left alone.
						ArrayList<CameraDevice> otgCameras = getOtgCameras();
						for (CameraDevice item : CameraDevice.copyCameraList()) {
							if (item.type == CameraDevice.CameraType.CAMERA_OTG && !otgCameras.contains(item))
								item.stopCapture(true);
						}
					}
				}).start();
			}

            if (isChange) {

                // Every registered remote camera is reconnected on its own thread, and reconnect
                // may show the interruption toast and the auto-connect dialog.
                for (final CameraDevice item : CameraDevice.copyCameraList()) {

                    if (item.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                item.reconnect(true, true);
                            }
                        }).start();
                    }
                }
            }
        }
    };
}
