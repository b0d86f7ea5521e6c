/*
 * Drives the channels page inside the main tabs with two stored public channels: it checks that
 * the explore list shows them sorted by name, then subscribes to the first through the confirm
 * dialog. With no signed-in token the request fails, so the test expects the failure dialog and a
 * single "subscribed false" call on the explore page's listener.
 */
package com.alrivel.doweing.channel;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import com.zenlavik.fnmulticam.widget.FNListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Station;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.android.material.tabs.TabLayout;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The channels page: its explore tab lists the public channels by name, and subscribing to one,
 * once confirmed, goes to UserRemote, which without a signed-in token fails and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {

    @Test
    public void exploredChannelIsSubscribedThroughUserRemote() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        StoreFixture.user(realm, 8401, "Ann");
        // public channels are the groups the app's environment (station 0) has pulled
        Station environment = realm.where(Station.class).equalTo("id", 0L).findFirst();
        // Reuses station 0 when the store already holds one, else creates it, so both groups hang
        // off the same environment.
        if (environment == null) environment = realm.copyToRealm(new Station(0L));
        // Zeta is stored before Alpha, so finding Alpha in the first row shows the list sorts by
        // name rather than by storage order.
        StoreFixture.group(realm, 8410, "open", "Zeta Riders").setEnvironment(environment);
        // An open and a closed group both end up listed, since the list is expected to hold two
        // rows.
        StoreFixture.group(realm, 8411, "closed", "Alpha Riders").setEnvironment(environment);
        realm.commitTransaction();

        MainTabFragment.newInstance(true, UserItem.findById(8401), false);
        SocialHost.idle();
        ChannelFragment channels = null;
        // The channels page is a child of the fragment in fl_main, so it is found among that
        // fragment's child fragments.
        for (Fragment page : host.activity.getSupportFragmentManager().findFragmentById(R.id.fl_main)
                .getChildFragmentManager().getFragments())
            if (page instanceof ChannelFragment) channels = (ChannelFragment) page;
        ((TabLayout) channels.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        SocialHost.idle();
        // the explore tab tells its listener which request ended, and how
        List<String> heard = new ArrayList<>();
        // Set only on the explore page, so any callback heard comes from there.
        for (Fragment page : channels.getChildFragmentManager().getFragments())
            if (page instanceof OfficialChannelFragment)
                ((OfficialChannelFragment) page).setChannelListener(new OfficialChannelFragment.ChannelActionListener() {
                    @Override
                    public void onChannelSubscribed(Group channel, boolean ok) { heard.add("subscribed " + ok); }

                    @Override
                    public void onChannelUnsubscribed(Group channel, boolean ok) { heard.add("unsubscribed " + ok); }
                });

        FNListView list = host.activity.findViewById(R.id.lv_channels);
        // The list fills asynchronously, so the test waits for both rows instead of reading the
        // adapter at once.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Alpha Riders", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_name)).getText().toString());

        // getView builds a fresh row for position 0, and clicking its subscribe image opens the
        // confirm dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_subscribe).performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.dialog_subscribe_channel), confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Waits for a new FNAlertDialog, distinct from the confirm one, which is the answer to the
        // request.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != confirm);
        assertEquals(host.activity.getString(R.string.dialog_channel_subscribed_failed),
                ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        // Exactly one callback, with ok false, and none for unsubscribing.
        assertEquals(Collections.singletonList("subscribed false"), heard);
    }
}
