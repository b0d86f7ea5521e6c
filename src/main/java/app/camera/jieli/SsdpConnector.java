/*
 * Connects to a camera's network through one CameraDevice transport, using the same handoff as the
 * other connectors. current holds the transport while connect runs. fetchResult claims current, so
 * an interrupted connectWith reports -26. A static busy flag is set for the length of each
 * attempt.
 */
package app.camera.jieli;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

public class SsdpConnector extends Connector {
	private Transport current;
	private static boolean busy;

	private HashMap<String, Object> connectWith(Transport transport,
			String ssid, byte[] password, boolean create, int timeout) {
		// The guard runs before busy and current are touched, so a refused call returns -7 and
		// leaves both unchanged.
		if (!NetworkManager.isConnecting())
			return errorResult(-7);
		
		busy = true;
		current = transport;
		HashMap<String, Object> result = transport.connect(ssid, password, create, timeout);
		if (current != null) {
			Object errorCode = result.get("errorCode");
			if (errorCode.equals(0))
				this.transport = transport;
			else if (errorCode.equals(-2))
				result = null;
		} else {
			result = errorResult(-26);
		}
		// Both fields are reset on every path past the guard, whether the attempt succeeded or
		// failed.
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
		CameraDevice camctrl = new CameraDevice(ctx);
		HashMap<String, Object> result = connectWith(camctrl, ssid, password, create, timeout);
		if (result != null)
			return result;
		
		camctrl.fetchResult(timeout);
		return errorResult(-2);
	}
}
