/*
 * Checks the main tab screen for a stored user. A Driver row is written to the default Realm and
 * read back through UserItem.findById, and MainTabFragment.newInstance is called. The test then
 * finds the fragment in the activity's main container and reads the tab bar and pager from its
 * root by child position.
 */
package com.alrivel.doweing.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Driver;
import com.google.android.material.tabs.TabLayout;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A stored user gets the main tabs (channels, groups, account), opened on the groups tab; the home
 * button leaves the social screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentTest {

    @Test
    public void storedUserGetsTheThreeTabsOnGroups() {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued on the main looper by activity setup before the store is written
        // and the tabs are opened.
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The id 31 written here is the id that UserItem.findById reads back on the next line.
        realm.copyToRealm(new Driver(31, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        realm.commitTransaction();
        // The returned fragment is not kept: the lookup in fl_main below only passes because
        // newInstance shows the fragment itself.
        MainTabFragment.newInstance(true, UserItem.findById(31), false);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        assertTrue(tabs instanceof MainTabFragment);
        // the pages hold tab bars of their own, so the main bar is taken from the fragment's root
        ViewGroup root = (ViewGroup) tabs.getView();
        // Child 1 of the root is the main bar. Three tabs match channels, groups and account.
        assertEquals(3, ((TabLayout) root.getChildAt(1)).getTabCount());
        // Child 0 is the pager. Page index 1 is the second tab, which is groups in that order.
        assertEquals(1, ((ViewPager) root.getChildAt(0)).getCurrentItem());

        activity.findViewById(R.id.img_start).performClick();
        assertTrue(activity.isFinishing());
    }
}
