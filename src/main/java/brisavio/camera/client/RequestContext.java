package brisavio.camera.client;

import app.device.net.BleDevice;
import app.device.net.SocketClient;

import java.util.HashMap;

/**
 * State shared by one request across transports; the cancelled flag decides whether another
 * transport is tried.
 */
public class RequestContext
{
    public SocketClient response;
    public BleDevice gatt;
    public int timeoutMs;
    public boolean cancelled;
    public HashMap<String, Object> parameters;

    public RequestContext(BleDevice gatt)
    {
        response = new SocketClient();
        // -1 means no timeout was set.
        timeoutMs = -1;
        cancelled = false;
        this.gatt = gatt;
    }
}
