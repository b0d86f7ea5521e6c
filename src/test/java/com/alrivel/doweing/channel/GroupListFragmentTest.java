package com.alrivel.doweing.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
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
        Book book = realm.copyToRealm(new Book(id, null, type, name, null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        Annotation member = new Annotation(book.getBookId() + "," + owner.getLocalId(), "owner", false, null, null, null);
        member.setBook(book);
        member.setProgress(owner);
        realm.copyToRealm(member);
    }

    @Test
    public void storedGroupsAreListed() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Annotation.class).findAll().deleteAllFromRealm();
        realm.where(Driver.class).findAll().deleteAllFromRealm();
        realm.where(Book.class).findAll().deleteAllFromRealm();
        Driver ann = realm.copyToRealm(new Driver(8131, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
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
