/*
 * Wraps the platform WifiManager in one shared instance. Through it the code adds and joins saved
 * networks, reads scan results and the current connection, switches the hotspot on or off, and
 * lists neighbours from the kernel ARP table. Hidden WifiManager methods are reached by
 * reflection, chosen by the running API level where their signatures differ. A list that the
 * platform returns as null comes back empty instead, and reflective failures are printed and
 * reported as false or null.
 */
package app.device.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WifiHelper
{
	/**
	 * Created once under the class lock and then shared; later getInstance calls ignore the
	 * context they are given.
	 */
	private static WifiHelper instance;
	private Context context;
	private WifiManager wifiManager;

	// Please, do not use the class constructor directly !!!
	// Use WifiHelper.getInstance(context) instead
	private WifiHelper(Context context)
	{
		super();
		this.context = context;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	public static WifiHelper getInstance(Context context)
	{
		// A null context yields null, even when an instance already exists.
		if (context == null) return null;
        synchronized (WifiHelper.class)
		{
			// The application context is stored, so the shared instance never holds on to an
			// activity.
			if (instance == null)
				instance = new WifiHelper(context.getApplicationContext());
        }
		return instance;
	}

	private String intToIp(int i)
	{
		// The int holds the first octet in its lowest byte, so 0x0101A8C0 formats as 192.168.1.1.
		// Locale.ENGLISH keeps the digits ASCII.
		return String.format(Locale.ENGLISH, "%d.%d.%d.%d", (i & 0xFF), ((i >> 8) & 0xFF),
		                     ((i >> 16) & 0xFF), ((i >> 24) & 0xFF));
	}

	public int addSecuredNetwork(String SSID, String PSK, int securityType)
	{
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

		// Every saved entry with this SSID is removed first, so the new settings replace it rather
		// than add a duplicate. If any removal is refused, the method stops with -1.
		if (configuredNetworks != null)
		{
			for (WifiConfiguration item : configuredNetworks)
			{
				if (item.SSID.equals("\"" + SSID + "\""))
				{
					if (!wifiManager.removeNetwork(item.networkId))
						return -1;
					wifiManager.saveConfiguration();
				}
			}
		}

		WifiConfiguration wifiConfig = new WifiConfiguration();
		// The quotes mark the SSID and keys as plain text rather than hex, as WifiConfiguration
		// expects.
		wifiConfig.SSID = "\"" + SSID + "\"";
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		// A code other than 0 to 3 returns -1 before anything is added, even though matching
		// entries have already been removed above.
		if (securityType == 0) // OPEN
		{
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		}
		else if (securityType == 3) // WEP
		{
			wifiConfig.wepKeys[0] = "\"" + PSK + "\"";
			wifiConfig.wepTxKeyIndex = 0;
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		}
		else if (securityType == 2) // WPA2PSK
		{
			wifiConfig.preSharedKey = "\"" + PSK + "\"";
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		}
		else if (securityType == 1) // WPAPSK
		{
			wifiConfig.preSharedKey = "\"" + PSK + "\"";
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		}
		else
			return -1;

		// This id is the value connectToNetwork takes; addNetwork returns -1 when the platform
		// rejects the configuration.
		int netId = wifiManager.addNetwork(wifiConfig);
		wifiManager.saveConfiguration();

		return netId;
	}

	/**
	 * Maps each IP address to its upper-case MAC for every complete entry (flags 0x2 and a
	 * six-pair MAC) in the ARP table. With checkHosts set, each address is probed on its own
	 * thread with isReachable(timeoutMs), and only hosts that answer are kept. On a read error it
	 * returns whatever was gathered up to that point.
	 */
	public HashMap<String, String> getArpTable(final boolean checkHosts, final int timeoutMs)
	{
		final HashMap<String, String> result = new HashMap<String, String>();
		try
		{
			final BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			// The probe thread that empties hosts calls pause on this latch, and the method calls
			// awaitDone only when probes are still pending after reading.
			final WaitLatch latch = new WaitLatch();
			final ArrayList<String> hosts = new ArrayList<String>();
			hosts.add(null); // held until the whole table is read
			// The placeholder keeps hosts non-empty while probes are being started, so an early
			// finisher cannot see an empty list and call pause too soon.
			while ((line = reader.readLine()) != null)
			{
				final String[] arr = line.split(" +");
				// The columns are IP address, HW type, flags and HW address; the header line fails
				// these checks and is skipped.
				if ((arr.length > 3) && arr[2].equals("0x2") &&
				    (arr[3].matches("..:..:..:..:..:..")))
				{
					arr[3] = arr[3].toUpperCase();
					if (checkHosts)
					{
						synchronized (hosts)
						{
							// Each address is queued before its thread starts, so the thread's
							// later removal always finds it; remove drops one copy, so a duplicate
							// address accounts for its own probe.
							hosts.add(arr[0]);
						}
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if (InetAddress.getByName(arr[0]).isReachable(timeoutMs))
									{
										synchronized (result)
										{
											result.put(arr[0], arr[3]);
										}
									}
								}
								catch (IOException ioe)
								{
									ioe.printStackTrace();
								}
								synchronized (hosts)
								{
									hosts.remove(arr[0]);
									if (hosts.size() == 0)
										latch.pause();
								}
							}
						}).start();
					}
					else
						result.put(arr[0], arr[3]);
				}
			}
			reader.close();
			boolean mustWait;
			synchronized (hosts)
			{
				// Once the placeholder is dropped, an empty list means every probe has already
				// finished and there is no need to wait.
				hosts.remove(null);
				mustWait = hosts.size() > 0;
			}
			if (mustWait)
				latch.awaitDone();
			synchronized (result)
			{
				return result;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public List<WifiConfiguration> getConfiguredNetworks()
	{
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		return (networks == null) ? new ArrayList<WifiConfiguration>() : networks;
	}

	public void connectToNetwork(int index)
	{
		// index is a network id such as addNetwork returns. API 17 and later call connect(int,
		// ActionListener), and API 16 first obtains a channel from initialize and passes it to
		// connect. API 14 and 15 call connectNetwork, while older levels only call reconnect and
		// ignore index. The listener is always null, so the outcome is never reported back.
		int currentapi = android.os.Build.VERSION.SDK_INT;
		try
		{
			if (currentapi >= 17)
			{
				Class<?> actionListener;
				try
				{
					actionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");
					wifiManager.getClass().getDeclaredMethod("connect", int.class,
					                                         actionListener)
					           .invoke(wifiManager, index, null);
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else if (currentapi == 16)
			{
				Class<?> channelListener, actionListener;
				try
				{
					channelListener = Class
					                    .forName("android.net.wifi.WifiManager$ChannelListener");
					// The channel returned here is needed as the first argument of the API 16
					// connect overload.
					Object channel =
					               wifiManager
					                          .getClass()
					                          .getDeclaredMethod("initialize", Context.class,
					                                             Looper.class,
					                                             channelListener)
					                          .invoke(wifiManager, context,
					                                  context.getMainLooper(), null);
					actionListener = Class
					                      .forName("android.net.wifi.WifiManager$ActionListener");
					wifiManager.getClass().getDeclaredMethod("connect", channel.getClass(),
					                                         int.class, actionListener)
					           .invoke(wifiManager, channel, index, null);
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else if (currentapi >= 14)
				wifiManager.getClass().getDeclaredMethod("connectNetwork", int.class)
				           .invoke(wifiManager, index);
			else
				wifiManager.getClass().getDeclaredMethod("reconnect").invoke(wifiManager);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	public boolean setApEnabled(WifiConfiguration wc, boolean enabled)
	{
		try
		{
			// setWifiApEnabled is hidden, so it is looked up by reflection; any lookup, access or
			// invocation failure makes the method return false.
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
			                                                 WifiConfiguration.class,
			                                                 boolean.class);
			// Client Wi-Fi is switched off before the hotspot starts; disabling the hotspot does
			// not switch the client back on.
			if (enabled && wifiManager.isWifiEnabled()) // Disable client when enable AP
			{
				wifiManager.setWifiEnabled(false);
			}
			// The configuration is passed only when enabling; disabling sends null.
			return (Boolean) method
				                       .invoke(wifiManager, (enabled ? wc : null), enabled);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean setWifiEnabled(boolean enabled)
	{
		return wifiManager.setWifiEnabled(enabled);
	}

	public String getGatewayIp()
	{
		DhcpInfo info = wifiManager.getDhcpInfo();
		// Prefers the DHCP gateway. When that is 0 but the device has an address, it uses the DHCP
		// server address instead, and it returns null when neither is available.
		if ((info != null) && (info.gateway != 0))
			return intToIp(info.gateway);
		else if ((info != null) && (info.ipAddress != 0) && (info.serverAddress != 0))
			return intToIp(info.serverAddress);
		return null;
	}

	public String getBssid()
	{
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null)
		{
			String s = info.getBSSID();
			// Upper-cased, the same form as the MAC values that getArpTable returns.
			return (s != null) ? s.toUpperCase() : null;
		}
		return null;
	}

	public String getSsid()
	{
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null)
		{
			String s = info.getSSID();
			if (s != null)
			{
				// The platform reports SSIDs wrapped in quotes, which are stripped here. The
				// values it reports when no SSID is known map to null.
				s = s.replace("\"", "");
				if (s.equalsIgnoreCase("<unknown ssid>") || (s.equalsIgnoreCase("0x")))
					return null;
				return s;
			}
		}
		return null;
	}

	public String getIpAddress()
	{
		WifiInfo info = wifiManager.getConnectionInfo();
		// An address of 0 means none is assigned, and that yields null.
		if ((info != null) && (info.getIpAddress() != 0))
			return intToIp(info.getIpAddress());
		return null;
	}

	public List<ScanResult> getScanResults()
	{
		List<ScanResult> ret = wifiManager.getScanResults();
		return (ret == null) ? new ArrayList<ScanResult>() : ret;
	}

	public WifiConfiguration getApConfiguration()
	{
		try
		{
			// Returns null when the hidden getter is missing or fails.
			Object wc = wifiManager.getClass().getMethod("getWifiApConfiguration").invoke(wifiManager);
			return (WifiConfiguration)wc;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**Only available when AP mode enabled
	 */
	public String getLocalHostName()
	{
		// The search runs only while the hotspot is on; otherwise the method returns null.
		if (isApEnabled())
		{
			try
			{
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements())
				{
					NetworkInterface item = interfaces.nextElement();
					String name = item.getDisplayName();
					// Only interfaces whose display name contains one of these names are searched,
					// in enumeration order.
					if (name.contains("wlan0") || name.contains("eth0") || name.contains("ap0"))
					{
						Enumeration<InetAddress> addresses = item.getInetAddresses();
						while (addresses.hasMoreElements())
						{
							InetAddress address = addresses.nextElement();
							if (!address.isLoopbackAddress())
							{
								String hostName = address.getHostName();
								// getHostName may do a reverse lookup and otherwise returns the
								// address as text. A result containing a colon, an IPv6 address in
								// text form, is skipped.
								if (hostName.contains(":"))
									continue;
								return hostName;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public WifiManager getWifiManager()
	{
		return wifiManager;
	}

	public boolean isApEnabled()
	{
		try
		{
			// isWifiApEnabled is hidden; any reflective failure reads as false, which also stops
			// getLocalHostName from searching.
			Object enabled = wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
			return (Boolean)enabled;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean isWifiEnabled()
	{
		return wifiManager.isWifiEnabled();
	}

	public boolean startScan()
	{
		// The result only says whether the scan request was accepted; results are read later
		// through getScanResults.
		return wifiManager.startScan();
	}
}
