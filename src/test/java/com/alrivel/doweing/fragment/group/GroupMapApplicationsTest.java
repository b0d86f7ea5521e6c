/*
 * Opens a closed group's map as its owner and follows the applications entry in the drawer. The
 * member list is refused, and the test checks that the approve screen and the hidden-applications
 * screen still open and stay open. Each screen reports the failure in a SweetAlert dialog whose
 * title is the screen's own title. The test waits for that title before checking that the screen
 * is still added.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The group drawer's applications entry, for the owner of a closed group: the approve screen and,
 * from its label row, the hidden applications screen open and stay open (with no applications)
 * when their member list is refused, as it is while signed out, and say that the list failed.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapApplicationsTest {

    /**
     * Only a dialog that is still showing counts, so a dismissed earlier dialog with the same
     * title cannot satisfy a wait.
     */
    private static String titleOf(Dialog dialog) {
        View title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    @Test
    public void applicationsScreensOpenEvenWhenTheListIsRefused() throws Exception {
        GroupMapFragment fragment = GroupMapHost.openAsOwner();
        // Opening another screen over the map unbinds its service. Switching off the disconnection
        // callback matches a device, where unbinding does not report a disconnection.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        fragment.getContentView().findViewById(R.id.ll_group_approvemember).performClick();
        // Runs the queued fragment transaction, so that fl_main holds the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment top = fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main);
        assertTrue(top instanceof GroupApproveMemberFragment);
        // Signed out, the member list is refused: the screen says so and stays with no applications.
        final RecyclerView list = top.getView().findViewById(R.id.rv_info);
        final String approveTitle = top.getString(R.string.title_review_application);
        idleUntil(() -> approveTitle.equals(titleOf(ShadowDialog.getLatestDialog())));
        // Dismisses the failure dialog so that the test can check the screen survives it.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(top.isAdded());
        // The single item is the label row, which leads to the hidden applications; no application
        // rows were added.
        assertEquals(1, list.getAdapter().getItemCount());

        // Its label row leads to the hidden applications, which also stay open when refused.
        RecyclerView.Adapter adapter = list.getAdapter();
        // Row 0 is built and bound straight from the adapter, so the click reaches the row's own
        // next button without depending on the list having laid out its children.
        RecyclerView.ViewHolder label = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(label, 0);
        label.itemView.findViewById(R.id.img_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment hidden = fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main);
        assertTrue(hidden instanceof GroupHiddenMemberFragment);
        final String hiddenTitle = hidden.getString(R.string.title_hidden_list);
        idleUntil(() -> hiddenTitle.equals(titleOf(ShadowDialog.getLatestDialog())));
        assertTrue(hidden.isAdded());
    }
}
