/*
 * Runs one transfer over a socket, HTTP or custom downloader transport and turns their callbacks
 * into TransferStatus reports for a TaskListener. An init method picks the type and settings. run
 * resets the state flags, and startTransfer then builds and opens the transport on a new thread
 * before resumeTransfer consults the TaskController. Completion, stop and stop-at-offset events
 * also go through the controller on their own threads, under stateLock, so it can let a step go on
 * or answer with a status. Per run, finish sends at most one ending report; reports made with
 * finished false, such as progress, can repeat.
 */
package transfer.queue;

import android.content.Context;

import app.device.net.DownloadTask;
import app.device.net.DownloadTask2;
import app.device.net.SocketClient;
import app.transfer.TransferStatus;

import java.net.URL;
import java.util.ArrayList;

public class TransferTask implements DownloadTask.ProgressListener, DownloadTask2.ProgressListener, app.device.net.TransferTask.Listener, Runnable
{
    private TaskListener listener;
    private Context context;

    public static enum TaskType
    {
        SOCKET_DOWNLOAD, SOCKET_UPLOAD, HTTP_DOWNLOAD, HTTP_UPLOAD, CUSTOM_DOWNLOAD
    }

    public static interface TaskListener
    {
    	public void onStateChanged(final TransferTask task, final transfer.queue.DownloadTask item, final long downloaded, final long size, final TransferStatus status);
    }

    /**
     * Lower values run first in TransferQueue.runNext.
     */
    public int priority;
    public TaskType taskType;
    /**
     * Held across each controller call and its awaitDone, so the hooks for this task run one at a
     * time; prepared is also set under it.
     */
    private final Object stateLock = new Object();
    /**
     * Never null: the constructor puts in a default TaskController when none is given.
     */
    private TaskController controller;
    /**
     * Set by stop and read later by the transport stop calls in handleStop and resumeTransfer.
     */
    private boolean keepPartial = false;
    /**
     * True once resumeTransfer has reached its controller call; while it is false, stop reports at
     * once without asking the controller.
     */
    private boolean prepared = false;
    /**
     * Starts true so stop does nothing before run. run clears it, and stop sets it to block a
     * second stop and to make a pending resumeTransfer stop the transport.
     */
    private boolean paused = true;
    /**
     * Starts true so finish ignores reports before run. finish sets it when it sends an ending
     * report, and later reports are dropped.
     */
    private boolean finished = true;
    /**
     * The queued item; equals, the queue's filters and every controller hook use it.
     */
    public transfer.queue.DownloadTask transferItem;

    private app.device.net.TransferTask socketTask;
    private DownloadTask2 httpTask;
    private DownloadTask customTask;
    private SocketClient socketHelper;
    private String host;
    private int port;
    private boolean resumable;
    private int timeout;
    /**
     * Set from the queue's connectionNumber and passed to configureDownload.
     */
    private int segmentIndex;
    private URL url;
    /**
     * Read only by the HTTP upload branch of startTransfer, as is bodyListener.
     */
    private ArrayList<DownloadTask2.FormPart> formParts;
    private DownloadTask2.BodyListener bodyListener;

    public TransferTask(Context context, int priority, TaskListener listener, TaskController controller)
    {
    	this.context = context;
        this.priority = priority;
        this.listener = listener;
        this.controller = controller;
        // The default controller's hooks each call result.pause().
        if (this.controller == null)
        {
            this.controller = new TaskController();
        }
    }

    /**
     * Handles DOWNLOADED and UPLOADED from a transport. On a new thread it asks
     * controller.prepare, then reports the type's success status with the transport's counts. When
     * result is not paused, it reports the controller's status with downloaded 0 and size -1
     * instead.
     */
    private void checkCompletion(final long downloaded, final long size)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A task already ended by a stop or an error reports nothing more.
                if (finished)
                {
                    return;
                }
                TransferResult result = new TransferResult();
                synchronized (stateLock)
                {
                    controller.prepare(transferItem, result);
                    result.awaitDone();

                }
                if (result.isPaused())
                {
                    // Download types, custom included, report DOWNLOADED; both upload types report
                    // UPLOADED.
                    switch (taskType)
                    {
                    case SOCKET_DOWNLOAD:
                    case HTTP_DOWNLOAD:
                        finish(true, downloaded, size, TransferStatus.DOWNLOADED);
                        break;
                    case SOCKET_UPLOAD:
                        finish(true, downloaded, size, TransferStatus.UPLOADED);
                        break;
                    case HTTP_UPLOAD:
                        finish(true, downloaded, size, TransferStatus.UPLOADED);
                        break;
                    case CUSTOM_DOWNLOAD:
                        finish(true, downloaded, size, TransferStatus.DOWNLOADED);
                        break;
                    }
                }
                else
                {
                    finish(true, 0, -1, result.getStatus());
                }
            }
        }).start();
    }

    /**
     * Synchronized on the task so two worker threads cannot both pass the check. Passing finished
     * false sends a report without ending the task, which progress updates and controller refusals
     * use. The listener runs while this monitor is held.
     */
    private synchronized void finish(boolean finished, long downloaded, long size, TransferStatus status)
    {
        if (!this.finished)
        {
            this.finished = finished;
            if (listener != null)
            {
                listener.onStateChanged(this, transferItem, downloaded, size, status);
            }
        }
    }

    /**
     * Called only after startTransfer has set up the transport. prepared is set inside the lock,
     * so a stop() arriving after this point goes through the controller instead of reporting at
     * once. A stop that came while the transport was being set up has been reported already, so
     * the transport is only stopped here.
     */
    private void resumeTransfer()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Socket transports stop here with offset 0, where handleStop passes the item's
                // remoteOffset.
                if (paused || finished)
                {
                    switch (taskType)
                    {
                    case SOCKET_DOWNLOAD:
                    case SOCKET_UPLOAD:
                        socketTask.stop(keepPartial, 0);
                        break;
                    case HTTP_DOWNLOAD:
                    case HTTP_UPLOAD:
                        httpTask.stop(keepPartial);
                        break;
                    case CUSTOM_DOWNLOAD:
                        customTask.cancel(keepPartial);
                        break;
                    }
                    return;
                }
                TransferResult result = new TransferResult();
                boolean createNewFile = false;
                synchronized (stateLock)
                {
                    // Set before controller.resume runs, so a stop arriving now waits on stateLock
                    // and then goes through controller.stop.
                    prepared = true;
                    // The default controller returns true; the value reaches only the custom
                    // downloader's resume.
                    createNewFile = controller.resume(transferItem, result);
                    result.awaitDone();

                }
                if (result.isPaused())
                {
                    switch (taskType)
                    {
                    case SOCKET_DOWNLOAD:
                        // For socket transfers, raising the limit is what lets data flow: up to
                        // the item's total size for a download, or the full file length for an upload.
                        socketTask.setLimit(transferItem.totalSize);
                        break;
                    case SOCKET_UPLOAD:
                        socketTask.setLimit(transferItem.localFile.length());
                        break;
                    case HTTP_DOWNLOAD:
                    case HTTP_UPLOAD:
                        // HTTP transports only start here; startTransfer only configured and
                        // prepared them.
                        httpTask.start();
                        break;
                    case CUSTOM_DOWNLOAD:
                        customTask.resume(transferItem.totalSize, createNewFile);
                        break;
                    }
                }
                else
                {
                    // A controller that declines to resume ends the task with its own status.
                    finish(true, 0, -1, result.getStatus());
                }
            }
        }).start();
    }

    /**
     * Handles a stop at a known position. An UPLOAD_STOP callback passes the transport's counts,
     * and stop passes 0 and the item's remoteOffset for download types. controller.pauseAt
     * receives the downloaded value as its offset.
     */
    private void handleStop(final long downloaded, final long size)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (finished)
                {
                    return;
                }
                TransferResult result = new TransferResult();
                synchronized (stateLock)
                {
                    controller.pauseAt(transferItem, downloaded, result);
                    result.awaitDone();
                }
                if (result.isPaused())
                {
                    switch (taskType)
                    {
                    // Download transports are told to stop; upload types end here with UPLOAD_STOP
                    // and the counts passed in.
                    case SOCKET_DOWNLOAD:
                        socketTask.stop(keepPartial, transferItem.remoteOffset);
                        break;
                    case SOCKET_UPLOAD:
                        finish(true, downloaded, size, TransferStatus.UPLOAD_STOP);
                        break;
                    case HTTP_DOWNLOAD:
                        httpTask.stop(keepPartial);
                        break;
                    case HTTP_UPLOAD:
                        finish(true, downloaded, size, TransferStatus.UPLOAD_STOP);
                        break;
                    case CUSTOM_DOWNLOAD:
                        customTask.cancel(keepPartial);
                        break;
                    }
                }
                else
                {
                    // The controller refused, so the task counts as running again and a later stop
                    // is accepted. The status goes out without ending the task; TransferQueue puts
                    // a task that reports a cannot-stop status back at the head of its list.
                    paused = false;
                    finish(false, 0, -1, result.getStatus());
                }
            }
        }).start();
    }

    /**
     * On a new thread, returns early if a stop or an end already came. Otherwise it builds the
     * transport for taskType, points it at transferItem.localFile or url, and opens or prepares
     * it. When that returns false the thread ends there and resumeTransfer is never called.
     */
    private void startTransfer()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (paused || finished)
                {
                    return;
                }

                switch (taskType)
                {
                case SOCKET_DOWNLOAD:
                    // Each transport gets this object as its listener, which routes its callbacks
                    // to the matching onStateChanged or onProgress overload.
                    socketTask = new app.device.net.TransferTask(context, socketHelper, TransferTask.this);
                    socketTask.setDownload(host, port, null, transferItem.localFile, resumable, timeout);
                    if (!socketTask.open())
                    {
                        return;
                    }
                    break;
                case SOCKET_UPLOAD:
                    socketTask = new app.device.net.TransferTask(context, socketHelper, TransferTask.this);
                    socketTask.setUpload(host, port, null, transferItem.localFile, timeout);
                    if (!socketTask.open())
                    {
                        return;
                    }
                    break;
                case HTTP_DOWNLOAD:

                    httpTask = new DownloadTask2(context, TransferTask.this);
                    httpTask.configureDownload(segmentIndex, url, null, transferItem.localFile, resumable, timeout);
                    if (!httpTask.prepare())
                    {
                        return;
                    }
                    break;
                case HTTP_UPLOAD:

                    httpTask = new DownloadTask2(context, TransferTask.this);
                    httpTask.configureUpload(url, null, formParts, timeout, bodyListener);
                    if (!httpTask.prepare())
                    {
                        return;
                    }
                    break;
                case CUSTOM_DOWNLOAD:

                    customTask = new DownloadTask(context, TransferTask.this);
                    customTask.prepare(null, transferItem.localFile);
                    if (!customTask.prepareDirectory())
                    {
                        return;
                    }
                    break;
                }
                resumeTransfer();
            }
        }).start();
    }

    /**
     * Init methods set the type and settings and return this for chaining; one must be called
     * before run, which throws while taskType is null.
     */
    public TransferTask initCustom(transfer.queue.DownloadTask transferItem)
    {
        this.taskType = TaskType.CUSTOM_DOWNLOAD;
        this.transferItem = transferItem;
        return this;
    }

    /**
     * socketHelper is the queue's shared SocketClient.
     */
    public TransferTask initSocketDownload(transfer.queue.DownloadTask transferItem, SocketClient socketHelper, String host, int port, boolean resumable, int timeOut)
    {
        this.taskType = TaskType.SOCKET_DOWNLOAD;
        this.transferItem = transferItem;
        this.socketHelper = socketHelper;
        this.host = host;
        this.port = port;
        this.resumable = resumable;
        this.timeout = timeOut;
        return this;
    }

    public TransferTask initSocketUpload(transfer.queue.DownloadTask transferItem, SocketClient socketHelper, String host, int port, int timeOut)
    {
        this.taskType = TaskType.SOCKET_UPLOAD;
        this.transferItem = transferItem;
        this.socketHelper = socketHelper;
        this.host = host;
        this.port = port;
        this.timeout = timeOut;
        return this;
    }

    /**
     * connectionNumber is stored as segmentIndex.
     */
    public TransferTask initHttpDownload(transfer.queue.DownloadTask transferItem, URL url, int connectionNumber, boolean resumable, int timeOut)
    {
        this.taskType = TaskType.HTTP_DOWNLOAD;
        this.transferItem = transferItem;
        this.url = url;
        this.segmentIndex = connectionNumber;
        this.resumable = resumable;
        this.timeout = timeOut;

        return this;
    }

    /**
     * Only custom downloads accept commands; other types ignore them.
     */
    public void sendCommand(final DownloadTask.DownloadState command)
    {
        if (taskType == TaskType.CUSTOM_DOWNLOAD)
        {
            customTask.setState(command);
        }
    }

    public void sendCommandWithArg(final DownloadTask.DownloadState command, final long arg)
    {
        if (taskType == TaskType.CUSTOM_DOWNLOAD)
        {
            customTask.setStateWithSize(command, arg);
        }
    }

    /**
     * Maps custom downloader states to TransferStatus. DOWNLOADING and UPLOADING report progress
     * without ending the task, and timeouts and read/write errors collapse to the FAIL statuses.
     * The other errors and DOWNLOAD_STOP end the task at once. DOWNLOADED and UPLOADED go through
     * checkCompletion and UPLOAD_STOP through handleStop, so the controller decides those; states
     * not listed are ignored.
     */
    @Override
    public void onProgress(final DownloadTask downloadTask, final Object mediaInfo, final long downloaded, final long size, final DownloadTask.DownloadState state)
    {
        // This local shadows the field; finish stores it only if the report goes out.
        boolean finished = true;
        TransferStatus status = null;
        switch (state)
        {
        case DOWNLOADING:
            finished = false;
            status = TransferStatus.DOWNLOADING;
            break;
        case DOWNLOAD_FILE_CREATE_FAIL:
            status = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
            break;
        case DOWNLOAD_TIMEOUT:
        case DOWNLOAD_READ_WRITE_ERROR:
            status = TransferStatus.DOWNLOAD_FAIL;
            break;
        case DOWNLOAD_SOURCE_NOT_FOUND:
            status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
            break;
        case DOWNLOAD_STOP:
            status = TransferStatus.DOWNLOAD_STOP;
            break;
        case DOWNLOADED:
        case UPLOADED:
            checkCompletion(downloaded, size);
            return;
        case UPLOADING:
            finished = false;
            status = TransferStatus.UPLOADING;
            break;
        case UPLOAD_READ_WRITE_ERROR:
        case UPLOAD_TIMEOUT:
            status = TransferStatus.UPLOAD_FAIL;
            break;
        case UPLOAD_SOURCE_NOT_FOUND:
            status = TransferStatus.UPLOAD_SOURCE_NOT_FOUND;
            break;
        case UPLOAD_STOP:
            handleStop(downloaded, size);
            return;
        default:
            return;
        }
        finish(finished, downloaded, size, status);
    }

    /**
     * Same mapping for the HTTP transport's states.
     */
    @Override
    public void onProgress(final DownloadTask2 downloadTask, final Object mediaInfo, final long downloaded, final long size, final DownloadTask2.State state)
    {
        boolean finished = true;
        TransferStatus status = null;
        switch (state)
        {
        case DOWNLOADING:
            finished = false;
            status = TransferStatus.DOWNLOADING;
            break;
        case DOWNLOAD_FILE_CREATE_FAIL:
            status = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
            break;
        case DOWNLOAD_TIMEOUT:
        case DOWNLOAD_READ_WRITE_ERROR:
            status = TransferStatus.DOWNLOAD_FAIL;
            break;
        case DOWNLOAD_SOURCE_NOT_FOUND:
            status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
            break;
        case DOWNLOAD_STOP:
            status = TransferStatus.DOWNLOAD_STOP;
            break;
        case DOWNLOADED:
        case UPLOADED:
            checkCompletion(downloaded, size);
            return;
        case UPLOADING:
            finished = false;
            status = TransferStatus.UPLOADING;
            break;
        case UPLOAD_READ_WRITE_ERROR:
        case UPLOAD_TIMEOUT:
            status = TransferStatus.UPLOAD_FAIL;
            break;
        case UPLOAD_SOURCE_NOT_FOUND:
            status = TransferStatus.UPLOAD_SOURCE_NOT_FOUND;
            break;
        case UPLOAD_STOP:
            handleStop(downloaded, size);
            return;
        default:
            return;
        }
        finish(finished, downloaded, size, status);
    }

    /**
     * Same mapping for the socket transport's states.
     */
    @Override
    public void onStateChanged(final app.device.net.TransferTask task, final Object mediaInfo, final long downloaded, final long size, final app.device.net.TransferTask.State state)
    {
        boolean finished = true;
        TransferStatus status = null;
        switch (state)
        {
        case DOWNLOADING:
            finished = false;
            status = TransferStatus.DOWNLOADING;
            break;
        case DOWNLOAD_FILE_CREATE_FAIL:
            status = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
            break;
        case DOWNLOAD_TIMEOUT:
        case DOWNLOAD_READ_WRITE_ERROR:
            status = TransferStatus.DOWNLOAD_FAIL;
            break;
        case DOWNLOAD_SOURCE_NOT_FOUND:
            status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
            break;
        case DOWNLOAD_STOP:
            status = TransferStatus.DOWNLOAD_STOP;
            break;
        case DOWNLOADED:
        case UPLOADED:
            checkCompletion(downloaded, size);
            return;
        case UPLOADING:
            finished = false;
            status = TransferStatus.UPLOADING;
            break;
        case UPLOAD_READ_WRITE_ERROR:
        case UPLOAD_TIMEOUT:
            status = TransferStatus.UPLOAD_FAIL;
            break;
        case UPLOAD_SOURCE_NOT_FOUND:
            status = TransferStatus.UPLOAD_SOURCE_NOT_FOUND;
            break;
        case UPLOAD_STOP:
            handleStop(downloaded, size);
            return;
        default:
            return;
        }
        finish(finished, downloaded, size, status);
    }

    /**
     * Ignored before run and after an earlier stop, because paused is then true. A started task
     * asks controller.stop on a new thread. Download types then go through handleStop, which also
     * asks controller.pauseAt, while upload types stop their transport directly.
     */
    public void stop(final boolean keepPartial)
    {
        if (!paused)
        {
            // Set before the thread starts, so a resumeTransfer that has not yet passed its check
            // stops the transport itself.
            paused = true;
            this.keepPartial = keepPartial;
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    TransferResult result = new TransferResult();
                    synchronized (stateLock)
                    {
                        // nothing has been started yet, so report the stop right away
                        if (!prepared)
                        {
                            switch (taskType)
                            {
                            case SOCKET_DOWNLOAD:
                                finish(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                                break;
                            case SOCKET_UPLOAD:
                                finish(true, 0, -1, TransferStatus.UPLOAD_STOP);
                                break;
                            case HTTP_DOWNLOAD:
                                finish(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                                break;
                            case HTTP_UPLOAD:
                                finish(true, 0, -1, TransferStatus.UPLOAD_STOP);
                                break;
                            case CUSTOM_DOWNLOAD:
                                finish(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                                break;
                            }
                            return;
                        }

                        // Reached only once prepared is true; stateLock is still held, so
                        // resumeTransfer's controller call cannot interleave.
                        controller.stop(transferItem, result);
                        result.awaitDone();
                    }
                    if (result.isPaused())
                    {

                        switch (taskType)
                        {
                        case SOCKET_DOWNLOAD:
                            handleStop(0, transferItem.remoteOffset);
                            break;
                        case SOCKET_UPLOAD:
                            // Socket uploads pass -1 as the stop offset, where handleStop and
                            // resumeTransfer pass remoteOffset and 0.
                            socketTask.stop(keepPartial, -1);
                            break;
                        case HTTP_DOWNLOAD:
                            handleStop(0, transferItem.remoteOffset);
                            break;
                        case HTTP_UPLOAD:
                            httpTask.stop(keepPartial);
                            break;
                        case CUSTOM_DOWNLOAD:
                            handleStop(0, transferItem.remoteOffset);
                            break;
                        }
                    }
                    else
                    {
                        // The controller refused the stop: paused is cleared so stop can be tried
                        // again, and the status is reported without ending the task.
                        paused = false;
                        finish(false, 0, -1, result.getStatus());
                    }
                }
            }).start();
        }
    }

    /**
     * Two tasks are equal when their type and item match; priority, controller and transport
     * settings are ignored. TransferQueue relies on this to spot a repeated request.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof TransferTask)
        {
            TransferTask otask = (TransferTask) obj;
            if (otask.taskType == taskType)
            {
                if (otask.transferItem.equals(transferItem))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by TransferQueue.runNext under the queue's lock. It resets all three flags, so a task
     * can run again after it ended, and returns right after starting the setup thread.
     */
    @Override
    public void run()
    {
        if (taskType == null)
        {
            throw new RuntimeException("please call init first");
        }

        prepared = false;

        paused = false;

        finished = false;

        startTransfer();
    }
    

    @Override
    public String toString() {
    	String str = "";
    	str += "taskType: " + taskType;
    	str += ", priority: " + priority;
    	str += ", transferItem: " + transferItem;
    	return str;
    }

    /**
     * The default hooks call result.pause() and nothing else, and resume returns true, which the
     * custom downloader's resume receives. A subclass that calls result.setStatus instead makes
     * the task report that status through finish whenever result is then not paused.
     */
    public static class TaskController
    {
        public void prepare(transfer.queue.DownloadTask item, TransferResult result)
        {
            result.pause();
        }

        public void stop(transfer.queue.DownloadTask item, TransferResult result)
        {
            result.pause();
        }

        public void pauseAt(transfer.queue.DownloadTask item, long offset, TransferResult result)
        {
            result.pause();
        }

        public boolean resume(transfer.queue.DownloadTask item, TransferResult result)
        {
            result.pause();
            return true;
        }
    }

}
