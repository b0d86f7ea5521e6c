/*
 * Keeps a list of TransferTask objects, runs one at a time chosen by priority, and passes each
 * task's status reports on to a QueueListener. Each enqueue method builds a
 * transfer.queue.DownloadTask item, wraps it in a TransferTask set up for one transport, places it
 * in the list and calls runNext. runNext starts a task only when none is current. The running task
 * stays in the list as currentTask until onStateChanged gets a status other than DOWNLOADING or
 * UPLOADING; that clears it, removes it and starts the next task. Every change to tasks and
 * currentTask happens under lock, and all socket tasks share the one SocketClient made here.
 */
package transfer.queue;

import android.content.Context;

import app.device.net.DownloadTask;
import app.device.net.SocketClient;
import app.transfer.TransferStatus;
import app.wifi.NetworkManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class TransferQueue implements TransferTask.TaskListener
{
    /**
     * Holds the waiting tasks and also the running one; currentTask is not taken out of this list
     * when it starts, only when onStateChanged sees it end.
     */
    private ArrayList<TransferTask> tasks;
    /**
     * The task started by runNext, or null when idle; runNext starts nothing while this is set.
     */
    private TransferTask currentTask;
    /**
     * One client handed to every socket download and upload task; runNext closes it once no task
     * is left and its port is non-zero.
     */
    private SocketClient socketClient;
    private Context context;
    private QueueListener listener;
    /**
     * Guards tasks and currentTask. Java monitors are reentrant, so the enqueue methods can hold
     * it while calling runNext, which locks it again.
     */
    private final Object lock = new Object();

    public static interface QueueListener
    {
        /**
         * Called for every status a task reports, progress updates included, not only for final
         * ones.
         */
        void onTaskFinished(TransferQueue queue, transfer.queue.DownloadTask task, long downloaded, long size, TransferStatus status);
    }

    public TransferQueue(Context context, QueueListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.tasks = new ArrayList<>();
        this.socketClient = new SocketClient();
    }

    /**
     * Starts the best task if none is running. Ties on priority go to the earliest entry because
     * the comparison is strict: with priorities [3, 1, 1] the entry at index 1 wins, so an entry
     * moved to index 0 wins among equal values.
     */
    private void runNext()
    {
        synchronized (lock)
        {
            if (currentTask == null)
            {
                // the first queued task with the lowest priority value runs next
                Iterator<TransferTask> it = tasks.iterator();
                while (it.hasNext())
                {
                    TransferTask otask = it.next();
                    if (currentTask == null || otask.priority < currentTask.priority)
                    {
                        currentTask = otask;
                    }
                }
                if (currentTask != null)
                {
                    // run only resets the task's flags and starts a setup thread, so this returns
                    // quickly while lock is held.
                    currentTask.run();
                }
                else if (socketClient != null)
                {
                    // No task is left, so the shared socket client is closed, but only when
                    // getPort reports a non-zero port.
                    int port = socketClient.getPort();
                    if (port != 0)
                    {
                        socketClient.close();
                    }
                }
            }
        }
    }

    /**
     * Reads the size without taking lock, and the count includes the running task.
     */
    public int getTaskCount()
    {
        return tasks.size();
    }

    /**
     * Adds a custom download. Duplicates are found with TransferTask.equals, which compares only
     * task type and item. On the normal path a second request for a listed item is dropped,
     * together with its priority and controller.
     */
    public void enqueueCustom(transfer.queue.DownloadTask.MediaType mediaType, Object mediaInfo, File savePath, String token, boolean isHighPriority, int priority, final TransferTask.TaskController controller)
    {
        synchronized (lock)
        {
            transfer.queue.DownloadTask downloadItem = new transfer.queue.DownloadTask(mediaType, mediaInfo, savePath, token);
            TransferTask newTask = new TransferTask(context, priority, this, controller).initCustom(downloadItem);
            int index = tasks.indexOf(newTask);
            // Normal path: append unless an equal task is already listed. A high-priority request
            // for the task that is running also takes this path, so the running entry is never
            // removed or replaced.
            if (!isHighPriority || (currentTask != null && currentTask.equals(newTask)))
            {
                if (index == -1)
                {
                    tasks.add(newTask);
                }

            }
            else
            {
                // High-priority path: an equal waiting entry is replaced by the new task at index
                // 0. It then beats other entries with the same priority value, but a smaller value
                // elsewhere still runs first.
                if (index != -1)
                {
                    tasks.remove(index);
                }
                tasks.add(0, newTask);
            }

            // Starts the new task only if nothing is running; otherwise it waits for the current
            // one to end.
            runNext();
        }

    }

    /**
     * Same placement rules as enqueueCustom; the task gets the shared socketClient along with
     * host, port, resume flag and timeout.
     */
    public void enqueueSocketDownload(transfer.queue.DownloadTask.MediaType mediaType, Object mediaInfo, File savePath, String token, boolean isHighPriority, int priority, String host, int port, boolean resumable, int timeOut, final TransferTask.TaskController controller)
    {
        synchronized (lock)
        {
            transfer.queue.DownloadTask downloadItem = new transfer.queue.DownloadTask(mediaType, mediaInfo, savePath, token);
            TransferTask newTask = new TransferTask(context, priority, this, controller).initSocketDownload(downloadItem, socketClient, host, port, resumable, timeOut);
            int index = tasks.indexOf(newTask);
            if (!isHighPriority || (currentTask != null && currentTask.equals(newTask)))
            {
                if (index == -1)
                {
                    tasks.add(newTask);
                }

            }
            else
            {
                if (index != -1)
                {
                    tasks.remove(index);
                }
                tasks.add(0, newTask);
            }

            runNext();
        }

    }

    /**
     * Same placement rules; the file to upload goes into the item in the place where downloads put
     * their save path.
     */
    public void enqueueSocketUpload(transfer.queue.DownloadTask.MediaType mediaType, Object mediaInfo, File fileToUpload, String token, boolean isHighPriority, int priority, String host, int port, int timeOut, final TransferTask.TaskController controller)
    {
        synchronized (lock)
        {
            transfer.queue.DownloadTask downloadItem = new transfer.queue.DownloadTask(mediaType, mediaInfo, fileToUpload, token);
            TransferTask newTask = new TransferTask(context, priority, this, controller).initSocketUpload(downloadItem, socketClient, host, port, timeOut);
            int index = tasks.indexOf(newTask);
            if (!isHighPriority || (currentTask != null && currentTask.equals(newTask)))
            {
                if (index == -1)
                {
                    tasks.add(newTask);
                }

            }
            else
            {
                if (index != -1)
                {
                    tasks.remove(index);
                }
                tasks.add(0, newTask);
            }

            runNext();
        }

    }

    /**
     * Same placement rules; createNewFile is passed in initHttpDownload's resumable slot, and
     * connectionNumber becomes the task's segment index.
     */
    public void enqueueHttpDownload(transfer.queue.DownloadTask.MediaType mediaType, Object mediaInfo, File savePath, String token, boolean isHighPriority, int priority, URL urlToDownload, int connectionNumber, boolean createNewFile, int timeOut, final TransferTask.TaskController controller)
    {
        synchronized (lock)
        {
            transfer.queue.DownloadTask downloadItem = new transfer.queue.DownloadTask(mediaType, mediaInfo, savePath, token);
            TransferTask newTask = new TransferTask(context, priority, this, controller).initHttpDownload(downloadItem, urlToDownload, connectionNumber, createNewFile, timeOut);
            int index = tasks.indexOf(newTask);
            if (!isHighPriority || (currentTask != null && currentTask.equals(newTask)))
            {
                if (index == -1)
                {
                    tasks.add(newTask);
                }

            }
            else
            {
                if (index != -1)
                {
                    tasks.remove(index);
                }
                tasks.add(0, newTask);
            }

            runNext();
        }

    }

    /**
     * A null filter matches anything, so cancelTasks(null, null, null, ...) takes every entry, the
     * running one included. The token is compared with the item's remotePath. Matches leave the
     * list at once, but they are stopped with keepPartial only when cancelNow is set.
     */
    public void cancelTasks(TransferTask.TaskType taskType, transfer.queue.DownloadTask.MediaType mediaType, String token, boolean keepPartial, boolean cancelNow)
    {
        synchronized (lock)
        {
            ArrayList<TransferTask> tasksToStop = new ArrayList<>();
            // i advances only when nothing was removed, because a removal shifts the next entry
            // into slot i.
            for (int i = 0; i < tasks.size(); )
            {
                TransferTask task = tasks.get(i);
                if ((taskType == null || (taskType != null && taskType == task.taskType)) && (mediaType == null || (mediaType != null && mediaType == task.transferItem.mediaType)) && (token == null || (token != null && task.transferItem.remotePath.equals(token))))
                {
                    tasksToStop.add(task);
                    // A removed running task stays as currentTask, so runNext starts nothing until
                    // that task reports an end status; with cancelNow false it is not stopped and
                    // keeps running.
                    tasks.remove(task);
                }
                else
                {
                    i++;
                }
            }
            if (cancelNow)
            {
                for (TransferTask task : tasksToStop)
                {
                    task.stop(keepPartial);
                }
            }
        }
    }

    /**
     * Receives every report from a running TransferTask, which may come on that task's worker
     * thread, and updates the queue before forwarding it.
     */
    @Override
    public void onStateChanged(TransferTask task, final transfer.queue.DownloadTask item, final long downloaded, final long size, final TransferStatus status)
    {
        // Puts the task back at index 0, ahead of entries with the same priority value; no
        // duplicate check is made and currentTask is left as it is.
        if (status == TransferStatus.DOWNLOAD_CANNOT_STOP || status == TransferStatus.UPLOAD_CANNOT_STOP)
        {
            synchronized (lock)
            {
                tasks.add(0, task);
            }
        }
        else if (status != TransferStatus.DOWNLOADING && status != TransferStatus.UPLOADING)
        {
            synchronized (lock)
            {
                // Only the running task ends the current run; an end report from any other task
                // changes nothing here but is still forwarded.
                if (currentTask != null && currentTask.equals(task))
                {
                    currentTask = null;
                    tasks.remove(task);
                    // Runs while lock is still held, so the next task is chosen before any enqueue
                    // can interleave.
                    runNext();
                }
            }
        }
        // The listener is reached through NetworkManager.runOnMainThread with the values captured
        // as finals, after the queue state has been updated.
        NetworkManager.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onTaskFinished(TransferQueue.this, item, downloaded, size, status);
                }
            }
        });
    }

    /**
     * Only a running custom download gets the command; with no current task, or with another type,
     * the command is dropped.
     */
    public void sendCommand(final DownloadTask.DownloadState command)
    {
        synchronized (lock)
        {
            if (currentTask != null && currentTask.taskType == TransferTask.TaskType.CUSTOM_DOWNLOAD)
            {
                currentTask.sendCommand(command);
            }
        }
    }

    /**
     * Same rule as sendCommand, with arg passed on to setStateWithSize.
     */
    public void sendCommandWithArg(final DownloadTask.DownloadState command, final long arg)
    {
        synchronized (lock)
        {
            if (currentTask != null && currentTask.taskType == TransferTask.TaskType.CUSTOM_DOWNLOAD)
            {
                currentTask.sendCommandWithArg(command, arg);
            }
        }
    }

    /**
     * Uses the same null-as-wildcard filter as cancelTasks, checking the running task first and
     * then the list.
     */
    public boolean hasTask(TransferTask.TaskType taskType, transfer.queue.DownloadTask.MediaType mediaType, String token)
    {
        synchronized (lock)
        {
            if (currentTask != null && (taskType == null || (taskType != null && taskType == currentTask.taskType)) && (mediaType == null || (mediaType != null && mediaType == currentTask.transferItem.mediaType)) && (token == null || (token != null && currentTask.transferItem.remotePath.equals(token))))
            {
                return true;
            }
            Iterator<TransferTask> it = tasks.iterator();
            while (it.hasNext())
            {
                TransferTask task = it.next();
                if ((taskType == null || (taskType != null && taskType == task.taskType)) && (mediaType == null || (mediaType != null && mediaType == task.transferItem.mediaType)) && (token == null || (token != null && task.transferItem.remotePath.equals(token))))
                {
                    return true;
                }
            }
        }
        return false;
    }

}
