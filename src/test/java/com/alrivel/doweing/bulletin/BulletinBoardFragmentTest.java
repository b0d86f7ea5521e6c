package com.alrivel.doweing.bulletin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Section;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The bulletin board of a group shows the group's stored bulletins: plain messages and bulletins
 * without text stay off the board.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinBoardFragmentTest {

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void message(Realm realm, long id, boolean bulletin, String content, Book book, Driver author) {
        realm.where(Section.class).equalTo("id", id).findAll().deleteAllFromRealm();
        Section section = new Section(id, author.getLocalId(), book.getBookId(), bulletin, "text", content,
                null, null, 1000L + id, 1000L + id, 0);
        section.setBook(book);
        section.setProgress(author);
        realm.copyToRealm(section);
    }

    @Test
    public void boardListsStoredBulletins() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Annotation.class).equalTo("id", "8600,8631").findAll().deleteAllFromRealm();
        realm.where(Driver.class).equalTo("id", 8631L).findAll().deleteAllFromRealm();
        realm.where(Book.class).equalTo("id", 8600L).findAll().deleteAllFromRealm();
        Driver ann = realm.copyToRealm(new Driver(8631, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        Book book = realm.copyToRealm(new Book(8600, null, "open", "Riders", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        Annotation member = new Annotation("8600,8631", "owner", false, null, null, null);
        member.setBook(book);
        member.setProgress(ann);
        realm.copyToRealm(member);
        message(realm, 8601, true, "Ride at nine", book, ann);
        message(realm, 8602, false, "see you", book, ann);
        message(realm, 8603, true, "", book, ann);
        realm.commitTransaction();
        final AtomicReference<Group> group = new AtomicReference<>();
        GroupApi.queryGroup(8600, new ModelSingleConsumer<Group>() {
            @Override
            public void onDataReady(ApiError error, Group item) {
                group.set(item);
            }
        });
        idleUntil(() -> group.get() != null);

        BulletinBoardFragment.launch(UserItem.findById(8631), (GroupLocation) group.get(), false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_bulletin_list);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_non_bulletin).getVisibility());
    }
}
