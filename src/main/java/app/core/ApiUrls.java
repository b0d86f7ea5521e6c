/*
 * Maps integer endpoint ids to URLs on one fixed API host. buildUrl serves ids 16 to 21, whose
 * paths take one id substituted into a placeholder, and returns a String. getUrl serves ids 81 to
 * 93 as fixed-path java.net.URL objects. Each method returns null for ids outside its own switch
 * and logs any URL it returns.
 */
package app.core;

import java.io.IOException;
import java.net.URL;

import app.log.Logger;

public class ApiUrls
{
	/**
	 * Prefix of every URL that both methods build.
	 */
	protected static final String li_host = "https://testapi.vendor.example/v2.1";
	protected final static int URL_CONTENTS = 81;
	protected final static int URL_REFRESH = 82;
	protected final static int URL_FILE_UPLOAD = 83;
	protected final static int URL_REGISTER_DEVICE = 88;
	protected final static int URL_DEVICE_COMMENT = 89;
	protected final static int URL_DEVICE_LIKE = 90;
	protected final static int URL_DEVICE_DETAIL = 91;
	protected final static int URL_DEVICE_LIST = 92;
	protected final static int URL_FETCH_FILE_INFO = 93;

	/**
	 * Ids 16 to 21 are handled only by buildUrl; passing them to getUrl returns null.
	 */
	protected final static int URL_CHANGE_PERMISSION = 16;
	protected final static int URL_QUERY_PERMISSION = 17;
	protected final static int URL_GET_FW_LIST = 18;
	protected final static int URL_GET_FW_DETAIL = 19;
	protected final static int URL_GET_SW_LIST = 20;
	protected final static int URL_GET_SW_DETAIL = 21;

	// Fills the path placeholder of the selected endpoint with the given id.
	protected static String buildUrl(int urlId, String folder)
	{
		String result = null;

		switch (urlId)
		{
			case URL_CHANGE_PERMISSION:
				result = li_host + "/clients/{client_id}";
				result = result.replace("{client_id}", folder);
				break;
	
			case URL_QUERY_PERMISSION:
				result = li_host + "/clients/{client_id}/permissions";
				result = result.replace("{client_id}", folder);
				break;
	
			case URL_GET_FW_LIST:
				result = li_host + "/fw_profiles/{fw_id}/fw_updates?" + "sort=version&order=desc";
				result = result.replace("{fw_id}", folder);
				break;
	
			case URL_GET_FW_DETAIL:
				result = li_host + "/fw_updates/{fw_id}";
				result = result.replace("{fw_id}", folder);
				break;
	
			case URL_GET_SW_LIST:
				// limit=1 with descending created_at asks for only the newest software entry,
				// which FirmwareUpdater reads as the first item.
				result = li_host + "/clients/{client_id}/sw_updates?" + "sort=created_at&order=desc&limit=1";
				result = result.replace("{client_id}", folder);
				break;
	
			case URL_GET_SW_DETAIL:
				result = li_host + "/sw_updates/{sw_id}";
				result = result.replace("{sw_id}", folder);
				break;
		}

		if (result == null)
			return null;

		Logger.logDebug("HttpData", result.toString());

		return result;
	}

	/**
	 * Returns null for ids not listed below, or when the URL is malformed, since
	 * MalformedURLException is an IOException.
	 */
	protected static URL getUrl(int urlId)
	{
		URL url = null;

		try
		{
			switch (urlId)
			{
				case URL_REFRESH:
					url = new URL(li_host + "/auth/refresh");
					break;
	
				case URL_CONTENTS:
					url = new URL(li_host + "/auth/client");
					break;
	
				case URL_FETCH_FILE_INFO:
					url = new URL(li_host + "/files");
					break;
	
				case URL_FILE_UPLOAD:
					url = new URL(li_host + "/cameras");
					break;
	
				case URL_REGISTER_DEVICE:
					url = new URL(li_host + "/articles");
					break;
	
				case URL_DEVICE_LIST:
					url = new URL(li_host + "/devices");
					break;
	
				case URL_DEVICE_DETAIL:
					url = new URL(li_host + "/devices/{device_id}");
					break;
	
				case URL_DEVICE_COMMENT:
					url = new URL(li_host + "/articles/{article_id}/comments");
					break;
	
				case URL_DEVICE_LIKE:
					url = new URL(li_host + "/articles/{article_id}/likes");
					break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (url != null)
			Logger.logDebug("HttpData", url.toString());

		return url;
	}
}
