/*
 * Asks the update server for the newest software release or a firmware record, and downloads
 * files, reporting through an OtaCallback that may be null. Each fetch builds one TransferItem
 * carrying the Bearer value from AccountManager, wraps it in a one-item TransferRequest batch and
 * runs it on an HttpTransferTask. The response string is then parsed into SoftwareInfo or OtaInfo
 * in the task's callback. downloadFile forwards the task's download events one for one, and
 * cancelDownload goes through BroadcastSender instead of the task.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import app.http.post.BroadcastSender;
import app.http.post.HttpTransferTask;
import app.http.post.TransferRequest;
import app.json.ParsedJsonArray;
import app.json.ParsedJsonObject;
import app.update.info.OtaInfo;
import app.update.info.SoftwareInfo;

public class FirmwareUpdater
{
	private Context context;
	private OtaCallback callback;
	
	public FirmwareUpdater(Context context, OtaCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}
	
	/**
	 * Returns null for null, empty or malformed JSON; otherwise the whole body fills the OtaInfo.
	 */
	private OtaInfo parseFirmwareInfo(String result)
	{
		if (result == null || result.equals(""))
			return null;
		
		try
		{
			ParsedJsonObject jsonBody = new ParsedJsonObject(result);
			OtaInfo info = new OtaInfo();
			
			info.loadJson(jsonBody);
			return info;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	// Uses the first entry of the "items" list.
	private SoftwareInfo parseSoftwareInfo(String result)
	{
		if (result == null || result.equals(""))
			return null;
		
		try
		{
			ParsedJsonObject jsonBody = new ParsedJsonObject(result);
			ParsedJsonArray jsonArray = jsonBody.getJSONArray("items");
			SoftwareInfo info = null;
			
			// A missing or null items key gives null. An empty items array makes getJSONObject(0)
			// throw, which also yields null. Non-object elements are already dropped, so index 0
			// is the first object.
			if (jsonArray != null)
			{
				jsonBody = jsonArray.getJSONObject(0);
				info = new SoftwareInfo();
				info.loadJson(jsonBody);
			}
			
			return info;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public void fetchLatestSoftwareUpdate()
	{
		TransferRequest.TransferItem[] requests = new TransferRequest.TransferItem[1];

		requests[0] = new TransferRequest.TransferItem();
		// getAccessToken may run the refresh request before this one is built.
		requests[0].authorization = ProviderHolder.getAccountManager(context).getAccessToken();
		requests[0].url = ApiUrls.buildUrl(ApiUrls.URL_GET_SW_LIST, ProviderHolder.getAccountManager(context).getClientId());
		requests[0].fileName = "";

		TransferRequest[] batch = new TransferRequest[1];

		batch[0] = new TransferRequest();
		// Clearing first makes the batch hold exactly this one item.
		batch[0].items.clear();
		batch[0].items.add(requests[0]);

		HttpTransferTask runner = new HttpTransferTask();

		runner.setContext(context);
		runner.setTag(239);
		runner.setCallback(new HttpTransferTask.TransferCallback()
		{
			@Override
			public void onResult(boolean successful, String result)
			{
				// The body is parsed whatever the success flag says, so receivers get null info
				// for empty or invalid bodies and must check both arguments.
				SoftwareInfo t = parseSoftwareInfo(result);
				
				if (callback != null)
				{
					callback.onSoftwareInfo(successful, t);
				}
			}
		});

		runner.execute(batch);
	}
	
	public void fetchFirmwareUpdate(String fwId)
	{
		TransferRequest.TransferItem[] requests = new TransferRequest.TransferItem[1];

		requests[0] = new TransferRequest.TransferItem();
		requests[0].authorization = ProviderHolder.getAccountManager(context).getAccessToken();
		// A null fwId makes buildUrl throw before any request is sent.
		requests[0].url = ApiUrls.buildUrl(ApiUrls.URL_GET_FW_DETAIL, fwId);
		requests[0].fileName = "";
		
		TransferRequest[] batch = new TransferRequest[1];

		batch[0] = new TransferRequest();
		batch[0].items.clear();
		batch[0].items.add(requests[0]);

		HttpTransferTask runner = new HttpTransferTask();

		runner.setContext(context);
		runner.setTag(239);
		runner.setCallback(new HttpTransferTask.TransferCallback()
		{
			@Override
			public void onResult(boolean successful, String result)
			{
				OtaInfo t = parseFirmwareInfo(result);
				
				if (callback != null)
				{
					callback.onFirmwareInfo(successful, t);
				}
			}
		});

		runner.execute(batch);
	}
	
	/**
	 * Sends no authorization; url is used as given, and filePath goes in fileName.
	 */
	public void downloadFile(String url, String filePath)
	{
		TransferRequest.TransferItem[] requests = new TransferRequest.TransferItem[1];

		requests[0] = new TransferRequest.TransferItem();
		requests[0].url = url;
		requests[0].fileName = filePath;

		TransferRequest[] batch = new TransferRequest[1];

		batch[0] = new TransferRequest();
		batch[0].items.clear();
		batch[0].items.add(requests[0]);

		HttpTransferTask runner = new HttpTransferTask();

		runner.setContext(context);
		// Download tasks use tag 255, while the two info fetches use 239.
		runner.setTag(255);
		runner.setDownloadListener(new BroadcastSender.DownloadListener()
		{
			@Override
			public void onStart()
			{
				if (callback != null)
					callback.onStart();
			}
			
			@Override
			public void onStop()
			{
				if (callback != null)
					callback.onStop();
			}
			
			@Override
			public void onProgress(long progress)
			{
				Log.d("Ota", "downloadFile: onProgress = " + progress);
				if (callback != null)
					callback.onProgress(progress);
			}
			
			@Override
			public void onComplete()
			{
				if (callback != null)
					callback.onComplete();
			}
			
			@Override
			public void onError()
			{
				if (callback != null)
					callback.onError();
			}
		});

		runner.execute(batch);
	}
	
	public void cancelDownload()
	{
		// Holds no reference to the task started by downloadFile; cancellation is routed through a
		// new BroadcastSender on the same context.
		new BroadcastSender(context).cancel();
	}
}
