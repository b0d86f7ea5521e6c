/*
 * Connects to a camera's network by trying a HisnetCamera transport first and, only if that
 * attempt ends with error code -2, a CameraClient. connectWith stores the transport in flight in
 * current, and fetchResult takes and clears it, which makes the pending connectWith return error
 * -26.
 */
package app.camera;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

public class ChainedConnector extends Connector {
	private Transport current;
	private static boolean busy;

	private HashMap<String, Object> connectWith(Transport transport, 
			String ssid, byte[] password, boolean create, int timeout) {
		if (!NetworkManager.isConnecting())
			return errorResult(-7);
		
		busy = true;
		current = transport;
		HashMap<String, Object> result = transport.connect(ssid, password, create, timeout);
		// current is still set here only if fetchResult did not claim the transport while connect
		// was running.
		if (current != null) {
			Object errorCode = result.get("errorCode");
			// Code 0 keeps the transport as this.transport, code -2 becomes null so handle moves
			// on to the next transport, and any other code is returned as it is.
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
		HashMap<String, Object> result =
				connectWith(new HisnetCamera(ctx), ssid, password, create, timeout);
		if (result != null)
			return result;
		
		CameraClient camclnt = new CameraClient(ctx);
		result = connectWith(camclnt, ssid, password, create, timeout);
		if (result != null)
			return result;
		
		camclnt.fetchResult(timeout);
		return errorResult(-2);
	}

}
