package com.alrivel.doweing.channel;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An invitation in the groups tab has accept and reject; each goes to UserRemote, which without a
 * signed-in token fails and says which of the two failed.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitationTest {

    private static String answer(SocialHost host, int button) throws Exception {
        FNListView list = host.activity.findViewById(R.id.lv_groups);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            // the invitation's row, not the title above it
            if (rows.isEnabled(i) && row.findViewById(R.id.ll_accpet_reject).getVisibility() == View.VISIBLE) {
                Object before = ShadowDialog.getLatestDialog();
                row.findViewById(button).performClick();

                idleUntil(() -> ShadowDialog.getLatestDialog() != before
                        && ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
                return ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText();
            }
        }
        return null;
    }

    @Test
    public void acceptAndRejectReachUserRemote() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8231, "Ann");
        Book hikers = StoreFixture.group(realm, 8330, "closed", "Hikers");
        StoreFixture.join(realm, hikers, ann, "invitee");
        realm.commitTransaction();

        MainTabFragment.newInstance(true, UserItem.findById(8231), false);
        idleUntil(() -> host.activity.findViewById(R.id.lv_groups) != null
                && ((FNListView) host.activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);

        assertEquals(host.activity.getString(R.string.dialog_invitation_accept_failed), answer(host, R.id.txt_accept));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(host.activity.getString(R.string.dialog_invitation_reject_failed), answer(host, R.id.txt_reject));
    }
}
