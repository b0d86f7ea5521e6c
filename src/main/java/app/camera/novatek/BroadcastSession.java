/*
 * Per-request state handed to the camera client and read back by UdpRequestHandler: a socket
 * client plus a cancelled flag.
 */
package app.camera.novatek;

import app.device.net.SocketClient;

public class BroadcastSession {
    public SocketClient socket         = new SocketClient();
    public boolean      cancelled      = false;
}
