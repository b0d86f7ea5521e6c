/*
 * Holds per-request state that AmbaController.handle shares across both transports: a new
 * SocketClient, the BLE device, a session token and a cancelled flag.
 */
package brisavio.camera.client;

import app.device.net.BleDevice;
import app.device.net.SocketClient;

import java.util.HashMap;

public class RequestContext
{
    public SocketClient connection;
    public BleDevice gatt;
    public int sessionToken;
    public boolean cancelled;
    public HashMap<String, Object> parameters;

    public RequestContext(BleDevice gatt)
    {
        connection = new SocketClient();
        // -1 means no session token was kept.
        sessionToken = -1;
        cancelled = false;
        this.gatt = gatt;
    }
}
