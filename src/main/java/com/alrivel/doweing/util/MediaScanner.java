/*
 * A single fire-and-forget call: the scan runs asynchronously, and nothing reports when it
 * finishes.
 */
package com.alrivel.doweing.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about a file the app wrote, so it shows up in the phone's galleries.
 */
public class MediaScanner {

    public static void scanFile(Context context, String path) {
        // Null MIME types let the scanner infer the type from the file itself. The application
        // context means the scan holds no Activity.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
