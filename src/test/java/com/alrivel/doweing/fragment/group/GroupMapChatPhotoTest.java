/*
 * Covers photos in the group chat in both directions. For a received photo, a picture message
 * whose url points at a local HTTP server is sent through the channel. The test opens it in the
 * preview album and saves it until the download-success dialog appears. For a sent photo, an album
 * pick is handed back to the map, and the test waits until the map's cachedFiles queue holds it as
 * a Picture. It then checks that the server's message list and the chat both grow to two, and that
 * the file behind the sent url can be fetched.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.MEMBER;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.api.model.Notification2;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.preview.PreviewFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;
import com.zenlavik.nv.camera.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

/**
 * A photo a member sends to the group chat: it arrives on the group's channel, a tap on it opens
 * the chat's photo album at it (titled with the sender), and the album downloads it from its
 * address (a local server here). A photo picked in the album is uploaded to the social server's
 * files and sent to the chat as a picture message.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapChatPhotoTest {

    @Test
    public void receivedPhotoOpensInTheAlbumAndDownloads() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 × 30 bitmap compressed to JPEG at quality 80 gives a real image body for the server
        // to return.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        final byte[] body = jpeg.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The one context at "/" answers every path with the same body and a 200 status.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server is stopped in finally, so a failed assertion does not leave its port held.
        try {
            final GroupMapFragment fragment = GroupMapHost.openAsOwner();
            GroupMapChannelTest.socket().onMessageCreated("9500",
                    new Notification2("{\"id\":95020,\"user_id\":" + MEMBER + ",\"group_id\":9500,\"is_announcement\":false,"
                            + "\"type\":\"picture.sent\",\"content\":\"gate.jpg\",\"resource_type\":null,\"resource_id\":null,"
                            + "\"filename\":\"gate.jpg\",\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                            + "/gate.jpg\",\"created_at\":\"2024-05-01 10:00:00\",\"updated_at\":\"2024-05-01 10:00:00\","
                            + "\"deleted_at\":null}"));
            idleUntil(() -> fragment.chatMap.containsKey(95020L));

            // Leaving the map unbinds the location service; as on a device, that is no disconnection.
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
            // The chat listener is given the message as stored in chatMap, so the wait above must
            // pass first.
            new GroupBottomChatListener(fragment).onImageClick(fragment.chatMap.get(95020L));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main)
                    instanceof PreviewFragment);
            // txt_second is expected to show the sender's name, taken from the MEMBER user.
            assertEquals("Bob", ((TextView) fragment.requireActivity().findViewById(R.id.txt_second)).getText().toString());

            ViewPager pager = fragment.requireActivity().findViewById(R.id.vp_preview);
            // The save control belongs to the first page of the pager, which shows the tapped
            // photo.
            pager.getChildAt(0).findViewById(R.id.img_ctrl_end).performClick();
            final String done = fragment.getString(R.string.title_download_image);
            idleUntil(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                View title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
                return title instanceof TextView && done.equals(((TextView) title).getText().toString());
            });
            View title = ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text);
            assertEquals(done, ((TextView) title).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void albumPhotoIsUploadedAndSentToTheChat() throws Exception {
        // Started before the group is set up and stopped in the finally block, so it stops even
        // when a check fails.
        hosts.StandIns.start();
        try {
            long groupId = GroupMapHost.serverGroup();
            final GroupMapFragment fragment = GroupMapHost.openFromList();
            // The group already holds one message, so the chat starts at size 1 and the sent photo
            // makes it 2.
            idleUntil(() -> fragment.chatMap.size() == 1);
            new GroupBottomChatListener(fragment).onAlbumClick();
            // the album is up once its list has loaded (its loading dialog gone)
            idleUntil(() -> fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main)
                    instanceof GalleryFragment && !ShadowDialog.getLatestDialog().isShowing());
            GalleryFragment album = (GalleryFragment) fragment.requireActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.fl_main);

            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gate.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // the album's pick, handed back to the map as the album closes
            Field field = GalleryFragment.class.getDeclaredField("resultIntent");
            field.setAccessible(true);
            // The pick is set on the album's private resultIntent as a one-element path array, and
            // finish hands it back to the map.
            field.set(album, new Intent().putExtra("EXTRA_MULTI_MEDIA_PATH", new String[]{photo.getAbsolutePath()}));
            album.finish();
            field = GroupMapFragment.class.getDeclaredField("cachedFiles");
            field.setAccessible(true);
            final List<?> queued = (List<?>) field.get(fragment);
            // The map's private cachedFiles list is polled until the pick arrives in it.
            idleUntil(() -> !queued.isEmpty());
            assertTrue(queued.get(0) instanceof Picture);

            // uploaded to the server's files, then sent as a picture message that shows in the chat
            idleUntil(() -> messages(groupId).getInt("total") == 2 && fragment.chatMap.size() == 2);
            // Index 1 is taken to be the new message, after the one the group already had.
            JSONObject sent = messages(groupId).getJSONArray("items").getJSONObject(1);
            assertEquals("picture.sent", sent.getString("type"));
            HttpURLConnection file = (HttpURLConnection) new URL(sent.getString("url")).openConnection();
            assertEquals(200, file.getResponseCode());
            // The fetched body must have the same byte count as the photo file on disk.
            assertEquals(photo.length(), file.getInputStream().readAllBytes().length);
            assertEquals(2, fragment.chatMap.size());
            // the send ends here (its answer read, the progress closed), and the sent photo leaves
            // the map's queue, so nothing of this test reaches the next one
            Field progress = GroupMapFragment.class.getDeclaredField("progressView");
            progress.setAccessible(true);
            idleUntil(() -> progress.get(fragment) == null);
            assertNull(progress.get(fragment));
            // The queue is cleared only after the progress view is gone, that is, once the send
            // has finished.
            queued.clear();
        } finally {
            // Signs out in finally, since opening from the list leaves the user signed in.
            FirebaseAuth.getInstance().signOut();
            hosts.StandIns.stop();
        }
    }

    /**
     * Reads the group's messages through StoreFixture as GroupMapHost.ANN. The JSON returned holds
     * a "total" count and an "items" array.
     */
    private static JSONObject messages(long groupId) throws Exception {
        return StoreFixture.call(GroupMapHost.ANN, "GET", "groups/" + groupId + "/messages");
    }
}
