/*
 * Sends realtime channel events straight to the listener held by the RealtimeGroupManager
 * singleton, and checks the map's chatMap and pinMarkers, keyed by id. The helpers here build the
 * JSON of messages and pins and read the listener through reflection. They also settle the main
 * looper, and the bulletin and drawing tests reuse them.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.MEMBER;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.SocialKit2;
import app.api.model.Notification2;
import app.api.model.Point2;
import com.alrivel.doweing.model2.RealtimeGroupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Events of the group's realtime channel reach the map: a member's chat joins the chat (the
 * owner's own is not added twice), pins created and deleted on it come and go as markers. Events
 * of another group's channel are left out.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapChannelTest {

    /**
     * Builds a message from MEMBER. The content is placed into the JSON as it stands, so a double
     * quote in it would break the parse, while a backslash escape is decoded by the parser.
     */
    static Notification2 message(long id, long groupId, boolean bulletin, String content) throws Exception {
        return message(id, MEMBER, groupId, bulletin, content);
    }

    private static Notification2 message(long id, long userId, long groupId, boolean bulletin, String content) throws Exception {
        return new Notification2("{\"id\":" + id + ",\"user_id\":" + userId + ",\"group_id\":" + groupId
                + ",\"is_announcement\":" + bulletin + ",\"type\":\"text\",\"content\":\"" + content + "\","
                + "\"resource_type\":null,\"resource_id\":null,\"filename\":null,\"url\":null,"
                + "\"created_at\":\"2024-05-01 10:00:00\",\"updated_at\":\"2024-05-01 10:00:00\",\"deleted_at\":null}");
    }

    /**
     * Every pin built here sits at 25.05, 121.57 and belongs to MEMBER; only its id and group
     * vary.
     */
    private static Point2 point(long id, long groupId) throws Exception {
        return new Point2("{\"id\":" + id + ",\"user_id\":" + MEMBER + ",\"group_id\":" + groupId
                + ",\"parent_id\":null,\"type\":\"poi\",\"title\":\"Cafe\",\"description\":null,\"emoji\":null,"
                + "\"lat\":25.05,\"lng\":121.57,\"params\":null,\"created_at\":\"2024-05-01 10:00:00\","
                + "\"updated_at\":\"2024-05-01 10:00:00\",\"deleted_at\":null}");
    }

    /** The socket listener the realtime manager gives SocialKit2. */
    static SocialKit2.SocialListener socket() throws Exception {
        // Reads the private field connectionListener by name. Renaming that field makes every
        // channel test fail here.
        Field field = RealtimeGroupManager.class.getDeclaredField("connectionListener");
        field.setAccessible(true);
        return (SocialKit2.SocialListener) field.get(RealtimeGroupManager.getInstance());
    }

    /**
     * Thirty rounds of draining the main looper with a 10 ms sleep between them. This gives work
     * from background threads about 300 ms to post back, which the tests need before asserting
     * that something did not happen.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void chatsOfTheChannelJoinTheChat() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        SocialKit2.SocialListener socket = socket();
        socket.onMessageCreated("9501", message(95012, 9501, false, "not here"));
        // The owner's own chat (already shown when sent) is not added again; a member's is.
        socket.onMessageCreated("9500", message(95015, GroupMapHost.OWNER, 9500, false, "mine"));
        socket.onMessageCreated("9500", message(95014, 9500, false, "on my way"));
        idleUntil(() -> fragment.chatMap.containsKey(95014L));
        // Settles after the wait, so the size check also counts any message that arrives late.
        settle();
        assertEquals("on my way", fragment.chatMap.get(95014L).getContent());
        // The size is 1: neither the other group's message nor the owner's own was added.
        assertEquals(1, fragment.chatMap.size());
    }

    @Test
    public void pinsOfTheChannelComeAndGoOnTheMap() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        SocialKit2.SocialListener socket = socket();
        socket.onPointCreated("9501", point(9721, 9501));
        socket.onPointCreated("9500", point(9720, 9500));
        idleUntil(() -> fragment.pinMarkers.containsKey(9720L));
        assertEquals(25.05, fragment.pinMarkers.get(9720L).getLatLng().latitude, 1e-9);
        assertFalse(fragment.pinMarkers.containsKey(9721L));

        socket.onPointDeleted("9500", point(9720, 9500));
        idleUntil(() -> !fragment.pinMarkers.containsKey(9720L));
        assertFalse(fragment.pinMarkers.containsKey(9720L));
        // Deleting one pin must leave the pin the map already had, GroupMapHost.PIN.
        assertTrue(fragment.pinMarkers.containsKey(GroupMapHost.PIN));
    }
}
