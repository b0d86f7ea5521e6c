/*
 * Performs one request in the mode chosen by the setup method called before execute. Mode 0 sends
 * an HTTP GET to the URL given by the request's text. Mode 2 starts a helper thread that marks the
 * request as a network error, then waits for a delivered reply. Mode 1 writes the request bytes to
 * a socket and waits for a reply only when a tag is set. The outcome replaces the public request
 * field, which the caller reads after execute, and negative codes mark failures. Through
 * CommandQueue, other threads call deliverResponse, cancel and resetWaiter while execute blocks on
 * responseWaiter.
 */
package transfer.queue;

import app.device.net.HttpRequest;
import app.device.net.Logger;
import app.device.net.SocketClient;
import app.device.net.WaitLatch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class CommandTask {
    private HttpRequest httpClient;
    private SocketClient connection;

    /**
     * 0 is HTTP GET, 1 is socket write, 2 is delivered reply only; the setup methods set it, and
     * execute and cancel read it.
     */
    private int mode;
    /**
     * resetWaiter replaces this latch, and the wait loops reread the field on each pass, so they
     * always wait on the newest one.
     */
    private WaitLatch responseWaiter = new WaitLatch();
    private int timeout;

    /**
     * Holds the outgoing request until execute, cancel or deliverResponse overwrites it with the
     * result.
     */
    public HttpResponse2 request;
    /**
     * Null after setupGet; CommandQueue compares delivered reply tags against it.
     */
    public Object tag;

    public CommandTask setupGet(HttpResponse2 request, int timeout) {
        this.mode = 0;
        this.request = request;
        this.timeout = timeout;
        this.tag = null;
        return this;
    }

    public CommandTask setupWithTag(HttpResponse2 request, int timeout, Object tag) {
        this.mode = 2;
        this.request = request;
        this.timeout = timeout;
        this.tag = tag;
        return this;
    }

    public CommandTask setupSocket(SocketClient connection, HttpResponse2 request, int timeout, Object tag) {
        this.mode = 1;
        this.connection = connection;
        this.request = request;
        this.timeout = timeout;
        this.tag = tag;
        return this;
    }

    public void execute() {
        switch (this.mode) {
            case 0:
                try {
                    String urlStr = this.request.toString();
                    Logger.verbose("FNCommandTask", "send: " + urlStr);
                    this.httpClient = new HttpRequest();
                    String response = this.httpClient.execute(new URL(urlStr), "GET", null, null, this.timeout);
                    // A non-null body becomes a response with error code 0, and a null body falls
                    // through to code -6.
                    if (response != null) {
                        this.request = new HttpResponse2(response);
                        if (this.request.logEnabled) {
                            Logger.verbose("FNCommandTask", "response: " + this.request.toString());
                            break;
                        } else {
                            break;
                        }
                    }
                    this.request = new HttpResponse2(-6);
                    break;
                } catch (IOException | IllegalArgumentException error ) {
                    HttpResponse2 response;

                    error.printStackTrace();
                    // -5: bad URL or argument, -4: timeout, -3: other I/O error
                    if ((error instanceof IllegalArgumentException) ||
                            (error instanceof MalformedURLException)) {
                        response = new HttpResponse2(-5);
                    }
                    else {
                        if (error instanceof SocketTimeoutException) {
                            response = new HttpResponse2(-4);
                        }
                        else {
                            response = new HttpResponse2(-3);
                        }
                    }
                    this.request = response;
                }
                break;
            case 2: {
                Logger.verbose("FNCommandTask", "send: " + this.request.toString());
                final HttpResponse2 req = this.request;
                // The helper changes req, the object captured before waiting, not whatever
                // this.request holds later; with a null tag it also pauses the waiter, which ends
                // the wait below.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        req.setNetworkError();
                        if (CommandTask.this.tag == null) {
                            CommandTask.this.responseWaiter.pause();
                        }
                    }
                }).start();
                // wait again on the replacement waiter after each reset
                WaitLatch waiter;
                // resetWaiter stores RESET_TIMEOUT on the old latch and resumes it, so the loop
                // starts a fresh full-timeout wait on the new latch. The loop ends on a pause, on
                // a timeout, or on a resume without that value, which is what cancel does.
                do {
                    waiter = this.responseWaiter;
                    waiter.awaitTimeout(this.timeout);
                } while (!waiter.isPaused() && waiter.getValue() != null && waiter.getValue().equals("RESET_TIMEOUT"));
                // A pause means a result was stored in request. A timeout gives -4. A plain resume
                // from cancel keeps the -26 that cancel already stored.
                if (waiter.isPaused()) {
                    if (this.request.logEnabled) {
                        Logger.verbose("FNCommandTask", "response: " + this.request.toString());
                    }
                } else if (waiter.isTimedOut()) {
                    this.request = new HttpResponse2(-4);
                }
                break;
            }
            case 1: {
                Logger.verbose("FNCommandTask", "send: " + this.request.toString());
                byte[] data = this.request.getRawBytes();
                // A failed write gives -3 without any wait.
                if (this.connection.write(data, 0, data.length)) {
                    if (this.tag != null) {
                        // wait again on the replacement waiter after each reset
                        WaitLatch waiter;
                        do {
                            waiter = this.responseWaiter;
                            waiter.awaitTimeout(this.timeout);
                        } while (!waiter.isPaused() && waiter.getValue() != null && waiter.getValue().equals("RESET_TIMEOUT"));
                        if (waiter.isPaused()) {
                            if (this.request.logEnabled) {
                                Logger.verbose("FNCommandTask", "response: " + this.request.toString());
                            }
                        } else if (waiter.isTimedOut()) {
                            this.request = new HttpResponse2(-4);
                        }
                    } else {
                        // An untagged socket write waits for no reply and reports code 0 once the
                        // write returns true.
                        this.request = new HttpResponse2(0);
                        if (this.request.logEnabled) {
                            Logger.verbose("FNCommandTask", "response: " + this.request.toString());
                        }
                    }
                } else {
                    this.request = new HttpResponse2(-3);
                }
                break;
            }
        }
        if (this.request == null) {
            throw new RuntimeException("FNCommandTask not define");
        }
    }

    public void cancel() {
        // Stored before the latch is resumed, so a waiting execute ends with -26; mode 0 never
        // waits on the latch, so its HTTP client is disconnected instead.
        this.request = new HttpResponse2(-26);
        if (this.mode == 0 && this.httpClient != null) {
            this.httpClient.disconnect();
        }
        this.responseWaiter.resume();
    }

    public void deliverResponse(HttpResponse2 data) {
        // The result is stored before the pause, so execute finds it once it sees isPaused.
        this.request = data;
        this.responseWaiter.pause();
    }

    public void resetWaiter() {
        WaitLatch oldWaiter = this.responseWaiter;
        // The new latch is installed before the old one is resumed, so the waiting loop picks it
        // up when it rereads the field.
        this.responseWaiter = new TransferResult();
        oldWaiter.setValue("RESET_TIMEOUT");
        oldWaiter.resume();
    }
}
