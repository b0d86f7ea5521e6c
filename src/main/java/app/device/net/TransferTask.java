/*
 * Moves one file over a SocketClient, either writing incoming socket data to a file (mode 0) or
 * sending a file's bytes to the socket (mode 1), and reports progress and outcome to a Listener on
 * the main thread. Calls must come in this order: setDownload or setUpload records the target,
 * open connects if needed and opens the file stream, and setLimit sets the expected size and
 * starts the work. Downloads are driven by socket callbacks into dataListener, while uploads run
 * on their own thread. In both modes a monitor thread posts progress every 100 ms until a final
 * state is reached. stop and the socket's close callback end the transfer through the shared
 * stopped flag, serialized with incoming data by lock.
 */
package app.device.net;

import android.content.Context;

import app.wifi.NetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TransferTask implements SocketClient.CloseListener {
    /**
     * Values handed to the listener: the DOWNLOADING and UPLOADING values are progress reports,
     * and the others end a transfer and make the monitor thread exit.
     */
    public enum State {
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

    /**
     * Called on the main thread through notifyState, with byte counts taken at the moment the
     * state was posted.
     */
    public interface Listener {
        void onStateChanged(TransferTask task, Object tag, long bytesDone, long totalBytes, TransferTask.State state);
    }

    /**
     * Serializes dataListener.onData with stop and onClosed, which can run on other threads, so
     * completion is checked and the stream closed only once.
     */
    private final Object lock = new Object();

    private Listener listener;
    private State state = State.IDLE;

    /**
     * Set only by setUpload or setDownload; while it is null, setLimit does nothing.
     */
    private TransferTask self;
    private SocketClient socket;

    private String host;
    private int port;
    private int mode; // 0: download, 1: upload
    private Object tag;
    private File file;
    private boolean append;
    private int timeout;
    /**
     * For an appending download this starts at the existing file length, so the limit covers bytes
     * already on disk.
     */
    private long bytesDone = 0;         // bytes completed
    /**
     * -1 means no limit: a download then ends only through stop or a socket close.
     */
    private long totalBytes = -1;       // total bytes to transfer
    /**
     * Unlike bytesDone, this also counts bytes dropped because the limit was reached or the task
     * was stopped.
     */
    private long bytesReceived = 0;     // bytes received from server
    private long stopAt = -1;           // received byte count at which a stopped download is closed
    private boolean stopped = false;
    private boolean deleteOnStop = false;

    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    private Thread monitorThread;

    /**
     * Only posts the values; callers change the task's state themselves, usually by assigning
     * state inside the argument list.
     */
    private void notifyState(final long bytesDone, final long totalBytes, final State newState) {
        if (listener == null) return;

        NetworkManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(TransferTask.this, tag, bytesDone, totalBytes, newState);
            }
        });
    }

    /**
     * Sends the file in 4 KB chunks on a new thread, checking stopped before each read; totalBytes
     * is only reported, never used to cap the bytes sent.
     */
    private void startUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                startMonitor();

                try {
                    byte[] buf = new byte[1024 * 4];
                    int len;
                    while (!stopped) {
                        len = inputStream.read(buf, 0, buf.length);
                        if (len == -1) {
                            break;
                        } else {
                            // The first chunk leaves IDLE, which is what makes the monitor start
                            // reporting; an empty file ends the loop at once and goes straight to
                            // UPLOADED.
                            state = State.UPLOADING;
                            if (socket.write(buf, 0, len)) {
                                bytesDone += len;
                            } else {
                                // A failed socket write ends the upload without reporting
                                // UPLOAD_STOP, even if a stop was requested.
                                inputStream.close();
                                notifyState(bytesDone, totalBytes, state = State.UPLOAD_READ_WRITE_ERROR);
                                return;
                            }
                        }
                    }

                    inputStream.close();

                    if (stopped) {
                        notifyState(bytesDone, totalBytes, state = State.UPLOAD_STOP);
                    } else {
                        notifyState(bytesDone, totalBytes, state = State.UPLOADED);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    notifyState(bytesDone, totalBytes, state = State.UPLOAD_READ_WRITE_ERROR);
                }
            }
        }).start();
    }

    /**
     * The null check keeps at most one monitor running; a monitor that exits clears the field so a
     * later call can start a new one.
     */
    private void startMonitor() {
        if (monitorThread != null) return;

        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Waits through IDLE, so a monitor started before the first data arrives
                        // does not exit immediately.
                        if (state == State.IDLE) {
                            // do nothing
                        } else if (stopped || (state != State.DOWNLOADING && state != State.UPLOADING)) {
                            monitorThread = null;
                            break;
                        } else if (mode == 0) {
                            notifyState(bytesDone, totalBytes, State.DOWNLOADING);
                        } else if (mode == 1) {
                            notifyState(bytesDone, totalBytes, State.UPLOADING);
                        }

                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        });

        monitorThread.start();
    }

    /**
     * Besides real socket data, setLimit, stop and onClosed call this with null and length 0 just
     * to re-run the completion check; no write happens then, because stopped is set or the limit
     * is already met.
     */
    private SocketClient.DataListener dataListener = new SocketClient.DataListener() {
        @Override
        public void onData(byte[] data, int off, int len) {
            synchronized (lock) {
                if (outputStream == null) {
                    return;
                }
                state = State.DOWNLOADING;
                bytesReceived += len;
                if (!stopped && (totalBytes == -1 || bytesDone < totalBytes)) {
                    try {
                        // Writes only what fits under the limit: with totalBytes 1000, bytesDone
                        // 900 and len 256, n is 100, bytesDone becomes 1000, and the check below
                        // reports DOWNLOADED.
                        int n = totalBytes == -1 ? len : (int) Math.min(len, totalBytes - bytesDone);
                        outputStream.write(data, off, n);
                        bytesDone += n;
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                            // ignore
                        }
                        outputStream = null;
                        notifyState(bytesDone, totalBytes, state = State.DOWNLOAD_READ_WRITE_ERROR);
                        return;
                    }
                }
                // && binds tighter than ||, so the stream closes either when a stopped download
                // has received stopAt bytes, or when the limit is reached whether stopped or not.
                if (stopped && stopAt != -1 && bytesReceived >= stopAt
                        || totalBytes != -1 && bytesDone >= totalBytes) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputStream = null;
                    if (stopped) {
                        // Resetting bytesDone makes the reported count match the deleted file.
                        if (deleteOnStop) {
                            file.delete();
                            bytesDone = 0;
                        }
                        notifyState(bytesDone, totalBytes, state = State.DOWNLOAD_STOP);
                    } else {
                        notifyState(bytesDone, totalBytes, state = State.DOWNLOADED);
                    }
                }
            }
        }
    };

    public TransferTask(Context context, SocketClient socket, Listener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    /**
     * Only records settings; nothing is connected or opened until open, and the task is returned
     * for chaining.
     */
    public TransferTask setUpload(String ip, int port, Object tag, File file, int timeout) {
        self = this;
        mode = 1;
        host = ip;
        this.port = port;
        this.tag = tag;
        this.file = file;
        this.timeout = timeout;

        return this;
    }

    /**
     * append decides whether open keeps an existing file and resumes counting from its length.
     */
    public TransferTask setDownload(String ip, int port, Object tag, File file, boolean append, int timeout) {
        self = this;
        mode = 0;
        host = ip;
        this.port = port;
        this.tag = tag;
        this.file = file;
        this.append = append;
        this.timeout = timeout;

        return this;
    }

    /**
     * Starts the transfer after a successful open; any negative size becomes -1 for no limit.
     */
    public void setLimit(long totalBytes) {
        if (self == null) return;

        this.totalBytes = totalBytes < 0 ? -1 : totalBytes;

        if (mode == 0) {
            if (stopped) {
                // A stop that came before this call is reported with zero counts, and nothing is
                // started.
                notifyState(0, -1, State.DOWNLOAD_STOP);
            } else if (this.totalBytes != -1 && bytesDone >= this.totalBytes) {
                // Covers a resumed file that already meets the limit: the completion check closes
                // the stream and reports DOWNLOADED without waiting for data.
                dataListener.onData(null, 0, 0);
            } else {
                startMonitor();
            }
        } else if (mode == 1) {
            if (stopped) {
                notifyState(0, -1, State.UPLOAD_STOP);
            } else {
                startUpload();
            }
        }
    }

    /**
     * For downloads, stopAt -1 keeps the file open but writes nothing more until the socket
     * closes; a count closes the file once bytesReceived reaches it. An upload just ends at its
     * next loop check.
     */
    public void stop(boolean deleteOnStop, long stopAt) {
        this.deleteOnStop = deleteOnStop;

        synchronized (lock) {
            stopped = true;
            if (mode == 0) {
                this.stopAt = stopAt;
                dataListener.onData(null, 0, 0);
            }
        }
    }

    /**
     * A socket whose getPort already equals the target port is reused without connecting; every
     * failure is reported to the listener and returns false.
     */
    public boolean open() {
        int localPort;

        if (mode == 0) {
            localPort = socket.getPort();
            if (localPort != port
                    && !socket.connect(host, port, timeout)) {
                notifyState(0, -1, state = State.DOWNLOAD_READ_WRITE_ERROR);
                return false;
            }
            socket.setCloseListener(this);
            socket.setDataListener(dataListener);

            File parent = file.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                notifyState(0, -1, state = State.DOWNLOAD_FILE_CREATE_FAIL);
                return false;
            }

            // Without append an existing file is replaced; with append and a 1000-byte file,
            // bytesDone starts at 1000.
            if (!append && file.exists()) {
                file.delete();
            }

            try {
                outputStream = new FileOutputStream(file, append);
                bytesDone = file.length();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyState(0, -1, state = State.DOWNLOAD_READ_WRITE_ERROR);
                return false;
            }

        } else if (mode == 1) {
            localPort = socket.getPort();
            if (localPort != port
                    && !socket.connect(host, port, timeout)) {
                notifyState(0, -1, state = State.UPLOAD_READ_WRITE_ERROR);
                return false;
            }
            socket.setCloseListener(this);
            if (!file.exists()) {
                notifyState(0, -1, state = State.UPLOAD_SOURCE_NOT_FOUND);
                return false;
            }

            try {
                inputStream = new FileInputStream(file);
                // Uploads always start from the first byte of the file.
                bytesDone = 0;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyState(0, -1, state = State.UPLOAD_READ_WRITE_ERROR);
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onClosed() {
        synchronized (lock) {
            stopped = true;
            if (mode == 0) {
                stopAt = bytesReceived;
                dataListener.onData(null, 0, 0);
            }
        }
    }
}
