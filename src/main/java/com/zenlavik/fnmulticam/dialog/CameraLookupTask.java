/*
 * Searches for a remote camera on a background thread and hands the result to AutoConnectPrompt
 * after a short delay. It stops at once if a remote camera is already in the camera list.
 * Otherwise it prefers the camera on the joined Wi-Fi network, and failing that it collects remote
 * cameras from scanner updates for one second.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.FileListListener;

import java.util.ArrayList;

// Looks for a remote camera in the background and then offers to connect to it
final class CameraLookupTask implements Runnable {

	final Activity activity;

	CameraLookupTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ArrayList<CameraDevice> cameras = CameraDevice.copyCameraList();
		ArrayList<CameraDevice> remotes = new ArrayList<CameraDevice>();
		CameraDevice camera = null;

		for (CameraDevice cam: cameras) {
			if (cam.type == CameraDevice.CameraType.CAMERA_REMOTE) {
				remotes.add(cam);
			}
		}

		if (remotes.size() > 0) {
			return; // Do nothing if remote camera already exists
		}

		camera = CameraScanner.getInstance().getConnectedWifiCamera();
		if (camera == null) {
			FileListListener listener = new FileListListener() {
				@Override
				public void onFileListChanged(ArrayList<CameraDevice> cameras, ArrayList<CameraDevice> others) {
					// Each update replaces the collected list, so the first remote camera of the
					// latest update is the one chosen.
					remotes.clear();

					for (CameraDevice cam : cameras) {
						if (cam.type == CameraDevice.CameraType.CAMERA_REMOTE) {
							remotes.add(cam);
						}
					}
				}
			};

			CameraScanner.getInstance().addListener(listener);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			CameraScanner.getInstance().removeListener(listener);

			camera = (remotes.size() > 0) ? remotes.get(0) : null;
		}

		// Posted even when camera is null; the prompt then does nothing.
		AppContext.runDelayed(new AutoConnectPrompt(this, camera), 100L);
	}
}
