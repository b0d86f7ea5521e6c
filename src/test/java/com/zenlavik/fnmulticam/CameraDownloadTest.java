/*
 * Feeds RemoteCameraHandler's transfer callbacks by hand, writing the cached part file between
 * calls, to check what each status does to the FileInfo and to the file system. A download in
 * progress keeps its offsets and leaves the destination empty. A finished download moves the part
 * into AppContext.dcimDir, stamps it with the entry's timestamp and notifies open pages on the
 * main looper, while a failed one keeps the part for resuming. The event test starts the camera
 * home so a dialog can show, then delivers the event's thumbnail first and the clip after it,
 * which ends in the EMERGENCY folder.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import app.transfer.TransferStatus;

/**
 * Downloads from a Wi-Fi camera. The transfer engine writes into the file's cache and reports
 * through the camera's FileTransferHandler (the seam behind the licence gate): while it runs the
 * file keeps its offsets, once done it moves into the app's folder with the camera's date, and
 * the open pages hear each step. An event the camera reports comes down under its own dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CameraDownloadTest {

    /** A page as the folder and preview pages are, noting the progress the navigator hands on. */
    public static class ProgressPage extends PageFragment {
        /**
         * Holds the statuses in arrival order; the test compares them as one string.
         */
        final ArrayList<TransferStatus> heard = new ArrayList<>();

        @Override
        public void onProgressChanged(FileInfo info, long max, long progress, TransferStatus status) {
            heard.add(status);
        }
    }

    @Test
    public void finishedDownloadMovesIntoTheAppFolder() throws Exception {
        // PageHost provides the activity that pages are shown in and must be closed at the end.
        PageHost host = new PageHost();
        ProgressPage page = new ProgressPage();
        // The page is shown and idled in before any transfer, so it is already open when progress
        // is reported.
        FragmentNavigator.replace(page, true);
        PageHost.idle();
        RemoteCameraHandler camera = new RemoteCameraHandler("CAM-0001", "00:11:22:33:44:55", "127.0.0.1");
        // an entry as the camera lists it
        FileInfo clip = new FileInfo("/DCIM/MOVIE/CLIP_0001.MP4", "2026-12-01 10:00:00", 5, false);
        // The cache location is derived from the entry, so the bytes written here are what the
        // handler later moves.
        File part = clip.getFileCacheDir();
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write("12".getBytes());
        }

        // Progress 2 of 5 matches the two bytes already in the part.
        camera.onFileTransfer(clip, part, clip.path, 2, 5, new HashMap(), TransferStatus.DOWNLOADING);
        assertEquals(2, clip.startOffset);
        assertEquals(5, clip.endOffset);
        assertFalse(clip.getFile().exists());

        // Appending rather than overwriting leaves all five bytes in the part when the finished
        // status arrives.
        try (FileOutputStream out = new FileOutputStream(part, true)) {
            out.write("345".getBytes());
        }
        camera.onFileTransfer(clip, part, clip.path, 5, 5, new HashMap(), TransferStatus.DOWNLOADED);
        File saved = new File(AppContext.dcimDir, "CLIP_0001.MP4");
        // The destination keeps the camera's file name and drops the camera-side folders.
        assertEquals(saved.getAbsolutePath(), clip.getFile().getAbsolutePath());
        assertEquals("12345", new String(Files.readAllBytes(saved.toPath())));
        assertFalse(part.exists());
        // The file's modification time is set from the entry's timestamp, which lets the folder
        // listing below match it.
        assertEquals(clip.timestamp, saved.lastModified());
        // A start offset of -1 marks the entry as no longer mid-transfer.
        assertEquals(-1, clip.startOffset);

        // Progress reaches pages through the main looper, so nothing is heard until the looper is
        // idled.
        PageHost.idle();
        assertEquals("[DOWNLOADING, DOWNLOADED]", page.heard.toString());
        // the app's own folder lists it now, under the camera's date
        boolean listed = false;
        // The match needs both name and timestamp, so a file with the right name but the download
        // time would not count.
        for (FileInfo f : FileManager.getInstance().listFolderItems(null, AppContext.dcimDir, null, false, true, false))
            listed |= f.name.equals("CLIP_0001.MP4") && f.timestamp == clip.timestamp;
        assertTrue(listed);
        host.close();
    }

    @Test
    public void failedDownloadLeavesNothingInTheAppFolder() throws Exception {
        PageHost host = new PageHost();
        RemoteCameraHandler camera = new RemoteCameraHandler("CAM-0001", "00:11:22:33:44:55", "127.0.0.1");
        FileInfo clip = new FileInfo("/DCIM/MOVIE/CLIP_0002.MP4", "2026-12-01 10:05:00", 5, false);
        File part = clip.getFileCacheDir();
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write("12".getBytes());
        }

        // The failure is reported at 2 of 5 bytes.
        camera.onFileTransfer(clip, part, clip.path, 2, 5, new HashMap(), TransferStatus.DOWNLOAD_FAIL);
        assertFalse(clip.getFile().exists());
        // the part stays in the cache: a new download resumes from its length
        assertEquals(2, part.length());
        host.close();
    }

    @Test
    public void eventClipComesDownUnderADialogIntoTheEmergencyFolder() throws Exception {
        // Skips the tutorial so the camera home opens on the live page, which can host the dialog.
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        RemoteCameraHandler camera = new RemoteCameraHandler("CAM-0001", "00:11:22:33:44:55", "127.0.0.1");
        // the camera reports an event: its thumbnail comes first, then the clip is asked for
        HashMap<String, Object> event = new HashMap<>();
        event.put("date", "2026-12-01 10:10:00");
        // the thumbnail lands as the handler asks for it, in the cache entry of the time it asked;
        // once moved under the event's date, that entry's folder is deleted (a thread of the handler)
        File thumb = new FileInfo("/DCIM/EVENT/EV_0001.MP4", "2026-12-01 10:11:00", 0, false).getThumbCacheDir();
        thumb.getParentFile().mkdirs();
        thumb.createNewFile();
        // The thumbnail is reported complete, 3 of 3 bytes, together with the event map.
        camera.onThumbTransfer("event_download", thumb, "/DCIM/EVENT/EV_0001.MP4", 3, 3, event, false, TransferStatus.DOWNLOADED);
        FileInfo clip = new FileInfo("/DCIM/EVENT/EV_0001.MP4", "2026-12-01 10:10:00", 3, false);
        // Polls until the thumbnail is in the clip's thumbnail folder and the cache entry's folder
        // is gone, so the clip does not start mid-move.
        PageHost.idleUntil(() -> clip.getThumbDir().exists() && !thumb.getParentFile().exists());
        File part = clip.getFileCacheDir();
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write("abc".getBytes());
        }

        // The first progress call for an event clip is what raises the download dialog.
        camera.onFileTransfer(clip, part, clip.path, 1, 3, new HashMap(), TransferStatus.DOWNLOADING);
        PageHost.idle();
        // The dialog's text must name the download, the file and a way to stop it.
        String shown = PageHost.texts(PageHost.dialog());
        assertTrue(shown.contains(activity.getString(StringRes.fn_title_event_download)));
        assertTrue(shown.contains("EV_0001.MP4"));
        assertTrue(shown.contains(activity.getString(StringRes.fn_btn_stop_download)));

        camera.onFileTransfer(clip, part, clip.path, 3, 3, new HashMap(), TransferStatus.DOWNLOADED);
        PageHost.idle();
        // Event clips finish in the EMERGENCY folder built from dcimDir, not in dcimDir itself.
        assertTrue(new File(AppContext.dcimDir + "EMERGENCY", "EV_0001.MP4").exists());
        // Once the download has finished, the same dialog offers sharing.
        assertTrue(PageHost.texts(PageHost.dialog()).contains(activity.getString(StringRes.btn_share)));
    }
}
