/*
 * Sends one camera request through up to two transports that share one RequestContext: first a
 * CameraClient, then an Fnamba3Control. executeCommand sets the static running flag and keeps the
 * transport in session while connect blocks, then clears both when the call ends. fetchResult can
 * take that session away while connect runs, and executeCommand then turns its result into error
 * -26. A cancelled context makes executeCommand return null, and handle takes null as the cue to
 * try the next transport.
 */
package brisavio.camera.client;

import android.content.Context;

import app.device.net.BleDevice;
import app.wifi.Connector;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.util.HashMap;

public class AmbaController extends Connector
{
    private static boolean running = false;
    private Transport session;

    /**
     * Returns error -7 without touching any state when NetworkManager is not connecting, and null
     * when the context was cancelled during connect.
     */
    private HashMap<String, Object> executeCommand(RequestContext context, Transport transport, String path, byte[] data, boolean json, int timeout)
    {
        if (NetworkManager.isConnecting() == false)
        {
            return errorResult(-7);
        }
        running = true;
        session = transport;
        HashMap<String, Object> result = transport.connect(path, data, json, timeout);
        // The session is cleared when fetchResult took over the call
        if (session == null)
        {
            result = errorResult(-26);
        }
        else if (context.cancelled == false)
        {
            // The result must hold an errorCode of boxed Integer 0 for the transport to be stored
            // in the inherited transport field.
            if ((result.get("errorCode").equals(0)) == true)
            {
                // Successful result, record the transport
                this.transport = transport;
            }
        }
        else
        {
            result = null;
        }
        running = false;
        session = null;
        return result;
    }

    protected static boolean isRunning()
    {
        return running;
    }

    @Override
    protected HashMap<String, Object> fetchResult(int millis)
    {
        // Taking session and nulling it first is what lets the blocked executeCommand detect the
        // takeover.
        if (session != null)
        {
            Transport transport = session;
            session = null;
            return transport.fetchResult(millis);
        }
        return errorResult(-3);
    }

    @Override
    public HashMap<String, Object> handle(Context context, String path, byte[] data, BleDevice gatt, boolean json, int timeout)
    {
        final RequestContext requestContext = new RequestContext(gatt);

        HashMap<String, Object> result;

        CameraClient httpc = new CameraClient(context, requestContext);
        result = executeCommand(requestContext, httpc, path, data, json, timeout);
        if (result != null)
        {
            return result;
        }

        Fnamba3Control ctl = new Fnamba3Control(context, requestContext);
        result = executeCommand(requestContext, ctl, path, data, json, timeout);
        if (result != null)
        {
            return result;
        }
        // When both transports return null, any pending result of the Fnamba3Control is fetched
        // and dropped before error -2 is returned.
        ctl.fetchResult(timeout);

        result = errorResult(-2);
        return result;
    }
}
