/*
 * Keeps the device's access token, refresh token, expiry time and client id in one TokenInfo that
 * is mirrored to SettingsDatabase. The constructor, getClientId and getAccessToken reload the
 * stored values through mergeTokens before reading them. parseAndStore turns a token JSON response
 * into a Bearer header value and an absolute expiry string, then saves it and updates memory.
 * getAccessToken calls refreshIfExpired, which posts a refresh_token grant once the stored expiry
 * has passed and feeds the response body back into parseAndStore.
 */
package app.core;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

import app.http.post.HttpPostTask;
import app.json.ParsedJsonObject;
import app.log.Logger;

public class AccountManager
{
	/**
	 * Fields start as empty strings, so merging an unset TokenInfo overwrites every field, while
	 * null fields are skipped.
	 */
	public static class TokenInfo
	{
		public String authorization = "";
		/**
		 * Local-time text in the yyyy-MM-dd HH:mm:ss pattern; parseAndStore writes it and
		 * refreshIfExpired parses it back with the same pattern.
		 */
		public String expiresAt = "";
		public String refreshToken = "";
		public String clientId = "";
	}
	
	private Context context = null;
	private TokenInfo tokens = new TokenInfo();
	
	public AccountManager(Context context)
	{
		this.context = context;
		mergeTokens(ProviderHolder.getDataManager(context).loadTokens());
	}
	
	public TokenInfo parseAndStore(String json)
	{
		if (json != null && json.equals("") == false)
		{
			try
			{
				ParsedJsonObject body = new ParsedJsonObject(json);
				SimpleDateFormat sdfResult = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String access_token = body.getStringOrEmpty("access_token");
				// A missing expires_in becomes "", and Long.parseLong then throws
				// NumberFormatException before any token is changed.
				long expiresIn = Long.parseLong(body.getStringOrEmpty("expires_in"));
				
				tokens.authorization = "Bearer " + access_token;

				// expires_in is in seconds; stored as an absolute date string
				Date dateExpires = new Date(System.currentTimeMillis() + expiresIn * 1000);

				// Example: an expires_in of "3600" yields a time one hour from now, formatted in
				// the default time zone.
				tokens.expiresAt = sdfResult.format(dateExpires);
				tokens.refreshToken = body.getStringOrEmpty("refresh_token");
				tokens.clientId = body.getStringOrEmpty("client_id");
				
				ProviderHolder.getDataManager(context).saveTokens(tokens);
				mergeTokens(tokens);
				
				Logger.logInfo("Authorization", "Device token will be expired in " + tokens.expiresAt);
			}
			catch (JSONException | NumberFormatException e)
			{
				e.printStackTrace();
			}
			
			return tokens;
		}
		
		return null;
	}
	
	public String getClientId()
	{
		mergeTokens(ProviderHolder.getDataManager(context).loadTokens());
		
		if (tokens != null)
		{
			return tokens.clientId;
		}
		else
			return "";
	}
	
	/**
	 * Copies each non-null field of another over the current one, so stored values that come back
	 * null leave memory unchanged; another itself must not be null.
	 */
	public void mergeTokens(TokenInfo another)
	{
		if (tokens == null)
			tokens = new TokenInfo();
		
		if (another.authorization != null)
			tokens.authorization = another.authorization;
		
		if (another.clientId != null)
			tokens.clientId = another.clientId;
		
		if (another.expiresAt != null)
			tokens.expiresAt = another.expiresAt;
		
		if (another.refreshToken != null)
			tokens.refreshToken = another.refreshToken;
	}
	
	public String getAccessToken()
	{
		mergeTokens(ProviderHolder.getDataManager(context).loadTokens());
		
		if (tokens != null)
		{
			// A refresh is tried only when both an authorization value and a refresh token exist;
			// if the refresh fails, the old value is still returned.
			if (tokens.authorization.equals("") == false && tokens.refreshToken.equals("") == false)
			{
				refreshIfExpired();
			}
			
			return tokens.authorization;
		}
		else
			return "";
	}
	
	public boolean refreshIfExpired()
	{
		String refresh_token = tokens.refreshToken;
		SimpleDateFormat sdfResult = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		long expires = 0;
		
		try
		{
			// An empty or unparseable expiresAt leaves expires at 0, so a refresh is always
			// requested whenever a refresh token is present.
			expires = sdfResult.parse(tokens.expiresAt).getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		if (refresh_token.equals(""))
			return false;
		
		if (now < expires)
		{
			Logger.logInfo("Authorization", "Device token is not expired yet, expire time = " + tokens.expiresAt);
			return true;
		}
		
		HttpPostTask.PostRequest[] requests = new HttpPostTask.PostRequest[1];
		
		requests[0] = new HttpPostTask.PostRequest();
		requests[0].url = ApiUrls.getUrl(ApiUrls.URL_REFRESH);
		requests[0].type = ApiUrls.URL_REFRESH;
		requests[0].params = new HashMap<>();
		requests[0].params.put("grant_type", "refresh_token");
		requests[0].params.put("refresh_token", refresh_token);
		
		HttpPostTask postTask = new HttpPostTask();
		HttpPostTask.PostResult result = postTask.performFormRequest(requests);
		
		if (result.data != null)
		{
			// True means a response body arrived; if parseAndStore cannot parse it, the tokens
			// stay as they were.
			parseAndStore(result.data);
			return true;
		}
		
		return false;
	}
}
