/*
 * Drives a camera connection through a chain of handler messages on the main looper while a
 * non-cancelable progress dialog shows each step. startConnect and startConnectSsid build the
 * dialog, then call connectCamera or connectSsid on a new thread, which posts the first step and
 * waits on the instance monitor until notifyResult wakes it. Each step updates status and
 * progress, starts a worker thread that posts the next step, and arms a 5 s timeout that the next
 * step cancels. The steps are Wi-Fi switch, network join, camera connect and file list fetch,
 * ending in registration or a failure message.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.net.Logger;
import app.device.net.WifiHelper;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.FileListListener;
import com.zenlavik.fnmulticam.message.ErrorMessages;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.util.ArrayList;

public class ConnectionDialog {
	private Activity activity;
	private WifiHelper wifi;
	private CameraDevice camera;
	private String ssid;
	private TextView statusView;
	private TextView titleView;
	private ProgressBar progressBar;
	/**
	 * Set true when a connect call starts and cleared only by the timeout's cancel button; worker
	 * loops and success paths check it together with progressDialog.isShowing().
	 */
	private boolean connecting;
	private boolean result;

	private MessageDialog progressDialog;

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Each incoming message first sets the negative button with no label or listener; a
			// cancel button is set again only by MSG_CONNECT_TIMEOUT.
			progressDialog.setNegativeButton(null,null,true);
			Thread thread;
			switch (msg.what) {
				case MSG_SWITCH_WIFI:
					// Each step cancels the timeout left by the previous step; a new one is armed
					// after this step's thread starts.
					removeMessages(MSG_CONNECT_TIMEOUT);
					statusView.setText(activity.getString(StringRes.fn_msg_wifi_switching));
					progressBar.setProgress(0);

					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean[] found = new boolean[1];
							FileListListener listener = new FileListListener() {
								@Override
								public void onFileListChanged(ArrayList<CameraDevice> cameras, ArrayList<CameraDevice> others) {
									// In SSID mode the listener waits for a remote camera with a
									// matching name. In camera mode it keeps the current camera if
									// still listed, or else takes the first remote camera and
									// shows its name as the title.
									if (ssid != null) {
										boolean matched = false;
										for (CameraDevice cam: cameras) {
											if (cam.type == CameraDevice.CameraType.CAMERA_REMOTE
													&& cam.isNamed(ssid)) {
												found[0] = true;
												camera = cam;
												matched = true;
												break;
											}
										}
										if (!matched) {
											return; // Keep waiting for the camera with this SSID
										}
									}
									else if (camera == null || !cameras.contains(camera)) { // Unknown or new camera
										boolean matched = false;
										for (CameraDevice cam: cameras) {
											if (cam.type == CameraDevice.CameraType.CAMERA_REMOTE) { // Use 1st remote camera to connect
												found[0] = true;

												camera = cam;

												AppContext.runOnMainThread(new Runnable() {
													@Override
													public void run() {
														titleView.setText(camera.name);
													}
												});

												matched = true;
												break;
											}
										}
										if (!matched) {
											return; // Keep waiting for a remote camera
										}
									}
									else { // Camera already known
										found[0] = true;
									}

									// Hands off to the join step and unregisters, so later scanner
									// updates cannot send a second MSG_ESTABLISH_WIFI.
									sendEmptyMessage(MSG_ESTABLISH_WIFI);
									CameraScanner.getInstance().removeListener(this);
								}
							};

							CameraScanner.getInstance().addListener(listener);
							// Polls once a second. Once the listener has found a camera the thread
							// just exits, so only cancellation or a dismissed dialog reaches the
							// false result below.
							while (connecting && progressDialog.isShowing()) {
								if (found[0]) {
									return; // Wait MSG_ESTABLISH_WIFI
								}
								else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) { }
								}
							}
							CameraScanner.getInstance().removeListener(listener);

							notifyResult(false);
						}
					});

					break;
				case MSG_ESTABLISH_WIFI:
					removeMessages(MSG_CONNECT_TIMEOUT);
					statusView.setText(activity.getString(StringRes.fn_msg_wifi_switching));
					progressBar.setProgress(25);

					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							boolean serviceCleared = false;

							while (connecting && progressDialog.isShowing()) {
								// On the first pass, a camera that already has an IP skips
								// joining, and networkId -1 leaves no network to join. Otherwise
								// the first listed remote camera's capture is stopped and the join
								// is requested.
								if (!serviceCleared) {
									if (camera.ip != null) {
										handler.sendEmptyMessage(MSG_CONNECT_CAMERA);
										return;
									}
									else if (camera.networkId == -1) {
										Logger.info("ConnectionDialog", "can't found WiFi: " + camera);
										handler.sendEmptyMessage(MSG_CONNECT_FAILED);
										return;
									}

									if (wifi.isWifiEnabled()) {
										for (CameraDevice cam : CameraDevice.copyCameraList()) {
											if (cam.type == CameraDevice.CameraType.CAMERA_REMOTE) {
												cam.stopCapture(true);
												break;
											}
										}
									}

									wifi.connectToNetwork(camera.networkId);
									serviceCleared = true;
								}
								else {
									// The second pass polls the joined Wi-Fi camera each second. A
									// different camera clears serviceCleared and continues without
									// sleeping, so the join is requested again at once.
									CameraDevice connected = CameraScanner.getInstance().getConnectedWifiCamera();
									if (connected != null) {
										if (connected.equals(camera)) {
											handler.sendEmptyMessage(MSG_CONNECT_CAMERA);
											return;
										}
										else {
											Logger.info("ConnectionDialog", "connected wrong WiFi: " + connected);
											serviceCleared = false;
											continue;
										}
									}
								}

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) { }
							}

							notifyResult(false);
						}
					});

					break;
				case MSG_CONNECT_CAMERA:
					removeMessages(MSG_CONNECT_TIMEOUT);
					statusView.setText(activity.getString(StringRes.fn_msg_camera_connecting));
					progressBar.setProgress(50);

					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							CommandResult result = null;

							// Without an IP no connect is tried, and the null result is reported
							// as a failure with no error code.
							if (camera.ip != null) {
								result = camera.connect();
							}

							if (result != null && result.isSuccess) {
								// If cancelled meanwhile, the new connection is stopped and false
								// is reported instead of going on.
								if (!connecting || !progressDialog.isShowing()) {
									camera.stopCapture(false);
									notifyResult(false);
								}
								else {
									sendEmptyMessage(MSG_GET_FILE_LIST);
								}
							}
							else {
								Message msg = new Message();
								msg.what = MSG_CONNECT_FAILED;

								if (result != null && result.errorCode != null) {
									Bundle bundle = new Bundle();
									bundle.putInt("errorCode", result.errorCode);
									msg.setData(bundle);
								}

								sendMessage(msg);
							}
						}
					});

					break;
				case MSG_GET_FILE_LIST:
					removeMessages(MSG_CONNECT_TIMEOUT);
					statusView.setText(activity.getString(StringRes.fn_msg_camera_connecting));
					progressBar.setProgress(75);

					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							CommandResult result = camera.getFileList();
							if (result.isSuccess) {
								if (!connecting || !progressDialog.isShowing()) {
									camera.stopCapture(false);
									notifyResult(false);
								}
								else {
									// Success marks the camera selected, registers it, wakes the
									// waiting connect call with true, then closes the dialog.
									camera.isSelected = true;

									CameraDevice.register(camera, true);

									notifyResult(true);

									handler.post(new Runnable() {
										@Override
										public void run() {
										}
									});

									sendEmptyMessage(MSG_DISMISS);
								}
							}
							else {
								camera.stopCapture(false);

								Message msg = new Message();
								msg.what = MSG_CONNECT_FAILED;

								if (result.errorCode != null) {
									Bundle bundle = new Bundle();
									bundle.putInt("errorCode", result.errorCode);
									msg.setData(bundle);
								}

								sendMessage(msg);
							}
						}
					});

					break;
				case MSG_CONNECT_FAILED:
					removeMessages(MSG_CONNECT_TIMEOUT);

					Bundle bundle = msg.getData();
					// Message.getData never returns null, so containsKey decides; with errorCode 7
					// the status reads the mapped error message followed by " (7)".
					if (bundle != null && bundle.containsKey("errorCode")) {
						statusView.setText(ErrorMessages.getErrorMessage(activity, bundle.getInt("errorCode")) + " (" + bundle.getInt("errorCode") + ")");
					}
					else {
						statusView.setText(activity.getString(StringRes.fn_msg_camera_disconnect));
					}

					progressBar.setProgress(100);

					notifyResult(false);

					// The failure, timeout and dismiss branches return before the shared tail, so
					// they start no thread and arm no timeout; the failure text stays 2 s before
					// the dialog closes.
					sendEmptyMessageDelayed(MSG_DISMISS, 2000);
					return;
				case MSG_CONNECT_TIMEOUT:
					// After 5 s without a next step, a cancel button appears; tapping it clears
					// connecting so the worker loops stop, and it wakes the waiting connect call
					// with false.
					progressDialog.setNegativeButton(activity.getString(StringRes.fn_btn_cancel), new MessageDialog.DialogButtonListener() {
						@Override
						public void onClick(MessageDialog dialog, int which) {
							connecting = false;
							notifyResult(false);
						}
					}, true);

					return;
				case MSG_DISMISS:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					return;
				default:
					return;
			}

			thread.start();
			sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 5000L);
		}
	};

	/**
	 * Step codes 0 to 3 run in order and match progress 0, 25, 50 and 75; codes 4 to 6 end or
	 * pause the chain.
	 */
	private static final int MSG_SWITCH_WIFI = 0;
	private static final int MSG_ESTABLISH_WIFI = 1;
	private static final int MSG_CONNECT_CAMERA = 2;
	private static final int MSG_GET_FILE_LIST = 3;
	private static final int MSG_CONNECT_FAILED = 4;
	private static final int MSG_CONNECT_TIMEOUT = 5;
	private static final int MSG_DISMISS = 6;

	/**
	 * Shows a non-cancelable progress dialog at once, with name as the first text line and an
	 * empty status line.
	 */
	private ConnectionDialog(Activity activity, String name) {

		wifi = WifiHelper.getInstance(activity);
		this.activity = activity;
		final View mView = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_progress, null);
		titleView = (TextView) mView.findViewById(IdRes.txt_first);
		statusView = (TextView) mView.findViewById(IdRes.txt_second);
		progressBar = (ProgressBar) mView.findViewById(IdRes.pb);
		titleView.setText(name);
		statusView.setText("");
		if(progressDialog!= null && MessageDialog.hasShowingDialog())progressDialog.dismissDialog();
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(activity.getString(StringRes.fn_msg_camera_connecting_hint));
		dialog.setView(mView);
		dialog.setCancelable(false);
		progressDialog = dialog;
		progressDialog.show();
	}

	public static ConnectionDialog create(Activity activity, String name) {
		return new ConnectionDialog(activity, name);
	}

	/**
	 * Runs the lookup on a new thread because it can sleep for a second.
	 */
	public static void startAutoConnect(Activity activity) {
		new Thread(new CameraLookupTask(activity)).start();
	}

	/**
	 * The connect call blocks in wait while the steps run on the main looper, so it runs on a new
	 * thread; on the main thread the steps could never be handled.
	 */
	public static void startConnect(Activity c, CameraDevice dev) {
		final Activity activity = c;
		final ConnectionDialog dialog = new ConnectionDialog(activity, dev.name);
		final CameraDevice camera = dev;

		new Thread(new Runnable() {
			@Override
			public void run() {
				dialog.connectCamera(camera);
			}
		}).start();
	}

	private void notifyResult(boolean ret) {
		// Stores the result before notify, so the woken thread reads it on return.
		result = ret;

		synchronized (this) {
			notify();
		}
	}

	public static void startConnectSsid(Activity c, String s) {
		final Activity activity = c;
		final String ssid = s;

		final ConnectionDialog dialog = new ConnectionDialog(activity, s);

		new Thread(new Runnable() {
			@Override
			public void run() {
				dialog.connectSsid(ssid);
			}
		}).start();
	}

	public boolean connectCamera(CameraDevice camera) {
		this.camera = camera;
		ssid = null;
		connecting = true;

		CameraDevice.CameraType type = camera.type;
		// Phone cameras go straight to the connect step. A remote camera that is already the
		// joined Wi-Fi camera skips the Wi-Fi steps, and any other remote camera starts with the
		// Wi-Fi switch.
		if (type == CameraDevice.CameraType.CAMERA_PHONE) {
			handler.sendEmptyMessage(MSG_CONNECT_CAMERA);
		}
		else if (type == CameraDevice.CameraType.CAMERA_REMOTE) {
			CameraDevice connected = CameraScanner.getInstance().getConnectedWifiCamera();
			if (connected != null && connected.equals(camera)) {
				handler.sendEmptyMessage(MSG_CONNECT_CAMERA);
			}
			else {
				handler.sendEmptyMessage(MSG_SWITCH_WIFI);
			}
		}

		synchronized (this) {
			try {
				wait();
			} catch (InterruptedException e) { }
		}

		return result;
	}

	public boolean connectSsid(String s) {
		// SSID mode starts with no camera. If the joined Wi-Fi camera already has that name it is
		// used and the Wi-Fi steps are skipped; otherwise MSG_SWITCH_WIFI waits for a camera with
		// that name.
		this.camera = null;
		ssid = s;
		connecting = true;

		CameraDevice connected = CameraScanner.getInstance().getConnectedWifiCamera();
		if (connected != null && connected.isNamed(ssid)) {
			camera = connected;
			handler.sendEmptyMessage(MSG_CONNECT_CAMERA);
		}
		else {
			handler.sendEmptyMessage(MSG_SWITCH_WIFI);
		}

		synchronized (this) {
			try {
				wait();
			} catch (InterruptedException e) { }
		}

		return result;
	}
}
