/*
 * Pushes drawing and message events into the channel listener from GroupMapChannelTest.socket for
 * a GroupMapFragment opened as owner. The results are read back from the fragment's drawingMap,
 * its map camera and its chat list view. The drawing helper builds each Drawing from a fixed JSON
 * body, so the same id can be created and later deleted with an equal payload. Every check waits
 * with idleUntil because the events reach the fragment only once the looper runs.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.MEMBER;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import app.api.SocialKit2;
import app.api.model.Drawing;
import app.api.model.Notification2;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drawings of the group's realtime channel: one a member shares joins the map's drawings (one of
 * another group's channel does not), its link in the chat frames it on the map, and deleting it
 * on the channel takes it away; a chat message sharing it shows as a row of the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapChannelDrawingTest {

    /**
     * Builds a Drawing from JSON with the given id and group_id, user MEMBER and three corners:
     * top-left (25.10, 121.50), top-right (25.10, 121.60), bottom-left (25.00, 121.50). Their
     * midpoints, (25.10+25.00)/2 = 25.05 and (121.50+121.60)/2 = 121.55, are where the camera is
     * expected after the link click.
     */
    static Drawing drawing(long id, long groupId) throws Exception {
        return new Drawing("{\"id\":" + id + ",\"user_id\":" + MEMBER + ",\"group_id\":" + groupId + ",\"parent_id\":null,"
                + "\"filename\":\"d.dw\",\"url\":null,\"tl_lat\":25.10,\"tl_lng\":121.50,\"tr_lat\":25.10,\"tr_lng\":121.60,"
                + "\"bl_lat\":25.00,\"bl_lng\":121.50,\"created_at\":\"2024-05-01 10:00:00\","
                + "\"updated_at\":\"2024-05-01 10:00:00\",\"deleted_at\":null}");
    }

    @Test
    public void sharedDrawingJoinsTheMapAndLeavesWhenDeleted() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        SocialKit2.SocialListener socket = GroupMapChannelTest.socket();
        // The other group's drawing is sent first; waiting for 9801 and then settling gives 9802
        // its chance to arrive too, so its absence is not read too early.
        socket.onDrawingCreated("9501", drawing(9802, 9501));
        socket.onDrawingCreated("9500", drawing(9801, 9500));
        idleUntil(() -> fragment.drawingMap.containsKey(9801L));
        GroupMapChannelTest.settle();
        assertFalse(fragment.drawingMap.containsKey(9802L));

        // A fresh GroupBottomChatListener on the fragment handles the chat link with the Drawing
        // taken from drawingMap; the looper is idled so the camera move is applied before it is
        // read.
        new GroupBottomChatListener(fragment).onLinkClick(fragment.drawingMap.get(9801L));
        shadowOf(Looper.getMainLooper()).idle();
        LatLng2 target = fragment.map.getCameraPosition().target;
        // The 1e-3 tolerance allows for rounding in the camera target.
        assertEquals(25.05, target.latitude, 1e-3);
        assertEquals(121.55, target.longitude, 1e-3);

        // The deletion carries the same payload as the creation of 9801.
        socket.onDrawingDeleted("9500", drawing(9801, 9500));
        idleUntil(() -> !fragment.drawingMap.containsKey(9801L));
        assertFalse(fragment.drawingMap.containsKey(9801L));
    }

    @Test
    public void sharedDrawingsMessageShowsInTheChat() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        SocialKit2.SocialListener socket = GroupMapChannelTest.socket();
        // The drawing is already in drawingMap before the message that names it by resource_id
        // 9801 arrives.
        socket.onDrawingCreated("9500", drawing(9801, 9500));
        idleUntil(() -> fragment.drawingMap.containsKey(9801L));
        // A drawing.shared message with empty content still counts as a chat row.
        socket.onMessageCreated("9500", new Notification2("{\"id\":95016,\"user_id\":" + MEMBER + ",\"group_id\":9500,"
                + "\"is_announcement\":false,\"type\":\"drawing.shared\",\"content\":\"\",\"resource_type\":\"drawing\","
                + "\"resource_id\":9801,\"filename\":null,\"url\":null,\"created_at\":\"2024-05-01 10:00:00\","
                + "\"updated_at\":\"2024-05-01 10:00:00\",\"deleted_at\":null}"));
        final ListView chat = fragment.chatPanel.findViewById(R.id.chat_listview);
        // The chat list starts empty in this host, so a count of one is this message alone.
        idleUntil(() -> chat.getAdapter().getCount() == 1);
        assertEquals(1, chat.getAdapter().getCount());
    }
}
