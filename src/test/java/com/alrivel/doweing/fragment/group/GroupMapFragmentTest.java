package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model3.Trip;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The group map screen opened, as the group list opens it, for a group held in the local store:
 * its member and pin are on the map stand-in, and realtime positions of its channel move the
 * member while those of another group are filtered out.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapFragmentTest {

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
    }

    /** Stores groups 9300 (with member 9031 and pin 9701) and 9301 and opens 9300's map. */
    private static GroupMapFragment openStoredGroup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The location service is bound as the app binds it, with its own binder.
        FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 9031, "Ann");
        Book riders = StoreFixture.group(realm, 9300, "public", "Riders");
        StoreFixture.join(realm, riders, ann, "owner");
        StoreFixture.join(realm, StoreFixture.group(realm, 9301, "public", "Others"), ann, "owner");
        Trip pin = GroupMapHost.pin(9701, "poi", "Gate", 25.04, 121.56, null);
        pin.setOrigin2(riders);
        pin.setOwner2(ann);
        realm.copyToRealm(pin);
        realm.commitTransaction();

        Group group = StoreFixture.load(9300);
        UserItem user = UserItem.findById(9031);

        GroupMapFragment.launch(false, user, (GroupLocation) group, false, false, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        GroupMapFragment fragment = (GroupMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        return fragment;
    }

    @Test
    public void opensTheMapOfAStoredGroupAndFollowsItsChannel() throws Exception {
        final GroupMapFragment fragment = openStoredGroup();
        assertNotNull(fragment.getView().findViewById(R.id.map_group));
        idleUntil(() -> fragment.memberMap.size() == 1 && fragment.pinMarkers.size() == 1);
        assertEquals(1, fragment.memberMap.size());
        assertEquals(25.04, fragment.pinMarkers.get(9701L).getLatLng().latitude, 1e-9);
        assertNull(fragment.memberMarkers.get(9031L));

        // A position on the group's channel puts the member on the map...
        RealtimeGroupManager.getInstance().publishInBackground(9300, 9031, GeoLocation.of(25.05, 121.57, 3f));
        idleUntil(() -> fragment.memberMarkers.get(9031L) != null);
        assertEquals(25.05, fragment.memberMarkers.get(9031L).getLatLng().latitude, 1e-9);

        // ...while one on another group's channel does not move it.
        RealtimeGroupManager.getInstance().publishInBackground(9301, 9031, GeoLocation.of(26.00, 122.00, 3f));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25.05, fragment.memberMarkers.get(9031L).getLatLng().latitude, 1e-9);
    }

    @Test
    public void textSentFromTheChatPanelJoinsTheGroupChat() throws Exception {
        final GroupMapFragment fragment = openStoredGroup();
        idleUntil(() -> fragment.memberMap.size() == 1);
        // Offline: the message is kept in the chat (marked as not sent) without a server call.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UserLocation me = fragment.memberMap.get(9031L);
        new GroupBottomChatListener(fragment).onSendText(me, "hello riders");
        idleUntil(() -> !fragment.chatMap.isEmpty());
        assertEquals(1, fragment.chatMap.size());
        Message2 sent = fragment.chatMap.values().iterator().next();
        assertEquals("hello riders", sent.getContent());
        assertEquals(Long.valueOf(9300), sent.getGroupId());
        assertEquals(Long.valueOf(9031), sent.getUserId());
    }
}
