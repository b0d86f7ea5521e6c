/*
 * Builds a group, its owner and one earlier-found person directly in the local store, then opens
 * the invite screen on that group inside the activity SocialHost provides. Tapping the person's
 * invite button opens InviteMemberFragment with the invite screen as its target fragment. Its own
 * invite button then ends in an FNAlertDialog titled with the failure message.
 */
package com.alrivel.doweing.fragment.invite;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Inviting a friend: the invite screen lists the people found before, one of them opens the member
 * page, whose invite goes to GroupApi; without a signed-in token it fails and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteHomeFragmentTest {

    @Test
    public void searchedPersonIsInvitedThroughGroupApi() throws Exception {
        // Created first, so its activity exists for the fragments opened below.
        SocialHost host = new SocialHost();
        // The store is emptied before the rows are written, so the list can show only the person
        // added here.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book book = StoreFixture.group(realm, 8790, "open", "Riders");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 8791, "Ann"), "owner");
        // a person found by an earlier search
        realm.copyToRealm(new Driver(8792, "bob", "Bob", null, null, null, 0, 0, true, null, null, null, null));
        realm.commitTransaction();
        GroupLocation group = (GroupLocation) StoreFixture.load(8790);

        InviteHomeFragment.open(false, group);
        SocialHost.idle();
        RecyclerView people = host.activity.findViewById(R.id.rv_info);
        // Waits for both the single person and its laid-out holder, since
        // findViewHolderForAdapterPosition returns null before layout.
        idleUntil(() -> people.getAdapter().getItemCount() == 1 && people.findViewHolderForAdapterPosition(0) != null);
        people.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_invite).performClick();
        SocialHost.idle();
        InviteMemberFragment member = (InviteMemberFragment) FragmentNavigator.getInstance().findFragment(InviteMemberFragment.class);
        assertEquals(InviteHomeFragment.class, member.getTargetFragment().getClass());

        host.activity.findViewById(R.id.btn_invite).performClick();
        // The failure arrives later, so the dialog is awaited before its title is read.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        assertEquals(host.activity.getString(R.string.msg_invite_failed),
                ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }
}
