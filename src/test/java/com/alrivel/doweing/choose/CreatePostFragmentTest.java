package com.alrivel.doweing.choose;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * A new post starts with its author's default title and one empty slide: saving it asks for
 * content; a body written in the text editor becomes the slide, and saving then checks the
 * connection before uploading (none here, so the create fails with the no-network message). An
 * edit starts from the post's title and blocks and fails the same way as an edit.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePostFragmentTest {

    private MainActivity activity;

    private GroupLocation start() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8751, "Ann");
        Book book = StoreFixture.group(realm, 8750, "open", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        realm.commitTransaction();
        return (GroupLocation) StoreFixture.load(8750);
    }

    private FNAlertDialog save() throws Exception {
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        return (FNAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bodyFromEditorThenSaveChecksConnection() throws Exception {
        GroupLocation group = start();
        CreatePostFragment.openCreate(UserItem.findById(8751), group);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePostFragment);
        assertEquals("Ann的貼文", ((EditText) activity.findViewById(R.id.et_title)).getText().toString());

        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(activity.getString(R.string.msg_post_content_create_warning), ShadowToast.getTextOfLatestToast());

        RecyclerView slides = activity.findViewById(R.id.rv_object_list);
        slides.getChildAt(0).findViewById(R.id.fl_body).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof TextEditFragment);
        ((EditText) activity.findViewById(R.id.et_content)).setText("Meet at the bridge");
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePostFragment);
        assertEquals(1, slides.getAdapter().getItemCount());

        FNAlertDialog failed = save();
        assertEquals(activity.getString(R.string.msg_create_post_failed), failed.getTitleText());
        assertEquals(activity.getString(R.string.msg_no_network), failed.getContentText());
    }

    @Test
    public void editStartsFromThePostsTitleAndBlocks() throws Exception {
        final GroupLocation group = start();
        final UserItem ann = UserItem.findById(8751);
        // posts are built on a store worker, as the post screens do
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                ArrayList<ContentWrapper> blocks = new ArrayList<>();
                blocks.add(ContentWrapper.ofBody("Meet at the bridge"));
                final Post post = Post.create(8751, 8750, "Sunset ride", Post.blocksToText(blocks), null, null, null);
                post(() -> CreatePostFragment.openEdit(ann, group, post));
            }
        }).start();
        idleUntil(() -> activity.findViewById(R.id.et_title) != null);
        assertEquals("Sunset ride", ((EditText) activity.findViewById(R.id.et_title)).getText().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_object_list)).getAdapter().getItemCount());

        FNAlertDialog failed = save();
        assertEquals(activity.getString(R.string.msg_edit_post_failed), failed.getTitleText());
    }
}
