package com.alrivel.doweing.fragment.drawing;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new route is named after its author by default and can only be confirmed with two points;
 * confirming then checks the connection before the route is sent (none here: no-network message).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateRouteFragmentTest {

    @Test
    public void twoPointsAreNeededThenTheConnectionIsChecked() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book book = StoreFixture.group(realm, 9050, "open", "Riders");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 9051, "Ann"), "owner");
        realm.commitTransaction();

        CreateRouteFragment.open(UserItem.findById(9051), (GroupLocation) StoreFixture.load(9050), null, null, 8);
        idleUntil(() -> activity.findViewById(R.id.txt_end).hasOnClickListeners());
        FNActionBar bar = activity.findViewById(R.id.actionbar);
        assertEquals(activity.getString(R.string.title_member_route).replace("${MEMBER}", "Ann"), bar.getEditTitleText());

        activity.findViewById(R.id.txt_end).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        CreateRouteView route = activity.findViewById(R.id.create_route_view);
        route.setRoutePoints(new LatLng2[]{new LatLng2(25.04, 121.56), new LatLng2(25.05, 121.57)});
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        FNAlertDialog failed = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_create_route_failed), failed.getTitleText());
        assertEquals(activity.getString(R.string.msg_no_network), failed.getContentText());
    }
}
