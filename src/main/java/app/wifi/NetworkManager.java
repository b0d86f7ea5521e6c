/*
 * Connects the app to a camera over wifi and carries every later request to it. connect tries a
 * fixed list of Connector strategies through connectWith, and the first non-null outcome ends the
 * search. On success, that connector's Transport becomes the session used by the query, send and
 * fetch methods here: map-returning ones answer errorCode -3 while none is held, and void ones do
 * nothing. The Transport reports back to this object, which reposts each callback onto the main
 * thread to the single registered listener. Static init must run first, since it supplies the
 * context and the main-thread handler the rest relies on.
 */
package app.wifi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.device.net.BleDevice;
import app.device.net.ServerCheck;
import app.device.net.WaitLatch;
import app.device.net.WifiHelper;
import transfer.queue.HttpResponse2;
import app.transfer.FileTransferHandler;
import app.transfer.RemoteDiscovery;
import app.transfer.TransferStatus;
import brisavio.camera.client.AmbaController;
import otus.control.AvailabilityChecker;
import app.camera.ChainedConnector;
import app.discovery.flagged.FlaggedConnector;
import app.discovery.fusion.FusionConnector;
import app.camera.control.RetryConnector;
import app.camera.jieli.SsdpConnector;
import app.camera.novatek.UdpRequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetworkManager implements FileTransferHandler {
	/**
	 * Set once by init; used for the BLE lookup, for network binding and as the context handed to
	 * each connector.
	 */
	private static Context appContext;
	private static Handler mainHandler;
	/**
	 * The thread that called init; runOnMainThread runs inline only on this thread, so init should
	 * be called from the main thread.
	 */
	private static Thread mainThread;
	/**
	 * True only while connectWith is running a connector; RequestHandler reads it through
	 * isConnecting and refuses to start otherwise.
	 */
	private static boolean connecting;
	/**
	 * The connector whose handle call is in progress, kept so fetchResult can abort it; cleared
	 * when connectWith ends.
	 */
	private Connector connector;
	/**
	 * Session left by the last successful connector; null makes the delegating methods answer -3
	 * or do nothing.
	 */
	private Transport transport;
	private FileTransferHandler listener;
	/**
	 * False while connect runs; a second connect arriving meanwhile gets -13 instead of starting.
	 */
	private boolean idle = true;
	/**
	 * Non-null while a binding made by bindWifiNetwork is in place, which also stops that method
	 * from binding a second time.
	 */
	private static BroadcastReceiver wifiReceiver;

	private HashMap<String, Object> errorResult(int code, Object... args) {
		return HttpResponse2.buildParamMap(code, args);
	}

	/**
	 * Records the application context, the calling thread and a main-looper handler, then runs a
	 * server check and starts its background thread through ServerCheck.
	 */
	public static void init(Application app) {
		appContext = app;
		mainThread = Thread.currentThread();
		mainHandler = new Handler(Looper.getMainLooper());

		ServerCheck.init(app);
		ServerCheck.runServerCheck(false);
		ServerCheck.startCheckThread();
	}

	/**
	 * Requests an unrestricted wifi network and, once one is available, binds the whole process to
	 * it so later sockets go over it. It waits at most one second; on timeout the request is
	 * withdrawn and nothing is bound, otherwise a receiver is kept that undoes the binding later.
	 * It does nothing below API 21 or while an earlier binding's receiver is still registered.
	 */
	private static synchronized void bindWifiNetwork(Context context) {
		if (Build.VERSION.SDK_INT < 21) return;
		if (wifiReceiver != null) return;
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final WaitLatch latch = new WaitLatch();
		NetworkRequest.Builder builder2 = new NetworkRequest.Builder();
		builder2.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
		builder2.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		final ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// API 23 and up use the instance method, while API 21 and 22 only have the static
				// setProcessDefaultNetwork. The callback then unregisters itself, so only the
				// first available network is bound.
				if (Build.VERSION.SDK_INT >= 21) {
					if (Build.VERSION.SDK_INT >= 23) {
						cm.bindProcessToNetwork(network);
					} else if (Build.VERSION.SDK_INT >= 21) {
						ConnectivityManager.setProcessDefaultNetwork(network);
					}
					cm.unregisterNetworkCallback(this);
				}
				// Called on the latch the registering thread is waiting on, from the callback's
				// thread rather than the caller's.
				latch.pause();
			}
		};

		cm.registerNetworkCallback(builder2.build(), cb);
		// Blocks the caller for up to 1000 ms; connect calls this on its own thread before any
		// connector runs.
		latch.awaitTimeout(1000L);
		if (latch.isTimedOut()) {
			// No wifi network turned up in time, so the request is withdrawn and cannot bind the
			// process later.
			cm.unregisterNetworkCallback(cb);
		} else {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// releases the process binding once the wifi gateway is gone
			wifiReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String intentAction = intent.getAction();
					if ((intentAction != null) && (intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))) {
						WifiHelper.getInstance(context).getGatewayIp();
						// A null gateway is taken to mean the wifi link is gone; only then are the
						// binding and the receiver removed.
						if (WifiHelper.getInstance(context).getGatewayIp() == null) {
							if (Build.VERSION.SDK_INT >= 23) {
								cm.bindProcessToNetwork(null);
							} else if (Build.VERSION.SDK_INT >= 21) {
								ConnectivityManager.setProcessDefaultNetwork(null);
							}
							context.unregisterReceiver(this);
							// Clearing the field lets the next bindWifiNetwork call bind again.
							wifiReceiver = null;
						}
					}
				}
			};
			context.registerReceiver(wifiReceiver, filter);
		}
	}

	/**
	 * Queues r on the main looper even when already on the main thread; mainHandler is null until
	 * init has run.
	 */
	public static void post(Runnable r) {
		mainHandler.post(r);
	}

	/**
	 * Runs r at once on the thread recorded by init, otherwise posts it to the main looper, so the
	 * callbacks below reach the listener on that thread.
	 */
	public static void runOnMainThread(Runnable r) {
		if (Thread.currentThread() != mainThread) {
			mainHandler.post(r);
		} else {
			r.run();
		}
	}

	public static boolean isConnecting() {
		return connecting;
	}

	/**
	 * Ends whichever is active: a connector in the middle of connecting takes precedence over the
	 * current transport. The field is cleared before the call, so a repeat call, or one with
	 * neither set, returns -3. connect calls this first to drop any earlier session.
	 */
	public HashMap<String, Object> fetchResult(int code) {
		HashMap<String, Object> result;
		if (this.connector != null) {
			Connector c = this.connector;
			this.connector = null;
			result = c.fetchResult(code);
		} else {
			Transport t = this.transport;
			if (t == null) {
				return errorResult(-3, new Object[0]);
			} else {
				this.transport = null;
				result = t.fetchResult(code);
			}
		}
		return result;
	}

	/**
	 * Runs one connector and turns its outcome into a decision for connect. errorCode 0 keeps the
	 * connector's transport as the session, -2 becomes null so connect tries the next connector,
	 * and any other code is returned unchanged and stops the chain. For example, a RequestHandler
	 * attempt aborted through fetchResult reports -26, which connect returns at once.
	 */
	public HashMap<String, Object> connectWith(Connector c, String ssidPrefix, byte[] password, BleDevice paramBleDevice, boolean needSave, int security) {
		boolean found = true;
		connecting = true;
		// Published before handle runs, so fetchResult called from another thread can abort this
		// attempt.
		this.connector = c;
		HashMap<String, Object> result = c.handle(appContext, ssidPrefix, password, paramBleDevice, needSave, security);
		
		Object errorCode = result.get("errorCode");
		// The result must contain errorCode; it is compared against boxed Integer values.
		if (errorCode.equals(0)) {
			this.transport = c.transport;
			// From now on, transport callbacks come back through this object and on to the main
			// thread.
			this.transport.setListener(this);
			// device info is cached unless the device reports station wifi mode
			ArrayList<HashMap<String, Object>> param = (ArrayList<HashMap<String, Object>>) result.get("settinginfos");
			if (param != null) {
				Iterator<HashMap<String, Object>> iterator = param.iterator();
				while (iterator.hasNext()) {
					HashMap<String, Object> map = (HashMap<String, Object>) iterator.next();
					// Each entry's type and param are read as Strings; the first station-mode
					// entry ends the scan.
					if ((((String) map.get("type")).equals("wifi_mode")) && (((String) map.get("param")).equals("station"))) {
						found = false;
						break;
					}
				}
			}
			if (found) {
				// A missing settinginfos list leaves found true, so that result is cached as well.
				ServerCheck.cacheDeviceInfo(result);
			}
			ServerCheck.runServerCheck(false);
		} else if (errorCode.equals(-2)) {
			result = null;
		}
		// Reset on every path, success or not, so RequestHandler sees false once the attempt is
		// over.
		connecting = false;
		this.connector = null;
		return result;
	}

	/**
	 * Like the other map-returning delegates below, this passes straight to the transport and
	 * answers -3 when none is held.
	 */
	public HashMap<String, Object> queryValue(String key, int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.queryValue(key, code);
		}
	}

	public HashMap<String, Object> queryPair(String key, String defaultValue, int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.queryPair(key, defaultValue, code);
		}
	}

	/**
	 * Tries each known connector in a fixed order and returns the first non-null outcome; if every
	 * one gives -2, or app access is refused, the session is dropped and -2 returned. The last
	 * argument is forwarded as each connector's final int parameter. An ssidPrefix starting with
	 * ble: names a BLE device known to RemoteDiscovery; the connectors then get that device and a
	 * null SSID.
	 */
	public HashMap<String, Object> connect(String ssidPrefix, byte[] password, boolean needSave, int security) {
		if (!this.idle) {
			return errorResult(-13, new Object[0]);
		} else {
			// Ends any earlier session first, so a failed connect leaves no transport from before.
			fetchResult(security);
			this.idle = false;
			if (ServerCheck.checkAppAccess()) {
				BleDevice bleDevice = null;
				// An unknown BLE name fails straight away with -2, before the wifi binding is
				// touched.
				if (ssidPrefix.startsWith("ble:")) {
					Object obj = RemoteDiscovery.getInstance(appContext).getBleDevice(ssidPrefix);
					if ((obj != null) && ((obj instanceof BleDevice))) {
						bleDevice = (BleDevice) obj;
						ssidPrefix = null;
					} else {
						// idle must be restored on every return, or every later connect would get
						// -13.
						this.idle = true;
						return errorResult(-2, new Object[0]);
					}
				}
				// Binding happens before any connector runs and can block for up to one second.
				bindWifiNetwork(appContext);
				// Order matters: the first connector that reports anything other than -2 wins, and
				// the later ones are never tried.
				HashMap<String, Object> result = connectWith(new AmbaController(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new UdpRequestHandler(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new FusionConnector(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new ChainedConnector(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new SsdpConnector(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new AvailabilityChecker(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new RequestHandler(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new FlaggedConnector(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
				result = connectWith(new RetryConnector(), ssidPrefix, password, bleDevice, needSave, security);
				if (result != null) {
					this.idle = true;
					return result;
				}
			}
			// Reached when access is denied or every connector gave -2; the server check is rerun
			// just as after a success.
			this.transport = null;
			ServerCheck.runServerCheck(false);
			this.idle = true;
			return errorResult(-2, new Object[0]);
		}
	}

	/**
	 * Like every callback below, this moves to the main thread and forwards to listener, dropping
	 * the event if none is set.
	 */
	@Override
	public void cancel() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.cancel();
				}
			}
		});
	}

	@Override
	public void onStatusChanged(final int status, final HashMap<String, Object> params) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// Status 34 resets the transport before the listener hears of it; transport is
					// read when the Runnable runs, not when the event was raised.
					if ((status == 34) && (transport != null)) {
						transport.reset(status);
					}
					listener.onStatusChanged(status, params);
				}
			}
		});
	}

	/**
	 * Only one listener is kept; a new one replaces the old, and null silences the callbacks.
	 */
	public void setListener(FileTransferHandler l) {
		this.listener = l;
	}

	@Override
	public void onFileTransfer(final Object target, final File file, final String name, final long downloaded, final long length, final HashMap<String, Object> params, final TransferStatus status) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFileTransfer(target, file, name, downloaded, length, params, status);
				}
			}
		});
	}

	@Override
	public void onThumbTransfer(final Object target, final File file, final String name, final long downloaded, final long length, final HashMap<String, Object> params, final boolean forceOverwrite, final TransferStatus status) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onThumbTransfer(target, file, name, downloaded, length, params, forceOverwrite, status);
				}
			}
		});
	}

	/**
	 * Void delegates like this one do nothing when no transport is held, so callers get no error.
	 */
	public void sendFile(Object target, File oldPath, String absolutePath, boolean forceOverwrite, int timeoutMs, int code) {
		if (this.transport == null) return;
		this.transport.sendFile(target, oldPath, absolutePath, forceOverwrite, timeoutMs, code);
	}

	public void sendFileWithFlag(Object target, File oldPath, String absolutePath, boolean forceOverwrite, int progress, boolean includeOption, int timeoutMs) {
		if (this.transport == null) return;
		this.transport.sendFileWithFlag(target, oldPath, absolutePath, forceOverwrite, progress, includeOption, timeoutMs);
	}

	public void setOption(String key, boolean newItem, int oldItem) {
		if (this.transport == null) return;
		this.transport.setOption(key, newItem, oldItem);
	}

	public boolean isSupported(String key) {
		if (this.transport == null) return false;
		return this.transport.isSupported(key);
	}

	/**
	 * Goes through fetchStatus, which calls the transport's fetchParams. On errorCode 0, the first
	 * map of the param list is merged into the result's top level; for example, param [{mode: 1}]
	 * adds mode=1 beside errorCode. On success the list must be present and non-empty.
	 */
	public HashMap<String, Object> fetchParams(int code) {
		HashMap<String, Object> result = fetchStatus(code);
		if (result.get("errorCode").equals(0)) {
			ArrayList<HashMap<String, Object>> param = (ArrayList<HashMap<String, Object>>) result.get("param");
			result.putAll((Map<String, Object>) param.get(0));
		}
		return result;
	}

	public HashMap<String, Object> queryParam(String key, int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.queryParam(key, code);
		}
	}

	public HashMap<String, Object> queryParamPair(String key, String defaultValue, int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.queryParamPair(key, defaultValue, code);
		}
	}

	@Override
	public void pause() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.pause();
				}
			}
		});
	}

	/**
	 * From here on, each fetch method calls the Transport fetch method declared one step earlier:
	 * fetchStatus calls fetchParams, fetchInfo calls fetchStatus, fetchData calls fetchInfo, and
	 * so on, while the query methods keep matching names.
	 */
	public HashMap<String, Object> fetchStatus(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchParams(code);
		}
	}

	public HashMap<String, Object> queryStatus(String key, int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.queryStatus(key, code);
		}
	}

	public HashMap<String, Object> fetchInfo(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchStatus(code);
		}
	}

	public HashMap<String, Object> queryInfo(String key, int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.queryInfo(key, code);
		}
	}

	public HashMap<String, Object> fetchData(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchInfo(code);
		}
	}

	public HashMap<String, Object> queryData(String key, int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.queryData(key, code);
		}
	}

	public HashMap<String, Object> fetchConfig(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchData(code);
		}
	}

	public void setConfig(String key, int code) {
		if (this.transport == null) return;
		this.transport.setConfig(key, code);
	}

	public HashMap<String, Object> fetchState(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchConfig(code);
		}
	}

	public HashMap<String, Object> fetchNetwork(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchState(code);
		}
	}

	public HashMap<String, Object> fetchDevice(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchNetwork(code);
		}
	}

	public HashMap<String, Object> fetchChannel(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchDevice(code);
		}
	}

	public HashMap<String, Object> fetchMode(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchChannel(code);
		}
	}

	/**
	 * Closes the shifted pairing by calling the transport's fetchMode.
	 */
	public HashMap<String, Object> fetchLevel(int code) {
		if (this.transport == null) {
			return errorResult(-3, new Object[0]);
		} else {
			return this.transport.fetchMode(code);
		}
	}

	/**
	 * Calls the transport's reset directly, the same call onStatusChanged makes for status 34.
	 */
	public void resetLevel(int code) {
		if (this.transport == null) return;
		this.transport.reset(code);
	}
}
