package com.alrivel.doweing.channel;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.fnmapkit.MapManager;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import app.api.SocialKit2;
import app.api2.ServerApi;
import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main tabs read a pin from the intent the app was opened with, a link ".../groups/G/points/P"
 * (query dropped) or a "comment.created" notification, and open group G's map on pin P; a bare
 * group link, as the group map's share-link row sends it, offers that group from the social
 * server, and subscribing joins it there.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabDeepLinkTest {

    /**
     * Depth-first search over the view tree; it matches only a TextView whose text is exactly the
     * given string and which isShown, meaning it and all its ancestors are visible and attached.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static MainActivity start(Intent intent) throws Exception {
        // The location permissions are granted and the track service's binder is registered with
        // the Robolectric application shadow, so a bindService call for that component receives
        // this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));
        PreferenceStore.setBooleanPref("teach_page", false);
        // The activity is set up before the store is cleared and seeded, so the pins exist only by
        // the time the tabs read the intent below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 9351, "Ann");
        Book book = StoreFixture.group(realm, 9350, "closed", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        // Two pins, 9370 labelled "Gate" and 9371 labelled "Bridge", share the same coordinates,
        // so only which label shows tells which pin the map opened on.
        for (long id = 9370; id <= 9371; id++) {
            Trip pin = new Trip(id, 0, 0, 1000L, "poi", id == 9370 ? "Gate" : "Bridge", null, null, 25.04, 121.56,
                    null, 0, 0, null, null, null, null, null);
            pin.setOrigin(book);
            pin.setOwner(ann);
            realm.copyToRealm(pin);
        }
        realm.commitTransaction();

        // as after sign-in: the tabs are opened for the user and read the launch intent
        MainTabFragment.newInstance(true, UserItem.findById(9351), true);
        return activity;
    }

    private static void opensThePin(Intent intent) throws Exception {
        MainActivity activity = start(intent);
        // The test polls until both the map fragment and the "Gate" label are present, because the
        // map may be in place before the pin's label is shown.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupMapFragment
                && shows(activity.getWindow().getDecorView(), "Gate"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupMapFragment);
        assertTrue(shows(activity.getWindow().getDecorView(), "Gate"));
        // The other pin in the same group must not be shown, which proves the map opened on pin
        // 9370 and not on the group as a whole.
        assertFalse(shows(activity.getWindow().getDecorView(), "Bridge"));
    }

    @Test
    public void pointLinkOpensThePinOnItsGroupMap() throws Exception {
        // the link the app shares for a pin, opened from a browser: the manifest names the activity
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerApi.getPointUrl("9350", "9370") + "?from=share"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the link through the package manager checks the manifest's intent filter.
        // setClassName then makes the launch explicit so that Robolectric builds exactly that
        // activity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // A query is appended to the shared link, and the pin must still open with it present.
        opensThePin(link.setClassName(target.activityInfo.packageName, target.activityInfo.name));
    }

    @Test
    public void groupLinkJoinsTheGroupOnTheServer() throws Exception {
        hosts.StandIns.start();
        try {
            StoreFixture.clearStore();
            long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
            long group = StoreFixture.call("bob@example.com", "POST", "groups", "type", "open", "name", "Riders").getLong("id");
            // Bob shares it: his groups tab, the group's row, then the map drawer's share-link row
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    MapManager.getInstance().getRequiredPermissions(RuntimeEnvironment.getApplication()));
            FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                    service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));
            MainActivity bobs = StoreFixture.signIn("bob@example.com");
            FNListView groups = bobs.findViewById(R.id.lv_groups);
            // Two rows are expected: the title row and the one group the owner created.
            idleUntil(() -> groups.getAdapter().getCount() == 2);
            View row = groups.getListChildAt(1);
            ((ListView) row.getParent()).performItemClick(row, 1, groups.getAdapter().getItemId(1));
            idleUntil(() -> bobs.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupMapFragment);
            ((GroupMapFragment) bobs.getSupportFragmentManager().findFragmentById(R.id.fl_main)).getContentView()
                    .findViewById(R.id.ll_group_share_link).performClick();
            // Sharing starts a chooser; the send intent travels inside it as EXTRA_INTENT, and the
            // link is that intent's EXTRA_TEXT.
            Intent send = shadowOf(bobs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            String shared = send.getStringExtra(Intent.EXTRA_TEXT);
            assertEquals("https://groupmap.example/groups/" + group, shared);
            // Ann opens the link; the manifest routes it to the main activity
            FirebaseAuth.getInstance().signInWithCustomToken("ann@example.com");
            PreferenceStore.setBooleanPref("teach_page", false);
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(shared)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            assertEquals(MainActivity.class.getName(), target.activityInfo.name);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
            // the group pulled from the server is offered; subscribing asks, then joins
            idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals("Riders", ((TextView) popup.findViewById(R.id.text_chanel_name)).getText().toString());
            popup.findViewById(R.id.subscribe_button).performClick();
            ((FNAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            // The join completes on the server after the click, so the test polls the member total
            // until it reaches 2, the owner plus the new member.
            idleUntil(() -> StoreFixture.call("bob@example.com", "GET", "groups/" + group + "/users").getInt("total") == 2);
            // Item 1 is read as the new member, with the owner expected at item 0.
            JSONObject member = StoreFixture.call("bob@example.com", "GET", "groups/" + group + "/users")
                    .getJSONArray("items").getJSONObject(1);
            assertEquals(ann, member.getLong("id"));
            assertEquals("member", member.getString("role"));
            // the app says so, and its groups tab now lists the group
            String subscribed = activity.getString(R.string.dialog_channel_subscribed);
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog
                    && subscribed.equals(((FNAlertDialog) ShadowDialog.getLatestDialog()).getContentText()));
            assertEquals(subscribed, ((FNAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
            // Two rows, the title and the joined group, show that the groups tab was refreshed
            // after the join.
            idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);
            assertEquals(2, ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount());
        } finally {
            // Disconnecting here keeps the social connection opened by this test from reaching the
            // next one.
            SocialKit2.getInstance().disconnect();
            FirebaseAuth.getInstance().signOut();
            hosts.StandIns.stop();
        }
    }

    @Test
    public void commentNotificationOpensThePin() throws Exception {
        // The extras carry the group, user and point as JSON strings with ids; point 9370 is the
        // "Gate" pin.
        opensThePin(new Intent().putExtra("type", "comment.created")
                .putExtra("group", "{\"id\":9350}").putExtra("user", "{\"id\":9351}").putExtra("point", "{\"id\":9370}"));
    }

    @Test
    public void pointLinkWhosePinIdIsNoNumberOpensTheTabs() throws Exception {
        // The last path segment is not a number, so no pin is opened and the main tabs stay in the
        // main container.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://groupmap.example/groups/9350/points/gate")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof MainTabFragment);
    }
}
