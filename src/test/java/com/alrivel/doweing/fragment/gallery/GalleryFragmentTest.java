/*
 * Checks a group's photo grid and its preview, with photo URLs served by a local HttpServer that
 * answers every path with the same small JPEG. Two photos, with created times 1000 and 2000, are
 * stored on one pin of one group. The grid is opened from the preview's grid button, and the test
 * waits for two cells. Tapping the first cell must open a PreviewFragment targeted at the gallery
 * and showing the newer photo. That preview's download button must raise the download dialog. The
 * server is started before each test and stopped after it.
 */
package com.alrivel.doweing.fragment.gallery;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Highlight;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNGridView;
import com.sun.net.httpserver.HttpServer;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

/**
 * A group's photo grid, opened from the preview's grid button, shows the photos of the group's
 * pins newest first, a tap previews the photo tapped, and the preview downloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    /**
     * Set in serve() and stopped in stop(); photo() reads its port, so photos can only be built
     * after serve() has run.
     */
    private HttpServer server;

    /** The photo server, on this machine: every path answers with a small JPEG. */
    @Before
    public void serve() throws Exception {
        // The JPEG is encoded once; every request gets the same bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // Port 0 lets the system pick a free port. Backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the body size, so clients read exactly those bytes.
            exchange.sendResponseHeaders(200, jpeg.size());
            exchange.getResponseBody().write(jpeg.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once.
        server.stop(0);
    }

    /**
     * Each photo's URL is the local server plus its name, and its local path is "/cache/" plus the
     * name. created fills both time fields. The photo is linked to the group and the pin before it
     * is copied into Realm, so the copy keeps both links.
     */
    private void photo(Realm realm, long id, String name, long created, Book group, Trip pin) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        Highlight photo = new Highlight(id, pin.getLocalId(), name, url, created, created,
                null, "note" + id, "/cache/" + name, null);
        photo.setGroup(group);
        photo.setPoint(pin);
        realm.copyToRealm(photo);
    }

    @Test
    public void groupPhotosNewestFirstThenPreviewed() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // All stored photos are deleted so the grid holds only the two added below.
        realm.where(Highlight.class).findAll().deleteAllFromRealm();
        Book riders = StoreFixture.group(realm, 8600, "open", "Riders");
        Trip pin = new Trip(8670, 0, 8600, 1000L, "poi", "Gate", null, null, 25.04, 121.56, null, 0, 0, null,
                null, null, null, null);
        pin.setOrigin(riders);
        // The managed copy replaces the local pin, so the photos link to the stored pin and not to
        // a detached object.
        pin = realm.copyToRealm(pin);
        photo(realm, 8681, "old.jpg", 1000L, riders, pin);
        // The newer photo has created time 2000 against 1000, so newest-first puts it in the first
        // cell.
        photo(realm, 8682, "new.jpg", 2000L, riders, pin);
        realm.commitTransaction();
        GroupLocation group = (GroupLocation) StoreFixture.load(8600);

        // The preview is opened for the group with a list item for the pin "Gate". Its
        // img_end_first button opens the grid.
        PreviewFragment.newInstance(0, group, true,
                new GroupListItem(0, "Gate", null, null, null, null, false));
        SocialHost.idle();
        host.activity.findViewById(R.id.img_end_first).performClick();
        SocialHost.idle();

        FNGridView grid = host.activity.findViewById(R.id.gv_gallery);
        // The count alone is not enough; the wait also needs laid-out children before a cell can
        // be clicked.
        idleUntil(() -> grid.getCount() == 2 && grid.getListChildCount() > 0);
        assertEquals(2, grid.getCount());
        // the first cell of the first row
        ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        SocialHost.idle();

        PreviewFragment preview = (PreviewFragment) FragmentNavigator.getInstance().findFragment(PreviewFragment.class);
        assertTrue(preview.getTargetFragment() instanceof GalleryFragment);
        // txt_second holds the file name, so "new.jpg" shows that the tapped cell was the newer
        // photo.
        assertEquals("new.jpg", ((TextView) host.activity.findViewById(R.id.txt_second)).getText().toString());

        // the preview's download button saves the photo from the server
        ViewPager pager = host.activity.findViewById(R.id.vp_preview);
        // Only the pager's first page is used, and its img_ctrl_end button starts the download
        // from the local server.
        pager.getChildAt(0).findViewById(R.id.img_ctrl_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        assertEquals(host.activity.getString(R.string.title_download_image),
                ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }
}
