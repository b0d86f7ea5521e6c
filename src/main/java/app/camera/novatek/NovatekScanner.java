package app.camera.novatek;

import android.content.Context;

import app.device.net.WifiHelper;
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

/**
 * 用于通过UDP广播发现Novatek Wifi设备
 */
public class NovatekScanner extends Task {
    /**
     * Read by the listen thread's loop; set only by runWithTimeout and execute.
     */
    private boolean stopped;
    private Thread thread;
    private DatagramSocket socket;
    private WifiHelper connectivity;
    private NovatekScanCallback listener;

    public interface NovatekScanCallback {
        void onDeviceFound(HashMap<String, String> skillSetInfo);

        void onFinished();
    }

    private NovatekScanner(Context p_Context) {
        this.connectivity = WifiHelper.getInstance(p_Context);
    }

    /**
     * Starts a Wifi scan that broadcasts a discovery message to all Wifi devices on the network.
     *
     * @param context    The Android context
     * @param duration   The length in milliseconds to host the scan before automatically shutting down
     * @param listener A {@link NovatekScanCallback} instance that will receive scan updates
     */
    public static NovatekScanner startDiscovery(Context context, int duration, NovatekScanCallback listener) {
        NovatekScanner udpScanner = new NovatekScanner(context);
        udpScanner.runWithTimeout(duration, listener);
        return udpScanner;
    }

    /**
     * Starts the executing scan. Devices will respond asynchronously, and their responses are
     * returned through {@link NovatekScanCallback#onDeviceFound(HashMap)}
     *
     * @param timeout  The length in milliseconds to wait for responses before stopping the scan.
     * @param listener A {@link NovatekScanCallback} instance that will receive scan updates.
     */
    private void runWithTimeout(final int timeout, final NovatekScanCallback listener) {
        // Two threads take part: this one times the scan, and the one started by
        // broadcastAndListen receives replies.
        stopped = false;
        this.listener = listener;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns as soon as the listen thread is started, so the timeout counts from
                // here.
                broadcastAndListen(); // listens on a separate thread

                try {
                    // An interrupt from execute() ends the wait early; the socket is still closed
                    // and onFinished still fires.
                    Thread.sleep(timeout);
                } catch (InterruptedException ignored) {
                }

                closeSocket(); // this will trigger break of recvfrom()
                if (NovatekScanner.this.listener != null) {
                    NovatekScanner.this.listener.onFinished();
                }
            }
        });
        thread.start();
    }

    private void broadcastAndListen() {

        final Thread listenThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Own address, used below to drop replies from this device; in hotspot mode the
                // local host name is used instead.
                String myAddress = null;

                if (connectivity.isWifiEnabled()) {
                    myAddress = connectivity.getIpAddress();
                } else if (connectivity.isApEnabled()) {
                    myAddress = connectivity.getLocalHostName();
                }

                if (myAddress != null) {
                    try {
                        // find the right broadcast address
                        InetAddress broadcastIp = findBroadcastAddress();
                        // With no broadcast address no socket is opened; the timer thread still
                        // calls onFinished.
                        if (null == broadcastIp) {
                            return;
                        }

                        // Sends from and listens on the same port 2222, so this device's own
                        // broadcast can arrive and is filtered below. A failed bind throws
                        // IOException and ends listening silently.
                        DatagramSocket socketInstance = new DatagramSocket(2222);
                        // Stored before sending so closeSocket() on the timer thread can unblock
                        // receive().
                        socket = socketInstance;
                        socketInstance.setBroadcast(true);

                        byte[] message = "nova discovery".getBytes();
                        DatagramPacket packet = new DatagramPacket(message, message.length, broadcastIp, 2222);

                        socketInstance.send(packet);

                        // now listen
                        byte[] respData = new byte[4096];
                        DatagramPacket response = new DatagramPacket(respData, respData.length);

                        // stopped is checked only between packets; a blocked receive() ends when
                        // the socket is closed, which throws and leaves the loop.
                        while (!stopped) {
                            // Restores full capacity, since receive() shrinks the length to the
                            // last datagram's size.
                            response.setLength(respData.length);
                            socketInstance.receive(response);

                            // Each reply becomes its own single-entry map of sender address to
                            // reply text, so a device that answers twice is reported twice.
                            String responseStr = new String(response.getData(), response.getOffset(), response.getLength());
                            String address = response.getAddress().getHostAddress();

                            if (responseStr.equals("nova discovery")) {
                                // self broadcast is ignored
                                continue;
                            } else if (null != address && !address.equals(myAddress)) {
                                HashMap<String, String> skillSet = new HashMap<String, String>();
                                skillSet.put(address, responseStr);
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
     * Begins a shutdown of the scan. {@link NovatekScanCallback#onFinished()} will trigger upon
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
