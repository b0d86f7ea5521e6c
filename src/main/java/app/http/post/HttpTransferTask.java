/*
 * Runs TransferRequests on an AsyncTask background thread through BroadcastSender, downloading
 * each request's items into app files. Between requests, an intermediate result goes out as a
 * BC_HTTP_DOWNLOAD_FEEDBACK broadcast. The final result goes to the callback if one is set,
 * otherwise into the same broadcast. The setters must be called before execute(), because the
 * background thread reads the context, tag and listener.
 */
package app.http.post;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.log.Logger;

public class HttpTransferTask extends AsyncTask {
	public static interface TransferCallback {
		public void onResult(boolean p_Result, String p_String);
	}

	private Context					        context = null;
	/**
	 * Copied into every broadcast; the value 239 switches runRequests() to fetching one item's
	 * text instead of downloading.
	 */
	private int									tag = -1;
	private TransferCallback				    callback = null;
	private BroadcastSender.DownloadListener	downloadListener = null;

	private void notifyCallback(boolean p_Result, String p_Data) {
		TransferCallback callback = this.callback;
		if (callback != null) {
			callback.onResult(p_Result, p_Data);
		}
	}

	/**
	 * Each request counts as successful if at least one of its items downloaded, and its message
	 * is always empty. Only the result of the last request processed is returned.
	 */
	protected TransferResult runRequests(TransferRequest... p_Request) {
		BroadcastSender downloader = new BroadcastSender(context);
		int numReq = 0;
		while (numReq < p_Request.length) {
			TransferResult result = new TransferResult(false, "");
			int numDownloaded = 0;
			int k = 0;
			while (p_Request[numReq] != null
					&& p_Request[numReq].items != null
					&& k < p_Request[numReq].items.size()) {

				TransferRequest.TransferItem item = p_Request[numReq].items.get(k);
				// Null items and items with an empty URL are skipped without counting or pausing.
				if ((item != null) && (!item.url.equals(""))) {
					// this tag only fetches the response text of the first item
					if (tag == 239) {
						// Returns at once with the body as the message. An empty body, which is
						// also what fetchString() gives on failure, makes success false.
						result.message = downloader
								.fetchString(item.url, item.authorization);

						if (result.message.equals("")) {
							result.success = false;
						} else {
							result.success = true;
						}
						return result;
					}

					Logger.logInfo(item.url, item.fileName);
					if (downloader.downloadFile(item.url, item.fileName,
							downloadListener)) {
						++numDownloaded;
					}

					try {
						// Pauses 100 ms after each attempted item.
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				++k;
			}

			if (numDownloaded > 0) {
				result.success = true;
			}

			result.message = "";

			++numReq;
			// Example with requests [A, B, null, C]: A's result is published as progress, B's is
			// returned as final, and C never runs.
			if (numReq < p_Request.length && p_Request[numReq] != null) {
				publishProgress(new TransferResult[]{result});

				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				return result;
			}
		}

		// Reached only when the request array is empty.
		return new TransferResult(false, "");
	}

	public void setTag(int p_Tag) {
		tag = p_Tag;
	}

	public void setContext(Context p_Context) {
		context = p_Context;
	}

	public void setCallback(TransferCallback p_Callback) {
		callback = p_Callback;
	}

	public void setDownloadListener(BroadcastSender.DownloadListener p_Listener) {
		downloadListener = p_Listener;
	}

	protected void deliverResult(TransferResult p_Result) {
		// With a callback set, no broadcast is sent.
		if (callback != null) {
			Logger.logDebug("HttpPut", "result = " + p_Result.success + ",  resultStr =  " + p_Result.message);
			notifyCallback(p_Result.success, p_Result.message);
		} else if ((p_Result != null) && (context != null)) {
			Bundle data = new Bundle();
			data.putInt("SECTION_HTTP_ACCESS_TAG", tag);
			data.putBoolean("SECTION_HTT_ACCESS_SUCCESSFUL", p_Result.success);
			data.putString("SECTION_HTTP_ACCESS_DATA", p_Result.message);

			Intent intent = new Intent("BC_HTTP_DOWNLOAD_FEEDBACK");
			intent.putExtras(data);
			context.sendBroadcast(intent);
		}

		super.onPostExecute(p_Result);
	}

	/**
	 * Broadcasts whether or not a callback is set, and uses only the first element.
	 */
	protected void publishResult(TransferResult... p_Result) {
		if ((p_Result == null) || (p_Result[0] == null)) {
			return;
		}

		if (context == null) {
			return;
		}

		Bundle data = new Bundle();
		data.putInt("SECTION_HTTP_ACCESS_TAG", tag);
		data.putBoolean("SECTION_HTT_ACCESS_SUCCESSFUL", p_Result[0].success);
		data.putString("SECTION_HTTP_ACCESS_DATA", p_Result[0].message);

		Intent intent = new Intent("BC_HTTP_DOWNLOAD_FEEDBACK");
		intent.putExtras(data);
		context.sendBroadcast(intent);
	}

	@Override
	protected Object doInBackground(Object[] o) {
		// Callers must pass a TransferRequest[] to execute(); separate arguments would arrive as
		// an Object[] and fail this cast.
		return runRequests((TransferRequest []) o);
	}

	@Override
	protected void onPostExecute(Object o) {
		deliverResult((TransferResult) o);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		publishResult((TransferResult[]) values);
	}
}
