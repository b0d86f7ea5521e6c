/*
 * Checks that channel presence drives member markers only for the group whose channel is left.
 * After the owner's location is published and its marker appears, the test takes the socket
 * listener from GroupMapChannelTest and feeds unsubscribe events to it directly. The main looper
 * is idled after each event so the fragment has reacted before the assertions run.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.GROUP;
import static com.alrivel.doweing.fragment.group.GroupMapHost.OWNER;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.SocialKit2;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.RealtimeGroupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Presence on the group's channel: a member on the map goes off it on leaving the channel (and
 * stays in the member list); leaving another group's channel changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapPresenceTest {

    @Test
    public void memberLeavingTheChannelGoesOffTheMap() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        RealtimeGroupManager.getInstance().publishInBackground(GROUP, OWNER, GeoLocation.of(25.05, 121.57, 3f));
        idleUntil(() -> fragment.memberMarkers.get(OWNER) != null);
        SocialKit2.SocialListener socket = GroupMapChannelTest.socket();

        // An unsubscribe on a different channel id, 9501, comes first, and the owner's marker must
        // survive it.
        socket.onUserUnsubscribed("9501", String.valueOf(OWNER));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.memberMarkers.get(OWNER));
        socket.onUserUnsubscribed(String.valueOf(GROUP), String.valueOf(OWNER));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.memberMarkers.get(OWNER));
        // memberMap still holds both members, because leaving the channel removes only the marker.
        assertEquals(2, fragment.memberMap.size());
    }
}
