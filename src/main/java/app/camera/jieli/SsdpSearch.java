/*
 * Finds devices on the local network by broadcasting a UDP probe and passing each reply to a
 * Listener. create starts a timer thread. That thread starts a receiver thread, sleeps for timeout
 * milliseconds, closes the shared socket and calls onComplete. Closing the socket ends the
 * receiver's blocking receive with an IOException, so the timer is what ends a search; execute
 * ends it early by interrupting the sleep.
 */
package app.camera.jieli;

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

public class SsdpSearch extends Task {
	private Thread thread;
	private DatagramSocket socket;
	private WifiHelper network;
	private boolean stopped;
	private Listener listener;
	
	public interface Listener {
		public void onFound(HashMap<String, String> device);
		public void onComplete();
	}

	private SsdpSearch(Context ctx) {
		network = WifiHelper.getInstance(ctx);
	}
	
	public static SsdpSearch create(Context ctx, 
			int timeout, Listener listener) {
		SsdpSearch task = new SsdpSearch(ctx);
		task.startSearch(timeout, listener);
		return task;
	}
	
	private void startSearch(int timeout, Listener listener) {		
		stopped = false;
		this.listener = listener;
		// onComplete runs after the sleep whether it ended by timeout or by execute's interrupt,
		// and also when the receiver sent nothing.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
				}
				// Closing unblocks socket.receive in the receiver, because stopped is only read
				// between datagrams.
				closeSocket();
				if (SsdpSearch.this.listener != null)
					SsdpSearch.this.listener.onComplete();
			}
		});
		thread.start();
	}
	
	private void listen() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String localhost = null;
				if (network.isWifiEnabled())
					localhost = network.getIpAddress();
				else if (network.isApEnabled())
					localhost = network.getLocalHostName();
				if (localhost != null) {
					try {
						InetAddress broadcast = findBroadcastAddress();
						if (broadcast == null)
							return;
						
						final int port = 3889;
						DatagramSocket socket = new DatagramSocket(port);
						SsdpSearch.this.socket = socket;
						socket.setBroadcast(true);
						final String message = "MSSDP_SEARCH ";
						byte[] msgBytes = message.getBytes();
						socket.send(new DatagramPacket(msgBytes, msgBytes.length, 
								broadcast, port));
						
						byte[] buf = new byte[4096];
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						while (!stopped) {
							// receive shrinks the packet length to the last datagram's size, so
							// the length is reset to accept up to 4096 bytes again.
							packet.setLength(buf.length);
							socket.receive(packet);
							String response = new String(packet.getData(), packet.getOffset(), packet.getLength());
							String hostAddr = packet.getAddress().getHostAddress();
							// skip our own broadcast and replies from this device
							if (!response.equals(message) && 
									hostAddr != null && !hostAddr.equals(localhost)) {
								HashMap<String, String> device = new HashMap<String, String>();
								// Each reply becomes a new one-entry map from sender address to
								// reply text. A host that replies twice is reported twice.
								device.put(hostAddr, response);
								if (listener != null)
									listener.onFound(device);
							}
						}
					} catch (IOException e) {
					} finally {					
						closeSocket();
					}
				}
			}
		}).start();
	}
	
	private synchronized void closeSocket() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
	
	private InetAddress findBroadcastAddress() throws SocketException {
	    // Uses the first broadcast address of the first non-loopback interface that has one, or
	    // null if there is none.
	    System.setProperty("java.net.preferIPv4Stack", "true");
	    for (Enumeration<NetworkInterface> niInter = NetworkInterface.getNetworkInterfaces();
	    		niInter.hasMoreElements();) {
	        NetworkInterface ni = niInter.nextElement();
	        if (!ni.isLoopback()) {
                for (InterfaceAddress ifAddr : ni.getInterfaceAddresses()) {
                	InetAddress broadcast = ifAddr.getBroadcast();
                    if (broadcast != null)
                    	return broadcast;
                }
            }
	    }
	    return null;
	}

	@Override
	public void execute() {
		stopped = true;
		Thread ref = thread;
		if (ref != null) {
			ref.interrupt();
			thread = null;
		}
	}
}
