/*
 * Sends a form-encoded PUT on an Android background thread and hands the outcome to an optional
 * listener on the main thread. The caller passes a PutRequest with a URL, an optional
 * Authorization value, a request id and a parameter map. doInBackground drops null keys and
 * values, writes the rest as key=value pairs joined by "&", then reads the response or error
 * stream. Success needs a 200 or 201 status and, when the body parses as JSON, no non-null "error"
 * field. The PutResult goes to onPostExecute, which logs it and calls the listener if one was set
 * by then.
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

public class HttpPutTask extends AsyncTask<HttpPutTask.PutRequest, Void, HttpPutTask.PutResult> {
    /**
     * Only the first request passed to execute is used, and any further ones are ignored.
     */
    public static class PutRequest
    {
        public String authorization = null;
        public java.net.URL url = null;
        public int requestId;
        public Map<Object, Object> params;
    }
    public static class PutResult
    {
        /**
         * The constructor is private, so only this task creates results.
         */
        private PutResult(int id, boolean s, String b)
        {
            requestId =id;
            success = s;
            body = b;
        }
        public int requestId;
        public boolean success;
        /**
         * Stays empty unless the response body parsed as JSON.
         */
        public String body = "";
    }
    public interface ResultListener
    {
        void onResult(boolean success, int requestId, String body);
    }
    /**
     * Never reassigned, so every request goes out as a PUT with a body.
     */
    private String method = "PUT";
    private ResultListener listener = null;
    /**
     * Encodes both keys and values with URLEncoder, so {a=1, b="x y"} is written as "a=1&b=x+y".
     * The parallel key and value iterators stay paired because both views of one map iterate in
     * the same order. Encoding and write errors are only printed, leaving a partial or empty body.
     */
    private void writeParams(Map<Object, Object> map,DataOutputStream dos)
    {
        //通过循环将链表中的信息拼凑出字符串
        StringBuilder sb = new StringBuilder();
        Iterator<Object> it = map.keySet().iterator();
        Iterator val = map.values().iterator();
        String key = "";
        String value = "";
        try
        {
            while(it.hasNext() && val.hasNext())
            {
                Object keyObj = it.next();
                Object valObj = val.next();
                // The separator goes in only before the second and later pairs.
                if(!sb.toString().equals(""))
                {
                    sb.append("&");
                }
                key = URLEncoder.encode(keyObj.toString(), "utf-8");
                value = URLEncoder.encode(valObj.toString(), "utf-8");

                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
            // writeBytes keeps only the low byte of each char, which loses nothing here because
            // URL-encoded text is plain ASCII.
            dos.writeBytes(sb.toString());
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    @Override
    protected HttpPutTask.PutResult doInBackground(HttpPutTask.PutRequest... params) {

        boolean result = false;
        // With no request at all, the task returns request id 128 and success false.
        HttpPutTask.PutResult resultObj = new HttpPutTask.PutResult(128, result , "");
        if(params.length <= 0)
        {
            return resultObj;
        }

        //获取链表中的信息，即要添加的内容
        Map<Object, Object> map = params[0].params;


        resultObj.requestId = params[0].requestId;
        URL url = params[0].url;
        HttpURLConnection con = null;
        String resultStr = "";
        DataOutputStream dos = null;
        BufferedReader br = null;

        try
        {
            Logger.log("HttpPut" , url.toString());
            con = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 5 s to connect and 15 s for each read.
            con.setConnectTimeout(5000);        //设置连接超时时间
            con.setReadTimeout(15000);          //设置读取数据超时时间
            con.setDoInput(true);               //打开输入流，以便从服务器获取数据

            con.setDoOutput(this.method.equals("PUT"));//打开输出流，以便向服务器提交数据
            con.setUseCaches(false);
            con.setRequestMethod(this.method);  //设置请求方式
            con.setRequestProperty("Connection", "keep-alive");
            //根据系统语言设置Accept-Language
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
            if (language.equals("")) {
                language = "en";
            }
            con.setRequestProperty("Accept-Language", language);
            if(params[0].authorization != null)
            {
                con.setRequestProperty("Authorization", params[0].authorization);
            }
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setRequestProperty("Accept","*/*");
            con.connect();        //连接

            if(this.method.equals("PUT"))       //提交参数（向服务器提交数据）
            {
                dos = new DataOutputStream(con.getOutputStream());

                //过滤掉为空的键和值
                Map<Object, Object> signMap = new HashMap<Object, Object>();
                if(map != null)
                {
                    Iterator<Object> key = map.keySet().iterator();
                    Iterator val = map.values().iterator();

                    while(key.hasNext() && val.hasNext())
                    {
                        Object keyObj = key.next();
                        Object valObj = val.next();
                        if(keyObj == null || valObj == null)
                        {
                            continue;
                        }

                        signMap.put(keyObj, valObj);

                    }
                }

                //将链表内的信息整理成指定的格式，用于提交服务器；
                writeParams(signMap, dos);
                dos.flush();
            }

            // getResponseCode blocks until the status line arrives, and only 200 and 201 count as
            // success here.
            int re = con.getResponseCode();       //得到响应码
            if(re == HttpURLConnection.HTTP_OK ||
               re == HttpURLConnection.HTTP_CREATED)
            {
                result = true;
            }
            if(result)
            {
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));//获取结果
            }
            else
            {
                // getErrorStream can return null when the server sent no body; no reader is
                // made then.
                InputStream es = con.getErrorStream();
                if(es != null)
                {
                    br = new BufferedReader(new InputStreamReader(es));//获取结果
                }
            }
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Each line is ended with CRLF, so a non-empty body always ends in "\r\n". With no
            // reader, the body stays empty.
            while(br != null && (line = br.readLine()) != null)
            {
                sb.append(line).append("\r\n");
            }
            resultStr = sb.toString();

            try {
                // A body that is not JSON, including an empty one, throws here, which leaves body
                // empty and success as set by the status code.
                JSONObject jsonObj = new JSONObject(resultStr);

                boolean err = jsonObj.has("error") && !jsonObj.isNull("error");
                //有错误信息时返回格式化后的JSON
                if (err) {
                    resultStr = jsonObj.toString();
                }
                // A non-null "error" field turns even a 200 or 201 response into a failure.
                result = result && !err;
                resultObj.body = resultStr;
            }catch (JSONException e)
            {
                e.printStackTrace();
                result = result && !false;
            }
        }catch(IOException e)
        {
            e.printStackTrace();
        } finally {
            // Set in finally so that after an IOException the result still reports whatever
            // success value was reached before it.
            resultObj.success = result;
            try {

                if (dos != null) {
                    dos.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            if(con != null)
            {
                con.disconnect();
            }

        }
        return resultObj;
    }
    public void setListener(HttpPutTask.ResultListener l)
    {
        this.listener = l;
    }
    @Override
    protected void onPostExecute(HttpPutTask.PutResult result)
    {
        // Runs on the main thread after doInBackground returns, so the listener may update the UI.
        Logger.log("HttpPut", "result = " + result.success +  ",  resultStr =  " + result.body);
        if(this.listener != null)
        {
            this.listener.onResult(result.success, result.requestId, result.body);
        }
        super.onPostExecute(result);
    }
}
