/*
 * Shares the location with one group and checks the action bar's sharing indicator and its popup.
 * The first test signs in, binds the location service, starts a sharing set to end 23 h 50 min
 * from now, then taps the popup's add-time button and checks that the extension is capped at 24
 * hours. The second destroys a screen holding a bar before sharing starts and expects that bar's
 * indicator to stay hidden. After each test the group's sharing is stopped and the user signed
 * out, since CheckInManager is a shared instance.
 */
package com.alrivel.doweing.channel;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.enums.LocationPrecision;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Station;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.widget.FNActionBar;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * While the signed-in user shares the location with a group, the action bar says so; its popup
 * lists that group and extends every sharing by 30 minutes, never past 24 hours from now.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingPopupTest {

    @After
    public void stopSharing() {
        CheckInManager.getInstance().removeCheckIn(8510L, null);
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void popupListsTheSharedGroupAndExtendsIt() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8501, "Ann");
        // the app's environment (station 0) is owned by the signed-in user
        Station environment = realm.where(Station.class).equalTo("id", 0L).findFirst();
        if (environment == null) environment = realm.copyToRealm(new Station(0L));
        environment.setOwner(ann);
        Book riders = StoreFixture.group(realm, 8510, "open", "Riders");
        StoreFixture.join(realm, riders, ann, "member");
        realm.commitTransaction();
        FirebaseAuth.getInstance().signInWithCustomToken("token-8501");
        // Location permissions are granted before sharing starts, as the service needs them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // the location service is bound as the app binds it, with its own binder
        FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
        // Binding to the service's component returns this instance's own binder, so sharing runs
        // in the service built here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));

        // 23 h 50 min ahead (82,800,000 + 3,000,000 = 85,800,000 ms), so adding 30 minutes would
        // reach 24 h 20 min and must be cut back.
        long end = System.currentTimeMillis() + 23 * 3600000L + 50 * 60000L;
        ArrayList<TrackRecord> records = new ArrayList<>();
        records.add(new TrackRecord(8510, end, System.currentTimeMillis(), LocationPrecision.PRECISE));
        // The callback runs its continuation at once, so sharing starts without waiting.
        CheckInManager.getInstance().startCheckIn(host.activity, records, (enabled, done) -> done.run());
        // a screen showing the bar while sharing runs
        FragmentNavigator.getInstance().getActionBar().setGroupSharing(true, -1, null, null);
        TextView hint = host.activity.findViewById(R.id.txt_indicator);
        // The message template's group placeholder is filled with the group name, as the bar is
        // expected to show it.
        String single = host.activity.getString(R.string.sharing_single_group_message).replace("${GROUP_NAME}", "Riders");
        // The text is set asynchronously, so the test waits for it.
        idleUntil(() -> single.equals(hint.getText().toString()));
        assertEquals(single, hint.getText().toString());

        host.activity.findViewById(R.id.rl_indicator).performClick();
        // Tapping the indicator opens a popup window, and it is read back as the latest one the
        // application showed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // The popup's title repeats the bar's message.
        assertEquals(single, ((TextView) content.findViewById(R.id.txt_title)).getText().toString());
        content.findViewById(R.id.btn_add_time).performClick();
        SocialHost.idle();

        assertEquals(host.activity.getString(R.string.toast_sharing_add_all_30min), ShadowToast.getTextOfLatestToast());
        // The new end time is read from the active record for group 8510.
        long extended = CheckInManager.getInstance().getActiveRecords().get(8510L).getEndTime();
        // 30 more minutes would pass the 24 hours
        assertTrue(extended > end && extended <= System.currentTimeMillis() + 24 * 3600000L);
    }

    @Test
    public void barOfAClosedScreenNoLongerFollowsSharing() throws Exception {
        // Location permissions and the service binder are set up again, since this test doesn't
        // rely on the first one's setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));
        // a screen with a bar that shows sharing, closed before sharing starts
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        FNActionBar bar = new FNActionBar(screen.get());
        screen.get().setContentView(bar);
        bar.setAllowIndicatorShown(true);
        // Destroyed before sharing starts, so any update to this bar would have to come from a
        // listener that outlives its screen.
        screen.pause().stop().destroy();

        ArrayList<TrackRecord> records = new ArrayList<>();
        records.add(new TrackRecord(8510, System.currentTimeMillis() + 3600000L, System.currentTimeMillis(), LocationPrecision.PRECISE));
        CheckInManager.getInstance().startCheckIn(screen.get(), records, (enabled, done) -> done.run());

        // The indicator stays hidden, so a bar whose screen is gone ignores the sharing.
        assertEquals(View.GONE, bar.findViewById(R.id.rl_indicator).getVisibility());
    }
}
