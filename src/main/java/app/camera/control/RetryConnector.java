/*
 * Connects to a camera's network through a single CameraController transport. connectWith stores
 * the transport in flight in current and raises a static busy flag that all instances share.
 * fetchResult takes and clears current, after which the pending connectWith returns error -26
 * instead of the transport's own result.
 */
package app.camera.control;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

public class RetryConnector extends Connector {
	private Transport current;
	private static boolean busy;

	private HashMap<String, Object> connectWith(Transport transport,
			String ssid, byte[] password, boolean create, int timeout) {
		if (!NetworkManager.isConnecting())
			return errorResult(-7);
		
		busy = true;
		current = transport;
		HashMap<String, Object> result = transport.connect(ssid, password, create, timeout);
		if (current != null) {
			Object errorCode = result.get("errorCode");
			// Only code 0 keeps the transport. Code -2 turns into null, and handle answers that by
			// calling the controller's fetchResult and returning -2.
			if (errorCode.equals(0))
				this.transport = transport;
			else if (errorCode.equals(-2))
				result = null;
		} else {
			result = errorResult(-26);
		}
		busy = false;
		current = null;
		return result;
	}

	protected static boolean isBusy() {
		return busy;
	}

	@Override
	protected HashMap<String, Object> fetchResult(int timeout) {
		Transport ref = current;
		if (ref != null) {
			current = null;
			return ref.fetchResult(timeout);
		}
		return errorResult(-3);
	}

	@Override
	public HashMap<String, Object> handle(Context ctx, String ssid, byte[] password,
			BleDevice device, boolean create, int timeout) {
		CameraController camctrl = new CameraController(ctx);
		HashMap<String, Object> result = connectWith(camctrl, ssid, password, create, timeout);
		if (result != null)
			return result;
		
		camctrl.fetchResult(timeout);
		return errorResult(-2);
	}
}
