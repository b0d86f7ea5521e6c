/*
 * Tracks one download into a local file and reports its progress to a ProgressListener, posting
 * each report through AppContext.post. setSource must come first: it marks the task as attached
 * and sets the direction to download, and setSizeAll does nothing before that. setSizeAll then
 * either reports completion at once or starts a monitor thread. The monitor polls the local file's
 * length and reports DOWNLOADING until the state changes or stop is called. setState and stop push
 * a new state and report it with the file's current size.
 */
package com.zenlavik.fnmulticam.transfer;

import android.content.Context;

import com.zenlavik.fnmulticam.AppContext;

import java.io.File;

public class DownloadTask {
    public enum DownloadState {
        IDLE,
        DOWNLOADING,
        DOWNLOADED,
        DOWNLOAD_STOP,
        DOWNLOAD_FILE_CREATE_FAIL,
        DOWNLOAD_READ_WRITE_ERROR,
        DOWNLOAD_SOURCE_NOT_FOUND,
        DOWNLOAD_TIMEOUT,
        UPLOADING,
        UPLOADED,
        UPLOAD_STOP,
        UPLOAD_READ_WRITE_ERROR,
        UPLOAD_SOURCE_NOT_FOUND,
        UPLOAD_TIMEOUT
    }

    public interface ProgressListener {
        void onProgress(DownloadTask task, Object userInfo, long sizeNow, long sizeAll, DownloadState state);
    }

    private final Object lock = new Object();
    /**
     * Set only by setSource, and only to this object; while it is null, setSizeAll returns without
     * effect.
     */
    private DownloadTask attached;
    private Object userInfo;
    private DownloadState state = DownloadState.IDLE;
    private ProgressListener listener;
    private File localFile;
    /**
     * 0 means download and is the only value setSource assigns; the branches for 1 only send
     * upload stop reports.
     */
    private int direction;
    /**
     * Total size in bytes. -1 means unknown and is also the total sent with stop and failure
     * reports.
     */
    private long sizeAll = -1;
    private Thread workerThread;
    private boolean stopped = false;


    public DownloadTask(Context ctx, ProgressListener listener) {
        this.listener = listener;
    }


    /**
     * The values are captured at call time, so a later change to state or size does not alter a
     * report that is already posted.
     */
    private void notifyProgress(final long sizeNow, final long sizeAll, final DownloadState state) {
        if (listener == null) return;
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(DownloadTask.this, userInfo, sizeNow, sizeAll, state);
            }
        });
    }

    // Polls the local file size every 100 ms while a transfer is running.
    private void startMonitor() {
        // At most one monitor thread is kept. The thread clears this field itself when it exits,
        // which allows a new one to start.
        if (workerThread == null) {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Waits while no transfer has begun instead of exiting.
                            if (state == DownloadState.IDLE) {
                                Thread.sleep(100);
                                continue;
                            }
                            // Exits on a stop request or on any state other than DOWNLOADING or
                            // UPLOADING, such as DOWNLOADED set by setSizeAll or setState.
                            if (stopped || (state != DownloadState.DOWNLOADING && state != DownloadState.UPLOADING)) {
                                workerThread = null;
                                break;
                            }
                            // Progress is polled only for downloads; in any other direction the
                            // loop only sleeps.
                            if (direction == 0) {
                                long sizeNow = localFile.length();
                                notifyProgress(sizeNow, sizeAll, DownloadState.DOWNLOADING);
                            }
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            });
            workerThread.start();
        }
    }

    public DownloadTask setSource(Object userInfo, File localFile) {
        this.attached = this;
        this.direction = 0;
        this.userInfo = userInfo;
        this.localFile = localFile;
        return this;
    }

    public void setSizeAll(long sizeAll) {
        if (attached == null) return;
        this.sizeAll = sizeAll;

        if (direction == 0) {
            if (!stopped) {
                long sizeNow = localFile.length();
                // With a known size, a file that is already that large counts as done: sizeAll
                // 1000 and a local length of 1000 give DOWNLOADED with no polling.
                if (sizeAll != -1 && sizeNow >= sizeAll) {
                    state = DownloadState.DOWNLOADED;
                    notifyProgress(sizeNow, sizeAll, state);
                } else {
                    state = DownloadState.DOWNLOADING;
                    startMonitor();
                }
                // Has no effect while a monitor thread is still set. A monitor started after
                // DOWNLOADED sees a non-transfer state and exits on its first check.
                startMonitor();
            } else {
                // A stop that arrived before the size was known is reported as DOWNLOAD_STOP with
                // size 0 and total -1.
                notifyProgress(0, -1, DownloadState.DOWNLOAD_STOP);
            }
        } else if (direction == 1) {
            // upload
            if (stopped) {
                notifyProgress(0, -1, DownloadState.UPLOAD_STOP);
            }
        }
    }

    public void setState(DownloadState state) {
        if (direction == 0) {
            long sizeNow = localFile.length();
            this.state = state;
            notifyProgress(sizeNow, sizeAll, this.state);
        }
    }

    /**
     * The stopped flag also ends the monitor loop on its next poll. The file is deleted outside
     * the lock, after the stop report is queued.
     */
    public void stop(boolean deleteFile) {
        synchronized (lock) {
            stopped = true;
            if (direction == 0) {
                long sizeNow = localFile.length();
                state = DownloadState.DOWNLOAD_STOP;
                notifyProgress(sizeNow, sizeAll, state);
            }
        }
        if (deleteFile) {
            localFile.delete();
        }
    }


    /**
     * Returns true only for a download whose parent directory exists or was created. A failed
     * mkdirs sets and reports DOWNLOAD_FILE_CREATE_FAIL, and any other direction returns false.
     */
    public boolean ensureParentDir() {
        if (direction == 0) {
            File dir = localFile.getParentFile();
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    state = DownloadState.DOWNLOAD_FILE_CREATE_FAIL;
                    notifyProgress(0, -1, DownloadState.DOWNLOAD_FILE_CREATE_FAIL);
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
