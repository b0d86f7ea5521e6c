/*
 * Static calls to a REST server that authenticate this client, read its record and permissions,
 * and register the phone and a camera. All of them share state through SharedPreferences:
 * authenticateClient and refreshToken write the keys "astn", "rhtn" and "ctid", and the other
 * calls read "astn" as a Bearer header and "ctid" as a path or key part. Each request goes through
 * HttpRequest.request with a 10000 timeout, and a missing or unparsable reply yields false. With
 * doFailCheck true, error code 1020 leads to refreshToken and 1030 to authenticateClient, and then
 * the call repeats once with doFailCheck false, so the retry cannot recurse again.
 */
package app.device.net;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApi {
	public static boolean registerCamera(SharedPreferences prefs, String client_id, String package_name,
		String identifier, String mac, String manufacturer, String model,
		String platform, String platform_ver, String firmware_ver, String info,
		boolean doFailCheck)
	{
		String access_token = prefs.getString("astn", null);
		String a_client_id = prefs.getString("ctid", null);
		// Every field is joined with "_", so a change in any one of them gives a new key; null
		// fields become the text "null", e.g. "aa_null_m1_..." for a null manufacturer.
		String reg_key = mac + "_" + manufacturer + "_" + model + "_" + platform + "_" + platform_ver + "_" + firmware_ver + "_" + info;
		// The preference key holding the last registered reg_key, scoped by the stored client id
		// and the identifier, so a new "ctid" forces a fresh registration.
		String reg_id = "caio_" + a_client_id + "_" + identifier;
		// skip the request when the same camera info was already registered
		if(!prefs.getString(reg_id, "").equals(reg_key))
		{
			// When "astn" is unset the header reads "Bearer null".
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + access_token);

			HashMap<String, Object> data = new HashMap<String, Object>();
			if(identifier != null)
				data.put("identifier", identifier);
			// Only non-null fields are sent; the MAC is upper-cased in the body while reg_key
			// keeps the caller's case.
			if(mac != null)
				data.put("mac", mac.toUpperCase());
			if(manufacturer != null)
				data.put("manufacturer", manufacturer);
			if(model != null)
				data.put("model", model);
			if(platform != null)
				data.put("platform", platform);
			if(platform_ver != null)
				data.put("platform_ver", platform_ver);
			if(firmware_ver != null)
				data.put("firmware_ver", firmware_ver);
			if(info != null)
				data.put("info", info);
			JSONObject response = null;
			// The empty catch covers URL, I/O and JSON parse errors alike; each leaves response
			// null and the method returns false.
			try {
				String result = HttpRequest.request(new URL("https://api.camera-cloud.example/v3/cameras"), "POST", headers, data, 10000);
				if(result != null)
					response = new JSONObject(result);
			} catch (Exception e) {}
			if(response == null)
			{
				Logger.trace("FNServer", "create_camera fail");
				return false;
			}
			Logger.trace("FNServer", "create_camera response: " + response.toString());

			// optJSONObject gives null both when "error" is absent and when it is not an object,
			// and both count as success here.
			JSONObject error = response.optJSONObject("error");
			// Any other error code, or any error while doFailCheck is false, returns true without
			// storing reg_key, so a later call sends the request again.
			if(error != null)
			{
				// A refresh that succeeds without a new access token returns true with no retry,
				// because a retry would send the same header.
				if(doFailCheck && error.optInt("code", 0) == 1020)
				{
					HashMap<String, Object> info_result = new HashMap<String, Object>();
					if(!refreshToken(prefs, client_id, package_name, info_result))
						return false;
					else if(!info_result.containsKey("astn"))
						return true;
				}
				else if(doFailCheck && error.optInt("code", 0) == 1030)
				{
					HashMap<String, Object> info_result = new HashMap<String, Object>();
					if(!authenticateClient(prefs, client_id, package_name, info_result, false))
						return false;
					else if(!info_result.containsKey("astn"))
						return true;
				}
				else
					return true;
				// Reached only after a new "astn" was stored; doFailCheck false makes a second
				// error return true instead of starting another recovery.
				return registerCamera(prefs, client_id, package_name, identifier, mac, manufacturer,
					model, platform, platform_ver, firmware_ver, info, false);
			}
			else
			{
				// Storing reg_key only after an error-free reply lets later calls with identical
				// fields return true without any request.
				Editor editor = prefs.edit();
				editor.putString(reg_id, reg_key);
				editor.apply();
			}
		}
		return true;
	}

	public static boolean registerDevice(SharedPreferences prefs, String client_id, String package_name,
		String identifier, String manufacturer, String model,
		String platform, String platform_ver, String push_token,
		boolean doFailCheck)
	{
		String access_token = prefs.getString("astn", null);
		String a_client_id = prefs.getString("ctid", null);
		// Same scheme as registerCamera under a "deio_" prefix; push_token is part of the key, so
		// a changed token triggers a new registration.
		String reg_key = manufacturer + "_" + model + "_" + platform + "_" + platform_ver + "_" + push_token;
		String reg_id = "deio_" + a_client_id + "_" + identifier;
		// skip the request when the same device info was already registered
		if(!prefs.getString(reg_id, "").equals(reg_key))
		{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + access_token);

			HashMap<String, Object> data = new HashMap<String, Object>();
			if(identifier != null)
				data.put("identifier", identifier);
			if(manufacturer != null)
				data.put("manufacturer", manufacturer);
			if(model != null)
				data.put("model", model);
			if(platform != null)
				data.put("platform", platform);
			if(platform_ver != null)
				data.put("platform_ver", platform_ver);
			if(push_token != null)
				data.put("push_token", push_token);
			JSONObject response = null;
			try {
				String result = HttpRequest.request(new URL("https://api.camera-cloud.example/v3/devices"), "POST", headers, data, 10000);
				if(result != null)
					response = new JSONObject(result);
			} catch (Exception e) {}
			if(response == null)
			{
				Logger.trace("FNServer", "create_device fail");
				return false;
			}
			Logger.trace("FNServer", "create_device response: " + response.toString());

			JSONObject error = response.optJSONObject("error");
			if(error != null)
			{
				if(doFailCheck && error.optInt("code", 0) == 1020)
				{
					HashMap<String, Object> info_result = new HashMap<String, Object>();
					if(!refreshToken(prefs, client_id, package_name, info_result))
						return false;
					else if(!info_result.containsKey("astn"))
						return true;
				}
				else if(doFailCheck && error.optInt("code", 0) == 1030)
				{
					HashMap<String, Object> info_result = new HashMap<String, Object>();
					if(!authenticateClient(prefs, client_id, package_name, info_result, false))
						return false;
					else if(!info_result.containsKey("astn"))
						return true;
				}
				else
					return true;
				// Single retry with the token that recovery just stored.
				return registerDevice(prefs, client_id, package_name, identifier,
					manufacturer, model, platform, platform_ver, push_token, false);
			}
			else
			{
				Editor editor = prefs.edit();
				editor.putString(reg_id, reg_key);
				editor.apply();
			}
		}
		return true;
	}

	/**
	 * Posts the stored "rhtn" with grant_type refresh_token and, on success, stores the returned
	 * access_token as "astn" and copies it into result when result is non-null.
	 */
	public static boolean refreshToken(SharedPreferences prefs, String client_id, String package_name, HashMap<String, Object> result)
	{
		String refresh_token = prefs.getString("rhtn", null);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("grant_type", "refresh_token");
		if(client_id != null)
			data.put("client_id", client_id);
		if(refresh_token != null)
			data.put("refresh_token", refresh_token);
		JSONObject response = null;
		try {
			String result2 = HttpRequest.request(new URL("https://api.camera-cloud.example/v3/auth"), "POST", null, data, 10000);
			if(result2 != null)
				response = new JSONObject(result2);
		} catch (Exception e) {}
		if(response == null)
		{
			Logger.trace("FNServer", "refresh_token fail");
			return false;
		}
		// the response carries tokens, so only its error state is logged
		Logger.trace("FNServer", "refresh_token response: " + response.optString("error", "ok"));
		// Here "error" is read as a string, unlike the object form in the other calls. An error
		// other than invalid_request or invalid_client returns true with nothing stored, which
		// callers detect by the absence of "astn" in result.
		String error = response.optString("error", null);
		if(error == null)
		{
			String ret = null;
			Editor editor = prefs.edit();
			// A reply with no error and no access_token also returns true with nothing changed.
			if((ret = response.optString("access_token", null)) != null)
			{
				editor.putString("astn", ret);
				editor.apply();
				if(result != null)
					result.put("astn", ret);
			}
		}
		else if(error.equals("invalid_request") || error.equals("invalid_client"))
			return authenticateClient(prefs, client_id, package_name, result, false);
		return true;
	}

	/**
	 * With from_cache true and all three keys stored, copies them into result without a request;
	 * otherwise posts client_credentials and stores whichever of access_token, refresh_token and
	 * client_id the reply carries.
	 */
	public static boolean authenticateClient(SharedPreferences prefs, String client_id, String package_name, HashMap<String, Object> result, boolean from_cache)
	{
		String access_token = prefs.getString("astn", null);
		String refresh_token = prefs.getString("rhtn", null);
		String a_client_id = prefs.getString("ctid", null);
		if(from_cache && access_token != null && refresh_token != null && a_client_id != null)
		{
			if(result != null)
			{
				result.put("astn", access_token);
				result.put("rhtn", refresh_token);
				result.put("ctid", a_client_id);
			}
		}
		else
		{
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("grant_type", "client_credentials");
			if(client_id != null)
				data.put("client_id", client_id);
			if(package_name != null)
				data.put("package_name", package_name);
			JSONObject response = null;
			try {
				String result2 = HttpRequest.request(new URL("https://api.camera-cloud.example/v3/auth"), "POST", null, data, 10000);
				if(result2 != null)
					response = new JSONObject(result2);
			} catch (Exception e) {}
			if(response == null)
			{
				Logger.trace("FNServer", "client fail");
				return false;
			}
			// the response carries tokens, so only its error state is logged
			Logger.trace("FNServer", "client response: " + response.optString("error", "ok"));

			// isNull is true for an absent or JSON-null "error", so any other error value returns
			// true with nothing stored and result left empty.
			if(!response.isNull("error"))
				return true;

			// All three fields go through one editor and a single apply.
			Editor editor = prefs.edit();
			String ret = null;
			if((ret = response.optString("access_token", null)) != null)
			{
				editor.putString("astn", ret);
				if(result != null)
					result.put("astn", ret);
			}
			if((ret = response.optString("refresh_token", null)) != null)
			{
				editor.putString("rhtn", ret);
				if(result != null)
					result.put("rhtn", ret);
			}
			if((ret = response.optString("client_id", null)) != null)
			{
				editor.putString("ctid", ret);
				if(result != null)
					result.put("ctid", ret);
			}
			editor.apply();
		}
		return true;
	}

	/**
	 * True when input equals one of nineteen fixed 32-character strings; a null input throws
	 * NullPointerException.
	 */
	public static boolean isWhitelisted(String input)
	{
		return input.equals("15b414045afe2128e7d121da44fd5c18")
			|| input.equals("9feb449a43d66de55a535ea445a0ec27")
			|| input.equals("e120c36386c483e719fc80e40eb67039")
			|| input.equals("936eee94230cadb35582df0c161a717f")
			|| input.equals("e054d217da3f7f547bc838ea76749476")
			|| input.equals("1da12bb85924811658e06bf958a68f95")
			|| input.equals("2724f10525ae1026afc3492c6b7b4523")
			|| input.equals("b596387093e7a1c089a39831a820e5fe")
			|| input.equals("3eb6edff92ffb6d9446ca2035cd693fc")
			|| input.equals("7cf15e0557edc453be77483b4c2e36de")
			|| input.equals("925a4a720048ec2cabcc3ef69798165b")
			|| input.equals("24227ea0f0d6bb7022b1faa4178ab49c")
			|| input.equals("88577ade4d748c3ef77fc9b973eb983f")
			|| input.equals("2b4065be0a1766889df98dab967e158f")
			|| input.equals("dc7ee24ed9088410a62893514dfa7eb9")
			|| input.equals("3b8c474cf03f5ea95a9692cc3c6977c3")
			|| input.equals("22c371bba21dfa7925413cea6af4ef02")
			|| input.equals("53332af878e176a5e37dfa2e1a25a4f2")
			|| input.equals("6f16f109a60d0d471289b1fd2bebf5da");
	}

	/**
	 * Reads the record at /clients/{ctid} and puts its package_name under "pene" in result, an
	 * empty string when absent. After a 1020 or 1030 recovery that brings no new "astn", it
	 * returns true with "pene" unset.
	 */
	public static boolean fetchClient(SharedPreferences prefs, String client_id, String package_name, HashMap<String, Object> result, boolean doFailCheck)
	{
		String access_token = prefs.getString("astn", null);
		String a_client_id = prefs.getString("ctid", null);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + access_token);
		JSONObject response = null;
		try {
			// An unset "ctid" makes the path end in "/clients/null".
			String result2 = HttpRequest.request(new URL("https://api.camera-cloud.example/v3/clients/" + a_client_id), "GET", headers, null, 10000);
			if(result2 != null)
				response = new JSONObject(result2);
		} catch (Exception e) {}
		if(response == null)
		{
			Logger.trace("FNServer", "get_client fail");
			return false;
		}
		Logger.trace("FNServer", "get_client response: " + response.toString());

		JSONObject error = response.optJSONObject("error");
		if(error == null)
			result.put("pene", response.optString("package_name", ""));
		else if(doFailCheck && error.optInt("code", 0) == 1020)
		{
			HashMap<String, Object> info_result = new HashMap<String, Object>();
			if(!refreshToken(prefs, client_id, package_name, info_result))
				return false;
			else if(info_result.containsKey("astn"))
				return fetchClient(prefs, client_id, package_name, result, false);
		}
		else if(doFailCheck && error.optInt("code", 0) == 1030)
		{
			HashMap<String, Object> info_result = new HashMap<String, Object>();
			if(!authenticateClient(prefs, client_id, package_name, info_result, false))
				return false;
			else if(info_result.containsKey("astn"))
				return fetchClient(prefs, client_id, package_name, result, false);
		}
		return true;
	}

	/**
	 * Puts "caas" true into result only when a permission item is named "camera.access"; otherwise
	 * the key stays absent. Recovery on 1020 or 1030 works as in fetchClient.
	 */
	public static boolean hasCameraAccess(SharedPreferences prefs, String client_id, String package_name, HashMap<String, Object> result, boolean doFailCheck)
	{
		String access_token = prefs.getString("astn", null);
		String a_client_id = prefs.getString("ctid", null);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + access_token);
		JSONObject response = null;
		try {
			String result2 = HttpRequest.request(new URL("https://api.camera-cloud.example/v3/clients/" + a_client_id + "/permissions"), "GET", headers, null, 10000);
			if(result2 != null)
				response = new JSONObject(result2);
		} catch (Exception e) {}
		if(response == null)
		{
			Logger.trace("FNServer", "list_permissions fail");
			return false;
		}
		Logger.trace("FNServer", "list_permissions response: " + response.toString());

		JSONObject error = response.optJSONObject("error");
		if(error == null)
		{
			JSONArray items = response.optJSONArray("items");
			if(items != null)
			{
				// Stops at the first match; items that are not JSON objects are skipped.
				for(int i = 0; i < items.length(); ++i)
				{
					JSONObject item = items.optJSONObject(i);
					if(item != null && item.optString("name", "").equals("camera.access"))
					{
						result.put("caas", true);
						break;
					}
				}
			}
		}
		else if(doFailCheck && error.optInt("code", 0) == 1020)
		{
			HashMap<String, Object> info_result = new HashMap<String, Object>();
			if(!refreshToken(prefs, client_id, package_name, info_result))
				return false;
			else if(info_result.containsKey("astn"))
				return hasCameraAccess(prefs, client_id, package_name, result, false);
		}
		else if(doFailCheck && error.optInt("code", 0) == 1030)
		{
			HashMap<String, Object> info_result = new HashMap<String, Object>();
			if(!authenticateClient(prefs, client_id, package_name, info_result, false))
				return false;
			else if(info_result.containsKey("astn"))
				return hasCameraAccess(prefs, client_id, package_name, result, false);
		}
		return true;
	}
}
