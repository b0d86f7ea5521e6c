package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The group map screen opened from the groups tab for a group held on the social server: its
 * members, pin, route, drawing, post and chat come from the server, realtime positions of its
 * channel move a member while those of another group are filtered out, a route deleted from its menu goes on both sides, and chat text goes to the
 * server (kept unsent while offline).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapFragmentTest {

    @Before
    public void startServers() throws Exception {
        hosts.StandIns.start();
    }

    @After
    public void stopServers() {
        FirebaseAuth.getInstance().signOut();
        hosts.StandIns.stop();
    }

    @Test
    public void opensTheMapOfAServerGroupAndFollowsItsChannel() throws Exception {
        long groupId = GroupMapHost.serverGroup();
        final GroupMapFragment fragment = GroupMapHost.openFromList();
        assertNotNull(fragment.getView().findViewById(R.id.map_group));
        idleUntil(() -> fragment.pinMarkers.size() == 1 && fragment.routeMap.size() == 1
                && fragment.drawingMap.size() == 1 && fragment.postsById.size() == 1 && fragment.chatMap.size() == 1);
        assertEquals(2, fragment.memberMap.size());
        assertEquals(25.04, fragment.pinMarkers.values().iterator().next().getLatLng().latitude, 1e-9);
        assertEquals(1, fragment.routeMap.size());
        assertEquals(1, fragment.drawingMap.size());
        assertEquals("Meeting point", fragment.postsById.values().iterator().next().getTitle());
        assertEquals("hi all", fragment.chatMap.values().iterator().next().getContent());

        // A position on the group's channel puts the member on the map...
        long ann = StoreFixture.call(GroupMapHost.ANN, "GET", "users/me").getLong("id");
        assertNull(fragment.memberMarkers.get(ann));
        RealtimeGroupManager.getInstance().publishInBackground(groupId, ann, GeoLocation.of(25.05, 121.57, 3f));
        idleUntil(() -> fragment.memberMarkers.get(ann) != null);
        assertEquals(25.05, fragment.memberMarkers.get(ann).getLatLng().latitude, 1e-9);

        // ...while one on another group's channel does not move it.
        RealtimeGroupManager.getInstance().publishInBackground(groupId + 1000, ann, GeoLocation.of(26.00, 122.00, 3f));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25.05, fragment.memberMarkers.get(ann).getLatLng().latitude, 1e-9);

        // The route deleted from the media panel's menu, confirmed, is gone on both sides.
        fragment.mediaPanel.itemListener.onRouteDelete(fragment.mediaPanel, fragment.routeMap.values().iterator().next());
        ((FNAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idleUntil(() -> fragment.routeMap.isEmpty());
        assertTrue(fragment.routeMap.isEmpty());
        assertEquals(0, StoreFixture.call(GroupMapHost.ANN, "GET", "groups/" + groupId + "/routes").getInt("total"));
    }

    @Test
    public void textSentFromTheChatPanelReachesTheServer() throws Exception {
        long groupId = GroupMapHost.serverGroup();
        final GroupMapFragment fragment = GroupMapHost.openFromList();
        idleUntil(() -> fragment.chatMap.size() == 1);
        long ann = StoreFixture.call(GroupMapHost.ANN, "GET", "users/me").getLong("id");
        UserLocation me = fragment.memberMap.get(ann);
        new GroupBottomChatListener(fragment).onSendText(me, "hello riders");
        // shown at once, as sending till the server answers
        idleUntil(() -> sent(fragment, "hello riders") != null);
        assertEquals(SendStatus.SENDING, sent(fragment, "hello riders").getSendState());
        // sent after the connection check
        idleUntil(() -> StoreFixture.call(GroupMapHost.ANN, "GET", "groups/" + groupId + "/messages").getInt("total") == 2);
        // for a moment while its local copy gives way to the server's, the chat may hold no copy of it
        idleUntil(() -> sent(fragment, "hello riders") != null && sent(fragment, "hello riders").getSendState() == SendStatus.SUCCESS);
        JSONArray messages = StoreFixture.call(GroupMapHost.ANN, "GET", "groups/" + groupId + "/messages").getJSONArray("items");
        assertEquals(2, messages.length());
        assertEquals("hello riders", messages.getJSONObject(1).getString("content"));
        assertEquals("text", messages.getJSONObject(1).getString("type"));
        assertEquals(ann, messages.getJSONObject(1).getLong("user_id"));
        assertEquals(Long.valueOf(groupId), sent(fragment, "hello riders").getGroupId());

        // Offline: the message is kept in the chat (marked as not sent) without a server call.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new GroupBottomChatListener(fragment).onSendText(me, "anyone there?");
        idleUntil(() -> fragment.chatMap.size() == 3);
        assertEquals(Long.valueOf(ann), sent(fragment, "anyone there?").getUserId());
        assertEquals(2, StoreFixture.call(GroupMapHost.ANN, "GET", "groups/" + groupId + "/messages").getInt("total"));
    }

    private static Message2 sent(GroupMapFragment fragment, String content) {
        for (Message2 message : fragment.chatMap.values()) {
            if (content.equals(message.getContent())) {
                return message;
            }
        }
        return null;
    }
}
