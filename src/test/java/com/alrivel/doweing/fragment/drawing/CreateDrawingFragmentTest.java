/*
 * Runs the group-drawing flow end to end against the servers that the StoreFixture.Servers rule
 * provides. A group is created on the server, the user's id is fetched from users/me, and
 * CreateDrawingFragment is opened for that user and group. The first txt_end click confirms the
 * place and shows the drawing view. One stroke is drawn with synthetic touch events. The second
 * click sends the sketch, after which the server's drawing list is polled, the stored file URL is
 * fetched, and the group map's counts are checked.
 */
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
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.group.GroupMapHost;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.zenlavik.nv.camera.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A drawing for a group: after the place is chosen a stroke is drawn; finishing checks the
 * connection, exports the sketch, uploads it to the social server's files and sends it as the
 * group's drawing there, which the group map then lists.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateDrawingFragmentTest {

    /**
     * Builds one single-pointer event with down time and event time both set to now and meta state
     * 0, sends it through dispatchTouchEvent, then recycles it because MotionEvent.obtain takes it
     * from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    @Test
    public void strokeIsUploadedAndSentForTheGroup() throws Exception {
        GroupLocation group = (GroupLocation) StoreFixture.serverGroup("ann@example.com", "open", "Riders");
        MainActivity activity = StoreFixture.activity;
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        // The drawing is opened with request code 11; the third argument is null.
        CreateDrawingFragment.open(UserItem.findById(ann), group, null, 11);
        shadowOf(Looper.getMainLooper()).idle();
        CreateDrawingFragment fragment =
                (CreateDrawingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        activity.findViewById(R.id.txt_end).performClick();
        // The drawing view is already visible straight after the click, before any idle.
        assertEquals(View.VISIBLE, fragment.drawerView.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Down at (10,10), move to (60,80), up at (60,80) make one stroke; canUndo shows that the
        // view recorded it.
        touch(fragment.drawerView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fragment.drawerView, MotionEvent.ACTION_MOVE, 60, 80);
        touch(fragment.drawerView, MotionEvent.ACTION_UP, 60, 80);
        assertTrue(fragment.drawerView.canUndo());

        // the sketch goes to the server's files, then as the group's drawing
        activity.findViewById(R.id.txt_end).performClick();
        // The wait ends once the server's drawings list for the group reports a total of 1.
        idleUntil(() -> drawings(group).getInt("total") == 1);
        JSONObject drawing = drawings(group).getJSONArray("items").getJSONObject(0);
        // The drawing's url must serve a 200 with a non-empty body, which shows the sketch file
        // itself was stored and not just the record.
        HttpURLConnection file = (HttpURLConnection) new URL(drawing.getString("url")).openConnection();
        assertEquals(200, file.getResponseCode());
        assertTrue(file.getInputStream().readAllBytes().length > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the map has the new data. Of the three counts, only the
        // second is expected to be 1.
        GroupMapHost.mapLists(group.getId(), 0, 1, 0);
    }

    private static JSONObject drawings(GroupLocation group) throws Exception {
        return StoreFixture.call("ann@example.com", "GET", "groups/" + group.getId() + "/drawings");
    }
}
