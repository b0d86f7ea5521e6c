/*
 * Opens a group's alert setting from the group settings and toggles its master switch by touch.
 * Two tests create the user and group through StoreFixture.call and sign in. One mutes the group
 * first, so the switch starts off; switching it on shows the success toast and stays on after
 * reopening. The other leaves the settings before the answer arrives and still expects the success
 * toast. One test builds the group only in the local store with no sign-in, so the request fails:
 * both switches end off and the toast isn't the success one.
 */
package com.alrivel.doweing.fragment;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNSwitch;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The group's alert setting, reached from the group settings, mutes the group with one switch:
 * the request goes to GroupApi, which without a signed-in token fails, and the toast says so;
 * signed in, the switch shows the group's muted flag as the server gave it and as last switched.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupNotificationSettingFragmentTest {

    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    /**
     * Sends a down and an up event at (5, 5) 50 ms apart, so the switch toggles through its own
     * touch handling instead of a direct setChecked.
     */
    private static void tap(FNSwitch view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // the thumb slides over in steps
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aGroupMutedOnTheServerShowsItsAlertsOffAndOnAgainOnceSwitchedOn() throws Exception {
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        long id = StoreFixture.call("ann@example.com", "POST", "groups", "type", "open", "name", "Riders").getLong("id");
        // The group is muted on the server before sign-in, so the state the app loads is muted.
        StoreFixture.call("ann@example.com", "PUT", "groups/" + id + "/settings", "muted", "1");
        MainActivity activity = StoreFixture.signIn("ann@example.com");
        idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);

        GroupSettingsFragment.open(false, UserItem.findById(ann), (GroupLocation) StoreFixture.load(id));
        SocialHost.idle();
        activity.findViewById(R.id.ll_alert_setting).performClick();
        SocialHost.idle();
        // Muted shows as the switch off.
        assertFalse(((FNSwitch) activity.findViewById(R.id.sw_all)).isChecked());
        tap(activity.findViewById(R.id.sw_all));
        String success = activity.getString(R.string.alert_set_success_message);
        // The request is answered asynchronously; the test waits for the success toast rather than
        // checking at once.
        idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));

        // back to the group settings, and the alert setting opened again
        activity.onBackPressed();
        SocialHost.idle();
        activity.findViewById(R.id.ll_alert_setting).performClick();
        SocialHost.idle();
        // Reopened, the switch shows the state last switched on rather than the muted state first
        // loaded.
        assertTrue(((FNSwitch) activity.findViewById(R.id.sw_all)).isChecked());
    }

    @Test
    public void switchingAlertsOffReachesGroupApi() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver bob = StoreFixture.user(realm, 8741, "Bob");
        Book book = StoreFixture.group(realm, 8740, "open", "Riders");
        StoreFixture.join(realm, book, bob, "member");
        realm.commitTransaction();
        // The group is loaded from the local store only, with no server behind it and no sign-in.
        GroupLocation group = (GroupLocation) StoreFixture.load(8740);

        GroupSettingsFragment.open(false, UserItem.findById(8741), group);
        SocialHost.idle();
        host.activity.findViewById(R.id.ll_alert_setting).performClick();
        SocialHost.idle();

        FNSwitch all = host.activity.findViewById(R.id.sw_all);
        FNSwitch messages = host.activity.findViewById(R.id.sw_message);
        assertNotNull(all);
        tap(all);
        // Waits for any toast, as the failed request answers asynchronously.
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertFalse(all.isChecked());
        // The failed request leaves the master switch and the message switch both off.
        assertFalse(messages.isChecked());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A toast appears, but not the success one.
        assertNotEquals(host.activity.getString(R.string.alert_set_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leftBeforeTheServerAnswersTheSwitchStillToastsTheAnswer() throws Exception {
        long ann = StoreFixture.call("bea@example.com", "GET", "users/me").getLong("id");
        long id = StoreFixture.call("bea@example.com", "POST", "groups", "type", "open", "name", "Hikers").getLong("id");
        MainActivity activity = StoreFixture.signIn("bea@example.com");
        idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);

        GroupSettingsFragment.open(false, UserItem.findById(ann), (GroupLocation) StoreFixture.load(id));
        SocialHost.idle();
        activity.findViewById(R.id.ll_alert_setting).performClick();
        SocialHost.idle();
        tap(activity.findViewById(R.id.sw_all));
        // back to the group settings at once, before the answer comes
        activity.onBackPressed();
        // Runs the back navigation at once, so the settings page is really gone before the answer
        // arrives.
        activity.getSupportFragmentManager().executePendingTransactions();
        String success = activity.getString(R.string.alert_set_success_message);
        // The success toast still appears for an answer that arrives after the page was left.
        idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
    }
}
