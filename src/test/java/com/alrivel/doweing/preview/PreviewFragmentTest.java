/*
 * Drives PreviewFragment inside a SocialHost activity. The fragment is opened through
 * newInstanceWithTarget with request code 7 and GroupListItem entries, pages are turned on its
 * ViewPager, and closing through img_start hands host.caller an intent whose
 * EXTRA_REQUEST_POSITION is the first number of the item last shown. Local items come from
 * FileProcessor.queryFiles, which answers through a callback, so every wait goes through
 * idleUntil. Two tests build remote photos with Picture.getOrCreateRemote and follow the download
 * dialog opened by img_ctrl_end. One uses an address where nothing answers; the other uses a local
 * HttpServer held back by a latch until the preview has closed.
 */
package com.alrivel.doweing.preview;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.VrImageFragment;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.Picture;
import com.sun.net.httpserver.HttpServer;
import com.zenlavik.nv.camera.R;

import vr.view.VrVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The media preview pages through its items with their titles, opens a 2:1 photo in the 360
 * viewer, plays videos (a close first stops a playing one), and on close hands the caller the
 * list position of the item last shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFragmentTest {

    /** Local pictures of the given sizes, as the app's file layer wraps them. */
    public static ArrayList<CachedFile> pictures(int... sizes) throws Exception {
        // sizes is read as width, height pairs, so an odd trailing value is ignored; for example,
        // (300, 200, 400, 200) gives two files.
        File[] files = new File[sizes.length / 2];
        for (int i = 0; i < files.length; i++) {
            // Each file is named preview plus its index in the app cache, so a later call
            // overwrites the files of an earlier one.
            files[i] = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // The bitmap is blank; the tests depend only on its width and height, saved as
                // JPEG at quality 80.
                Bitmap.createBitmap(sizes[2 * i], sizes[2 * i + 1], Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        // queryFiles answers through a callback, so the list is kept in an AtomicReference that
        // the callback sets and the wait below polls.
        AtomicReference<ArrayList<CachedFile>> found = new AtomicReference<>();
        FileProcessor.queryFiles(files, new ListKeyCallback() {
            @Override
            public void onDataReady(ApiError error, ArrayList<CachedFile> cached) {
                found.set(cached);
            }
        });
        // Returns only once the callback has delivered the wrapped list.
        idleUntil(() -> found.get() != null);
        return found.get();
    }

    @Test
    public void pagesOpenTheViewerAndHandBackThePosition() throws Exception {
        SocialHost host = new SocialHost();
        // The first picture is 3:2 and the second 2:1, and the second is the one the test expects
        // to show the 360 button.
        ArrayList<CachedFile> files = pictures(300, 200, 400, 200);
        // Request code 7 comes back as requestCode below; the first number of each GroupListItem
        // (5 and 8) is what EXTRA_REQUEST_POSITION returns when that item is the one shown.
        PreviewFragment.newInstanceWithTarget(host.caller, 7, 0, true,
                new GroupListItem(5, "street.jpg", "(1/2)", null, null, files.get(0), false),
                new GroupListItem(8, "bridge.jpg", "(2/2)", "Bridge", null, files.get(1), false));
        SocialHost.idle();
        // txt_second shows the current item's name and txt_third its count text, so both must
        // change when the page turns.
        TextView top = host.activity.findViewById(R.id.txt_second);
        assertEquals("street.jpg", top.getText().toString());

        ViewPager pager = host.activity.findViewById(R.id.vp_preview);
        pager.setCurrentItem(1);
        SocialHost.idle();
        assertEquals("bridge.jpg", top.getText().toString());
        assertEquals("(2/2)", ((TextView) host.activity.findViewById(R.id.txt_third)).getText().toString());

        // the panorama's 360 button shows and works once the picture has loaded (it replaces the
        // thumbnail)
        View page = pager.getChildAt(1);
        idleUntil(() -> page.findViewById(R.id.img_thumbnail).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_vr_indicator).getVisibility());
        page.findViewById(R.id.img_vr_indicator).performClick();
        SocialHost.idle();
        // The click must push a VrImageFragment; goBack returns to the preview so that its close
        // button can be used next.
        assertTrue(FragmentNavigator.getInstance().findFragment(VrImageFragment.class) != null);
        FragmentNavigator.getInstance().goBack();
        SocialHost.idle();

        // The preview is closed while page 1 is showing, so the result is 8, bridge.jpg's
        // position, not 5.
        host.activity.findViewById(R.id.img_start).performClick();
        idleUntil(() -> host.caller.result != null);
        assertEquals(7, host.caller.requestCode);
        assertEquals(Activity.RESULT_OK, host.caller.resultCode);
        assertEquals(8, host.caller.result.getIntExtra("EXTRA_REQUEST_POSITION", -1));
    }

    @Test
    public void closingStopsAPlayingVideoFirst() throws Exception {
        SocialHost host = new SocialHost();
        // The clip is 1024 zero bytes written to the cache folder; queryFiles wraps it the same
        // way as the pictures.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[1024]);
        }
        AtomicReference<ArrayList<CachedFile>> found = new AtomicReference<>();
        // The same callback flow as in pictures, written as a lambda.
        FileProcessor.queryFiles(new File[]{clip}, (error, cached) -> found.set(cached));
        idleUntil(() -> found.get() != null);
        PreviewFragment.newInstanceWithTarget(host.caller, 7, 0, true,
                new GroupListItem(3, "clip.mp4", null, null, null, found.get().get(0), false));
        SocialHost.idle();

        View page = ((ViewPager) host.activity.findViewById(R.id.vp_preview)).getChildAt(0);
        // Tapping play puts a VrVideoView into fl_preview; the wait holds until it is the only
        // child and reports that it is playing.
        page.findViewById(R.id.img_play).performClick();
        ViewGroup player = page.findViewById(R.id.fl_preview);
        idleUntil(() -> player.getChildCount() == 1 && ((VrVideoView) player.getChildAt(0)).isPlaying());
        assertTrue(((VrVideoView) player.getChildAt(0)).isPlaying());

        // the first close only stops the video
        host.activity.findViewById(R.id.img_start).performClick();
        SocialHost.idle();
        // The stop removes the player from fl_preview and brings back the play button, while
        // PreviewFragment stays on the navigator.
        assertEquals(0, player.getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_play).getVisibility());
        assertTrue(FragmentNavigator.getInstance().findFragment(PreviewFragment.class) != null);

        // The second close finishes the preview and hands back 3, the only item's position.
        host.activity.findViewById(R.id.img_start).performClick();
        idleUntil(() -> host.caller.result != null);
        assertEquals(3, host.caller.result.getIntExtra("EXTRA_REQUEST_POSITION", -1));
    }

    @Test
    public void aFailedDownloadTakesItsProgressAway() throws Exception {
        SocialHost host = new SocialHost();
        // a group photo whose server does not answer
        CachedFile photo = ReflectionHelpers.callStaticMethod(Picture.class, "getOrCreateRemote",
                ReflectionHelpers.ClassParameter.from(String.class, "http://127.0.0.1:9/gate.jpg"));
        // getOrCreateRemote is reached through reflection to build a CachedFile for the URL; the
        // preview receives it like any other item.
        PreviewFragment.newInstanceWithTarget(host.caller, 7, 0, true,
                new GroupListItem(2, "gate.jpg", null, null, null, photo, false));
        SocialHost.idle();

        ((ViewPager) host.activity.findViewById(R.id.vp_preview)).getChildAt(0)
                .findViewById(R.id.img_ctrl_end).performClick();
        // Clicking img_ctrl_end starts the download and shows the progress dialog at once; the
        // test then waits for the failed download to dismiss it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closedBeforeItsDownloadEndsThePreviewLetsTheDownloadFinish() throws Exception {
        SocialHost host = new SocialHost();
        // a photo server that answers only once the preview is closed
        CountDownLatch closed = new CountDownLatch(1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the photo URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request blocks on the closed latch until the test releases it, then sends the JPEG
        // with its exact length; an interrupted wait returns without answering.
        server.createContext("/", exchange -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                return;
            }
            exchange.sendResponseHeaders(200, jpeg.size());
            exchange.getResponseBody().write(jpeg.toByteArray());
            exchange.close();
        });
        server.start();
        // The finally block releases the latch before stop(0), so a handler still waiting can
        // finish even when an assertion fails.
        try {
            CachedFile photo = ReflectionHelpers.callStaticMethod(Picture.class, "getOrCreateRemote",
                    ReflectionHelpers.ClassParameter.from(String.class,
                            "http://127.0.0.1:" + server.getAddress().getPort() + "/pier.jpg"));
            PreviewFragment.newInstanceWithTarget(host.caller, 7, 0, true,
                    new GroupListItem(4, "pier.jpg", null, null, null, photo, false));
            SocialHost.idle();

            // download, close the progress, then the preview
            ((ViewPager) host.activity.findViewById(R.id.vp_preview)).getChildAt(0)
                    .findViewById(R.id.img_ctrl_end).performClick();
            // The progress dialog is the latest one shown. Its close button hides it, and
            // img_start then closes the preview while the request is still blocked on the server.
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.findViewById(R.id.img_close_dialog).performClick();
            host.activity.findViewById(R.id.img_start).performClick();
            idleUntil(() -> host.caller.result != null);
            // The position comes back before any photo bytes have been sent.
            assertEquals(4, host.caller.result.getIntExtra("EXTRA_REQUEST_POSITION", -1));

            // the photo is still saved once it arrives
            closed.countDown();
            // Releasing the latch lets the server answer; the wait holds until a .jpg appears in
            // MyApplication.folderPath, which shows that the download outlived the closed preview.
            File saved = new File(MyApplication.folderPath);
            idleUntil(() -> saved.list((dir, name) -> name.endsWith(".jpg")).length > 0);
        } finally {
            closed.countDown();
            server.stop(0);
        }
    }
}
