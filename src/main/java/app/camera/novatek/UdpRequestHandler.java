/*
 * Runs one Wi-Fi connect attempt through a NovatekCameraClient and turns its outcome into a result
 * map. handle() creates a fresh BroadcastSession and client, then sendRequest() stores the client
 * as currentRequest while connect() blocks. A concurrent fetchResult() can claim that pending
 * request, and sendRequest() then reports -26. A cancelled session makes sendRequest() return
 * null, which handle() turns into -2.
 */
package app.camera.novatek;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

public class UdpRequestHandler extends Connector {
    /**
     * Static, so every instance shares it; it is true only while some sendRequest() call is inside
     * connect().
     */
    private static boolean busy = false;

    private Transport currentRequest;

    private HashMap<String, Object> sendRequest(BroadcastSession session, Transport candidate, String ssid, byte[] password, boolean create, int timeoutMs)
    {
        // Returns -7 without setting busy or currentRequest when NetworkManager reports no
        // connection in progress.
        if (!NetworkManager.isConnecting()) {
            return errorResult(-7);
        }

        busy = true;
        currentRequest = candidate;
        HashMap<String, Object> result = candidate.connect(ssid, password, create, timeoutMs);

        // fetchResult() clears the pending request while connect() is running
        if (currentRequest == null) {
            // Takes priority over a cancelled session, and the map returned by connect() is
            // discarded.
            result = errorResult(-26);
        } else if (session.cancelled) {
            // Null is the signal handle() uses to detect cancellation.
            result = null;
        } else {
            // Only errorCode 0 makes the candidate the inherited transport; any other code is
            // returned as is.
            if (result.get("errorCode").equals(0)) {
                transport = candidate;
            }
        }

        // Both are reset on every path past the -7 check, so a later fetchResult() gets -3.
        busy = false;
        currentRequest = null;
        return result;
    }

    protected static boolean isBusy() {
        return busy;
    }

    @Override
    protected HashMap<String, Object> fetchResult(int timeout) {
        // Copying to a local before clearing the field is what lets sendRequest() see afterwards
        // that the request was taken.
        Transport pending = currentRequest;
        if (pending != null) {
            currentRequest = null;
            return pending.fetchResult(timeout);
        }

        return errorResult(-3);
    }

    @Override
    public HashMap<String, Object> handle(Context context,
                                          String ssid,
                                          byte[] password,
                                          BleDevice bleDevice,
                                          boolean create,
                                          int timeoutMs)
    {
        BroadcastSession session = new BroadcastSession();
        NovatekCameraClient client = new NovatekCameraClient(context, session);
        HashMap<String, Object> result = sendRequest(session, client, ssid, password, create, timeoutMs);
        if (result != null) {
            return result;
        } else {
            // The client's pending result is collected and dropped before -2 is reported.
            client.fetchResult(timeoutMs);
            return errorResult(-2);
        }
    }
}
