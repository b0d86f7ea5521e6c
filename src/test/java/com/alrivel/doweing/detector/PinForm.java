/*
 * Static helpers shared by the pin form tests. start and group open MainActivity over a cleared
 * local store. serverGroup instead starts hosts.StandIns and takes the activity that StoreFixture
 * holds. Either way activity is set, and row and submit act on it, so one of those must run first.
 * Tests that use serverGroup must call stop afterwards.
 */
package com.alrivel.doweing.detector;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test set-up shared by the pin form tests: the social screen over a stored group or one on the
 * social stand-in, the form's rows and its send button.
 */
final class PinForm {

    /** The social screen of the last {@link #start()}. */
    static MainActivity activity;

    private PinForm() {
    }

    /** Opens the social screen past its tutorial, over an empty store. */
    static void start() {
        PreferenceStore.setBooleanPref("teach_page", false);
        // Robolectric's setup takes the activity through create, start and resume before get
        // returns it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The store is cleared after the activity is up, so anything written while it started is
        // dropped as well.
        StoreFixture.clearStore();
    }

    /** {@link #start()}, then group {@code groupId} owned by user {@code groupId + 1}, as the screens get it. */
    static GroupLocation group(long groupId) throws Exception {
        start();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Group and owner are written in one transaction. The owner's id is groupId + 1, so group
        // 9450 gets user 9451.
        StoreFixture.join(realm, StoreFixture.group(realm, groupId, "open", "Riders"),
                StoreFixture.user(realm, groupId + 1, "Ann"), "owner");
        realm.commitTransaction();
        return (GroupLocation) StoreFixture.load(groupId);
    }

    /**
     * Ann's open group "Riders" on the social stand-in (started here; {@link #stop()} after), Ann
     * signed in; the group as the screens get it.
     */
    static GroupLocation serverGroup() throws Exception {
        // Local data is cleared before the servers start and the group is made.
        StoreFixture.clearStore();
        hosts.StandIns.start();
        GroupLocation group = (GroupLocation) StoreFixture.serverGroup(ANN, "open", "Riders");
        // Points activity at the screen StoreFixture holds, so row and submit act on it.
        activity = StoreFixture.activity;
        return group;
    }

    static final String ANN = "ann@example.com";

    /** The pins the social stand-in holds for group. */
    static JSONArray points(GroupLocation group) throws Exception {
        return StoreFixture.call(ANN, "GET", "groups/" + group.getId() + "/points").getJSONArray("items");
    }

    static void stop() {
        // Signs out before stopping the servers so no session carries into the next test.
        FirebaseAuth.getInstance().signOut();
        hosts.StandIns.stop();
    }

    /** The form's row at position, scrolled into view. */
    static View row(int position) {
        RecyclerView list = activity.findViewById(R.id.rv_info);
        // RecyclerView binds only the rows in view. Without the scroll and idle,
        // findViewHolderForAdapterPosition may return null and itemView would throw.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Sends the form; the dialog that answers, dismissed. */
    static FNAlertDialog submit() throws Exception {
        // txt_end sends the form. The answer can come after background work, so idleUntil waits
        // until the newest dialog is an FNAlertDialog.
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        FNAlertDialog dialog = (FNAlertDialog) ShadowDialog.getLatestDialog();
        // Dismissed so it does not cover the form in later steps; it is still returned so its text
        // can be checked.
        dialog.dismiss();
        return dialog;
    }
}
