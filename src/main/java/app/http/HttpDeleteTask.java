/*
 * Performs an HTTP DELETE on a background thread by sending a POST with a method-override header
 * and an optional form-encoded body, then reports the outcome to a registered callback.
 * doInBackground builds a DeleteResult from the first DeleteRequest, opens the connection, writes
 * the non-null parameters through writeParams, and judges success from the status code and any
 * "error" member in the JSON reply. onPostExecute then passes the success flag, request id and
 * message to the DeleteCallback given to setListener, if one was set.
 */
package app.http;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.net.Logger;

public class HttpDeleteTask  extends AsyncTask<HttpDeleteTask.DeleteRequest, Void, HttpDeleteTask.DeleteResult>  {
    private String method = "DELETE";
    private HttpDeleteTask.DeleteCallback listener = null;


    /**
     * Joins the pairs as URL-encoded key=value with "&" between them and writes the text as bytes,
     * e.g. {a=1, b="x y"} gives "a=1&b=x+y" in the map's iteration order. Keys and values are
     * paired by walking keySet and values side by side, which relies on both views of one map
     * iterating in the same order. Encoding or write errors are printed and swallowed, so the
     * caller still flushes whatever was written.
     */
    private void writeParams(Map<Object,Object> params, DataOutputStream os) {
        StringBuilder sb = new StringBuilder();

        Iterator<Object> iterKey = params.keySet().iterator();
        Iterator<Object> iterVal = params.values().iterator();

        try {
            while (iterKey.hasNext() && iterVal.hasNext()) {
                Object key = iterKey.next();
                Object val = iterVal.next();
                // An empty builder means no pair has been added yet, so the first pair gets no
                // leading separator.
                if (!sb.toString().equals("")) sb.append("&");
                sb.append(URLEncoder.encode(key.toString(), "utf-8")).append("=").append(URLEncoder.encode(val.toString(),"utf-8"));
            }
            os.writeBytes(sb.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected DeleteResult doInBackground(DeleteRequest... deleteRequests) {
        URL              url;
        HttpURLConnection urlConnection = null;
        BufferedReader   rd            = null;
        StringBuilder    sb;
        String           line;

        DataOutputStream dataOutputStream = null;

        Map<Object,Object>   params;

        // Returned unchanged when no request is given; later steps overwrite id, success and
        // message.
        DeleteResult result = new DeleteResult(64, false, "");

        if (0 >= deleteRequests.length) return result;

        // Only the first DeleteRequest is used; any further ones are ignored. A null url throws
        // outside the caught exception types.
        params    = deleteRequests[0].params;
        result.id = deleteRequests[0].requestId;
        url       = deleteRequests[0].url;

        try {
            Logger.log("HttpDelete", url.toString() + ", bodys: " + params);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Timeouts are in milliseconds; hitting one raises an IOException that is caught
            // below.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            // Sent as POST; the actual method goes in the override header
            urlConnection.setRequestProperty("X-HTTP-Method-Override", method);
            urlConnection.setRequestMethod("POST");

            Locale locale      = Locale.getDefault();
            // Builds a lowercase language-country tag, e.g. English in the US gives "en-us".
            String deviceLang   = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
            deviceLang = deviceLang.equals("") ? "en" : deviceLang;
            urlConnection.setRequestProperty("Accept-Language", deviceLang);

            // Without an authorization value no Authorization header is sent.
            if (null != deleteRequests[0].authorization){
                urlConnection.setRequestProperty("Authorization", deleteRequests[0].authorization);
            }
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "*/*");

            urlConnection.connect();

            if (method.equals("DELETE")) {
                // The body has to be written and flushed before getResponseCode, which completes
                // the request and reads the reply.
                dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());

                // Pairs with a null key or value are dropped because writeParams calls toString on
                // both, e.g. {a=1, b=null} sends only "a=1".
                Map<Object, Object> newParams = new HashMap<>();
                if (null != params && params.size() > 0) {
                    Iterator<Object> iterKey = params.keySet().iterator();
                    Iterator<Object> iterVal = params.values().iterator();

                    while (iterKey.hasNext() && iterVal.hasNext()) {
                        Object key = iterKey.next();
                        Object val = iterVal.next();
                        if (null != key && null != val) {
                            newParams.put(key, val);
                        }
                    }
                }
                // With no usable pairs the request body stays empty.
                if (newParams.size() > 0) writeParams(newParams, dataOutputStream);

                dataOutputStream.flush();
            }

            int code = urlConnection.getResponseCode();
            // 204 carries no body, so success is set without opening any stream.
            if (204 == code) {
                result.success = true;
                result.message = "successfully";
            } else {
                // Only 200 and 201 count as success; any other code reads the error stream instead
                // of the input stream.
                result.success = (200 == code || 201 == code);

                InputStream in = result.success ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                // A missing stream becomes an IOException, leaving the message empty and success
                // as set from the status code.
                if (null == in) throw new IOException("No response body, code " + code);
                rd = new BufferedReader(new InputStreamReader(in));

                sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line).append("\r\n");
                }

                String  resText  = sb.toString();
                boolean hasError = false;
                // The reply must be a JSON object; otherwise the JSONException below leaves the
                // message empty and success as decided by the status code.
                JSONObject json = new JSONObject(resText);
                // A non-null "error" member marks failure even on 200 or 201, and the message
                // becomes the compact re-serialised JSON instead of the raw text with its "\r\n"
                // line endings.
                if (json.has("error") && !json.isNull("error")) {
                    hasError = true;
                    resText  = json.toString();
                }
                result.message = resText;

                result.success = result.success && !hasError;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Streams are closed and the connection disconnected on every path, including after a
            // caught exception.
            try {
                if (null != dataOutputStream) {
                    dataOutputStream.close();
                }
                if (null != rd) {
                    rd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (null != urlConnection) urlConnection.disconnect();
        }
        return result;
    }

    protected void onPostExecute(HttpDeleteTask.DeleteResult result) {
        Logger.log("HttpDelete", "result = " + result.success + ",  resultStr =  " + result.message);

        // Runs on the main thread after doInBackground; with no listener set the result is only
        // logged.
        if (null != listener) this.listener.onResult(result.success, result.id, result.message);
        super.onPostExecute(result);
    }

    public void setListener(HttpDeleteTask.DeleteCallback callback){
        this.listener = callback;
    }

    /**
     * Input for one deletion: params and authorization may be null, and requestId is echoed back
     * through the callback.
     */
    public static class DeleteRequest{
        public Map<Object,Object>   params;
        public int requestId;
        public String authorization = null;
        public URL url;
    }

    /**
     * Private fields and constructor are still reachable from HttpDeleteTask itself, so only it
     * creates and reads results.
     */
    public static class DeleteResult{
        private int     id;
        private String  message = "";
        private boolean success;

        private DeleteResult(int id, boolean success, String message){
            this.id      = id;
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Receives the success flag, the request's id and the reply text, "successfully" for a 204, or
     * an empty string when no body was read.
     */
    public interface DeleteCallback {
        void onResult(boolean success, int requestId, String message);
    }
}
