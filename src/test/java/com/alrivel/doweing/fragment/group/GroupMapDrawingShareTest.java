/*
 * Works through the fragment's media panel, share sheet and group chooser by hand. RecyclerView
 * rows are created and bound straight through their adapters rather than laid out, and clicks go
 * to views inside those holders. Each test first adds a second group to the default Realm, with
 * OWNER joined as owner, in one transaction. The first test follows menu dialog, share-sheet
 * popup, group row and share button in that order, each step reading the latest dialog or popup
 * shown by the step before. The second opens ShareGroupsFragment directly with a list it then
 * watches change.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.OWNER;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.fragment.group.adapter.MediaListAdapter;
import com.alrivel.doweing.fragment.group.adapter.SharingMemberItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Sharing a drawing from the media panel: its menu opens the share sheet, which lists the
 * owner's other groups; picking one counts it in the sheet's title, and sharing reaches
 * DrawingSync.shareDrawing (refused while signed out, so the sheet says it failed).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapDrawingShareTest {

    /**
     * Returns the index of the first item of type TYPE_DRAWING, or -1 when there is none, so
     * idleUntil can keep waiting until the drawings tab's items are loaded.
     */
    private static int drawingRow(MediaListAdapter adapter) {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).type == MapObject.ObjectType.TYPE_DRAWING) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void drawingMenuSharesToTheOwnersOtherGroups() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        // Writes to the default Realm must sit between beginTransaction and commitTransaction,
        // which is why the two fixture calls are wrapped.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Group 9510, closed and named Tourers, gets the Driver whose localId is OWNER as its
        // owner, making it one of the owner's other groups.
        Book tourers = StoreFixture.group(realm, 9510, "closed", "Tourers");
        StoreFixture.join(realm, tourers, realm.where(Driver.class).equalTo("localId", OWNER).findFirst(), "owner");
        realm.commitTransaction();
        // A drawing on the open group's channel gives the drawings tab a row to share.
        GroupMapChannelTest.socket().onDrawingCreated("9500", GroupMapChannelDrawingTest.drawing(9801, 9500));
        idleUntil(() -> fragment.drawingMap.containsKey(9801L));

        // The media panel's drawings tab (its second, after photos), the drawing's row and its
        // "more" button.
        RecyclerView tabs = fragment.mediaPanel.findViewById(R.id.rv_category);
        // The tab holder is created and bound at position 1 outside layout, so the click reaches
        // the listener that binding sets.
        RecyclerView.ViewHolder tab = tabs.getAdapter().createViewHolder(tabs, tabs.getAdapter().getItemViewType(1));
        tabs.getAdapter().bindViewHolder(tab, 1);
        tab.itemView.findViewById(R.id.rl_media).performClick();
        RecyclerView list = fragment.mediaPanel.findViewById(R.id.rv_main);
        final MediaListAdapter adapter = (MediaListAdapter) list.getAdapter();
        // The drawings list fills only after the tab click is processed, so the wait runs until a
        // drawing row exists.
        idleUntil(() -> drawingRow(adapter) >= 0);
        int row = drawingRow(adapter);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        // The more button opens a menu dialog; its share entry opens the share sheet, which shows
        // once the looper is idled.
        holder.itemView.findViewById(R.id.img_end1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The sheet is the latest popup, since the share entry's click is the last step to show
        // one.
        final PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final RecyclerView groups = sheet.getContentView().findViewById(R.id.rv_group_list);
        // The first entry opens the full group chooser; the owner's other group follows.
        idleUntil(() -> groups.getAdapter().getItemCount() == 2);
        assertEquals(2, groups.getAdapter().getItemCount());
        // Position 1 is Tourers, after the chooser entry at 0; clicking its avatar selects it.
        RecyclerView.ViewHolder tourersRow = groups.getAdapter().createViewHolder(groups, groups.getAdapter().getItemViewType(1));
        groups.getAdapter().bindViewHolder(tourersRow, 1);
        tourersRow.itemView.findViewById(R.id.img_avatar).performClick();
        // The sheet's own title (the rows hold titles of the same id).
        ViewGroup root = (ViewGroup) sheet.getContentView();
        // Only the content view's direct children are searched, which skips the row titles sharing
        // this id; the loop keeps the last match, and title stays null if none matches.
        TextView title = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.txt_title) {
                title = (TextView) root.getChildAt(i);
            }
        }
        // The expected title is title_selected_count with its ${NUM} placeholder replaced by 1,
        // the one group selected.
        assertEquals(fragment.getString(R.string.title_selected_count).replace("${NUM}", "1"), title.getText().toString());

        // Sharing goes to DrawingSync.shareDrawing, which refuses while signed out.
        sheet.getContentView().findViewById(R.id.txt_share).performClick();
        // The toast is matched by prefix, so text after the failure message is allowed.
        final String failed = fragment.getString(R.string.msg_share_drawing_fail);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(failed));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failed));
    }

    @Test
    public void groupChooserSearchedToOneGroupListsItWithoutTheNoMatchNotice() throws Exception {
        // Same set-up as the first test: Tourers, owned by OWNER, is the group the search should
        // find.
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book tourers = StoreFixture.group(realm, 9510, "closed", "Tourers");
        StoreFixture.join(realm, tourers, realm.where(Driver.class).equalTo("localId", OWNER).findFirst(), "owner");
        realm.commitTransaction();

        // as the share sheet's first entry opens the full group chooser
        final ArrayList<SharingMemberItem> items = new ArrayList<>();
        // One TYPE_ENABLE item seeds the list the chooser is given; the test then watches this
        // same list object change.
        items.add(new SharingMemberItem(SharingMemberItem.SelectState.TYPE_ENABLE));
        ShareGroupsFragment.open(fragment.currentGroup, fragment.currentUser, false, items, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is looked up by its tag in the activity's fragment manager after the looper
        // has run its transaction.
        View chooser = fragment.requireActivity().getSupportFragmentManager().findFragmentByTag("ShareGroupsFragment").getView();
        ((EditText) chooser.findViewById(R.id.et_search)).setText("Tourers");
        // The wait ends only when the list holds exactly one item and that item carries a member.
        idleUntil(() -> items.size() == 1 && items.get(0).member != null);
        // With a match found, the no-match notice must stay hidden.
        assertEquals(View.GONE, chooser.findViewById(R.id.search_group_empty).getVisibility());
    }
}
