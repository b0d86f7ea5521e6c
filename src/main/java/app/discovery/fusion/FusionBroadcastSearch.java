/*
 * Finds devices by broadcasting a fixed UDP text on port 5566 and reporting every other reply to a
 * Listener. create starts a timer thread that launches a receiver thread, sleeps for timeout
 * milliseconds, closes the socket and calls onComplete. Unlike a Wi-Fi-checked search, it
 * broadcasts whenever some non-loopback interface has a broadcast address. The Context is accepted
 * but not used. execute sets stopped and interrupts the timer, which ends the search early.
 */
package app.discovery.fusion;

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

public class FusionBroadcastSearch extends Task {
	private Thread thread;
	private DatagramSocket socket;
	private boolean stopped;
	private Listener listener;
	
	public interface Listener {
		public void onFound(HashMap<String, String> device);
		public void onComplete();
	}

	private FusionBroadcastSearch(Context ctx) {
	}
	
	public static FusionBroadcastSearch create(Context ctx, 
			int timeout, Listener listener) {
		FusionBroadcastSearch task = new FusionBroadcastSearch(ctx);
		task.startSearch(timeout, listener);
		return task;
	}
	
	private void startSearch(int timeout, Listener listener) {		
		stopped = false;
		this.listener = listener;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
				}
				// Closing the socket makes the receiver's blocked receive throw, which ends that
				// thread through its finally block.
				closeSocket();
				if (FusionBroadcastSearch.this.listener != null)
					FusionBroadcastSearch.this.listener.onComplete();
			}
		});
		thread.start();
	}
	
	private void listen() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InetAddress broadcast = findBroadcastAddress();
					if (broadcast == null)
						return;
					
					final int port = 5566;
					// The socket listens on the same port it broadcasts to, so the probe itself
					// can arrive and is then filtered out by its text.
					DatagramSocket socket = new DatagramSocket(port);
					FusionBroadcastSearch.this.socket = socket;
					socket.setBroadcast(true);
					final String message = "fusion discovery";
					byte[] msgBytes = message.getBytes();
					socket.send(new DatagramPacket(msgBytes, msgBytes.length, 
							broadcast, port));
					
					byte[] buf = new byte[4096];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					while (!stopped) {
						// The length is restored before each receive because the previous datagram
						// shortened it.
						packet.setLength(buf.length);
						socket.receive(packet);
						String response = new String(packet.getData(), packet.getOffset(), packet.getLength());
						String hostAddr = packet.getAddress().getHostAddress();
						// skip the echo of our own broadcast
						if (!response.equals(message)) {
							HashMap<String, String> device = new HashMap<String, String>();
							// Any reply whose text differs from the probe is reported as a
							// one-entry map from sender address to text, even one from this
							// device.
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
		}).start();
	}
	
	private synchronized void closeSocket() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
	
	private InetAddress findBroadcastAddress() throws SocketException {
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
		// Interrupting the timer's sleep leads to the socket close and onComplete. thread is
		// cleared, so a second call does nothing.
		stopped = true;
		Thread ref = thread;
		if (ref != null) {
			ref.interrupt();
			thread = null;
		}
	}
}
