/*
 * Drives the owner's view of the group map through the members tab and the owner's action entries,
 * using GroupMapHost to open the fragment and idleUntil to wait on asynchronous loads. The first
 * test finds MEMBER's row in the member list adapter and walks the more menu, the assign-admin
 * entry and the confirmation, in that order. It then expects the failure dialog, with the member's
 * role unchanged in memberMap. The second test checks that the three owner entries are visible and
 * that the share entry starts a chooser wrapping a send intent with the group link. It also checks
 * that the add-member entry puts InviteHomeFragment in the main container.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.MEMBER;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.alrivel.doweing.fragment.group.adapter.GroupListItem;
import com.alrivel.doweing.fragment.invite.InviteHomeFragment;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.model2.UserLocation;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The members tab of the group drawer, for the owner of a closed group: a member is made an
 * administrator through GroupApi.promoteGroupUser (refused while signed out, so the member keeps
 * the role), and the add-member and share-link entries open the invite screen and the share sheet
 * with the group's link.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapMembersTest {

    /**
     * Reads the title text of a SweetAlert dialog, and returns null when there is no dialog, no
     * title view, or a title that is not a TextView. Because of that, idleUntil conditions can
     * poll it before any dialog has appeared.
     */
    private static String titleOf(Dialog dialog) {
        View title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    @Test
    public void ownerMakesAMemberAdministrator() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        final FNListView list = fragment.getContentView().findViewById(R.id.listview_group_member);
        // Holds the adapter position found inside the lambda, because a plain local could not be
        // assigned from there. It stays null until MEMBER's row is loaded, and if MEMBER occurred
        // twice the last position would win.
        final AtomicReference<Integer> row = new AtomicReference<>();
        // The list fills asynchronously, so the scan is retried until a row with MEMBER's id
        // appears. Rows whose item has no member are skipped, and a null adapter simply ends the
        // loop.
        idleUntil(() -> {
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                GroupListItem item = (GroupListItem) adapter.getItem(i);
                if (item.member != null && item.member.getUserId() == MEMBER) {
                    row.set(i);
                }
            }
            return row.get() != null;
        });
        // The row view is built straight from the adapter with the position just found, so the
        // more button clicked belongs to MEMBER's row whether or not the list has laid out its
        // children.
        View rowView = list.getAdapter().getView(row.get(), null, (ViewGroup) list);
        rowView.findViewById(R.id.img_group_member_more).performClick();
        // Each click opens the next dialog, so getLatestDialog is read again after every step:
        // first the member menu, then the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_assign_admin).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // The message is resolved before waiting so that the condition compares against the text
        // the fragment itself shows.
        final String failed = fragment.getString(R.string.msg_group_edit_role_failed);
        idleUntil(() -> failed.equals(titleOf(ShadowDialog.getLatestDialog())));
        assertEquals(failed, titleOf(ShadowDialog.getLatestDialog()));
        // The refused promotion must leave memberMap as it was, so the entry for MEMBER still
        // carries the MEMBER role.
        UserLocation bob = fragment.memberMap.get(MEMBER);
        assertEquals(MemberRole2.MEMBER, bob.getRole());
    }

    @Test
    public void addMemberOpensTheInviteScreenAndShareLinkTheShareSheet() throws Exception {
        GroupMapFragment fragment = GroupMapHost.openAsOwner();
        View content = fragment.getContentView();
        View share = content.findViewById(R.id.ll_group_share_link);
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_group_addmember).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_group_approvemember).getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());

        share.performClick();
        // The share click must have started a chooser. Its EXTRA_INTENT holds the actual send
        // intent, whose text is the group link built from GROUP.
        Intent chooser = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://groupmap.example/groups/" + GroupMapHost.GROUP, send.getStringExtra(Intent.EXTRA_TEXT));

        // Leaving the map unbinds the location service; as on a device, that is no disconnection.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        content.findViewById(R.id.ll_group_addmember).performClick();
        // The fragment change is only applied once the main looper runs, so the looper is drained
        // before the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main));
        assertTrue(fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main)
                instanceof InviteHomeFragment);
    }
}
