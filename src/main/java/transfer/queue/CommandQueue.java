/*
 * Runs command tasks and returns the HttpResponse2 each one produces. Each submit variant
 * configures a fresh CommandTask for one mode and passes it to the synchronized executeTask, so
 * tasks on one queue execute one at a time. Other threads reach the running task through
 * currentTask: deliverResult hands it a reply with a matching tag, while cancelAll and
 * cancelCurrent act on it.
 */
package transfer.queue;

import app.device.net.SocketClient;

import java.util.HashMap;

public class CommandQueue {
    private volatile CommandTask currentTask;
    /**
     * Holds replies that arrived while no running task carried their tag, keyed by tag, until
     * executeTask consumes them.
     */
    private final HashMap<Object, HttpResponse2> pendingResults = new HashMap<>();

    // Number of submits in progress
    private int nestingDepth = 0;

    // Indicates whether cancelAll() was called
    private boolean cancelled = false;

    private synchronized HttpResponse2 executeTask(CommandTask task) {
        HttpResponse2 response;
        // Set by cancelAll; a submit already blocked on this method's lock when cancelAll ran gets
        // -26 without its task executing.
        if (this.cancelled) {
            response = new HttpResponse2(-26);
        } else {
            if (task.tag != null) {
                synchronized (this.pendingResults) {
                    // A reply delivered earlier for this tag is returned without executing the
                    // task, and removing it means it is used once.
                    response = this.pendingResults.remove(task.tag);
                }
                if (response == null) {
                    // Only tagged tasks are published here, so deliverResult, cancelAll and
                    // cancelCurrent can reach only those.
                    this.currentTask = task;
                    task.execute();
                    response = task.request;
                    this.currentTask = null;
                }
            } else {
                task.execute();
                response = task.request;
            }
        }
        return response;
    }

    public HttpResponse2 submit(HttpResponse2 request, int timeout) {
        // Clearing the flag lets a new submit run after an earlier cancelAll.
        this.cancelled = false;
        this.nestingDepth++;
        HttpResponse2 response = executeTask(new CommandTask().setupGet(request, timeout));
        this.nestingDepth--;
        return response;
    }

    public HttpResponse2 submitWithTag(HttpResponse2 request, int timeout, Object tag) {
        this.cancelled = false;
        this.nestingDepth++;
        HttpResponse2 response = executeTask(new CommandTask().setupWithTag(request, timeout, tag));
        this.nestingDepth--;
        return response;
    }

    public HttpResponse2 submitWithConnection(SocketClient connection, HttpResponse2 request, int timeout, Object tag) {
        this.cancelled = false;
        this.nestingDepth++;
        HttpResponse2 response = executeTask(new CommandTask().setupSocket(connection, request, timeout, tag));
        this.nestingDepth--;
        return response;
    }

    public void cancelCurrent() {
        CommandTask task = this.currentTask;
        if (task != null) {
            task.resetWaiter();
        }
    }

    public void cancelAll() {
        this.cancelled = true;
        CommandTask task = this.currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    public void deliverResult(Object tag, HttpResponse2 response) {
        CommandTask task = this.currentTask;
        if (task != null && task.tag != null && task.tag.equals(tag)) {
            task.deliverResponse(response);
            return;
        }
        synchronized (this.pendingResults) {
            this.pendingResults.put(tag, response);
        }
    }
}
