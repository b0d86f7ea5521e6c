/*
 * Keeps a cached verdict on whether the host app may use the library, stored as "apss" in the
 * "settings" preferences. init must run first: it reads the API key from the manifest meta-data,
 * derives three chained Utils.md5 values from the package name and seeds "apss" with the first.
 * runServerCheck asks the server in the order authenticateClient, fetchClient, hasCameraAccess,
 * registerDevice, and writes the blocked value on a refusal or the granted value on success.
 * checkAppAccess reads the verdict synchronously, and startCheckThread repeats the server check
 * each minute until a camera cached by cacheDeviceInfo has been registered.
 */
package app.device.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class ServerCheck {
	private static Context appContext;
	private static String packageName;
	private static String apiKey;
	private static String packageHash;
	private static String innerHash;
	private static String outerHash;
	private static SharedPreferences prefs;

	/**
	 * Also the stop flag: runServerCheck sets it to null after a camera registration, and the loop
	 * exits on its next wake.
	 */
	private static Thread checkThread;
	/**
	 * Set only after the client, package, permission and device steps all pass; while true,
	 * periodic runs skip straight to camera registration.
	 */
	private static boolean serverVerified;

	public static void startCheckThread()
	{
		checkThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each new loop resets the flag, so the first tick runs the full check again.
				serverVerified = false;
				while(true)
				{
					try
					{
						// The first check comes 60000 ms after start; an interrupt is only logged
						// and the check still runs.
						Thread.sleep(60000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// runServerCheck starts its own thread, so this loop does not wait for it to
					// finish.
					if(checkThread == null)
						break;
					else
						runServerCheck(true);
				}
			}
		});
		checkThread.start();
	}

	public static void init(Context context)
	{
		appContext = context;
		packageName = context.getPackageName();
		try
		{
			// metaData is null when the app declares no meta-data; the resulting exception is
			// caught and leaves apiKey null.
			Bundle bundle = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
			apiKey = bundle.getString("com.zenlavik.sdk.API_KEY");
		}
		catch (Exception e)
		{
			apiKey = null;
		}
		packageHash = Utils.md5(packageName);
		if(packageHash == null)
			throw new RuntimeException("CreateMD5 fail, please fix fncamera library");
		innerHash = Utils.md5(packageHash);
		outerHash = Utils.md5(innerHash);
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// "apss" holds the access state: packageHash = unknown, innerHash = blocked, outerHash = granted
		if(prefs.getString("apss", null) == null)
		{
			// Seeded only when absent, so an earlier blocked or granted verdict survives restarts.
			Editor editor = prefs.edit();
			editor.putString("apss", packageHash);
			editor.apply();
		}
	}

	/**
	 * Copies the device map without "settinginfos" and "errorCode", maps brand, model, platform,
	 * chip and fw_ver onto the registration field names, and packs every remaining entry as a JSON
	 * string under "info". The result is stored as "caioce" for runServerCheck; nothing is stored
	 * when WifiHelper gives no BSSID.
	 */
	public static void cacheDeviceInfo(HashMap<String, Object> device)
	{
		HashMap<String, Object> device_new = new HashMap<String, Object>(device);
		device_new.remove("settinginfos");
		device_new.remove("errorCode");

		String mac = WifiHelper.getInstance(appContext).getBssid();
		if(mac != null)
		{
			try
			{
				JSONObject caio_camera = new JSONObject();
				caio_camera.put("mac", mac);
				Object tmp = device_new.get("brand");
				if(tmp != null)
					caio_camera.put("manufacturer", tmp);
				tmp = device_new.get("model");
				if(tmp != null)
					caio_camera.put("model", tmp);
				tmp = device_new.get("platform");
				if(tmp != null)
					caio_camera.put("platform", tmp);
				tmp = device_new.get("chip");
				// The "chip" value is sent as platform_ver.
				if(tmp != null)
					caio_camera.put("platform_ver", tmp);
				tmp = device_new.get("fw_ver");
				if(tmp != null)
					caio_camera.put("firmware_ver", tmp);
				JSONObject caio_info = new JSONObject();
				Set<String> keys = device_new.keySet();
				for(String key : keys)
					caio_info.put(key, device_new.get(key));
				caio_camera.put("info", caio_info.toString());

				Editor editor = prefs.edit();
				editor.putString("caioce", caio_camera.toString());
				editor.apply();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void runServerCheck(final boolean log_fail)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Without an API key no request is made and "apss" keeps its value.
				if(apiKey == null)
					return;

				// A call with log_fail false always redoes the full verification; periodic calls
				// redo it only until serverVerified is set.
				if(!log_fail || !serverVerified)
				{
					HashMap<String, Object> result = new HashMap<String, Object>();
					// from_cache true reuses stored tokens when all three exist, so a request
					// happens only on the first run or after a key is lost.
					if(!ServerApi.authenticateClient(prefs, apiKey, packageName, result, true))
						return;
					else if(result.get("astn") == null || result.get("rhtn") == null || result.get("ctid") == null)
					{
						Editor editor = prefs.edit();
						editor.putString("apss", innerHash);
						editor.apply();
						Logger.trace("FNServerAutoCheck", "client block");
						return;
					}

					if(!ServerApi.fetchClient(prefs, apiKey, packageName, result, true))
						return;
					Object ret = result.get("pene");
					// The server's package name must equal this app's exactly; an absent or empty
					// "pene" also blocks.
					if(ret == null || !ret.equals(packageName))
					{
						Editor editor = prefs.edit();
						editor.putString("apss", innerHash);
						editor.apply();
						Logger.trace("FNServerAutoCheck", "get_client block");
						return;
					}

					if(!ServerApi.hasCameraAccess(prefs, apiKey, packageName, result, true))
						return;
					ret = result.get("caas");
					if(ret == null || ret.equals(false))
					{
						Editor editor = prefs.edit();
						editor.putString("apss", innerHash);
						editor.apply();
						Logger.trace("FNServerAutoCheck", "list_permissions block");
						return;
					}

					// Granted is stored before registerDevice, so a failed device registration
					// leaves access granted but serverVerified false, and the next run repeats
					// every step.
					Editor editor = prefs.edit();
					editor.putString("apss", outerHash);
					editor.apply();
					Logger.trace("FNServerAutoCheck", "server check ok");

					if(!ServerApi.registerDevice(
						prefs,
						apiKey,
						packageName,
						Utils.getInstallId(appContext, null),
						Build.MANUFACTURER,
						Build.MODEL,
						"android",
						Build.VERSION.RELEASE,
						null,
						true))
					{
						return;
					}

					serverVerified = true;
				}

				// The camera part runs on every call, including calls that skipped verification.
				JSONObject device = null;
				try
				{
					String caioce = prefs.getString("caioce", null);
					if(caioce != null)
						device = new JSONObject(caioce);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if(device == null)
					return;
				
				String mac = device.optString("mac", null);
				if(mac == null)
					return;
				String manufacturer = device.optString("manufacturer", null);
				String model = device.optString("model", null);
				String platform = device.optString("platform", null);
				String platform_ver = device.optString("platform_ver", null);
				String firmware_ver = device.optString("firmware_ver", null);
				String info = device.optString("info", null);

				if(!ServerApi.registerCamera(
						prefs,
						apiKey,
						packageName,
						Utils.getInstallId(appContext, mac),
						mac,
						manufacturer,
						model,
						platform,
						platform_ver,
						firmware_ver,
						info,
						true))
				{
					return;
				}
				// camera registered, stop the periodic check
				checkThread = null;
			}
		}).start();
	}

	/**
	 * Accepts the key when it equals the Utils.md5 value of the package name plus a fixed suffix;
	 * when that value is one of isWhitelisted's strings, any key is accepted for that package.
	 * apiKey must be non-null.
	 */
	private static boolean matchesApiKey(String packageName, String apiKey)
	{
		String code = Utils.md5(packageName + "_BMCJCD");
		if(code == null)
		{
			Log.w("FNServerAutoCheck", "CreateMD5 fail, please fix fncamera library");
			return false;
		}
		return ServerApi.isWhitelisted(code) || apiKey.equals(code);
	}

	/**
	 * Needs init. Returns true for the unknown state as well as for granted, so the app works
	 * before the first server check finishes; the blocked value, any other value or a missing
	 * state returns false.
	 */
	public static boolean checkAppAccess()
	{
		String state = prefs.getString("apss", null);
		if(apiKey == null)
		{
			Log.w("FNServerAutoCheck", "Identifier is null, please add \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
			return false;
		}
		else if(!matchesApiKey(packageName, apiKey) && !matchesOddChars(packageName, apiKey))
		{
			Log.w("FNServerAutoCheck", "Identifier is error, please check \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
			return false;
		}
		else if(state != null && state.equals(packageHash))
		{
			Logger.info("FNServerAutoCheck", "APP_UNKNOWN");
			return true;
		}
		else if(state != null && state.equals(outerHash))
		{
			Logger.info("FNServerAutoCheck", "APP_ACCESS");
			return true;
		}
		else
		{
			Logger.info("FNServerAutoCheck", "APP_BLOCK");
			return false;
		}
	}

	// compares only the characters at odd positions of the two 32-char hashes
	private static boolean matchesOddChars(String packageName, String apiKey)
	{
		String code = Utils.md5(packageName + "_bmcjcd_android");
		if(code == null)
		{
			Log.w("FNServerAutoCheck", "CreateMD5 fail, please fix fncamera library");
			return false;
		}
		else if(code.length() != 32 || apiKey.length() != 32)
			return false;
		// i runs 1, 3, ..., 31, checking 16 positions, so the other 16 characters of apiKey may be
		// anything.
		for(int i = 1; i <= 31; i += 2)
		{
			if(code.charAt(i) != apiKey.charAt(i))
				return false;
		}
		return true;
	}
}
