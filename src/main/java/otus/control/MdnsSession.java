/*
 * Per-request state passed to the camera control and read by AvailabilityChecker: a socket client
 * plus a cancelled flag.
 */
package otus.control;

import app.device.net.SocketClient;

public class MdnsSession {
    public SocketClient socket         = new SocketClient();
    public boolean      cancelled      = false;
}
