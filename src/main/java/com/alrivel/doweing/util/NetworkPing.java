/*
 * Checks internet reachability by running the system ping binary against a fixed host off the main
 * thread. pingAsync wraps pingHost in an AsyncTask and hands the boolean to a callback; pingHost
 * decides from the ping output whether any reply came back.
 */
package com.alrivel.doweing.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class NetworkPing {
    private static final String tag = "f";

    public interface PingCallback {
        void onResult(boolean hasInternet);
    }

    /**
     * Each call runs the task on a new cached thread pool. onPostExecute, which AsyncTask runs on
     * the main thread, delivers the result, and a null callback discards it.
     */
    public static void pingAsync(final Context context, final PingCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return pingHost(context);
            }

            @Override
            protected void onPostExecute(Boolean hasInternet) {
                if (callback != null) {
                    callback.onResult(hasInternet);
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static boolean pingHost(Context context) {
        try {
            // Error output is merged into standard output, so messages from a failed ping end up
            // in the same text that is searched for replies.
            Process process = new ProcessBuilder().command("/system/bin/ping", "-c 4", "api.service.example")
                    .redirectErrorStream(true)
                    .start();
            try {
                String strPing = "";
                InputStream inputStream = process.getInputStream();
                OutputStream outputStream = process.getOutputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(
                        inputStream,
                        StandardCharsets.UTF_8);

                int perByte;
                // Reading to end of stream blocks until ping exits; each byte is appended as one
                // char.
                while ((perByte = inputStream.read()) != -1) {
                    strPing += (char) perByte;
                }

                outputStream.close();
                inputStream.close();
                inputStreamReader.close();

                Logger.debug(tag, "strPing ==== " + strPing);
                // Ping reply lines include a ttl field, so finding "ttl" anywhere means at least
                // one reply arrived; no reply, or any exception, gives false.
                if(strPing.contains("ttl")) {
                    Logger.debug(tag, "There is a ttl in strPing");
                    return true;
                } else {
                    Logger.debug(tag, "Ping is no response");
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Runs on every exit from the inner block, including after an exception, so the
                // ping process is always ended.
                process.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }
}
