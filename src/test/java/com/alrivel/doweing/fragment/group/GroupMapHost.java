package com.alrivel.doweing.fragment.group;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.ReadingProgress;
import com.alrivel.doweing.model3.Section;
import com.alrivel.doweing.model3.Station;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.model3.Vehicle;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.tracking.SpeechManager;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;
import io.realm.RealmObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test set-up shared by the group map tests: an empty store, then a group of owner 9051 and
 * member 9052 with the given pins and routes, opened for its owner the way the group list opens it
 * (the owner's groups are loaded for the owner, then GroupMapFragment.launch).
 */
public final class GroupMapHost {

    static final long GROUP = 9500, OWNER = 9051, MEMBER = 9052, PIN = 9705;

    /** The main activity of the last opened map (to send the app to the background). */
    static ActivityController<MainActivity> screen;

    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Delegates to StoreFixture.idleUntil so that every test polls in the same way.
        StoreFixture.idleUntil(done);
    }

    /** The in-memory store outlives a test class, so each test starts without earlier rows. */
    static void clearStore() {
        // StoreFixture.clearStore runs first, and then the route (Vehicle) and sharing-settings
        // (ReadingProgress) rows are deleted in a single transaction.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Vehicle.class).findAll().deleteAllFromRealm();
        realm.where(ReadingProgress.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /** The device's last GPS fix as GpsManager reads it; a null latitude leaves none. */
    static void deviceAt(Double lat, double lng) throws Exception {
        // A null location is passed on as-is, which leaves the GPS provider with no last known
        // fix.
        Location location = null;
        if (lat != null) {
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
        }
        // Reflection reaches GpsManager's private locationManager field so the fix is set on the
        // exact manager GpsManager reads. Renaming that field makes getDeclaredField throw
        // NoSuchFieldException.
        Field field = GpsManager.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        shadowOf((LocationManager) field.get(GpsManager.getInstance()))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The owner signed in (call after open): the app's environment belongs to OWNER, the sign-in stand-in holds its token. */
    static void signIn() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The Station with id 0 is the environment row and is created if it is missing. Its owner
        // is looked up as the Driver with id OWNER, which exists only after open() has seeded it.
        Station environment = realm.where(Station.class).equalTo("id", 0L).findFirst();
        if (environment == null) environment = realm.copyToRealm(new Station(0L));
        environment.setOwner(realm.where(Driver.class).equalTo("id", OWNER).findFirst());
        realm.commitTransaction();
        FirebaseAuth.getInstance().signInWithCustomToken("ann@example.com");
        // The refresh runs after the sign-in so that SocialEnvironment reads the new session.
        SocialEnvironment.getInstance().refresh();
    }

    /** A fix from the system's location service, past the track service's 1.5 s tick. */
    static void fixAt(double lat, double lng, float speed) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // Advancing the looper clock by 1500 ms carries the fix past the service's tick, and
        // settle then gives worker threads real time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle();
    }

    /** The owner's own position on the group's channel, then 300 ms of the main looper. */
    static void ownerAt(long groupId, double lat, double lng, float speed) throws Exception {
        // Publishes as OWNER on the group's channel, the same path other members' positions take
        // in GroupMapFragmentTest.
        RealtimeGroupManager.getInstance().publishInBackground(groupId, OWNER, GeoLocation.of(lat, lng, speed));
        settle();
    }

    /** 300 ms of the main looper, for the worker threads' answers. */
    private static void settle() throws Exception {
        // This is a wall-clock wait rather than looper time. The looper is idled every 10 ms,
        // about 30 times in all, so results posted from worker threads are run on the main thread.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A chat message (or bulletin) row of MEMBER: type "text", created at 1000, sent. */
    static Section message(long id, boolean bulletin, String content) {
        // The arguments are the id, author MEMBER, group GROUP, the bulletin flag, type "text",
        // the content, and a created and updated time of 1000. open() later links the row to the
        // group and to the Driver for MEMBER.
        return new Section(id, MEMBER, GROUP, bulletin, "text", content, null, null, 1000L, 1000L, 0);
    }

    /** A pin row: type in the title, latitude/longitude in distance/cost, params in status. */
    static Trip pin(long id, String type, String title, double lat, double lng, String params) {
        // The origin and owner are left unset here because open() links them to the group and to
        // the owner.
        return new Trip(id, 0, 0, 1000L, type, title, null, null, lat, lng, params, 0, 0, null, null, null, null, null);
    }

    /** A route row of the owner, not shown on the map, with its points as lat, lng pairs. */
    static Vehicle route(long id, String title, Double... points) {
        // The route is red ("#ff0000"), and the varargs points array is stored as given, so it
        // should hold an even count.
        return new Vehicle(id, OWNER, 0, null, title, null, 0, "#ff0000", points, 1000L, 1000L, null, false);
    }

    /** Group GROUP with pin PIN ("Gate"), opened for its owner; returns once members and pin are on it. */
    static GroupMapFragment openAsOwner() throws Exception {
        // Passes no focus ids (null, null), so neither a pin nor a route is focused when the map
        // opens.
        GroupMapFragment fragment = open(GROUP, null, null, pin(PIN, "poi", "Gate", 25.04, 121.56, null));
        // open already waits for the two members, so only the pin marker is waited on here.
        idleUntil(() -> fragment.pinMarkers.size() == 1);
        return fragment;
    }

    /**
     * The location track service the app binds; earlier tests' screens are never closed, so what
     * closing them ends (the map's tracking, the pin form's speech listener) ends here.
     */
    private static void bindTrackService() {
        // The service is built, its binder is taken from onBind, and the application's shadow then
        // hands that binder to any bindService call for this component.
        FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));
        // As on a device, unbinding does not report a disconnection.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Resets the GpsManager and SpeechManager singletons, which otherwise keep the state left
        // by earlier tests' screens.
        GpsManager.getInstance().stopTracking();
        SpeechManager.getInstance().setCallback(null);
    }

    /** Owner and member on the social stand-in. */
    public static final String ANN = "ann@example.com", BOB = "bob@example.com";

    /**
     * On the social stand-in: Ann's closed group "Riders" that Bob joined (approved by Ann), with
     * Ann's pin "Gate", a route, a drawing, a post and Bob's chat message; the group's id.
     */
    static long serverGroup() throws Exception {
        // ANN's answer is not used, and only BOB's id is needed, for the approval below.
        StoreFixture.call(ANN, "GET", "users/me");
        long bob = StoreFixture.call(BOB, "GET", "users/me").getLong("id");
        // The group is closed, so BOB's join on the next line has to be approved by ANN's PUT with
        // the role member.
        long group = StoreFixture.call(ANN, "POST", "groups", "type", "closed", "name", "Riders").getLong("id");
        String g = String.valueOf(group);
        StoreFixture.call(BOB, "POST", "groups/" + g + "/users");
        StoreFixture.call(ANN, "PUT", "groups/" + g + "/users", "user_id", String.valueOf(bob), "role", "member");
        StoreFixture.call(ANN, "POST", "points", "group_id", g, "type", "poi", "title", "Gate", "lat", "25.04", "lng", "121.56");
        // The route's coordinates are sent as a JSON array string of two lat/lng points.
        StoreFixture.call(ANN, "POST", "routes", "group_id", g, "title", "Loop", "color", "#ff0000",
                "coordinates", "[{\"lat\":25.0,\"lng\":121.5},{\"lat\":25.1,\"lng\":121.6}]");
        // The drawing is placed by three corners (top-left, top-right and bottom-left), and no
        // fourth corner is sent.
        StoreFixture.call(ANN, "POST", "drawings", "group_id", g, "filename", "sketch.png", "tl_lat", "25.1",
                "tl_lng", "121.5", "tr_lat", "25.1", "tr_lng", "121.6", "bl_lat", "25.0", "bl_lng", "121.5");
        StoreFixture.call(ANN, "POST", "posts", "group_id", g, "title", "Meeting point", "content", "At the gate");
        StoreFixture.call(BOB, "POST", "messages", "group_id", g, "type", "text", "content", "hi all");
        return group;
    }

    /** Signs Ann in and opens the first group of her groups tab, as a tap on its row does. */
    static GroupMapFragment openFromList() throws Exception {
        // Clearing the local store first means only server data can fill the map.
        clearStore();
        // what the groups tab asks for before it opens a map
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bindTrackService();
        // StoreFixture.signIn returns the MainActivity signed in as ANN, showing the groups tab
        // that is read below.
        MainActivity activity = StoreFixture.signIn(ANN);
        FNListView list = activity.findViewById(R.id.lv_groups);
        // Waits for the adapter to report two entries, because the click below uses position 1.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getListChildAt(1);
        ((ListView) row.getParent()).performItemClick(row, 1, list.getAdapter().getItemId(1));
        // Idles the looper so the fragment transaction started by the click is committed before
        // fl_main is read.
        shadowOf(Looper.getMainLooper()).idle();
        final GroupMapFragment fragment =
                (GroupMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        // Waits for both members, because the pins and other data arrive later and each test waits
        // for them itself.
        idleUntil(() -> fragment.memberMap.size() == 2);
        return fragment;
    }

    /** Bob joins Ann's open group {@code groupId}; her groups tab then opens its map, which lists {@code routes, drawings, posts}. */
    public static void mapLists(long groupId, int routes, int drawings, int posts) throws Exception {
        // No approval step follows, because this method expects an open group.
        StoreFixture.call(BOB, "POST", "groups/" + groupId + "/users");
        GroupMapFragment fragment = openFromList();
        idleUntil(() -> fragment.routeMap.size() == routes && fragment.drawingMap.size() == drawings
                && fragment.postsById.size() == posts);
        // Comparing the lists compares all three counts in one assertion, so a failure reports
        // every count together.
        org.junit.Assert.assertEquals(java.util.Arrays.asList(routes, drawings, posts), java.util.Arrays.asList(
                fragment.routeMap.size(), fragment.drawingMap.size(), fragment.postsById.size()));
    }

    /** Opens group {@code groupId} with {@code items} (Trip pins, Vehicle routes, Section messages, the ReadingProgress sharing settings); {@code idA/idB} focus a pin/route. */
    static GroupMapFragment open(long groupId, Long idA, Long idB, Object... items) throws Exception {
        // Clears the store first so only the rows seeded below exist.
        clearStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bindTrackService();
        // teach_page is set to false before the activity is built.
        PreferenceStore.setBooleanPref("teach_page", false);
        // setup() takes MainActivity through create, start and resume.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Seeds the owner, the member, the group (a Book) and both memberships with their roles
        // inside one transaction.
        Driver ann = StoreFixture.user(realm, OWNER, "Ann");
        Driver bob = StoreFixture.user(realm, MEMBER, "Bob");
        Book book = StoreFixture.group(realm, groupId, "closed", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        StoreFixture.join(realm, book, bob, "member");
        for (Object item : items) {
            // A ReadingProgress becomes the group's location settings through its own copyToRealm,
            // and continue skips the shared copy at the end of the loop.
            if (item instanceof ReadingProgress) {
                book.setLocationSettings(realm.copyToRealm((ReadingProgress) item));
                continue;
            }
            // Messages are linked to the member, while pins and routes are linked to the owner.
            // Any item that is not a Section or a Trip is cast to Vehicle.
            if (item instanceof Section) {
                ((Section) item).setGroup(book);
                ((Section) item).setUser(bob);
            } else if (item instanceof Trip) {
                ((Trip) item).setOrigin(book);
                ((Trip) item).setOwner(ann);
            } else {
                ((Vehicle) item).setOrigin(book);
                ((Vehicle) item).setOwner(ann);
            }
            // Copies the item into Realm once its links are set, so the stored row keeps them.
            realm.copyToRealm((RealmObject) item);
        }
        realm.commitTransaction();

        final UserItem owner = UserItem.findById(OWNER);
        final AtomicReference<Group> group = new AtomicReference<>();
        // Runs the same query the group list uses for the owner's groups, and the callback keeps
        // the first group returned.
        UserRemote.queryUserGroups(owner, new ContentQuery.Builder().build(), new GenericModelListConsumer<UserItem>() {
            @Override
            public void onDataReady(ApiError error, UserItem user, ArrayList<Group> models) {
                group.set(models.get(0));
            }
        });
        // The callback may arrive off the main thread, which is why the result is held in an
        // AtomicReference and polled for.
        idleUntil(() -> group.get() != null);
        // The group is cast to GroupLocation, and idA and idB pass straight through as the pin and
        // route to focus.
        GroupMapFragment.launch(false, owner, (GroupLocation) group.get(), false, false, idA, idB, null, null);
        // Idles the looper so launch's fragment transaction is committed before fl_main is read.
        shadowOf(Looper.getMainLooper()).idle();
        final GroupMapFragment fragment =
                (GroupMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        idleUntil(() -> fragment.memberMap.size() == 2);
        return fragment;
    }
}
