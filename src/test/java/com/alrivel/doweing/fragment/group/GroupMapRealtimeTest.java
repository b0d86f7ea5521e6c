/*
 * Runs the app's SocialKit2 client against hosts.StandIns alongside raw Pusher sockets made here,
 * to show that realtime traffic reaches the open map. Each test starts from a disconnected kit, an
 * empty store and a refreshed SocialEnvironment. Afterwards every socket is disconnected and the
 * test waits until all of them reach DISCONNECTED before it signs out and stops the servers. The
 * test waits for ANN in the app's presence list, joins as BOB, then tries a subscribe signed for
 * another socket and one with an unknown token. Finally it pushes a client location event and two
 * REST posts whose results must appear in the fragment's maps.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.ANN;
import static com.alrivel.doweing.fragment.group.GroupMapHost.BOB;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;

import app.api.ConnectionState;
import app.api.SocialKit2;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.google.firebase.auth.FirebaseAuth;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The group map over the social and realtime stand-ins: signed in as Ann, the app connects and
 * joins the channel of the group it opens; Bob (a second member on his own socket and the REST
 * API) moves his marker, and his chat and pin arrive without a pull. A subscribe signed for
 * another socket, or with a token the social stand-in does not know, is refused, and the app's
 * channel carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapRealtimeTest {

    /**
     * Every socket made by socket() is recorded here, so stopServers can close it even when a test
     * fails midway.
     */
    private final List<Pusher> sockets = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        hosts.StandIns.start();
        // no earlier test's channels, rows or signed-in owner: the app as on a new start
        SocialKit2.getInstance().disconnect();
        GroupMapHost.clearStore();
        SocialEnvironment.getInstance().refresh();
    }

    @After
    public void stopServers() throws Exception {
        for (Pusher socket : sockets) {
            socket.disconnect();
        }
        SocialKit2.getInstance().disconnect();
        // closed while the realtime stand-in still answers: stopped first, a socket stays disconnecting into later tests
        idleUntil(() -> SocialKit2.getInstance().getConnectionState() == ConnectionState.DISCONNECTED && sockets.stream()
                .allMatch(s -> s.getConnection().getState() == com.pusher.client.connection.ConnectionState.DISCONNECTED));
        FirebaseAuth.getInstance().signOut();
        hosts.StandIns.stop();
    }

    /** A socket of the user of token; its channels are authorised at the app's auth endpoint for itself, or for another socket. */
    private Pusher socket(String token, final boolean itself, final BlockingQueue<String> heard) {
        // Each channel auth request carries the given token as a bearer header, so the auth
        // endpoint decides per user.
        final HttpAuthorizer auth = new HttpAuthorizer("https://api.app.example/v1/auth/broadcasting");
        auth.setHeaders(Collections.singletonMap("Authorization", "Bearer " + token));
        Pusher pusher = new Pusher("YOUR_PUSHER_APP_KEY", new PusherOptions().setCluster("ap1").setAuthorizer(
                (channel, socketId) -> auth.authorize(channel, itself ? socketId : "1.1")));
        sockets.add(pusher);
        pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
            }

            @Override
            public void onError(String message, String code, Exception e) {
                // Connection-level errors are queued as "error " plus the code, which is how the
                // replay check sees its rejection.
                heard.add("error " + code);
            }
        });
        return pusher;
    }

    /**
     * Subscribes to the group's presence channel and reports only authentication failure
     * ("refused") and success ("subscribed") to heard. All the other callbacks are ignored.
     */
    private static PresenceChannel join(Pusher pusher, long group, final BlockingQueue<String> heard) {
        return pusher.subscribePresence("presence-group." + group, new PresenceChannelEventListener() {
            @Override
            public void onUsersInformationReceived(String channel, Set<User> users) {
            }

            @Override
            public void userSubscribed(String channel, User user) {
            }

            @Override
            public void userUnsubscribed(String channel, User user) {
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                heard.add("refused");
            }

            @Override
            public void onSubscriptionSucceeded(String channel) {
                heard.add("subscribed");
            }

            @Override
            public void onEvent(PusherEvent event) {
            }
        });
    }

    @Test
    public void secondMemberMovesAndPostsOnTheOpenMap() throws Exception {
        final long group = GroupMapHost.serverGroup();
        long ann = StoreFixture.call(ANN, "GET", "users/me").getLong("id");
        long bob = StoreFixture.call(BOB, "GET", "users/me").getLong("id");
        final GroupMapFragment fragment = GroupMapHost.openFromList();

        final SocialKit2 kit = SocialKit2.getInstance();
        // Connection and presence arrive asynchronously, and ANN's id appearing in the group's
        // online list shows that the app's own channel is joined.
        idleUntil(() -> kit.getConnectionState() == ConnectionState.CONNECTED
                && Arrays.asList(kit.getOnlineUsers(String.valueOf(group))).contains(String.valueOf(ann)));
        // Exactly one group is subscribed, the one opened, with nothing left over from earlier
        // tests.
        assertEquals(Collections.singletonList(String.valueOf(group)), Arrays.asList(kit.getSubscribedGroups()));

        // Two queues bounded at 10 entries: one for BOB's socket, and one shared by both refused
        // attempts, whose results are polled in order.
        BlockingQueue<String> bobHeard = new ArrayBlockingQueue<>(10), replayHeard = new ArrayBlockingQueue<>(10);
        PresenceChannel channel = join(socket(BOB, true, bobHeard), group, bobHeard);
        // poll waits up to 10 seconds and returns null on a timeout, which then fails the
        // equality.
        assertEquals("subscribed", bobHeard.poll(10, TimeUnit.SECONDS));
        // Ann's auth for another socket id is refused by the realtime service
        join(socket(ANN, false, replayHeard), group, replayHeard);
        // This rejection arrives through the connection's onError with code 4009, not through the
        // channel listener, so the queue holds "error 4009" rather than "refused".
        assertEquals("error 4009", replayHeard.poll(10, TimeUnit.SECONDS));
        // a token the social stand-in does not know gets no auth for the channel
        join(socket("eve@example.com", true, replayHeard), group, replayHeard);
        // Here the auth request itself fails, so the channel listener's onAuthenticationFailure
        // puts "refused" on the queue.
        assertEquals("refused", replayHeard.poll(10, TimeUnit.SECONDS));

        // A client event sent on BOB's channel, with the user id as a string and the coordinates
        // as numbers. The app must turn it into a move of BOB's marker.
        channel.trigger("client-location", "{\"user_id\":\"" + bob + "\",\"lat\":25.06,\"lng\":121.58,\"speed\":4}");
        // The exact latitude comparison is fine here because the condition is polled until the
        // marker carries the sent 25.06.
        idleUntil(() -> fragment.memberMarkers.get(bob) != null
                && fragment.memberMarkers.get(bob).getLatLng().latitude == 25.06);
        assertEquals(121.58, fragment.memberMarkers.get(bob).getLatLng().longitude, 1e-9);

        // The message and the pin are created over REST while nothing in the app asks for them, so
        // their arrival in chatMap and pinMarkers comes from the push path.
        long message = StoreFixture.call(BOB, "POST", "messages", "group_id", String.valueOf(group),
                "type", "text", "content", "on my way").getLong("id");
        long pin = StoreFixture.call(BOB, "POST", "points", "group_id", String.valueOf(group),
                "type", "poi", "title", "Cafe", "lat", "25.05", "lng", "121.57").getLong("id");
        idleUntil(() -> fragment.chatMap.containsKey(message) && fragment.pinMarkers.containsKey(pin));
        assertEquals("on my way", fragment.chatMap.get(message).getContent());
        assertEquals(25.05, fragment.pinMarkers.get(pin).getLatLng().latitude, 1e-9);
        // The app's own connection must still be up after the refused subscribes.
        assertEquals(ConnectionState.CONNECTED, kit.getConnectionState());
    }
}
