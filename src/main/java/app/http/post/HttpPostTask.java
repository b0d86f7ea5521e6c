/*
 * Sends one HTTP request per task on an AsyncTask worker thread and hands the outcome back on the
 * main thread. doInBackground passes the first PostRequest to performRequest, which either
 * URL-encodes its params map as a form body or, when multipart is set, treats each map value as a
 * file path and uploads each file as one part. Either way the response body is read, parsed as a
 * JSON object, and a non-null "error" member turns the result into a failure carrying its message.
 * onPostExecute calls deliverResult, which gives the PostResult to the PostCallback or, with no
 * callback but a Context, broadcasts it in a Bundle; set the listener before executing.
 */
package app.http.post;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class HttpPostTask extends AsyncTask<HttpPostTask.PostRequest, String, HttpPostTask.PostResult> {

	/**
	 * Parts of the multipart body are split by this string, and it is also named in the
	 * Content-Type header, so both must use this one constant; per the multipart format it must
	 * not occur inside any uploaded file.
	 */
	private static final String MULTIPART_FORM_BOUNDARY = "****************fD4fH3gL0hK7aI6";
	
	public static String getMimeType(String file){
		// A path with no '.' has no extension and counts as unmatched. The match ignores case,
		// so "photo.JpG" gives image/jpeg; anything unmatched
		// is sent as text/plain.
		int dot=file.lastIndexOf('.');
		// The substring keeps the dot, so "a/b.png" gives ".png" to compare against the dotted
		// constants; a dot only in a directory, as in "d.x/file", gives ".x/file" and falls to
		// text/plain.
		file=dot<0?"":file.substring(dot);
		String mime=file.toUpperCase();
		if(mime.equals(".JPEG")||mime.equals(".JPG")){
			return "image/jpeg";
		}else if(mime.equals(".PNG")){
			return "image/png";
		}else if(mime.equals(".GIF")){
			return "image/gif";
		}else{
			return "text/plain";
		}
	}

	/**
	 * One file part of a multipart body; fileName is set to the whole path, so the filename header
	 * carries the full path and the MIME type comes from its extension.
	 */
	public static class FormPart{
		private String fileName,name;
		private String filePath;
		public FormPart(String filePath,String name){
			this.filePath=filePath;
			this.name=name;
			this.fileName=filePath;
		}
		public String getContentType(){
			return getMimeType(fileName);
		}
		/**
		 * Reads the whole file into memory in 4096-byte chunks; a missing or unreadable file
		 * prints its stack trace and yields an empty array, so the part is sent with no content
		 * instead of failing the request.
		 */
		public byte[] readBytes(){
			try {
				FileInputStream fis = new FileInputStream(filePath);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				while (true) {
					int rd = fis.read(buf);
					if (rd == -1)break;
					bos.write(buf, 0, rd);
				}
				return bos.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new byte[0]; 
		}
		public String getFileName(){return fileName;}
		public String getName(){return name;}
	}
	
	/**
	 * Only the first element of the varargs is used; url must be set, since a null url throws a
	 * NullPointerException that the IOException and JSONException handlers don't catch. type and
	 * id are copied unchanged into the result, and params entries with a null key or value are
	 * dropped.
	 */
	public static class PostRequest {
		public URL url;
		public String id;
		public int type;
		public Map<Object, Object> params;
		public String authorization = null;
		public boolean multipart=false;
	}

	/**
	 * success ends true only for status 200 or 201 with no non-null "error" in the body; data
	 * holds the body, each line ending in "\r\n", or the error message.
	 */
	public static class PostResult {
		public PostResult(int type, boolean success, String data) {
			this.type = type;
			this.success = success;
			this.data = data;
		}

		public int type;
		public boolean success;
		public String data = "", id = "";
	}

	public interface PostCallback {
		void onResult(boolean success, int type, String id, String data);
	}

	/** A PostCallback that also hears the upload percentage of a multipart request. */
	public interface ProgressListener extends PostCallback {
		void onProgress(int percent);
	}

	/**
	 * Only "POST" turns on output and writes a form body; any other method sends headers only.
	 */
	private String method = "POST";
	private PostCallback callback = null;
	/**
	 * Used for Accept-Language and for broadcasts; when null the language falls back to "en" and
	 * nothing is broadcast.
	 */
	private Context context;

	public HttpPostTask() {
	
	}

	public void setListener(PostCallback callback) {
		this.callback = callback;
	}

	/**
	 * Joins pairs as key=value separated by "&", both URL-encoded as UTF-8, so {a:"x y"} gives
	 * "a=x+y". The key and value iterators of one HashMap walk in the same order, which keeps
	 * pairs matched; writeBytes keeps only each char's low byte, which is enough because encoded
	 * output is ASCII.
	 */
	private void writeParams(Map<Object, Object> params, DataOutputStream out) {
		StringBuilder parameters = new StringBuilder();
		try {
			Iterator<Object> key = params.keySet().iterator();
			Iterator<Object> val = params.values().iterator();
			while (key.hasNext() && val.hasNext()) {
				Object k = key.next();
				Object v = val.next();
				// An empty builder means no pair is written yet, so "&" goes before every pair but
				// the first.
				if (!parameters.toString().equals("")) {
					parameters.append("&");
				}
				String encodedVal = URLEncoder.encode(v.toString(), "utf-8");
				String encodedKey = URLEncoder.encode(k.toString(), "utf-8");
				parameters.append(encodedKey).append("=").append(encodedVal);
			}
			String sp = parameters.toString();
			out.writeBytes(sp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each part is a "--boundary" line, a Content-Disposition line with field name and filename, a
	 * Content-Type line, a blank line, the bytes and a CRLF; the caller writes the closing
	 * boundary.
	 */
	private void writeFiles(FormPart[] files,DataOutputStream out,boolean sendPercent){
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = twoHyphens+MULTIPART_FORM_BOUNDARY+end;
		for(int i=0;i<files.length;i++){
			StringBuilder sb = new StringBuilder();
			sb.append(boundary);
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append(files[i].getName());
			sb.append("\"; filename=\"");
			sb.append(files[i].getFileName());
			sb.append("\"");
			sb.append(end);
			sb.append("Content-Type: ");
			sb.append(files[i].getContentType());
			sb.append(end);
			sb.append(end);
			try {
				out.writeBytes(sb.toString());
				out.write(files[i].readBytes(), 0, files[i].readBytes().length);
				out.writeBytes(end);
				// Percent is reported after each part with integer division, so three files give
				// 33, 66 and 100; with no files the loop never runs and nothing is divided.
				if(sendPercent&&callback instanceof ProgressListener){
					((ProgressListener) callback).onProgress(100*(i+1)/files.length);
				}
				if(sendPercent&&context!=null){
					Bundle b = new Bundle();
					b.putInt("SECTION_HTTP_UPLOAD_PERCENT",100*(i+1)/files.length);
					BroadcastSender.broadcast(context, "BC_HTTP_UPLOAD_PERCENT", b);
				}
			} catch (IOException e) {
				// A write failure is rethrown unchecked, so it passes the IOException handler in
				// performRequest and leaves the task, though that method's finally still closes
				// the streams.
				throw new RuntimeException(e);
			}
		}
	}

	protected PostResult performRequest(PostRequest... params) {
		// The defaults, type 80 and failure with empty data, are returned unchanged when no
		// request is given.
		PostResult result = new PostResult(80, false, "");
		if (params.length <= 0)
			return result;
		Map<Object, Object> paramMap = params[0].params;
		URL url = params[0].url;
		String id = params[0].id;
		int type = params[0].type;
		result.type = type;
		result.id = id;
		HttpURLConnection con = null;
		DataOutputStream out = null;
		BufferedReader reader = null;
		boolean error = false;
		try {
			Logger.logDebug("HttpPost" , url.toString());
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setDoInput(true);
			con.setDoOutput(method.equals("POST"));
			con.setUseCaches(false);
			con.setRequestMethod(method);
			con.setRequestProperty("Connection", "keep-alive");
			// Builds "language-country" in lower case, so an en_US locale sends "en-us"; a locale
			// with an empty country gives "en-", and no context or an empty language gives "en".
			Locale locale = null;
			if(context!=null){
				locale = context.getResources().getConfiguration().locale;
			}
			String lang = null;
			if(locale!=null){
				lang=locale.getLanguage();
				lang=lang.toLowerCase();
				lang+="-";
				String country = locale.getCountry().toLowerCase();
				if(country!=null){
					lang+=country;
				}
			}
			if(lang==null||lang.equals(""))lang="en";
			con.setRequestProperty("Accept-Language", lang);
			if (params[0].authorization != null) {
				con.setRequestProperty("Authorization",
						params[0].authorization);
			}
			if(params[0].multipart==false){
				Map<Object, Object> filtered;
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				con.setRequestProperty("Accept", "*/*");
				// Headers must be set before connect; the body stream is opened only after it.
				con.connect();
				if (method.equals("POST")) {
					out = new DataOutputStream(con.getOutputStream());
					// Null keys or values are dropped here because writeParams calls toString on
					// each and would throw.
					filtered = new HashMap<Object,Object>();
					if(paramMap!=null){
						Iterator<Object> key = paramMap.keySet().iterator();
						Iterator<Object> val = paramMap.values().iterator();
						while (key.hasNext() && val.hasNext()) {
							Object k = key.next();
							Object v = val.next();
							if (k == null || v == null) {
								continue;
							}
							filtered.put(k, v);
						}
					}
					writeParams(filtered, out);
					out.flush();
				}
				int responseCode = con.getResponseCode();
				// Only 200 and 201 count; any other status, 204 included, is a failure even when
				// the body reads cleanly.
				result.success = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED;
				if (result.success) {
					reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				} else {
					// With no error stream there is no body to read; the thrown IOException is
					// caught below and the result stays a failure with empty data.
					if (con.getErrorStream() == null) {
						throw new IOException("HTTP " + responseCode);
					}
					reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				}
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Every line, the last included, gets "\r\n", so the server's own line endings
					// are not kept.
					stringBuilder.append(line).append("\r\n");
				}
				String str = stringBuilder.toString();
				// A body that isn't a JSON object throws here; the catch leaves data empty while
				// success keeps the status-code value.
				JSONObject json = new JSONObject(str);
				JSONObject errorObj = null;
				if (json.has("error") && !json.isNull("error")) {
					error = true;
					// An "error" member that is a string or boolean makes this throw; error is
					// already true, so the finally still forces failure, with data left empty.
					errorObj = json.getJSONObject("error");
				}
				// When the error object has no usable "message", the whole body becomes the
				// message.
				String errorMsg = str;
				if (error) {
					if (errorObj.has("message") && !errorObj.isNull("message")) {
						errorMsg = errorObj.getString("message");
					}
				}
				result.success = result.success && !error;
				result.data = error ? errorMsg : str;
				Logger.logDebug("HttpPost","code = "+responseCode+",  result =  "+result.data);
				
			}else{
				Map<Object, Object> filtered;
				// The array is sized from the whole map and trimmed below to the entries kept,
				// since pairs with a null key or value are skipped. A null map gives no parts.
				FormPart[] files = new FormPart[paramMap == null ? 0 : paramMap.size()];
				con.setRequestProperty("Content-Type",
						"multipart/form-data; boundary="+MULTIPART_FORM_BOUNDARY);
				con.setRequestProperty("Accept", "application/image");
				filtered = new HashMap<Object,Object>();
				if(paramMap!=null){
					Iterator<Object> key = paramMap.keySet().iterator();
					Iterator<Object> val = paramMap.values().iterator();
					int rem = 0;
					while (key.hasNext() && val.hasNext()) {
						Object k = key.next();
						Object v = val.next();
						if (k == null || v == null) {
							continue;
						}
						String keyText = k.toString();
						String valueText = v.toString();
						con.setRequestProperty(keyText, valueText);
						files[rem] = new FormPart(valueText, keyText);
						rem++;
					}
					files = Arrays.copyOf(files, rem);
				}
				// No plain form fields are written in this branch; the body holds only file parts
				// and the closing boundary.
				con.connect();
				out = new DataOutputStream(con.getOutputStream());
				writeFiles(files,out,true);
				// The closing delimiter is the boundary with "--" on both sides, which ends the
				// multipart body.
				out.writeBytes("--"+MULTIPART_FORM_BOUNDARY+"--\r\n");
				out.flush();
				int responseCode = con.getResponseCode();
				result.success = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED;
				if (result.success) {
					reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				} else {
					if (con.getErrorStream() == null) {
						throw new IOException("HTTP " + responseCode);
					}
					reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				}
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\r\n");
				}
				String str = stringBuilder.toString();
				JSONObject json = new JSONObject(str);
				JSONObject errorObj = null;
				if (json.has("error") && !json.isNull("error")) {
					error = true;
					errorObj = json.getJSONObject("error");
				}
				String errorMsg = str;
				if (error) {
					if (errorObj.has("message") && !errorObj.isNull("message")) {
						errorMsg = errorObj.getString("message");
					}
				}
				result.success = result.success && !error;
				result.data = error ? errorMsg : str;
				Logger.logDebug("HttpPost","code = "+responseCode+",  result =  "+result.data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Re-applied in finally so that an error flag set before an exception still forces
			// failure.
			result.success = result.success && !error;
			try {
				if (out != null) {
					out.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	/**
	 * The callback wins; the broadcast is sent only when there is no callback and a context is
	 * set, and with neither the result is dropped.
	 */
	protected void deliverResult(PostResult result) {
		if (callback != null) {
			// Every result goes to the callback, an empty body too (a request that failed before
			// any answer), so a caller waiting on it always hears back.
			callback.onResult(result.success, result.type, result.id,
					result.data);
		}else if (result!= null&&context!=null) {
			 Bundle b = new Bundle();
			 b.putBoolean("SECTION_HTTP_POST_RESULT",result.success);
			 b.putString("SECTION_HTTP_POST_DATA",result.data);
			 b.putString("SECTION_HTTP_POST_ID",result.id);
			 b.putInt("SECTION_HTTP_POST_TYPE",result.type);
			 BroadcastSender.broadcast(context, "BC_HTTP_POST_FEEDBACK", b);
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Same request as the form branch of performRequest, but it runs on whatever thread calls it,
	 * so it belongs off the main thread; it reads "error" as a boolean with "message" at the top
	 * level, so {"error":true,"message":"x"} gives failure with "x".
	 */
	public PostResult performFormRequest(PostRequest... params) {
		PostResult result = new PostResult(80, false, "");
		if (params.length <= 0)
			return result;
		Map<Object, Object> paramMap = params[0].params;
		URL url = params[0].url;
		String id = params[0].id;
		int type = params[0].type;
		result.type = type;
		result.id = id;
		HttpURLConnection con = null;
		DataOutputStream out = null;
		BufferedReader reader = null;
		boolean error = false;
		try {
			Logger.logDebug("HttpPost", url.toString());
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setDoInput(true);
			con.setDoOutput(method.equals("POST"));
			con.setUseCaches(false);
			con.setRequestMethod(method);
			con.setRequestProperty("Connection", "keep-alive");
			Locale locale = null;
			if(context!=null){
				locale = context.getResources().getConfiguration().locale;
			}
			String lang = null;
			if(locale!=null){
				lang=locale.getLanguage();
				lang=lang.toLowerCase();
				lang+="-";
				String country = locale.getCountry().toLowerCase();
				if(country!=null){
					lang+=country;
				}
			}
			if(lang==null||lang.equals(""))lang="en";
			con.setRequestProperty("Accept-Language", lang);
			if (params[0].authorization != null) {
				con.setRequestProperty("Authorization", params[0].authorization);
			}
			Map<Object, Object> filtered;
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Accept", "*/*");
			con.connect();
			if (method.equals("POST")) {
				out = new DataOutputStream(con.getOutputStream());
				filtered = new HashMap<Object, Object>();
				if (paramMap != null) {
					Iterator<Object> key = paramMap.keySet().iterator();
					Iterator<Object> val = paramMap.values().iterator();
					while (key.hasNext() && val.hasNext()) {
						Object k = key.next();
						Object v = val.next();
						if (k == null || v == null) {
							continue;
						}
						filtered.put(k, v);
					}
				}
				writeParams(filtered, out);
				out.flush();
			}
			int responseCode = con.getResponseCode();
			result.success = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED;
			// HttpURLConnection throws from getInputStream for statuses of 400 and up, so such a
			// response ends in the IOException handler with empty data.
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append("\r\n");
			}
			String str = stringBuilder.toString();
			JSONObject json = new JSONObject(str);
			if (json.has("error") && !json.isNull("error")) {
				// getBoolean accepts true, false or those words as strings; any other value
				// throws, error stays false, and success follows the status code with empty data.
				error = json.getBoolean("error");
			} else {
				error = false;
			}
			String errorMsg = str;
			if (error) {
				if (json.has("message") && !json.isNull("message")) {
					errorMsg = json.getString("message");
				}
			}
			result.success = result.success && !error;
			result.data = error ? errorMsg : str;
			Logger.logDebug("HttpPost", "code = " + responseCode + ",  result =  " + result.data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			result.success = result.success && !error;
			try {
				if (out != null) {
					out.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	@Override
	protected PostResult doInBackground(PostRequest... params) {
		return performRequest(params);
	}

	@Override
	protected void onPostExecute(PostResult result) {
		deliverResult(result);
	}
	
}
