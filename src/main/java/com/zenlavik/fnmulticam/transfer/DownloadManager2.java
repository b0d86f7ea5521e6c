/*
 * Runs transfer tasks one at a time from a shared queue. enqueueDownload wraps each request in a
 * TransferTask and calls startNext, which runs the queued task with the lowest priority number
 * when no task is active. Each task reports back through onTaskUpdate. A finished or failed state
 * clears the active task and starts the next one, and every update is posted on to the single
 * TaskListener. All queue and current-task changes happen while holding one lock object.
 */
package com.zenlavik.fnmulticam.transfer;

import com.github.mjdev.libaums.fs.UsbFile;
import android.content.Context;

import app.transfer.TransferStatus;
import com.zenlavik.fnmulticam.AppContext;

import java.io.File;
import java.util.ArrayList;

public class DownloadManager2 implements TransferTask.TaskListener{
    /**
     * Guards taskQueue and currentTask. Java monitors are reentrant, so enqueueDownload can call
     * startNext while it already holds this lock.
     */
    private final Object lock;
    private Context context;
    /**
     * The running task stays in this list until a terminal update in onTaskUpdate removes it.
     */
    private ArrayList<TransferTask> taskQueue;
    private TransferTask currentTask;
    private TaskListener listener;

    public interface TaskListener {
        void onTaskUpdate(DownloadManager2 dp, TransferInfo info, long sizeNow, long sizeAll, TransferStatus state);
    }

    public DownloadManager2(Context ctx, TaskListener listener) {
        this.lock = new Object();
        this.context = ctx;
        this.listener = listener;
        this.taskQueue = new ArrayList<TransferTask>();
    }

    /**
     * Does nothing while a task is active. Otherwise it scans the whole queue and runs the chosen
     * task on the calling thread while still holding the lock.
     */
    private void startNext() {
        synchronized (lock) {
            if (currentTask == null) {
                for (TransferTask t : taskQueue) {
                    // Strict less-than keeps the earliest task among equal priorities: for
                    // priorities [5, 2, 2], the first 2 is chosen.
                    if (currentTask == null || t.priority < currentTask.priority) {
                        currentTask = t;
                    }
                }
                if (currentTask != null) {
                    currentTask.run();
                }
            }
        }
    }

    /**
     * Passes a final state to the running task, but only when it is a CUSTOM_DOWNLOAD task;
     * FileCopyTask reports its copy result this way.
     */
    public void stopCurrent(DownloadTask.DownloadState state) {
        synchronized (lock) {
            if (currentTask != null && currentTask.taskType == TransferTask.TaskType.CUSTOM_DOWNLOAD) {
                currentTask.forwardEvent(state);
            }
        }
    }

    public void enqueueDownload(TransferInfo.MediaType mediaType,
                                 Object userInfo,
                                 File localFile,
                                 UsbFile remotePath,
                                 boolean highPriority,
                                 int priority,
                                 TransferTask.TransferOperator operator) {
        synchronized (lock) {
            TransferInfo info = new TransferInfo(mediaType, userInfo, localFile, remotePath);
            TransferTask task = new TransferTask(context, priority, this, operator);
            task.withTransferItem(info);
            // Duplicate detection relies on TransferTask's equals through indexOf.
            int idx = taskQueue.indexOf(task);
            // A high-priority request is moved to the head of the queue. Selection goes by
            // priority number, so queue position only decides ties. A normal request is dropped if
            // an equal task is already queued.
            if (highPriority) {
                if (idx != -1)
                    taskQueue.remove(idx);
                taskQueue.add(0, task);
            } else {
                if (idx == -1) taskQueue.add(task);
            }
            startNext();
        }
    }

    public void stopTasks(TransferTask.TaskType taskType,
                          TransferInfo.MediaType mediaType,
                          UsbFile remotePath,
                          boolean removeLocalFile,
                          boolean startStopSequence) {
        synchronized (lock) {
            ArrayList<TransferTask> toStop = new ArrayList<TransferTask>();
            int i = 0;
            // The index advances only when a task is kept, because removing one shifts the next
            // task into the same slot.
            while (i < taskQueue.size()) {
                TransferTask task = taskQueue.get(i);
                // A null filter argument matches every task; for example, (null, null, entry)
                // selects only tasks whose remote path equals entry.
                if ((taskType != null && taskType != task.taskType)
                        || (mediaType != null && mediaType != task.transferItem.mediaType)
                        || (remotePath != null && !task.transferItem.remotePath.equals(remotePath))) {
                    i++;
                    continue;
                }
                toStop.add(task);
                taskQueue.remove(task);
            }
            // Matching tasks leave the queue either way, but they are told to stop only when
            // startStopSequence is true.
            if (startStopSequence) {
                for (TransferTask task : toStop) {
                    task.stop(removeLocalFile);
                }
            }
        }
    }


    @Override
    public void onTaskUpdate(TransferTask task, final TransferInfo info, final long sizeNow, final long sizeAll, final TransferStatus state) {
        // A task that cannot be stopped is put back at the head of the queue.
        if (state == TransferStatus.DOWNLOAD_CANNOT_STOP
                || state == TransferStatus.UPLOAD_CANNOT_STOP) {
            synchronized (lock) {
                taskQueue.add(0, task);
            }
        } else if (state != TransferStatus.DOWNLOADING && state != TransferStatus.UPLOADING) {
            synchronized (lock) {
                if (currentTask != null && currentTask.equals(task)) {
                    currentTask = null;
                    taskQueue.remove(task);
                    startNext();
                }
            }
        }

        // Listener delivery is posted through AppContext rather than made on the reporting thread.
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTaskUpdate(DownloadManager2.this, info, sizeNow, sizeAll, state);
                }
            }
        });
    }
}
