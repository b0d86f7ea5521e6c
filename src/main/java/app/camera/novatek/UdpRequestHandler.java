package app.camera.novatek;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

/**
 * Connector that sends one request through a NovatekCameraClient bound to a fresh BroadcastSession
 * for that call.
 */
public class UdpRequestHandler extends Connector {
    private static boolean busy = false;

    private Transport currentRequest;

    /**
     * Runs connect() synchronously. busy and currentRequest are set for its duration and cleared
     * before every return after the connecting check. Returns null only when the session was
     * cancelled during connect().
     */
    private HashMap<String, Object> sendRequest(BroadcastSession p_Session, Transport p_Transport, String podAddress, byte[] podData, boolean p_Flag, int timeoutMs)
    {
        if (!NetworkManager.isConnecting()) {
            return errorResult(-7);
        }

        busy = true;
        currentRequest = p_Transport;
        HashMap<String, Object> result = p_Transport.connect(podAddress, podData, p_Flag, timeoutMs);

        // fetchResult() clears the pending request while connect() is running
        if (currentRequest == null) {
            result = errorResult(-26);
        } else if (p_Session.cancelled) {
            result = null;
        } else {
            // Only a zero errorCode makes this the connector's transport; other results are passed
            // back unchanged.
            if (result.get("errorCode").equals(0)) {
                transport = p_Transport;
            }
        }

        busy = false;
        currentRequest = null;
        return result;
    }

    protected static boolean isBusy() {
        return busy;
    }

    @Override
    protected HashMap<String, Object> fetchResult(int i) {
        // Clearing currentRequest here is what makes a running sendRequest return errorResult(-26)
        // instead of its connect() result.
        Transport b = currentRequest;
        if (b != null) {
            currentRequest = null;
            return b.fetchResult(i);
        }

        return errorResult(-3);
    }

    @Override
    public HashMap<String, Object> handle(Context p_Context,
                                          String podAddress,
                                          byte[] podData,
                                          BleDevice p_Device,
                                          boolean p_Flag,
                                          int timeoutMs)
    {
        BroadcastSession wifiNetDev = new BroadcastSession();
        NovatekCameraClient udpSend = new NovatekCameraClient(p_Context, wifiNetDev);
        HashMap<String, Object> result = sendRequest(wifiNetDev, udpSend, podAddress, podData, p_Flag, timeoutMs);
        if (result != null) {
            return result;
        } else {
            // A null result means the session was cancelled; the client's result is read and
            // discarded, and errorResult(-2) is returned instead.
            udpSend.fetchResult(timeoutMs);
            return errorResult(-2);
        }
    }
}
