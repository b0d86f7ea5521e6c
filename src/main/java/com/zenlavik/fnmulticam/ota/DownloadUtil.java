/*
 * Hands a URL to the system DownloadManager, which fetches it in the background with the request's
 * default settings; the returned download id is discarded.
 */
package com.zenlavik.fnmulticam.ota;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class DownloadUtil {

    public static void enqueueDownload(Context context, String downloadUrl) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

        downloadManager.enqueue(request);
    }
}
