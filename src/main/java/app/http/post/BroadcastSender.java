/*
 * Sends system broadcasts for an action with optional extras, fetches a URL body as a string with
 * Apache HttpClient, and downloads a URL into a private app file with HttpURLConnection, reporting
 * to a DownloadListener. cancel() sets a static flag that downloadFile() checks after each read.
 * downloadFile() clears that flag on entry, so a cancel made before the call has no effect. Both
 * network methods block the calling thread.
 */
package app.http.post;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BroadcastSender {

	/**
	 * In downloadFile(), onStart follows opening the streams and onProgress follows each written
	 * chunk. onStop comes after a cancel, onComplete after a clean finish, and onError on bad
	 * arguments or an IOException.
	 */
	public static interface DownloadListener {
		public void onStart();
		public void onStop();
		public void onProgress(long percent);
		public void onComplete();
		public void onError();
	}

	/**
	 * Static, so cancel() on any instance stops a download running in any other.
	 */
	public static boolean cancelRequested = false;
	private Context context;

	public BroadcastSender(Context p_Context) {
		context = p_Context;
	}

	public static void broadcast(Context p_Context, String p_BC, Bundle data) {
		Intent intent = new Intent(p_BC);
		if (data != null) {
			intent.putExtras(data);
		}
		p_Context.sendBroadcast(intent);
	}

	public String fetchString(String p_URL, String p_Authorization) {
		HttpGet httpRequest = new HttpGet(p_URL);

		Locale locale = context.getResources().getConfiguration().locale;
		// For language "en" and country "US" this gives "en-US", sent lowercased as "en-us"; a
		// locale with no country gives "en-".
		String lang = locale.getLanguage() + "-" + locale.getCountry();
		if(lang == null || lang.equals("")){
			lang = "en";
		}
		httpRequest.addHeader("Accept-Language", lang.toLowerCase());

		httpRequest.addHeader("Accept-Encoding", "gzip,deflate");

		if(p_Authorization != null){
			httpRequest.addHeader("Authorization", p_Authorization);
		}

		try{
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

			// 请求成功
			if (httpResponse.getStatusLine().getStatusCode() == 200){
				// 取得返回的字符串
				Header firstHeaderInfo = httpResponse.getFirstHeader("Content-Encoding");

				// A gzip body is decompressed here and read line by line, and readLine() strips
				// the line breaks. Any other Content-Encoding, or none, is decoded as UTF-8.
				if(firstHeaderInfo != null){
					if(firstHeaderInfo.getValue().equalsIgnoreCase("gzip")){

						GZIPInputStream gzipContent = new GZIPInputStream(httpResponse.getEntity().getContent());
						BufferedReader contentBuffer = new BufferedReader(new InputStreamReader(gzipContent));
						gzipContent.toString();
						StringBuffer result = new StringBuffer();
						String nextline = null;
						while ((nextline = contentBuffer.readLine()) != null) {
							result.append(nextline);
						}

						gzipContent.close();
						return result.toString();
					}else{
						return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					}
				}
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		}
		catch (Exception e){
			e.printStackTrace();
			System.out.println("==============e.printStackTrace() : "+e.getMessage());
		}
		// Reached on a non-200 status or any exception, so an empty string means either failure or
		// an empty body.
		return "";
	}

	public boolean cancel()
	{
		// The download loop exits after its next read without writing that chunk.
		cancelRequested = true;
		return true;
	}

	public boolean downloadFile(String url, String filename, DownloadListener listener) {
		cancelRequested = false;
		boolean result = true;
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		String filesDir = context.getFilesDir().getPath() + "/";

		String filePath = filesDir + filename;

		// A null or empty URL or filename calls onError and returns false before any connection is
		// opened.
		if ((url == null) || ("".equals(url))
				|| (filename == null) || ("".equals(filename))) {
			if (listener != null) {
				listener.onError();
			}
			return false;
		}

		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoInput(true);// 允许输入
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "text/html");
			connection.setRequestProperty("Accept-Charset", "utf-8");
			connection.setRequestProperty("contentType", "utf-8");

			// getContentLength() returns -1 when the server sends no length.
			long totalSize = connection.getContentLength();// 根据响应获取文件大小
			long currentSize = 0;
			// Get input stream
			input = connection.getInputStream();

			output = context.openFileOutput(filename, Context.MODE_PRIVATE);

			byte[] buf = new byte[256 * 1024];

			if (listener != null) {
				listener.onStart();
			}

			int n;

			while (((n = input.read(buf)) != -1) && (!cancelRequested)) {
				currentSize += n;
				// Example: a total of 1,000,000 bytes with 262,144 read so far gives 26.
				long percent = (currentSize * 100) / totalSize;

				output.write(buf, 0, n);

				if (listener != null) {
					listener.onProgress(percent);
				}
			}

			// A cancelled download still returns true and leaves the partial file on disk.
			if (cancelRequested && listener != null) {
				listener.onStop();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
			if (listener != null) {
				listener.onError();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
			if (listener != null) {
				listener.onError();
			}
		} finally {
			// onComplete fires only after flush and close succeed with no earlier error and no
			// cancel. A failed close makes the result false without calling onError.
			if (output != null) {
				try {
					output.flush();
					output.close();
					if (listener != null && result && ! cancelRequested) {
						listener.onComplete();
					}
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}

		return result;
	}
}
