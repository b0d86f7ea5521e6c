/*
 * Drives a SettingDialog built from the "app_ota" entry of AppSettings on a PageHost activity. The
 * first test lets the update check really run against the server that StandIns starts, and follows
 * it through to the DownloadManager. The other two hold back the AsyncTask executor so the updater
 * never runs. They then feed one release straight into the dialog's callback, which leaves the
 * version comparison as the only thing under test. tearDown stops the server and resets the
 * AsyncTask shadow, so that a held executor cannot reach the next test.
 */
package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.message.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.update.info.SoftwareInfo;
import hosts.StandIns;

/**
 * The app_ota setting: it asks the update server (its stand-in) for the newest app release; a
 * newer version is offered and OK hands its download to the DownloadManager, while the installed
 * or an older version only says that none is newer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AppUpdateTest {

    @After
    public void tearDown() {
        // Runs after every test, including the two that never start the server.
        StandIns.stop();
        // Undoes overrideExecutor, which the last two tests set, so later tests get a running
        // AsyncTask executor again.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void newestServerReleaseIsOfferedAndDownloaded() throws Exception {
        StandIns.start();
        PageHost host = new PageHost();
        new SettingDialog(host.activity, AppSettings.getInstance().settings.get("app_ota"), null).show();
        // the manifest's version is 1.0; the server holds 1.1 and, newer, 1.2
        PageHost.idleUntil(() -> PageHost.dialog() != null && PageHost.texts(PageHost.dialog()).contains("camera-1.2.apk"));
        // The release's creation date is shown along with its file name.
        assertTrue(PageHost.texts(PageHost.dialog()).contains("2026-11-20"));
        PageHost.click(PageHost.dialog(), host.activity.getString(StringRes.fn_btn_ok));
        DownloadManager downloads = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Pressing OK queues exactly one download request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The download URI is the server's files path followed by the offered file name.
        assertEquals("https://testapi.updates.example/v2.1/files/camera-1.2.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        host.close();
    }

    @Test
    public void anOlderReleaseIsNotOffered() {
        final List<Runnable> held = new ArrayList<>();
        // Queued runnables are only collected, never run, so the dialog sees only the result fed
        // in by hand below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PageHost host = new PageHost();
        SettingDialog dialog = new SettingDialog(host.activity, AppSettings.getInstance().settings.get("app_ota"), null);
        dialog.show();
        assertEquals("the check asks the updater once", 1, held.size());

        // Answers the dialog as if the updater had returned; 0.9 is below the installed 1.0, so
        // nothing is offered.
        dialog.callback.onSoftwareInfo(true, release("0.9"));
        // Lets the work the callback posted to the main looper run before the dialog text is read.
        PageHost.idle();
        assertTrue(PageHost.texts(PageHost.dialog()).contains(host.activity.getString(StringRes.fn_msg_no_new_app_detect)));
        host.close();
    }

    @Test
    public void aPatchReleaseIsOffered() {
        // Here the queued check is simply dropped, since nothing needs to count it.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        PageHost host = new PageHost();
        SettingDialog dialog = new SettingDialog(host.activity, AppSettings.getInstance().settings.get("app_ota"), null);
        dialog.show();

        // the installed 1.0 with one more part: a newer release
        dialog.callback.onSoftwareInfo(true, release("1.0.1"));
        PageHost.idle();
        // The offered name is the fixed file name that release() sets.
        assertTrue(PageHost.texts(PageHost.dialog()).contains("camera.apk"));
        host.close();
    }

    /**
     * Only the version varies between tests; the file name and date are fixed, and the assertions
     * rely on them.
     */
    private static SoftwareInfo release(String version) {
        SoftwareInfo info = new SoftwareInfo();
        info.version = version;
        info.filename = "camera.apk";
        info.createdAt = "2026-01-01";
        return info;
    }
}
