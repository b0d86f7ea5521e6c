/*
 * Connects through a FlaggedTransport that shares a SearchFlags object with this connector.
 * connectWith stores the transport in flight in current, and fetchResult takes and clears it,
 * which turns the pending result into error -26.
 */
package app.discovery.flagged;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

public class FlaggedConnector extends Connector {
	private Transport current;
	private static boolean busy;

	private HashMap<String, Object> connectWith(SearchFlags flags, Transport transport, 
			String ssid, byte[] password, boolean create, int timeout) {
		if (!NetworkManager.isConnecting())
			return errorResult(-7);
		
		busy = true;
		current = transport;
		HashMap<String, Object> result = transport.connect(ssid, password, create, timeout);
		if (current != null) {
			// The same flags object was handed to the FlaggedTransport. If cancelled is true once
			// connect returns, the result is dropped whatever its code, and handle then calls
			// fetchResult and returns -2.
			if (flags.cancelled)
				result = null;
			else if (result.get("errorCode").equals(0))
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
		SearchFlags flags = new SearchFlags();
		FlaggedTransport flagged = new FlaggedTransport(ctx, flags);
		HashMap<String, Object> result =
				connectWith(flags, flagged, ssid, password, create, timeout);
		if (result != null)
			return result;
		
		flagged.fetchResult(timeout);
		return errorResult(-2);
	}

}
