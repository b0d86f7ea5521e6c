/*
 * Robolectric tests of TransferQueue, which runs downloads one at a time and reports their states
 * to a QueueListener. setUp builds a queue whose listener records each report as
 * "remotePath:status" in events. awaitEvent polls by idling the main looper, so listener calls
 * posted there get delivered. The tests feed end states with sendCommand and then check three
 * things: the run order by priority, a controller overriding the final status, and that a socket
 * download stopped before its file is made leaves no descriptor open.
 */
package transfer.queue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.net.DownloadTask.DownloadState;
import app.transfer.TransferStatus;
import app.wifi.NetworkManager;

/**
 * The download queue the transports fill: one transfer at a time, lowest priority value next,
 * progress and final states to the queue listener on the main thread, and the controller's veto.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferQueueTest {
    /**
     * Filled only by the listener, which runs when awaitEvent idles the main looper.
     */
    private final List<String> events = new ArrayList<>();
    private TransferQueue queue;
    private File dir;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.init(app);
        dir = app.getCacheDir();
        queue = new TransferQueue(app, new TransferQueue.QueueListener() {
            @Override
            public void onTaskFinished(TransferQueue q, DownloadTask task, long done, long size, TransferStatus status) {
                events.add(task.remotePath + ":" + status);
            }
        });
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Up to 400 rounds of 20 ms, about eight seconds, idling before each check so that posted
        // listener calls run.
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(true, events.contains(event));
    }

    /** Answers as the app's transports do: the camera gives the file's size when the transfer starts. */
    private static class Sized extends TransferTask.TaskController {
        @Override
        public boolean resume(DownloadTask item, TransferResult result) {
            // totalSize is set before the base controller resumes the item, so the transfer
            // already has a size when it starts.
            item.totalSize = 1000;
            return super.resume(item, result);
        }
    }

    private void enqueue(String name, int priority, TransferTask.TaskController controller) {
        // name is passed as both the file name and the remote path, so events read like
        // "A:DOWNLOADED".
        queue.enqueueCustom(DownloadTask.MediaType.MEDIA_TYPE_FILE, null, new File(dir, name), name, false, priority,
                controller != null ? controller : new Sized());
    }

    @Test
    public void runsOneTransferAtATimeLowestPriorityValueFirst() throws Exception {
        // A starts at once on the empty queue; of the waiting B (5) and C (1), the lower value C
        // goes next, giving A, C, B.
        enqueue("A", 5, null);
        enqueue("B", 5, null);
        enqueue("C", 1, null);
        // The count of three includes A while it runs.
        assertEquals(3, queue.getTaskCount());
        for (String next : new String[]{"A", "C", "B"}) {
            // the running transfer reports progress; the transport then feeds its end
            awaitEvent(next + ":DOWNLOADING");
            // Feeds the end state to the running transfer, which ends it and lets the next one
            // start.
            queue.sendCommand(DownloadState.DOWNLOADED);
            awaitEvent(next + ":DOWNLOADED");
        }
        List<String> done = new ArrayList<>();
        for (String e : events)
            if (e.endsWith(":DOWNLOADED"))
                done.add(e);
        assertEquals("[A:DOWNLOADED, C:DOWNLOADED, B:DOWNLOADED]", done.toString());
        assertEquals(0, queue.getTaskCount());
    }

    @Test
    public void controllerCanReplaceTheFinalStateAndErrorsEndTheTransfer() throws Exception {
        enqueue("M", 1, new Sized() {
            @Override
            public void prepare(DownloadTask item, TransferResult result) {
                // e.g. a checksum mismatch
                result.setStatus(TransferStatus.DOWNLOAD_FAIL);
            }
        });
        awaitEvent("M:DOWNLOADING");
        queue.sendCommand(DownloadState.DOWNLOADED);
        // The DOWNLOADED command ends up reported as DOWNLOAD_FAIL because prepare set that status
        // on the result.
        awaitEvent("M:DOWNLOAD_FAIL");
        enqueue("N", 1, null);
        awaitEvent("N:DOWNLOADING");
        // A read/write error ends N with DOWNLOAD_FAIL rather than a retry or a stop.
        queue.sendCommand(DownloadState.DOWNLOAD_READ_WRITE_ERROR);
        awaitEvent("N:DOWNLOAD_FAIL");
        assertEquals(0, queue.getTaskCount());
    }

    /** Whether this process still holds file open (its descriptors in /proc/self/fd). */
    private static boolean isOpen(File file) throws IOException {
        // Each entry is a symbolic link, and its canonical path resolves to the file the
        // descriptor has open.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().equals(file.getCanonicalPath()))
                return true;
        return false;
    }

    @Test
    public void aSocketDownloadStoppedWhileItConnectsClosesItsFile() throws Exception {
        final CountDownLatch opening = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        // the transport has connected and is about to make the file when the user stops
        File file = new File(dir, "S") {
            @Override
            public File getParentFile() {
                opening.countDown();
                try {
                    stopped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.getParentFile();
            }
        };
        // Port 0 picks a free loopback port; with a backlog of 1 the connect completes even though
        // accept is never called.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            queue.enqueueSocketDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, null, file, "S", false, 1,
                    "127.0.0.1", camera.getLocalPort(), false, 5, new Sized());
            assertEquals(true, opening.await(10, TimeUnit.SECONDS));
            // Cancels by the remote path "S" while the transport is blocked in getParentFile.
            queue.cancelTasks(null, null, "S", false, true);
            awaitEvent("S:DOWNLOAD_STOP");
            // Releases the transport only after DOWNLOAD_STOP, so it creates the file after the
            // cancel.
            stopped.countDown();
            // Waits up to two seconds for the file to appear, then up to two seconds for its
            // descriptor to close.
            for (int i = 0; i < 100 && !file.exists(); i++)
                Thread.sleep(20);
            for (int i = 0; i < 100 && isOpen(file); i++)
                Thread.sleep(20);
            // The file is still created, but the process must not hold it open.
            assertEquals(true, file.exists());
            assertEquals(false, isOpen(file));
        }
    }
}
