/*
 * Base for one connection strategy: handle attempts a connection and, on success, leaves the
 * session in the public transport field for NetworkManager, while fetchResult ends an attempt in
 * progress.
 */
package app.wifi;

import android.content.Context;

import app.device.net.BleDevice;
import transfer.queue.HttpResponse2;

import java.util.HashMap;

public abstract class Connector {
	public Transport transport;
	
	protected abstract HashMap<String, Object> fetchResult(int timeout);
    
	protected HashMap<String, Object> errorResult(int code, Object... args) {
		return HttpResponse2.buildParamMap(code, args);
    }
    
	protected abstract HashMap<String, Object> handle(final Context context, final String ssid, final byte[] password, final BleDevice bleDevice, final boolean create, final int timeout);
}
