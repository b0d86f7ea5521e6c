/*
 * Checks that a group member's profile screen shows the stored name, username and birthday, and
 * shows the gender and region codes as their localized labels. The test clears the store and
 * writes one user and a group with that user as its only member, all in one Realm transaction. It
 * then asks GroupApi for the group's users, waits for the callback and opens MemberInfoFragment on
 * the first user returned. Last, it reads the text views back from the host activity by id.
 */
package com.alrivel.doweing.fragment;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A group member's profile shows the stored name, birthday, gender and region, the codes turned
 * into their labels.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberInfoFragmentTest {

    /**
     * The cast fails if the id is not a TextView, and a view that is not on screen yet gives a
     * null from findViewById.
     */
    private String text(SocialHost host, int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void memberProfileIsShown() throws Exception {
        SocialHost host = new SocialHost();
        // The store is cleared before the default Realm is used, so the member query returns only
        // the user added below and get(0) is that user.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // gender, birthday and region code stand in the phone, email and address columns
        Driver bob = realm.copyToRealm(new Driver(8831, "bob", "Bob Lin", "1", "1990-05-01", "zh_TW", 0, 0, false,
                null, null, null, null));
        Book book = StoreFixture.group(realm, 8830, "open", "Riders");
        StoreFixture.join(realm, book, bob, "member");
        // The commit must come before queryGroupUsers, or the query would not see the new rows.
        realm.commitTransaction();

        // The callback may run off the test thread, so the list goes through an AtomicReference
        // and idleUntil polls until it is set; the error argument is ignored.
        AtomicReference<ArrayList<UserItem>> members = new AtomicReference<>();
        GroupApi.queryGroupUsers(StoreFixture.load(8830), new PairListConsumer<Group, UserItem>() {
            @Override
            public void onDataReady(ApiError error, Group group, ArrayList<UserItem> users) {
                members.set(users);
            }
        });
        idleUntil(() -> members.get() != null);

        // The result is cast to UserLocation. Opening only queues the fragment, and
        // SocialHost.idle() runs the pending work so the views exist before they are read.
        MemberInfoFragment.open(false, (UserLocation) members.get().get(0));
        SocialHost.idle();
        assertEquals("Bob Lin", text(host, R.id.txt_full_name));
        assertEquals("bob", text(host, R.id.txt_username));
        assertEquals("1990-05-01", text(host, R.id.txt_birthday));
        // The stored gender code "1" must come out as the male label from resources, not as the
        // raw code.
        assertEquals(host.activity.getString(R.string.person_gender_male), text(host, R.id.txt_gender));
        assertEquals(host.activity.getString(R.string.title_region_tw_type), text(host, R.id.txt_region));
    }
}
