/*
 * Connects through a single FusionTransport. connectWith stores it in current while connect runs
 * and raises a static busy flag. fetchResult claims current, which makes the pending connectWith
 * return -26.
 */
package app.discovery.fusion;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

public class FusionConnector extends Connector {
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
			// No code is turned into null here. Only 0 keeps the transport, and any other code is
			// passed back unchanged.
			if (result.get("errorCode").equals(0))
				this.transport = transport;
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
		FusionTransport fusion = new FusionTransport(ctx);
		HashMap<String, Object> result =
				connectWith(fusion, ssid, password, create, timeout);
		if (result != null)
			return result;
		
		// This is reached only when connectWith gives null. fetchResult's result is discarded and
		// -2 is returned.
		fusion.fetchResult(timeout);
		return errorResult(-2);
	}

}
