/*
 * Copies a file from the USB file system to a local file on its own thread, 4096 bytes per read.
 * The callback's completed flag acts as a cancel signal: the loop writes while it is false and
 * stops once it turns true. The result goes to the download manager through stopCurrent, and the
 * callback's latch is completed whatever the outcome.
 */
package com.zenlavik.fnmulticam.transfer;

import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

 class FileCopyTask implements Runnable {
    final TransferCallback callback;
    final TransferInfo info;

    FileCopyTask(TransferCallback callback, TransferInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    public void run() {
        // Create fixed size buffer
        byte[] buffer = new byte[4096];
        InputStream is = null;
        OutputStream os = null;
        try {
            is = UsbFileStreamFactory.createBufferedInputStream(info.remotePath, callback.handler.fileSystem);
            os = new BufferedOutputStream(new FileOutputStream(info.localFile));
            while (true) {
                int sizeRead = is.read(buffer);
                if (sizeRead == -1) {
                    break;
                } else if (callback.completed) {
                    break;
                } else {
                    os.write(buffer, 0, sizeRead);
                }
            }
            os.close();
            is.close();
            // If the loop reached end of stream with completed still false, DOWNLOADED is
            // reported; if it broke because completed turned true, DOWNLOAD_STOP is reported.
            callback.handler.downloadManager.stopCurrent(callback.completed
                    ? DownloadTask.DownloadState.DOWNLOAD_STOP
                    : DownloadTask.DownloadState.DOWNLOADED);
        } catch (IOException e) {
            e.printStackTrace();
            callback.handler.downloadManager.stopCurrent(DownloadTask.DownloadState.DOWNLOAD_READ_WRITE_ERROR);
        }
        // Reached after both success and IOException, so a wait on this latch is released in
        // either case.
        callback.latch.complete();
    }
}
