/*
 * Tests the firmware page against HTTP servers. openPage reaches it by showing the settings dialog
 * for the fw_ota entry and waits until DVR-FW is listed; more firmware is added by calling the
 * page's fwListener directly. Some tests serve a 4000-byte file from a local HttpServer that sends
 * the first 2000 bytes and then blocks on the shared release latch, so a download can be caught at
 * 50 percent. Whether a download has ended is judged by counting the feedback broadcasts recorded
 * by the shadow application. StandIns are started before and stopped after each test.
 */
package com.zenlavik.fnmulticam.fwmanage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.message.AppSettings;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.update.info.OtaInfo;
import hosts.StandIns;

/**
 * The firmware page, opened from the camera home's settings (the app page's fw_ota row): it lists
 * the firmware that the update server (its stand-in) holds, the row's button downloads the whole
 * file into the app's files folder, a file the server lacks ends in the app's error message,
 * pressed mid-download the button cancels, and a running download stays on its own row as the
 * list scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FwManagementTest {
    /**
     * Handlers of the local server wait on this latch; counting it down lets a stalled download
     * send its second half, and each wait is capped at 5 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set only by listStalledFirmware, so tests that serve no stalled file leave it null, hence
     * the null check in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() throws Exception {
        // Counted down before the server stops, so a handler still blocked in await returns at
        // once instead of after its 5 s timeout; stop(0) gives open exchanges no grace time.
        release.countDown();
        if (server != null) server.stop(0);
        StandIns.stop();
        // Resets ShadowPausedAsyncTask's static state, which anotherFetchListsTheFirmwareOnce
        // changes with overrideExecutor.
        ShadowPausedAsyncTask.reset();
    }

    private FwManagementFragment openPage(PageHost host) throws Exception {
        // Showing the dialog for the fw_ota setting is what pushes the page; host.top must then
        // find it on top.
        new SettingDialog(host.activity, AppSettings.getInstance().settings.get("fw_ota"), null).show();
        PageHost.frame();
        final FwManagementFragment page = host.top(FwManagementFragment.class);
        assertNotNull(page);
        // Each poll runs a frame first, so the list rows are laid out before their texts are read.
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains("DVR-FW");
        });
        return page;
    }

    @Test
    public void serverFirmwareIsListedAndDownloadedWhole() throws Exception {
        // camera home (no camera): the mode button opens the settings' app page, its firmware row the firmware page
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final FwManagementFragment page = (FwManagementFragment) CameraHomeTest.openAppSetting(activity, activity.getString(StringRes.fn_titile_fw_ota_upgrade));
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains("DVR-FW");
        });
        String shown = PageHost.texts(page.getView());
        // The message carries all the shown text, so a failure reports what the page actually
        // listed.
        assertTrue(shown, shown.contains("2.4.1") && shown.contains("2026-10-02"));

        final File file = new File(activity.getFilesDir(), "DVR-FW-2.4.1.bin");
        // findShown rather than findViewById: every row repeats the same ids, and the first
        // visible download button is wanted.
        final ImageView button = (ImageView) findShown(page.getView(), IdRes.img_download);
        final ProgressBar progress = ((View) button.getParent()).findViewById(IdRes.pb);
        button.performClick();
        // Completion is read from the button's drawable switching to the share icon; the shadow
        // tells which resource id created the drawable.
        PageHost.idleUntil(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == DrawableIds.mc_file_btn_share);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(100, progress.getProgress());
        // The downloaded file must match, byte for byte, the file kept under stubs/hosts/update.
        assertArrayEquals(Files.readAllBytes(new File("stubs/hosts/update/data/files/DVR-FW-2.4.1.bin").toPath()),
                Files.readAllBytes(file.toPath()));

        // a firmware file the server does not have: the download ends in the app's error message
        OtaInfo missing = new OtaInfo();
        missing.name = "Gone";
        missing.filename = "gone.bin";
        missing.downloadUrl = "https://testapi.updates.example/v2.1/files/gone.bin";
        // Calling the listener directly adds a row without another fetch; the server has no file
        // at this row's URL.
        page.fwListener.onFirmwareInfo(true, missing);
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains("Gone");
        });
        final View row = rowOf(page.getView(), "Gone");
        row.findViewById(IdRes.img_download).performClick();
        // Checked right after the click, before any idling, so the row must mark itself as
        // downloading at once.
        assertTrue(downloading(row));
        PageHost.idleUntil(() -> !downloading(row));
        assertEquals(activity.getString(StringRes.fn_dialog_ota_internet_connect_fail_title), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row.findViewById(IdRes.pb).getVisibility());
        assertEquals(DrawableIds.mc_file_download_start,
                shadowOf(((ImageView) row.findViewById(IdRes.img_download)).getDrawable()).getCreatedFromResId());
        // No partial file may be left under the missing firmware's file name.
        assertTrue(!new File(activity.getFilesDir(), "gone.bin").exists());
        // both download tasks have ended (each sends its feedback broadcast), so none outlives the test
        PageHost.idleUntil(() -> downloadsEnded() == 2);
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        PageHost host = new PageHost();
        FwManagementFragment page = openPage(host);
        listStalledFirmware(page, "FW-Cam");
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains("FW-Cam");
        });
        final View row = rowOf(page.getView(), "FW-Cam");
        final ImageView button = row.findViewById(IdRes.img_download);
        final ProgressBar progress = row.findViewById(IdRes.pb);
        final File file = new File(host.activity.getFilesDir(), "fw.bin");

        button.performClick();
        // At 50 the server has sent 2000 of the 4000 bytes and is blocked on release.
        PageHost.idleUntil(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() == 50);
        // A second click on the same button while downloading cancels; the bar must be hidden at
        // once, without idling.
        button.performClick();
        assertEquals(View.GONE, progress.getVisibility());
        // Releasing only after the cancel lets the server send the rest, which the cancelled
        // download must not write.
        release.countDown();
        // Waits until the first half is on disk; after a further idle the file must still hold
        // 2000 bytes, not 4000.
        PageHost.idleUntil(() -> file.length() == 2000);
        PageHost.idle();
        assertEquals("the cancelled download keeps only what came before the cancel", 2000, file.length());
        assertEquals(DrawableIds.mc_file_download_start, shadowOf(button.getDrawable()).getCreatedFromResId());
        PageHost.idleUntil(() -> downloadsEnded() == 1);
        host.close();
    }

    /**
     * A list longer than the screen: scrolled away and back, the downloading firmware's row keeps
     * its download, and no row of another firmware shows it or cancels it.
     */
    @Test
    public void aDownloadStaysWithItsFirmwareWhenScrolled() throws Exception {
        PageHost host = new PageHost();
        FwManagementFragment page = openPage(host);
        listStalledFirmware(page, "FW-Cam");
        // Thirty extra rows make the list longer than the screen, so scrolling reuses row views
        // for other firmware.
        for (int i = 0; i < 30; i++) {
            OtaInfo other = new OtaInfo();
            other.name = "Other-" + i;
            page.fwListener.onFirmwareInfo(true, other);
        }
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains("FW-Cam");
        });
        final ListView list = PageHost.list(page.getView(), "FW-Cam");
        // Taken before the click from the row view that shows FW-Cam at that moment.
        final ProgressBar progress = rowOf(list, "FW-Cam").findViewById(IdRes.pb);
        rowOf(list, "FW-Cam").findViewById(IdRes.img_download).performClick();
        PageHost.idleUntil(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() == 50);

        // Scrolling by a full height takes FW-Cam off screen; every row shown then must report no
        // download.
        list.scrollListBy(list.getHeight());
        PageHost.frame();
        assertTrue(!PageHost.texts(list).contains("FW-Cam"));
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(PageHost.texts(list.getChildAt(i)), !downloading(list.getChildAt(i)));
        // Scrolling back must bind FW-Cam's row again with a visible bar at 50 and the pause icon.
        list.scrollListBy(-list.getHeight());
        PageHost.frame();
        View row = rowOf(list, "FW-Cam");
        assertEquals(View.VISIBLE, row.findViewById(IdRes.pb).getVisibility());
        assertEquals(50, ((ProgressBar) row.findViewById(IdRes.pb)).getProgress());
        assertEquals(DrawableIds.mc_file_download_pause,
                shadowOf(((ImageView) row.findViewById(IdRes.img_download)).getDrawable()).getCreatedFromResId());
        // Clicking the rebound row's button must clear its downloading flag at once.
        row.findViewById(IdRes.img_download).performClick();
        assertTrue(!downloading(row));
        release.countDown();
        PageHost.idleUntil(() -> downloadsEnded() == 1);
        host.close();
    }

    @Test
    public void anotherFetchListsTheFirmwareOnce() throws Exception {
        PageHost host = new PageHost();
        final FwManagementFragment page = openPage(host);
        final List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTasks are collected in held instead of run, so the test decides when
        // and on which thread the fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // the downloaded tab fetches the list again; that fetch runs to its end
        page.getView().findViewById(IdRes.img_downloaded).performClick();
        // Runs the first held task on a plain thread and joins it, so the fetch has fully finished
        // before the main looper delivers its result.
        Thread fetch = new Thread(held.get(0));
        fetch.start();
        fetch.join();
        PageHost.idle();
        PageHost.frame();
        String shown = PageHost.texts(PageHost.list(page.getView(), "DVR-FW"));
        // indexOf equals lastIndexOf only when DVR-FW occurs once in the list's text; the message
        // shows that text.
        assertEquals(shown, shown.indexOf("DVR-FW"), shown.lastIndexOf("DVR-FW"));
        host.close();
    }

    /** Lists a firmware named name whose file (4000 bytes) stalls after its first half until release. */
    private void listStalledFirmware(FwManagementFragment page, String name) throws Exception {
        // 4000 zero bytes; the length given to sendResponseHeaders is sent as Content-Length, so
        // 2000 bytes received is half the file.
        final byte[] body = new byte[4000];
        // Port 0 lets the system pick a free port, read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fw.bin", ex -> {
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, 2000);
            out.flush();
            // Waits at most 5 s for release; an interrupt is ignored and the second half is still
            // written.
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            out.write(body, 2000, 2000);
            out.close();
        });
        server.start();
        OtaInfo info = new OtaInfo();
        info.name = name;
        info.filename = "fw.bin";
        info.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw.bin";
        page.fwListener.onFirmwareInfo(true, info);
    }

    /**
     * Depth-first search for the first view with this id that is shown, or null.
     */
    private static View findShown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findShown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        return null;
    }

    /** The shown list row (a view holding its row state as tag) whose texts hold name. */
    private static View rowOf(View root, String name) {
        // A row is recognised by a tag whose class is simply named ViewHolder; it must also be
        // shown, so hidden views are skipped.
        if (root.isShown() && root.getTag() != null && root.getTag().getClass().getSimpleName().equals("ViewHolder")
                && PageHost.texts(root).contains(name))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    /** Download tasks that have ended: each sends its feedback broadcast last. */
    private static long downloadsEnded() {
        // Counts every BC_HTTP_DOWNLOAD_FEEDBACK broadcast sent since the test began.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "BC_HTTP_DOWNLOAD_FEEDBACK".equals(i.getAction())).count();
    }

    /** The row's own "downloading" state (its button starts or cancels by it). */
    private static boolean downloading(View row) throws Exception {
        // Reads the private downloading field of the row's tag by reflection; throws if the tag's
        // class has no such field.
        java.lang.reflect.Field field = row.getTag().getClass().getDeclaredField("downloading");
        field.setAccessible(true);
        return field.getBoolean(row.getTag());
    }
}
