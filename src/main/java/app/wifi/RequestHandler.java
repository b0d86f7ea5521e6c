/*
 * Connects through an AitCameraClient. doRequest runs the client's connect while keeping it as the
 * pending request, and handle turns a cancelled attempt into -2, so NetworkManager moves on to its
 * next connector.
 */
package app.wifi;

import android.content.Context;

import app.device.net.BleDevice;

import java.util.HashMap;

public class RequestHandler extends Connector {
	private Transport currentRequest;
	/**
	 * Shared by all instances; true only while some doRequest is inside transport.connect.
	 */
	private static boolean busy;
	
	private HashMap<String, Object> doRequest(CancelFlag cancelFlag, Transport transport, String ssid, final byte[] password, final boolean create, final int timeout) {
		// Refuses with -7 unless NetworkManager.connectWith, which sets the flag, is running.
		if (!NetworkManager.isConnecting()) {
            return errorResult(-7, new Object[0]);
        }

        busy = true;
        this.currentRequest = transport;

        HashMap<String, Object> result = transport.connect(ssid, password, create, timeout);
        
        // currentRequest is cleared by fetchResult while connect is running, so null here means the
        // attempt was aborted from outside and is reported as -26.
        if (this.currentRequest == null) {
            result = errorResult(-26, new Object[0]);
        }
        else if (cancelFlag.cancelled) {
            result = null;
        }
        else if (result.get("errorCode").equals(0)) {
            // On success the inherited transport field is set, and NetworkManager.connectWith
            // reads it from there.
            this.transport = transport;
        }
        busy = false;
        this.currentRequest = null;
        return result;
	}
	
	protected static boolean isBusy() {
        return RequestHandler.busy;
    }

	@Override
    protected HashMap<String, Object> fetchResult(final int timeout) {
        // Takes the pending request over, so doRequest finds null once connect returns.
        if (this.currentRequest != null) {
            final Transport pending = this.currentRequest;
            this.currentRequest = null;
            return pending.fetchResult(timeout);
        }
        return this.errorResult(-3, new Object[0]);
    }

	@Override
	public HashMap<String, Object> handle(final Context context, final String ssid, final byte[] password, final BleDevice bleDevice, final boolean create, final int timeout) {
		CancelFlag cancelFlag = new CancelFlag();
		AitCameraClient camera = new AitCameraClient(context, cancelFlag);
        
        HashMap<String, Object> doRequest = doRequest(cancelFlag, camera, ssid, password, create, timeout);
        if (doRequest != null) {
        	return doRequest;
        }
        
        // For a cancelled attempt, the client is ended through its fetchResult before -2 is
        // reported.
        camera.fetchResult(timeout);
        return this.errorResult(-2, new Object[0]);
	} 
}
