package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alrivel.doweing.fragment.group.adapter.GroupListItem;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model3.Annotation;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Panels of the group map, opened for its owner as the group list opens it. Signed out, the
 * facades refuse without a server call, so each test drives its panel's action until the facade
 * answers and the screen reports it: the members tab of the group drawer (GroupPanel) kicks a
 * member through GroupApi.kickGroupUser, and the pins panel sends a comment through
 * PointManager.newPointComment.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapPanelsTest {

    private static String titleOf(Dialog dialog) {
        View title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    @Test
    public void ownerKicksAMemberFromTheMembersTab() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        // Bob's row in the members tab, and its "more" button.
        final FNListView list = fragment.getContentView().findViewById(R.id.listview_group_member);
        final AtomicReference<Integer> row = new AtomicReference<>();
        idleUntil(() -> {
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                GroupListItem item = (GroupListItem) adapter.getItem(i);
                if (item.member != null && item.member.getUserId() == GroupMapHost.MEMBER) {
                    row.set(i);
                }
            }
            return row.get() != null;
        });
        assertNotNull(row.get());
        View rowView = list.getAdapter().getView(row.get(), null, (ViewGroup) list);
        rowView.findViewById(R.id.img_group_member_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.txt_kick_out).performClick();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        final String failed = fragment.getString(R.string.msg_group_kick_member_failed);
        idleUntil(() -> failed.equals(titleOf(ShadowDialog.getLatestDialog())));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(failed, titleOf(result));
        assertTrue(result.isShowing());
        assertEquals(2, Realm.getDefaultInstance().where(Annotation.class).findAll().size());
    }

    @Test
    public void commentSentFromThePinPanelReachesThePinFacade() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        PointModel pin = fragment.pinMarkers.get(GroupMapHost.PIN).getPin();

        // What a tap on the pin's card does: the panel opens anchored on the pin.
        fragment.pinPanel.showAnchored(pin, fragment.memberMap.values());
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            fragment.pinPanel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            fragment.pinPanel.layout(0, 0, 1080, 1920);
        }
        assertFalse(fragment.pinPanel.isHidden());
        assertEquals(pin, fragment.pinPanel.getCurrentPin());

        EditText input = fragment.pinPanel.findViewById(R.id.et_comment);
        input.setText("nice spot");
        fragment.pinPanel.findViewById(R.id.img_send).performClick();
        // The panel hands the text on and clears its box once the request has started.
        assertEquals("", input.getText().toString());

        final String failed = fragment.getString(R.string.msg_add_group_pin_comment_failed);
        idleUntil(() -> failed.equals(titleOf(ShadowDialog.getLatestDialog())));
        assertEquals(failed, titleOf(ShadowDialog.getLatestDialog()));
    }
}
