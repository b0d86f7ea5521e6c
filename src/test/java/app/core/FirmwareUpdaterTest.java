package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.update.info.OtaInfo;
import app.update.info.SoftwareInfo;

/**
 * Firmware download as the update screen starts it: the file is fetched in the background into
 * the app's files, with start, progress and completion reported to the OtaCallback. The update
 * host is a small HTTP server of the test on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {

    @Test
    public void downloadsAFirmwareFileWithProgress() throws Exception {
        final byte[] image = new byte[300 * 1024];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fw.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            }
        });
        server.start();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        FirmwareUpdater updater = new FirmwareUpdater(RuntimeEnvironment.getApplication(), new OtaCallback() {
            @Override public void onFirmwareInfo(boolean successful, OtaInfo firmwareInfo) { events.add("firmware"); }
            @Override public void onSoftwareInfo(boolean successful, SoftwareInfo softwareInfo) { events.add("software"); }
            @Override public void onStart() { events.add("start"); }
            @Override public void onStop() { events.add("stop"); }
            @Override public void onProgress(long progress) { events.add("progress " + progress); }
            @Override public void onComplete() { events.add("complete"); }
            @Override public void onError() { events.add("error"); }
        });
        try {
            updater.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/fw.bin", "fw.bin");
            for (int i = 0; i < 400 && !events.contains("complete"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            server.stop(0);
        }
        assertEquals("start", events.get(0));
        assertEquals("progress 100", events.get(events.size() - 2));
        assertEquals("complete", events.get(events.size() - 1));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw.bin");
        assertEquals(image.length, saved.length());
    }
}
