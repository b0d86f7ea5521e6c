/*
 * Tracks one file transfer and reports progress to a ProgressListener on the main thread through
 * NetworkManager.runOnMainThread. A caller runs prepare with a tag and target file, may run
 * prepareDirectory, then calls resume with the expected size. Resume either reports DOWNLOADED at
 * once, when the file is already large enough, or marks the task DOWNLOADING and can start a
 * monitor thread that polls the file length every 100 ms. The caller moves the state with setState
 * or setStateWithSize and ends the transfer with cancel. Progress always comes from the file's
 * length on disk; only the mode-0 path uses it, while mode 1 reports just stop events.
 */
package app.device.net;

import android.content.Context;

import app.wifi.NetworkManager;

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
        UPLOAD_TIMEOUT,
    };

    /**
     * Held only by cancel.
     */
    final private Object lock = new Object();
    private int mode;
    private DownloadState state = DownloadState.IDLE;
    private ProgressListener listener;
    /**
     * -1 means unknown, which makes resume skip its completion check.
     */
    private long totalSize = -1;
    private Object tag;
    /**
     * Set by cancel and never cleared, so a cancelled task stays stopped and resume only reports
     * the stop.
     */
    private boolean stopped = false;
    private File file;
    private Thread worker;
    /**
     * Set by prepare; resume does nothing until prepare has run.
     */
    private DownloadTask self;

    public DownloadTask(Context context, ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * The sizes and state are copied into final values because the runnable runs later on the main
     * thread, while tag is read when it runs. Nothing is posted without a listener.
     */
    private void notifyProgress(final long currentSize, final long totalSize,
            final DownloadState state) {

        if (listener == null)
            return;

        NetworkManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(DownloadTask.this, tag, currentSize, totalSize, state);
            }
        });
    }

    /**
     * Starts at most one worker. The worker waits silently while IDLE, reports the file length
     * each 100 ms while downloading, and exits when stopped or in any other state. It clears
     * worker on exit so a later resume can start a new one.
     */
    private void startMonitor() {
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (state == DownloadState.IDLE) {
                            } else if (!stopped && (state == DownloadState.DOWNLOADING ||
                                    state == DownloadState.UPLOADING)) {
                                if (mode == 0) {
                                    long size = file.length();
                                    notifyProgress(size, totalSize, DownloadState.DOWNLOADING);
                                } else if (mode == 1) {
                                }
                            } else {
                                worker = null;
                                break;
                            }

                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            });
            worker.start();
        }
    }

    public DownloadTask prepare(Object tag, File file) {
        self = this;
        this.mode = 0;
        this.tag = tag;
        this.file = file;
        return this;
    }

    /**
     * Example: totalSize 1000 with a 1000-byte file reports DOWNLOADED and starts no monitor,
     * while totalSize -1 always leads to DOWNLOADING.
     */
    public void resume(long totalSize, boolean startMonitor) {
        if (self == null)
            return;

        this.totalSize = totalSize;
        if (mode == 0) {
            if (!stopped) {
                long size = file.length();
                if (this.totalSize != -1 && size >= this.totalSize) {
                    state = DownloadState.DOWNLOADED;
                    notifyProgress(size, this.totalSize, DownloadState.DOWNLOADED);
                    return;
                }
                state = DownloadState.DOWNLOADING;
                if (startMonitor)
                    startMonitor();
            } else {
                notifyProgress(0, -1, DownloadState.DOWNLOAD_STOP);
            }
        } else if (mode == 1) {
            if (stopped)
                notifyProgress(0, -1, DownloadState.UPLOAD_STOP);
        }
    }

    /**
     * Reports the new state with the file's current length; this needs prepare to have set the
     * file and is ignored outside mode 0.
     */
    public void setState(DownloadState state) {
        if (mode != 0)
            return;

        long size = file.length();
        this.state = state;
        notifyProgress(size, totalSize, state);
    }

    public void setStateWithSize(DownloadState state, long totalSize) {
        if (mode != 0)
            return;

        long size = file.length();
        this.totalSize = totalSize;
        this.state = state;
        notifyProgress(size, totalSize, state);
    }

    /**
     * The stop is reported before the optional delete, so the size sent is the length the file had
     * before deletion.
     */
    public void cancel(boolean delete) {
        synchronized (lock) {
            stopped = true;
            if (mode == 0) {
                long size = file.length();
                state = DownloadState.DOWNLOAD_STOP;
                notifyProgress(size, totalSize, DownloadState.DOWNLOAD_STOP);
            }
        }
        if (delete)
            file.delete();
    }

    /**
     * Creates any missing parent directories; a failure sets and reports
     * DOWNLOAD_FILE_CREATE_FAIL. Returns false in any mode other than 0.
     */
    public boolean prepareDirectory() {
        if (mode == 0) {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    state = DownloadState.DOWNLOAD_FILE_CREATE_FAIL;
                    notifyProgress(0, -1, DownloadState.DOWNLOAD_FILE_CREATE_FAIL);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public interface ProgressListener {
        void onProgress(DownloadTask task, Object tag, long currentSize, long totalSize,
                DownloadState state);
    }
}
