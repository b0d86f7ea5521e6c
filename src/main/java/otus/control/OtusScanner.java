package otus.control;

import android.content.Context;

import app.wifi.Task;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * 用于通过mDNS查询发现OTUS Wifi设备
 */
public class OtusScanner extends Task {
    /**
     * Can be overridden with the system property net.mdns.port; defaults to 5353.
     */
    private static final int mdnsPort = Integer.getInteger("net.mdns.port", 5353);
    // mDNS PTR query packet
    private static final byte[] queryPacket = new byte[]
                                              {0, 0,
                                               0, 0,
                                               0, 1,
                                               0, 0,
                                               0, 0,
                                               0, 0,
                                               11, 95,
                                               97,
                                               102, 112,
                                               111, 118, 101,
                                               114, 116,
                                               99, 112,
                                               4, 95,
                                               116, 99,
                                               112, 5,
                                               108, 111,
                                               99, 97,
                                               108, 0,
                                               0, 12,
                                               0, 1};

    private boolean stopped = false;
    private Thread thread;
    private MulticastSocket socket;
    private OtusScanCallback listener;

    public interface OtusScanCallback {
        void onDeviceFound(HashMap<String, String> skillSetInfo);

        void onFinished();
    }

    private OtusScanner(Context p_Context) {
    }

    /**
     * Starts a Wifi scan that sends an mDNS query to the devices on the network.
     *
     * @param context    The Android context
     * @param duration   The length in milliseconds to host the scan before automatically shutting down
     * @param listener A {@link OtusScanCallback} instance that will receive scan updates
     */
    public static OtusScanner startDiscovery(Context context, int duration, OtusScanCallback listener) {
        OtusScanner otusScanner = new OtusScanner(context);
        otusScanner.runWithTimeout(duration, listener);
        return otusScanner;
    }

    /**
     * Starts the executing scan. Devices will respond asynchronously, and their responses are
     * returned through {@link OtusScanCallback#onDeviceFound(HashMap)}
     *
     * @param timeout  The length in milliseconds to wait for responses before stopping the scan.
     * @param listener A {@link OtusScanCallback} instance that will receive scan updates.
     */
    private void runWithTimeout(final int timeout, final OtusScanCallback listener) {
        // Two threads take part: this one times the scan, and the one started by
        // sendQueryAndListen receives replies.
        stopped = false;
        this.listener = listener;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns as soon as the listen thread is started, so the timeout counts from
                // here.
                sendQueryAndListen();
                try {
                    // An interrupt from execute() ends the wait early; the socket is still closed
                    // and onFinished still fires.
                    Thread.sleep(timeout);
                } catch (InterruptedException ignored) {
                }

                closeSocket();
                if (OtusScanner.this.listener != null) {
                    OtusScanner.this.listener.onFinished();
                }
            }
        });
        thread.start();
    }

    private void sendQueryAndListen() {
        final Thread listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query goes to the interface's broadcast address on mdnsPort. Without
                    // one, no socket is opened and only onFinished follows.
                    InetAddress broadcastIp = findBroadcastAddress();
                    if (null == broadcastIp) {
                        return;
                    }

                    // A failed bind to mdnsPort throws IOException and ends listening silently.
                    MulticastSocket socketInstance = new MulticastSocket(mdnsPort);
                    // Stored before sending so closeSocket() on the timer thread can unblock
                    // receive().
                    socket = socketInstance;
                    // A query sent from the mDNS port is answered to the mDNS group, so the socket
                    // joins it to receive the answers.
                    socketInstance.joinGroup(InetAddress.getByName("224.0.0.251"));

                    DatagramPacket packet = new DatagramPacket(queryPacket, queryPacket.length, broadcastIp, mdnsPort);

                    socketInstance.send(packet);

                    // now listen
                    byte[] respData = new byte[4096];
                    DatagramPacket response = new DatagramPacket(respData, respData.length);

                    // stopped is checked only between packets; a blocked receive() ends when the
                    // socket is closed, which throws and leaves the loop.
                    while (!stopped) {
                        // Restores full capacity, since receive() shrinks the length to the last
                        // datagram's size.
                        response.setLength(respData.length);
                        socketInstance.receive(response);

                        MdnsResponse mdnsRespData = new MdnsResponse(response);
                        // Replies without a readable name are skipped; each accepted reply is
                        // reported on its own, so repeats are reported again.
                        if (mdnsRespData.address != null && mdnsRespData.serviceName != null) {
                            HashMap<String, String> skillSet = new HashMap<String, String>();
                            skillSet.put(mdnsRespData.address, mdnsRespData.serviceName);
                            if (listener != null) {
                                listener.onDeviceFound(skillSet);
                            }
                        }
                    }
                } catch (IOException x) {
                    // do nothing
                } finally {
                    // make sure we free this socket
                    closeSocket();
                }
            }
        });
        listenThread.start();
    }

    /**
     * Called by both the timer and listen threads; synchronized so the second caller finds socket
     * null and does nothing.
     */
    private synchronized void closeSocket() {
        // closes the socket and interrupts blocking calls on another thread
        if (null != socket) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Reads the sender address and a length-prefixed name from one datagram; serviceName stays
     * null when no valid name is found.
     */
    private static class MdnsResponse {
        public String address;
        public String serviceName;

        MdnsResponse(DatagramPacket packet) {
            address = packet.getAddress().getHostAddress();

            final byte[] buf = packet.getData();
            final String responseStr = new String(buf, packet.getOffset(), packet.getLength());
            // Case-insensitive search; only the first match is used.
            final int index = responseStr.toLowerCase().indexOf("otus");

            // The match must not be at offset 0, because the length byte sits just before the
            // name.
            if (index != -1 && index > 0) {
                // the byte before the name holds its length
                final int nameLength = buf[index - 1];
                // The name must fit in the reply. For example, a length byte of 4 before index 40
                // gives substring(40, 44).
                if (nameLength > 0 && nameLength <= responseStr.length() - index) {
                    serviceName = responseStr.substring(index, index + nameLength);
                }
            }
        }
    }

    /**
     * Returns the first broadcast address of the first non-loopback interface that has one, so
     * with several networks the choice follows enumeration order. Null if none exists.
     */
    private InetAddress findBroadcastAddress() throws SocketException {
        // This sets a system property for the whole process, not just this scan.
        System.setProperty("java.net.preferIPv4Stack", "true");
        final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.isLoopback())
                continue; // Don't want to broadcast to the loopback interface
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                InetAddress broadcast = interfaceAddress.getBroadcast();
                if (broadcast != null) {
                    return broadcast;
                }
            }
        }
        return null;
    }

    /**
     * Begins a shutdown of the scan. {@link OtusScanCallback#onFinished()} will trigger upon
     * completion.
     */
    @Override
    public void execute() {
        // The flag ends the receive loop after the next packet; the interrupt cuts the timer's
        // sleep, which then closes the socket and calls onFinished.
        stopped = true;

        if (thread != null) {
            thread.interrupt();
            // Cleared so a second call does nothing more.
            thread = null;
        }
    }
}
