/*
 * Checks the main tab screen for a stored user and the channel search shared between channel tabs.
 * The first test builds the activity, stores a user, opens the tabs, checks their count and
 * starting page, then taps the home button. The second stores two joined channels, types a search
 * on one tab, swipes to the subscribed tab and expects only the match there.
 */
package com.alrivel.doweing.channel;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.group.map.ChannelTabsFragment;
import com.alrivel.doweing.group.map.SubscribedChannelFragment2;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Driver;
import com.google.android.material.tabs.TabLayout;
import com.zenlavik.fnmulticam.widget.FNListView;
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
        // Set before the activity is built, so the activity sees it from its first setup.
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Driver(31, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        realm.commitTransaction();
        MainTabFragment.newInstance(true, UserItem.findById(31), false);
        // Runs the queued fragment transaction so fl_main holds the new fragment before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        assertTrue(tabs instanceof MainTabFragment);
        // the pages hold tab bars of their own, so the main bar is taken from the fragment's root
        ViewGroup root = (ViewGroup) tabs.getView();
        // Child 1 of the root is the main tab bar and child 0 its pager, found by position rather
        // than by id.
        assertEquals(3, ((TabLayout) root.getChildAt(1)).getTabCount());
        // Page 1 is the second of the three tabs, the groups tab.
        assertEquals(1, ((ViewPager) root.getChildAt(0)).getCurrentItem());

        activity.findViewById(R.id.img_start).performClick();
        // The home button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChannelSearchTypedOnOneTabAlsoFiltersTheTabSwipedTo() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8501, "Ann");
        // Both channels are joined as a member, so the subscribed tab lists both.
        StoreFixture.join(realm, StoreFixture.group(realm, 8510, "channel", "Alpha"), ann, "member");
        StoreFixture.join(realm, StoreFixture.group(realm, 8511, "channel", "Zeta"), ann, "member");
        realm.commitTransaction();

        MainTabFragment.newInstance(true, UserItem.findById(8501), false);
        SocialHost.idle();
        ChannelTabsFragment channels = null;
        for (Fragment page : host.activity.getSupportFragmentManager().findFragmentById(R.id.fl_main)
                .getChildFragmentManager().getFragments())
            if (page instanceof ChannelTabsFragment) channels = (ChannelTabsFragment) page;
        TabLayout tabs = channels.getView().findViewById(R.id.tabs);
        // The tabs are added asynchronously; the test waits until the subscribed tab exists.
        idleUntil(() -> tabs.getTabCount() >= 2);
        FNListView subscribed = null;
        for (Fragment page : channels.getChildFragmentManager().getFragments())
            if (page instanceof SubscribedChannelFragment2) subscribed = page.getView().findViewById(R.id.lv_channels);
        // Copied into a variable that is never reassigned so the lambdas below can use it.
        FNListView list = subscribed;
        // Both channels must show before the search, or the drop to one row would prove nothing.
        idleUntil(() -> list.getAdapter().getCount() == 2);

        // typed on the official tab, then a swipe to the subscribed tab
        ((EditText) channels.getView().findViewById(R.id.et_search)).setText("alpha");
        ((ViewPager) channels.getView().findViewById(R.id.pager)).setCurrentItem(1);
        // Moving the pager also moves the tab bar's selection.
        assertEquals(1, tabs.getSelectedTabPosition());
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // The lower-case query keeps "Alpha", so matching ignores case.
        assertEquals("Alpha", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_name)).getText().toString());
    }
}
