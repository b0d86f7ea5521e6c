package com.alrivel.doweing.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Driver;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The groups tab lists the groups the local store holds for the user, under the title row; the
 * personal favourites group is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListFragmentTest {

    /** Stores a group of the given visibility ("open", "closed", "personal", ...) owned by owner. */
    private static void group(Realm realm, long id, String type, String name, Driver owner) {
        StoreFixture.join(realm, StoreFixture.group(realm, id, type, name), owner, "owner");
    }

    @Test
    public void storedGroupsAreListed() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8131, "Ann");
        group(realm, 8300, "open", "Riders", ann);
        group(realm, 8301, "closed", "Hikers", ann);
        // a personal group (the favourites) is not one of the listed groups
        group(realm, 8302, "personal", "Favourites", ann);
        realm.commitTransaction();

        MainTabFragment.newInstance(true, UserItem.findById(8131), false);
        FNListView list = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.lv_groups);
            if (list != null && list.getAdapter().getCount() == 3)
                break;
            Thread.sleep(10);
        }
        // the title row and the two stored groups
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
    }
}
