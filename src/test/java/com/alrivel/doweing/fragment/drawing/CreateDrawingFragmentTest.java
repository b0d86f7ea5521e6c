package com.alrivel.doweing.fragment.drawing;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A drawing for a post: after the place is chosen a stroke is drawn; finishing checks the
 * connection (none on a JVM), and the step after a passed check exports the sketch and uploads it
 * to the group through GroupApi.updateGroupImages, which signed out is refused and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateDrawingFragmentTest {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String dialogTitle() {
        return ShadowDialog.getLatestDialog() instanceof FNAlertDialog
                ? ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText() : null;
    }

    @Test
    public void strokeIsCheckedThenUploadedForTheGroup() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book book = StoreFixture.group(realm, 9150, "open", "Riders");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 9151, "Ann"), "owner");
        realm.commitTransaction();

        CreateDrawingFragment.open(UserItem.findById(9151), (GroupLocation) StoreFixture.load(9150), null, 11);
        shadowOf(Looper.getMainLooper()).idle();
        CreateDrawingFragment fragment =
                (CreateDrawingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(View.VISIBLE, fragment.drawerView.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        touch(fragment.drawerView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fragment.drawerView, MotionEvent.ACTION_MOVE, 60, 80);
        touch(fragment.drawerView, MotionEvent.ACTION_UP, 60, 80);
        assertTrue(fragment.drawerView.canUndo());

        activity.findViewById(R.id.txt_end).performClick();
        String drawing = activity.getString(R.string.title_create_drawing);
        idleUntil(() -> drawing.equals(dialogTitle()));
        assertEquals(activity.getString(R.string.msg_no_network),
                ((FNAlertDialog) ShadowDialog.getLatestDialog()).getContentText());

        Thread export = new Thread(new SnapshotTask(fragment, new LatLng2(25.05, 121.55),
                new LatLng2(25.04, 121.55), new LatLng2(25.05, 121.56)));
        export.start();
        String failed = activity.getString(R.string.msg_create_drawing_failed);
        idleUntil(() -> failed.equals(dialogTitle()));
        assertEquals(failed, dialogTitle());
    }
}
