/*
 * Exercises the post editor against the social server that StoreFixture.Servers provides. Each
 * test calls start(), which creates Ann's group Riders, takes the activity and reads Ann's id from
 * users/me. save() taps the save action and waits for a new FNAlertDialog. The create tests then
 * read the group's posts back from the server. The edit test builds a post on a RealmWorkerThread
 * and opens it, and saving fails because the server holds no such post.
 */
package com.alrivel.doweing.choose;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.group.GroupMapHost;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * A new post starts with its author's default title and one empty slide: saving it asks for
 * content; a body written in the text editor becomes the slide, and saving then sends the post to
 * the social server, whose group map then lists it. An edit starts from the post's title and blocks; a post the server does not
 * hold fails as an edit.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePostFragmentTest {

    /**
     * Both fields are set by start(), so every test must call start() before touching them.
     */
    private MainActivity activity;
    private long annId;

    /**
     * A JUnit rule, so it wraps every test and stands behind the serverGroup and call requests
     * below.
     */
    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    /** Ann's group Riders on the social server, Ann signed in. */
    private GroupLocation start() throws Exception {
        GroupLocation group = (GroupLocation) StoreFixture.serverGroup("ann@example.com", "open", "Riders");
        activity = StoreFixture.activity;
        // The user id comes from the server's users/me answer, and UserItem.findById is then
        // looked up by that id.
        annId = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        return group;
    }

    private FNAlertDialog save() throws Exception {
        // The dialog shown before the tap is remembered, so the wait needs a new FNAlertDialog. A
        // dialog from an earlier step would not end it early.
        Object before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != before);
        return (FNAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bodyFromEditorThenSaveSendsThePost() throws Exception {
        GroupLocation group = start();
        CreatePostFragment.openCreate(UserItem.findById(annId), group);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePostFragment);
        // The default title is built from the author's name "ann".
        assertEquals("ann的貼文", ((EditText) activity.findViewById(R.id.et_title)).getText().toString());

        // Saving with only the empty slide shows a toast and sends nothing.
        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(activity.getString(R.string.msg_post_content_create_warning), ShadowToast.getTextOfLatestToast());

        RecyclerView slides = activity.findViewById(R.id.rv_object_list);
        slides.getChildAt(0).findViewById(R.id.fl_body).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof TextEditFragment);
        ((EditText) activity.findViewById(R.id.et_content)).setText("Meet at the bridge");
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePostFragment);
        // Still one slide: the body filled the empty slide instead of adding one.
        assertEquals(1, slides.getAdapter().getItemCount());

        // The returned dialog is not checked. The post is verified by reading it back from the
        // server.
        save();
        JSONArray posts = StoreFixture.call("ann@example.com", "GET", "groups/" + group.getId() + "/posts").getJSONArray("items");
        assertEquals(1, posts.length());
        assertEquals("ann的貼文", posts.getJSONObject(0).getString("title"));
        assertTrue(posts.getJSONObject(0).getString("content").contains("Meet at the bridge"));
        // Checks through GroupMapHost that the group's map lists include the new post.
        GroupMapHost.mapLists(group.getId(), 0, 0, 1);
    }

    @Test
    public void editStartsFromThePostsTitleAndBlocks() throws Exception {
        final GroupLocation group = start();
        final UserItem ann = UserItem.findById(annId);
        // posts are built on a store worker, as the post screens do
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                ArrayList<ContentWrapper> blocks = new ArrayList<>();
                blocks.add(ContentWrapper.ofBody("Meet at the bridge"));
                final Post post = Post.create(annId, group.getId(), "Sunset ride", Post.blocksToText(blocks), null, null, null);
                post(() -> CreatePostFragment.openEdit(ann, group, post));
            }
        }).start();
        idleUntil(() -> activity.findViewById(R.id.et_title) != null);
        assertEquals("Sunset ride", ((EditText) activity.findViewById(R.id.et_title)).getText().toString());
        // The single body block becomes one slide.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_object_list)).getAdapter().getItemCount());

        // a post the server does not hold
        FNAlertDialog failed = save();
        assertEquals(activity.getString(R.string.msg_edit_post_failed), failed.getTitleText());
    }

    @Test
    public void titleTypedWhileItsFieldHasFocusIsSaved() throws Exception {
        GroupLocation group = start();
        CreatePostFragment.openCreate(UserItem.findById(annId), group);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView slides = activity.findViewById(R.id.rv_object_list);
        slides.getChildAt(0).findViewById(R.id.fl_body).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_content)).setText("Meet at the bridge");
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePostFragment);

        // the user types a new title and taps save with the title field still focused
        EditText title = activity.findViewById(R.id.et_title);
        // Focus stays on the title while it is typed and saved. The saved title shows that save
        // reads the field's current text even before the field loses focus.
        assertTrue(title.requestFocus());
        title.setText("Sunset ride");
        save();
        JSONArray posts = StoreFixture.call("ann@example.com", "GET", "groups/" + group.getId() + "/posts").getJSONArray("items");
        assertEquals(1, posts.length());
        assertEquals("Sunset ride", posts.getJSONObject(0).getString("title"));
    }
}
