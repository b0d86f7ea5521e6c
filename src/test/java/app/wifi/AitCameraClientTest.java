package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.transfer.FileTransferHandler;
import app.transfer.TransferStatus;
import transfer.queue.DownloadTask;

/**
 * Transfer events of a camera transport, called directly past the licence gate: its download
 * queues report to the transport, which hands them through NetworkManager to the app's
 * FileTransferHandler on the main thread; file downloads report every step, thumbnails only their
 * end.
 */
@RunWith(RobolectricTestRunner.class)
public class AitCameraClientTest {

    @Test
    public void transferEventsReachTheFileTransferHandler() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.init(app);
        final List<String> events = new ArrayList<>();
        NetworkManager manager = new NetworkManager();
        manager.setListener(new FileTransferHandler() {
            @Override
            public void startUpload(Object tag, File file, String path, long done, long size, HashMap<String, Object> extras, TransferStatus status) {
                events.add("file " + path + " " + done + "/" + size + " " + status);
            }

            @Override
            public void startUploadWithFlag(Object tag, File file, String path, long done, long size, HashMap<String, Object> extras, boolean flag, TransferStatus status) {
                events.add("thumb " + path + " " + status);
            }

            @Override public void pause() { }
            @Override public void cancel() { }
            @Override public void onStatusChanged(int what, HashMap<String, Object> data) { }
        });
        AitCameraClient camera = new AitCameraClient(app, new CancelFlag());
        camera.setListener(manager);

        File dir = app.getCacheDir();
        DownloadTask file = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, null, new File(dir, "a.mp4"), "/SD/a.mp4");
        DownloadTask thumb = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, null, new File(dir, "a.jpg"), "/SD/a.mp4");
        camera.onTaskFinished(null, file, 10, 100, TransferStatus.DOWNLOADING);
        camera.onTaskFinished(null, thumb, 10, 100, TransferStatus.DOWNLOADING);
        camera.onTaskFinished(null, thumb, 100, 100, TransferStatus.DOWNLOADED);
        camera.onTaskFinished(null, file, 100, 100, TransferStatus.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[file /SD/a.mp4 10/100 DOWNLOADING, thumb /SD/a.mp4 DOWNLOADED, file /SD/a.mp4 100/100 DOWNLOADED]",
                events.toString());
    }
}
