/*
 * Runs GET requests on a background thread for one or more RequestParams sets, sending one request
 * per Param with a non-empty key through HttpGetHelper.httpGet. Each set yields one StatusResult;
 * results for all but the last set are published as progress, and the last one reaches the
 * GetCallback given to setListener through onPostExecute.
 */
package app.http;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.net.Logger;

public class HttpGetTask extends AsyncTask<RequestParams, StatusResult, StatusResult> {
    private HttpGetTask.GetCallback listener = null;

    private void deliver(boolean success, String message){
        if (null != listener) listener.onResult(success, message);
    }

    protected void onPreExecute () {
        super.onPreExecute();
    }

    @Override
    protected StatusResult doInBackground(RequestParams ... inData) {
        for (int i = 0; i < inData.length; ++i) {
            // A set with no usable Param keeps success true with an empty message.
            StatusResult result = new StatusResult(true, "");
            boolean sent = false;

            for (int key = 0; null != inData[i] && null != inData[i].params && key < inData[i].params.size(); ++key) {
                RequestParams.Param param = inData[i].params.get(key);

                if (null != param && !param.key.equals("") ) {
                    Logger.log("HttpGet", param.key);

                    // Each sent Param overwrites the result, so only the last one in the set is
                    // reported; an empty reply counts as failure.
                    result.message = HttpGetHelper.httpGet(param.key, param.value, true);
                    result.success = !result.message.equals("");

                    if (!result.message.equals("")) {
                        try {
                            // A reply that is not a JSON object fails the request but keeps its
                            // raw text as the message.
                            JSONObject json = new JSONObject(result.message);
                            if (json.has("error") && !json.isNull("error")) {
                                result.success = false;
                                result.message = json.toString();
                            }
                        } catch (JSONException e) {
                            result.success = false;
                            e.printStackTrace();
                        }
                    }
                    sent = true;
                }
            }

            // Cleared only for a set with no usable Param.
            if (!sent) result.message = "";

            // Report progress only if another request follows
            if (i + 1 < inData.length && null != inData[i + 1]) {
                publishProgress(result);
                try {
                    // Pauses 50 ms before the next set; an interrupt is printed and processing
                    // continues.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached for the last set or one followed by null: with sets [A, null, C], A's
                // result is returned and C is never sent.
                return result;
            }
        }

        // Reached only when no RequestParams are passed.
        return new StatusResult(false, "");
    }

    public void setListener(HttpGetTask.GetCallback callback){
        listener = callback;
    }

    @Override
    protected void onPostExecute(StatusResult result) {
        Logger.log("HttpGet", "result = " + result.success + ",  resultStr =  " + result.message);

        if (null != listener) deliver(result.success, result.message);
        super.onPostExecute(result);
    }

    public interface GetCallback {
        void onResult(boolean success, String message);
    }
}
