/*
 * Tests the check-in action of a background notification end to end, against local servers run by
 * hosts.StandIns. Setup starts the servers, disconnects SocialKit2, empties the store and
 * refreshes SocialEnvironment, and teardown undoes this. The test creates a check-in pin on the
 * server, opens the map and pauses the activity. It then feeds location fixes until a notification
 * is posted and hands that notification's saved action intent straight to AppNotificationReceiver.
 * The comment and the group message are then read back from the server through StoreFixture.call.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.ANN;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import app.api.SocialKit2;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.notification.AppNotificationReceiver;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * "Check in" on the notification of a check-in pin entered with the app in the background: the
 * receiver posts the check-in comment on the pin and the check-in message to the group (social
 * stand-in), and says so in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapCheckInNotificationTest {

    @Before
    public void startServers() throws Exception {
        // The servers must be running before anything below reaches them.
        hosts.StandIns.start();
        // Disconnecting first means no session from an earlier test stays connected while the
        // store is emptied.
        SocialKit2.getInstance().disconnect();
        GroupMapHost.clearStore();
        SocialEnvironment.getInstance().refresh();
    }

    @After
    public void stopServers() {
        SocialKit2.getInstance().disconnect();
        FirebaseAuth.getInstance().signOut();
        hosts.StandIns.stop();
    }

    @Test
    public void checkInFromTheNotificationPostsTheCheckInAndTheGroupMessage() throws Exception {
        final String group = String.valueOf(GroupMapHost.serverGroup());
        // The pin's id comes from the POST response and is kept as text, for the request path and
        // for the expected message. The range is 150 and no period bounds are given.
        final String lake = String.valueOf(StoreFixture.call(ANN, "POST", "points", "group_id", group, "type", "check_in",
                "title", "Lake", "lat", "25.04", "lng", "121.56", "params", CheckInPoint.buildParams(150, null, null)).getLong("id"));
        GroupMapFragment fragment = GroupMapHost.openFromList();
        // The map has loaded once both pins of the group, including the new one, have markers.
        idleUntil(() -> fragment.pinMarkers.size() == 2);
        // Pausing the activity puts the app in the background, which is the case where entering
        // the range yields a notification.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(fragment.requireActivity());

        // The fixes close in on the pin at 25.04 along longitude 121.56. They are 0.003°, 0.002°
        // and 0.0005° of latitude away, about 333 m, 222 m and 56 m, so only the third is inside
        // the 150 m range.
        GroupMapHost.fixAt(25.0370, 121.56, 5f);
        GroupMapHost.fixAt(25.0380, 121.56, 5f);
        GroupMapHost.fixAt(25.0395, 121.56, 5f);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(manager).getAllNotifications().size() > 0);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        // The second action of the notification is the check-in one, so its title must be
        // title_check_in.
        assertEquals(fragment.getString(R.string.title_check_in), notice.actions[1].title.toString());

        // the system hands the action's broadcast to the receiver the manifest names
        Intent checkIn = shadowOf(notice.actions[1].actionIntent).getSavedIntent();
        new AppNotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), checkIn);
        // The group's message list on the server reaches two entries, and the check-in message is
        // the second of them.
        idleUntil(() -> messages(group).length() == 2);
        JSONArray comments = StoreFixture.call(ANN, "GET", "points/" + lake + "?include=comments")
                .getJSONObject("comments").getJSONArray("items");
        // The check-in adds exactly one comment to the pin.
        assertEquals(1, comments.length());
        assertEquals(fragment.getString(R.string.msg_manual_check_in_success), ShadowToast.getTextOfLatestToast());
        // The expected content includes the pin's title and ends with the pin's id in brackets.
        assertEquals("ann 在「Lake」手動簽到 [" + lake + "]", messages(group).getJSONObject(1).getString("content"));
    }

    private static JSONArray messages(String group) throws Exception {
        // Reads the group's messages from the server, with the messages included in the same
        // response.
        return StoreFixture.call(ANN, "GET", "groups/" + group + "?include=messages")
                .getJSONObject("messages").getJSONArray("items");
    }
}
