/*
 * Each test first turns off the teach_page preference and builds the activity. It then seeds a
 * cleared Realm store in one transaction with a group, its members and their bulletins. Next it
 * launches the board for the group's owner and waits until the list has both adapter items and
 * laid-out children. Clicks and long clicks on a row's info container replace the main-container
 * fragment with the detail or selection fragment. The selection header is compared with count,
 * which fills in the number. Deletion is confirmed through the alert's confirm button, and the
 * test then polls until the board fragment is back.
 */
package com.alrivel.doweing.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Section;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the board a bulletin row opens its text (title line, then body); a long press opens the
 * selection with that row picked, select-all toggles every row, and the confirmed delete goes to
 * the message facade, whose replies (here: no sign-in) close the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinReadSelectTest {

    /**
     * Stores one text section in the group, passing the same time into both time slots of the
     * constructor. The group and author links are set before copyToRealm, so the caller must
     * already have a transaction open, as board and the third test do.
     */
    private static void bulletin(Realm realm, long id, String text, long time, Book book, Driver author) {
        Section section = new Section(id, author.getLocalId(), book.getBookId(), true, "text", text, null, null, time, time, 0);
        section.setGroup(book);
        section.setUser(author);
        realm.copyToRealm(section);
    }

    /** Opens the board of a group owned by Ann with two bulletins of hers; returns its list. */
    private static RecyclerView board(MainActivity activity) throws Exception {
        // The store is cleared first so sections or groups from an earlier test cannot change the
        // row counts asserted later.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8652, "Ann");
        Book book = StoreFixture.group(realm, 8650, "open", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        // The bulletin with time 5000 is newer than the one with 4000, and the tests expect it as
        // row 0: clicking row 0 opens "Ride at nine".
        bulletin(realm, 8651, "Ride at nine\nMeet at the bridge", 5000L, book, ann);
        bulletin(realm, 8653, "Fuel stop\nAt the pass", 4000L, book, ann);
        realm.commitTransaction();
        BulletinBoardFragment.launch(UserItem.findById(8652), (GroupLocation) StoreFixture.load(8650), false);
        // Draining the looper commits the launch's fragment transaction, so the board's list view
        // exists when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_bulletin_list);
        // The adapter may fill after the launch, so the test polls until there are items and bound
        // child views; getChildAt(0) would return null if no rows were laid out.
        idleUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * Replaces the selection-count placeholder with the number; for count 2, "${BULLETIN_COUNT}"
     * becomes "2", which is what the header must read with both rows picked.
     */
    private static String count(MainActivity activity, int count) {
        return activity.getString(R.string.bulletin_select_count).replace("${BULLETIN_COUNT}", String.valueOf(count));
    }

    private static MainActivity start() {
        // The preference is written before the activity is built, so the activity's setup already
        // sees it off.
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void rowOpensTheBulletinText() throws Exception {
        MainActivity activity = start();
        RecyclerView list = board(activity);

        list.getChildAt(0).findViewById(R.id.ll_info_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof BulletinDetailFragment);
        // The first line of the section text becomes the title and the rest becomes the body:
        // "Ride at nine\nMeet at the bridge" splits at the line break.
        assertEquals("Ride at nine", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Meet at the bridge", ((TextView) activity.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void longPressSelectsAndDeleteReachesTheFacade() throws Exception {
        MainActivity activity = start();
        RecyclerView list = board(activity);

        list.getChildAt(0).findViewById(R.id.ll_info_container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof BulletinSelectFragment);
        // The long-pressed row counts as picked as soon as the selection opens, so the header
        // reads the count for 1 without any further tap.
        assertEquals(count(activity, 1), ((TextView) activity.findViewById(R.id.txt_start)).getText().toString());

        // select-all picks every bulletin, a second tap none, and with none picked delete does nothing
        activity.findViewById(R.id.rl_select_all).performClick();
        // From one picked row, select-all picks both rows of the board, so the header shows 2 and
        // not 1 + 1 toggled.
        assertEquals(count(activity, 2), ((TextView) activity.findViewById(R.id.txt_start)).getText().toString());
        activity.findViewById(R.id.rl_select_all).performClick();
        assertEquals(count(activity, 0), ((TextView) activity.findViewById(R.id.txt_start)).getText().toString());
        activity.findViewById(R.id.rl_delete).performClick();
        // No dialog has been shown earlier in this test, so a null latest dialog means the delete
        // tap raised no confirmation.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Both rows are picked again, so the delete goes ahead with two bulletins.
        activity.findViewById(R.id.rl_select_all).performClick();
        activity.findViewById(R.id.rl_delete).performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_bulletin_delete_message), confirm.getContentText());
        // The confirm button's id comes from the SweetAlert library's resources, which the alert's
        // view contains.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // The facade replies after the click returns, so the test polls for the board rather than
        // idling once.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof BulletinBoardFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof BulletinBoardFragment);
    }

    @Test
    public void longPressBelowAnotherAuthorsEmptyBulletinPicksThatRow() throws Exception {
        // Unlike board, this test seeds its own store: it needs a second author and a section with
        // no text.
        MainActivity activity = start();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8662, "Ann");
        Driver bob = StoreFixture.user(realm, 8664, "Bob");
        Book book = StoreFixture.group(realm, 8660, "open", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        StoreFixture.join(realm, book, bob, "member");
        // Bob's newest bulletin has no text, so the board leaves it out
        bulletin(realm, 8665, "", 6000L, book, bob);
        bulletin(realm, 8661, "Ride at nine\nMeet at the bridge", 5000L, book, ann);
        bulletin(realm, 8663, "Fuel stop\nAt the pass", 4000L, book, ann);
        realm.commitTransaction();
        BulletinBoardFragment.launch(UserItem.findById(8662), (GroupLocation) StoreFixture.load(8660), false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView board = activity.findViewById(R.id.rv_bulletin_list);
        // Exactly two items are expected: the newest section has empty text and is not counted,
        // although its time of 6000 is the latest.
        idleUntil(() -> board.getAdapter().getItemCount() == 2 && board.getChildCount() > 0);

        // the second row, "Fuel stop", is long-pressed
        board.scrollToPosition(1);
        // Scrolling only lays out the row later, so the test waits until position 1 has a view
        // before it long-presses it.
        idleUntil(() -> board.getLayoutManager().findViewByPosition(1) != null);
        board.getLayoutManager().findViewByPosition(1).findViewById(R.id.ll_info_container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof BulletinSelectFragment);
        assertEquals(count(activity, 1), ((TextView) activity.findViewById(R.id.txt_start)).getText().toString());
        // The list is looked up inside the selection fragment's own view, so the rows checked
        // belong to that fragment and not to another view with the same id.
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.fl_main).getView().findViewById(R.id.rv_bulletin_list);
        // Both rows are checked. Only "Fuel stop" may show the selected icon, so a pick that
        // landed on the empty section's position, or on the row above, fails here.
        for (int i = 0; i < 2; i++) {
            final int position = i;
            list.scrollToPosition(position);
            idleUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
            View row = list.getLayoutManager().findViewByPosition(position);
            String title = ((TextView) row.findViewById(R.id.tv_outer_title)).getText().toString();
            // The Robolectric drawable shadow reports the resource the drawable was created from,
            // which lets the icon be compared with R.drawable ids.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.img_selected)).getDrawable()).getCreatedFromResId();
            // The row title is passed as the assertion message, so a failure names the row whose
            // icon was wrong.
            assertEquals(title, title.equals("Fuel stop") ? R.drawable.btn_album_check_selected : R.drawable.icon_album_check, icon);
        }
    }
}
