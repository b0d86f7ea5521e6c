/*
 * Runs one transfer as a chain of background threads; each asks the TransferOperator to act and
 * blocks on a TransferResult until that request completes. For CUSTOM_DOWNLOAD, run starts a
 * DownloadTask on the item's local file and then sends the upload request. The DownloadTask
 * reports back through onProgress, which turns its states into listener updates or into the
 * download, downloadFrom and cancel follow-ups. The flags started, stopping and finished are
 * shared by these threads, and holding lock keeps operator calls one at a time. withTransferItem
 * must be called before run.
 */
package com.zenlavik.fnmulticam.transfer;

import android.content.Context;
import app.transfer.TransferStatus;

public class TransferTask implements Runnable, DownloadTask.ProgressListener {
    public enum TaskType {
        SOCKET_DOWNLOAD,
        SOCKET_UPLOAD,
        HTTP_DOWNLOAD,
        HTTP_UPLOAD,

        CUSTOM_DOWNLOAD
    }

    public interface TaskListener {
        void onTaskUpdate(TransferTask task, TransferInfo transferItem, long offset, long available, TransferStatus status);
    }

    public static class TransferOperator {
        /**
         * The default operator completes every request at once, so each step counts as succeeded.
         */
        public void download(TransferInfo transferItem, TransferResult result) {
            result.complete();
        }

        public void downloadFrom(TransferInfo transferItem, long offset, TransferResult result) {
            result.complete();
        }

        public void upload(TransferInfo transferItem, TransferResult result) {
            result.complete();
        }

        public void cancel(TransferInfo transferItem, TransferResult result) {
            result.complete();
        }
    }

    private Context context;
    public int priority;
    private TaskListener listener;
    private TransferOperator operator;
    public TaskType taskType;

    private DownloadTask downloader;

    public TransferInfo transferItem;

    private final Object lock = new Object();

    // this parameter is for the cancel action called in the download/downloadFrom action running
    private boolean keepFile = false;
    /**
     * Set once the upload request holds the lock; stop uses it to tell whether the operator has
     * anything to cancel.
     */
    private boolean started = false;
    /**
     * stopping and finished start true, so stop and the worker threads do nothing until run clears
     * them.
     */
    private boolean stopping = true;
    private boolean finished = true;

    public TransferTask(Context context, int priority, TaskListener listener, TransferOperator operator) {
        this.context = context;
        this.priority = priority;
        this.listener = listener;
        this.operator = operator == null ? new TransferOperator() : operator;
    }

    private void startDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Bails out if stop or a final status came before this thread got to run.
                if (stopping || finished) {
                    return;
                }

                switch (taskType) {
                    case CUSTOM_DOWNLOAD: {
                        downloader = new DownloadTask(context, TransferTask.this);
                        downloader.setSource(null, transferItem.localFile);
                        // If the parent folder can't be made, the upload request is never sent.
                        if (downloader.ensureParentDir()) {
                            startUpload();
                        }
                    } break;
                }
            }
        }).start();
    }

    private void finishDownload(final long offset, final long available) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }

                TransferResult result = new TransferResult();

                // Holding lock while waiting keeps a cancel or another request from reaching the
                // operator mid-call.
                synchronized(lock) {
                    operator.download(transferItem, result);
                    result.await();
                }

                // isCompleted is false only when the wait ended without complete, such as on
                // interruption; the task then finishes with the result's status.
                if (result.isCompleted()) {
                    switch (taskType) {
                        case CUSTOM_DOWNLOAD:
                            notifyListener(true, offset, available, TransferStatus.DOWNLOADED);
                            break;
                    }
                } else {
                    notifyListener(true, 0, -1, result.getResult());
                }
            }
        }).start();
    }

    /**
     * Only the first update marked finished gets through, because it sets the flag and every later
     * call is dropped. Updates with finished false leave the task open. For example, DOWNLOAD_STOP
     * followed by DOWNLOADING delivers only the stop.
     */
    private void notifyListener(boolean finished, long offset, long available, TransferStatus status) {
        if (!this.finished) {
            this.finished = finished;

            if (listener != null) {
                listener.onTaskUpdate(this, transferItem, offset, available, status);
            }
        }
    }

    private void startUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (stopping || finished) {
                    return;
                }

                TransferResult result = new TransferResult();

                synchronized (lock) {
                    started = true;
                    operator.upload(transferItem, result);
                    result.await();
                }

                if (result.isCompleted()) {
                    switch (taskType) {
                        case CUSTOM_DOWNLOAD:
                            // On success the DownloadTask is given the item's total size.
                            downloader.setSizeAll(transferItem.sizeAll);
                            break;
                    }
                } else {
                    notifyListener(true, 0, -1, result.getResult());
                }
            }
        }).start();
    }

    /**
     * Runs when the upload side stops: it asks the operator to download from offset, then passes
     * keepFile to the DownloadTask's stop.
     */
    private void handleUploadStop(final long offset, final long available) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }

                TransferResult result = new TransferResult();

                synchronized (lock) {
                    operator.downloadFrom(transferItem, offset, result);
                    result.await();
                }

                if (result.isCompleted()) {
                    switch (taskType) {
                        case CUSTOM_DOWNLOAD:
                            downloader.stop(keepFile);
                            break;
                    }
                } else {
                    // A failed request reopens stop and sends a non-final update, so the listener
                    // can still get a later final status.
                    stopping = false;
                    notifyListener(false, 0, -1, result.getResult());
                }
            }
        }).start();
    }

    public TransferTask withTransferItem(TransferInfo transferItem) {
        // This is the only task type the worker threads act on.
        this.taskType = TaskType.CUSTOM_DOWNLOAD;
        this.transferItem = transferItem;

        return this;
    }

    public void forwardEvent(DownloadTask.DownloadState state) {
        if (taskType == TaskType.CUSTOM_DOWNLOAD) {
            downloader.setState(state);
        }
    }

    @Override
    public void onProgress(DownloadTask downloader, Object objTag, long offset, long available, DownloadTask.DownloadState state) {
        // Terminal states set isFinished so notifyListener closes the task; progress states leave
        // it open.
        boolean isFinished = false;
        TransferStatus status = null;

        switch (state) {
            case DOWNLOAD_SOURCE_NOT_FOUND:
                isFinished = true;
                status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                break;
            case DOWNLOAD_FILE_CREATE_FAIL:
                isFinished = true;
                status = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
                break;
            case DOWNLOAD_READ_WRITE_ERROR:
            case DOWNLOAD_TIMEOUT:
                isFinished = true;
                status = TransferStatus.DOWNLOAD_FAIL;
                break;
            case DOWNLOAD_STOP:
                isFinished = true;
                status = TransferStatus.DOWNLOAD_STOP;
                break;
            case UPLOAD_SOURCE_NOT_FOUND:
                isFinished = true;
                status = TransferStatus.UPLOAD_SOURCE_NOT_FOUND;
                break;
            case UPLOAD_READ_WRITE_ERROR:
            case UPLOAD_TIMEOUT:
                isFinished = true;
                status = TransferStatus.UPLOAD_FAIL;
                break;

            // Upload stop and finished transfers need an operator round trip first, so they hand
            // off to a thread and send nothing here.
            case UPLOAD_STOP:
                handleUploadStop(offset, available);
                return;

            case DOWNLOADING:
                // Thumbnail downloads send no progress updates, only their outcome.
                if (transferItem.mediaType == TransferInfo.MediaType.MEDIA_TYPE_THUMB) {
                    return;
                }

                status = TransferStatus.DOWNLOADING;
                break;
            case UPLOADING:
                status = TransferStatus.UPLOADING;
                break;

            case DOWNLOADED:
            case UPLOADED:
                finishDownload(offset, available);
                return;

            // Any other state is ignored.
            default:
                return;
        }

        notifyListener(isFinished, offset, available, status);
    }

    public void stop(boolean bKeepFile) {
        // Ignored before run and while a stop is under way; only a failed request resets stopping.
        if (stopping) {
            return;
        }

        stopping = true;
        keepFile = bKeepFile;
        new Thread(new Runnable() {
            @Override
            public void run() {
                TransferResult result = new TransferResult();
                synchronized (lock) {
                    // Nothing was sent to the operator yet, so nothing is cancelled and the task
                    // ends with DOWNLOAD_STOP.
                    if (!started) {
                        switch (taskType) {
                            case CUSTOM_DOWNLOAD:
                                notifyListener(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                                break;
                        }

                        return;
                    }

                    operator.cancel(transferItem, result);

                    result.await();
                }

                if (result.isCompleted()) {
                    switch (taskType) {
                        case CUSTOM_DOWNLOAD:
                            // After a successful cancel, handleUploadStop runs with offset 0.
                            handleUploadStop(0, transferItem.sizeAll);
                            break;
                    }
                } else {
                    stopping = false;
                    notifyListener(false, 0, -1, result.getResult());
                }
            }
        }).start();
    }

    @Override
    public boolean equals(Object o) {
        // Tasks match on type and transfer item only; priority and flags play no part.
        if (o == null || !(o instanceof TransferTask)) {
            return false;
        }

        TransferTask other = (TransferTask) o;

        return (other.taskType == taskType) && (other.transferItem.equals(transferItem));
    }

    @Override
    public void run() {
        // taskType is set only by withTransferItem, so a task run without it fails here.
        if (taskType == null) {
            throw new RuntimeException("please call init first");
        }

        // Resetting all three flags lets the same task be run again after it finished or stopped.
        started = false;
        stopping = false;
        finished = false;

        startDownload();
    }

    @Override
    public String toString() {
        return "taskType: " + taskType + ", priority: " + priority + ", transferItem: " + transferItem;
    }
}
