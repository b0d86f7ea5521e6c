/*
 * Finds devices on the local network by UDP broadcast. create starts a timer thread, which starts
 * a listener thread that sends "amba discovery" to port 7877 at the first broadcast address of a
 * non-loopback interface. The listener reports each other datagram as a one-entry map from sender
 * address to payload text. When the timeout ends, or execute interrupts the timer, the timer
 * closes the shared socket, which unblocks receive so the listener ends, and then calls onStopped.
 * The stopped flag set by execute is checked only between packets, so closing the socket is what
 * really ends a blocked listener.
 */
package brisavio.camera.client;

import android.content.Context;

import app.wifi.Task;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class BroadcastDiscovery extends Task
{
    public interface Listener
    {
        void onStopped();
        void onDeviceFound(HashMap<String, String> peers);
    }

    private Thread thread;
    private boolean stopped;
    private Listener listener;
    private DatagramSocket socket;

    /**
     * The context is not kept.
     */
    private BroadcastDiscovery(Context ctx)
    {
    }

    public static BroadcastDiscovery create(Context ctx, int millis, Listener l)
    {
        BroadcastDiscovery sd = new BroadcastDiscovery(ctx);
        sd.startThread(millis, l);
        return sd;
    }

    private void startThread(final int timeoutMs, Listener l)
    {
        stopped = false;
        listener = l;
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The listener runs on its own thread so this one can sleep out the timeout at the
                // same time.
                startListening();

                try
                {
                    Thread.sleep(timeoutMs);
                }
                catch (InterruptedException e)
                {
                }

                // Closing the socket makes a blocked receive throw, which ends the listener loop
                // through its catch.
                closeSocket();
                if (listener != null)
                {
                    listener.onStopped();
                }
            }
        });

        thread.start();
    }

    private void startListening()
    {
        Thread listeningThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final InetAddress broadcast = findBroadcastAddress();
                    if (broadcast != null)
                    {
                        // Binding the same port that is broadcast to means our own datagram is
                        // received too, hence the echo check below.
                        DatagramSocket udp = new DatagramSocket(7877);
                        // Kept in the field so closeSocket on the timer thread can reach it.
                        socket = udp;
                        udp.setBroadcast(true);
                        byte[] client = "amba discovery".getBytes();
                        udp.send(new DatagramPacket(client, client.length, broadcast, 7877));

                        byte[] buffer = new byte[4096];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        while (stopped == false)
                        {
                            // receive shrinks the packet length to the last datagram, so without
                            // this reset a 20-byte reply would cap every later read at 20 bytes.
                            packet.setLength(buffer.length);
                            udp.receive(packet);

                            String serverData = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            String hostAddress = packet.getAddress().getHostAddress();

                            // Skip the echo of our own broadcast
                            if (serverData.equals("amba discovery") == false)
                            {
                                HashMap<String, String> peer = new HashMap<String, String>();
                                peer.put(hostAddress, serverData);
                                if (listener != null)
                                {
                                    listener.onDeviceFound(peer);
                                }
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                }
                finally
                {
                    // closeSocket is synchronized and nulls the field, so whichever of the two
                    // threads calls it second does nothing.
                    closeSocket();
                }
            }
        });
        listeningThread.start();
    }

    private synchronized void closeSocket()
    {
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    private InetAddress findBroadcastAddress() throws SocketException
    {
        // IPv6 addresses have no broadcast address, so getBroadcast returns null for them and the
        // loop passes over them.
        System.setProperty("java.net.preferIPv4Stack", "true");
        for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements();)
        {
            NetworkInterface networkInterface = niEnum.nextElement();
            if (!networkInterface.isLoopback())
            {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
                {
                    InetAddress inetAddress = interfaceAddress.getBroadcast();
                    if (inetAddress != null)
                    {
                        return inetAddress;
                    }
                }
            }
        }
        // With no broadcast address nothing is sent, but the timer still closes and calls
        // onStopped after the timeout.
        return null;
    }

    @Override
    public void execute()
    {
        // The listener sees this flag only after its next packet; interrupting the timer is what
        // ends discovery early.
        stopped = true;
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }
}
