/*
 * Opens the map of a post focused on one of its pins. The test binds the tracking service and
 * stores Ann, the group Riders and pin 9270 at 25.06, 121.57. A RealmWorkerThread then builds a
 * draft holding that pin and opens GroupMapFragment on it. After the title is checked, the test
 * keeps registering a map-loaded listener until the provider's camera target is within 1e-4 of the
 * pin.
 */
package com.alrivel.doweing.choose;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Trip;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The map of a post, opened on one of its pins (as the post panel's pin row opens it): it shows
 * the post's title and brings the camera to the pin.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapFragmentTest {

    @Test
    public void postMapFocusesThePickedPin() throws Exception {
        // the map binds the location service for the user's own position
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric hands this binder to any bindService call for FNLocationTrackService, which
        // the map binds for the user's own position.
        FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The store is cleared after the activity is set up, so rows written during setup do not
        // remain.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 9251, "Ann");
        Book book = StoreFixture.group(realm, 9250, "open", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        // Pin 9270 at latitude 25.06, longitude 121.57 is the point the camera must reach.
        Trip pin = new Trip(9270, 0, 0, 1000L, "poi", "Gate", null, null, 25.06, 121.57, null, 0, 0, null, null, null, null, null);
        // The origin ties the pin to group 9250, the group the map is opened for.
        pin.setOrigin(book);
        pin.setOwner(ann);
        realm.copyToRealm(pin);
        realm.commitTransaction();
        final UserItem user = UserItem.findById(9251);
        final GroupLocation group = (GroupLocation) StoreFixture.load(9250);

        // the post screens build their drafts on a store worker, as CreatePostFragment does
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // The pin is read inside the worker, the thread on which the draft is built from
                // it.
                final PointModel point = PointModel.findByIdDeprecated(9270);
                ArrayList<ContentWrapper> blocks = new ArrayList<>();
                blocks.add(ContentWrapper.ofPoint(point));
                final Post draft = Post.create(9251, 9250, "Sunset ride", Post.blocksToText(blocks), null, null, null);
                // The point is passed as the pin to focus, apart from the draft, which carries it
                // as its only block.
                post(() -> GroupMapFragment.open(user, group, draft, point));
            }
        }).start();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupMapFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupMapFragment);
        assertEquals("Sunset ride", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        final AtomicReference<MapProvider> map = new AtomicReference<>();
        // The listener is set again on every poll, so a provider is caught whenever the map
        // finishes loading. The poll ends only once the camera target is within 1e-4 of 25.06, so
        // a map that has loaded but not yet moved keeps it waiting.
        idleUntil(() -> {
            ((FNMapView) activity.findViewById(R.id.map_view)).setOnMapLoadedListener(new MapReadyCallback() {
                @Override
                public void onMapReady(MapProvider provider) {
                    map.set(provider);
                }
            });
            return map.get() != null && Math.abs(map.get().getCameraPosition().target.latitude - 25.06) < 1e-4;
        });
        // The camera is read once more after the wait, and both coordinates are checked against
        // the pin with the same 1e-4 tolerance.
        CameraState camera = map.get().getCameraPosition();
        assertEquals(25.06, camera.target.latitude, 1e-4);
        assertEquals(121.57, camera.target.longitude, 1e-4);
    }
}
