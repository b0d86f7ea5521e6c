/*
 * Seeds the Realm store with one user, one open group and three messages, then loads the group as
 * the screens do. It then opens BulletinBoardFragment on the running MainActivity and checks its
 * list. Only the message flagged as a bulletin with non-empty text should appear, so the list
 * holds exactly one item and the empty-board view ll_non_bulletin is hidden.
 */
package com.alrivel.doweing.bulletin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Section;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The bulletin board of a group shows the group's stored bulletins: plain messages and bulletins
 * without text stay off the board.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinBoardFragmentTest {

    private static void message(Realm realm, long id, boolean bulletin, String content, Book book, Driver author) {
        // Any Section with this id is deleted first so the helper can be rerun on the same id.
        realm.where(Section.class).equalTo("id", id).findAll().deleteAllFromRealm();
        // Both long fields get 1000 plus the id, e.g. 9601 for id 8601, so each message's values
        // are distinct and ordered like its id.
        Section section = new Section(id, author.getLocalId(), book.getBookId(), bulletin, "text", content,
                null, null, 1000L + id, 1000L + id, 0);
        section.setGroup(book);
        section.setUser(author);
        realm.copyToRealm(section);
    }

    @Test
    public void boardListsStoredBulletins() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        // launch takes no activity, so MainActivity has to be running before the fragment is
        // opened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after the activity starts, so the rows seeded below are the only ones in the
        // store.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8631, "Ann");
        Book book = StoreFixture.group(realm, 8600, "open", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        message(realm, 8601, true, "Ride at nine", book, ann);
        message(realm, 8602, false, "see you", book, ann);
        message(realm, 8603, true, "", book, ann);
        realm.commitTransaction();
        Group group = StoreFixture.load(8600);

        // UserItem.findById reads back user 8631 just stored, and the loaded Group is cast to
        // GroupLocation because launch takes that type.
        BulletinBoardFragment.launch(UserItem.findById(8631), (GroupLocation) group, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_bulletin_list);
        StoreFixture.idleUntil(() -> list.getAdapter().getItemCount() > 0);

        // The count must be exactly 1, because 8602 is not flagged as a bulletin and 8603 has
        // empty text.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_non_bulletin).getVisibility());
    }
}
