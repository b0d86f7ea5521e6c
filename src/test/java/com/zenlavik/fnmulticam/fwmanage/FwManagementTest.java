package com.zenlavik.fnmulticam.fwmanage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.message.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.update.info.OtaInfo;

/**
 * The firmware page, opened from the fw_ota setting: it asks the updater for the firmware list
 * (held here: the API host is a placeholder), lists what the updater reports, and the row's
 * button downloads the file from a local server and, pressed mid-download, cancels it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FwManagementTest {
    private final List<Runnable> held = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean runTasks;
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        release.countDown();
        for (Thread t : threads) t.join(5000);
        if (server != null) server.stop(0);
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void listedFirmwareIsDownloadedAndADownloadIsCancelled() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            if (!runTasks) { held.add(r); return; }
            Thread t = new Thread(r);
            threads.add(t);
            t.start();
        });
        final byte[] body = new byte[4000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        final int[] requests = {0};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fw.bin", ex -> {
            boolean stall = ++requests[0] > 1;
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            // the second download stalls after its first half until the test has cancelled it
            out.write(body, 0, stall ? 2000 : 4000);
            out.flush();
            if (stall) {
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                out.write(body, 2000, 2000);
            }
            out.close();
        });
        server.start();

        PageHost host = new PageHost();
        new SettingDialog(host.activity, AppSettings.getInstance().settings.get("fw_ota"), null).show();
        PageHost.frame();
        final FwManagementFragment page = host.top(FwManagementFragment.class);
        assertNotNull(page);
        assertEquals("opening the page starts one firmware fetch", 1, held.size());

        OtaInfo info = new OtaInfo();
        info.name = "FW-Cam";
        info.version = "1.2.3";
        info.filename = "fw.bin";
        info.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw.bin";
        page.fwListener.onFirmwareInfo(true, info);
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains("FW-Cam");
        });

        runTasks = true;
        final File file = new File(host.activity.getFilesDir(), "fw.bin");
        final ImageView button = (ImageView) findShown(page.getView(), IdRes.img_download);
        final ProgressBar progress = ((View) button.getParent()).findViewById(IdRes.pb);
        button.performClick();
        PageHost.idleUntil(() -> file.length() == body.length && progress.getVisibility() == View.GONE);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(DrawableIds.mc_file_btn_share, shadowOf(button.getDrawable()).getCreatedFromResId());

        // the same button starts the next download and, while it runs, cancels it
        button.performClick();
        PageHost.idleUntil(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() == 50);
        button.performClick();
        assertEquals(View.GONE, progress.getVisibility());
        release.countDown();
        threads.get(threads.size() - 1).join(5000);
        PageHost.idle();
        assertEquals("the cancelled download keeps only what came before the cancel", 2000, file.length());
        assertEquals(DrawableIds.mc_file_download_start, shadowOf(button.getDrawable()).getCreatedFromResId());
        host.close();
    }

    private static View findShown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findShown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        return null;
    }
}
