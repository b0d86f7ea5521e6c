/*
 * Tests the drawing tools of the group map against local servers. Each test starts the servers
 * itself, and teardown signs out and stops them. The owner opens the map from the list, starts
 * drawing from the chat tool box, confirms the place through the action bar's txt_end and draws on
 * a DrawerView. The view is measured and laid out by hand so that synthetic touches land inside
 * it. Finishing is checked by the server's drawing total, the fragment's drawingMap and the .dw
 * files exported to DrawingItem.CACHE_DIR.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.widget.DrawerView;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Drawing tools of the group map: the owner picks the place, draws a stroke and uses the tool bar
 * (undo, redo, eraser); finishing checks the connection, exports the drawing as a file, uploads it
 * to the social server and sends it as the group's drawing, which then shows on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapDrawingTest {

    /**
     * Teardown always signs out and stops the servers, whichever test started them.
     */
    @After
    public void stopServers() {
        FirebaseAuth.getInstance().signOut();
        hosts.StandIns.stop();
    }

    /**
     * Builds one event with the same down and event times and a meta state of 0, dispatches it and
     * recycles it, so each touch is a separate event.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * listFiles returns null when the directory is missing or cannot be read; an empty array is
     * returned instead, so that case counts as no exports.
     */
    private static File[] exported() {
        File[] files = DrawingItem.CACHE_DIR.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".dw");
            }
        });
        return files == null ? new File[0] : files;
    }

    @Test
    public void drawingIsExportedAndUploadedForTheGroup() throws Exception {
        hosts.StandIns.start();
        // The server group already holds one drawing, which is why the map first waits for one and
        // later expects two.
        long groupId = GroupMapHost.serverGroup();
        final GroupMapFragment fragment = GroupMapHost.openFromList();
        idleUntil(() -> fragment.drawingMap.size() == 1);
        // Exports left by earlier runs are deleted so that exactly one file is counted at the end.
        for (File old : exported()) {
            old.delete();
        }
        // The "drawing" entry of the chat panel's tool box: first the place is chosen...
        new GroupBottomChatListener(fragment).onNvClick(4);
        // txt_end first reads confirm_start. Clicking it fixes the place, shows the drawer and
        // changes the label to confirm_finish, so the second click below finishes.
        TextView end = fragment.getActionBar().findViewById(R.id.txt_end);
        assertEquals(fragment.getString(R.string.confirm_start), end.getText().toString());
        end.performClick();
        // ...then the drawer takes the strokes.
        final DrawerView drawer = fragment.drawerView;
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(fragment.getString(R.string.confirm_finish), end.getText().toString());
        // Without a measure and a layout the drawer has zero size. At 1080 by 1600 the stroke from
        // (100, 100) to (300, 400) lies inside it.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 1080, 1600);
        touch(drawer, MotionEvent.ACTION_DOWN, 100, 100);
        touch(drawer, MotionEvent.ACTION_MOVE, 300, 400);
        touch(drawer, MotionEvent.ACTION_UP, 300, 400);
        assertTrue(drawer.canUndo());
        // The tool bar under the drawer: undo, redo, and the eraser swatch.
        View tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tools.findViewById(R.id.img_undo).performClick();
        assertFalse(drawer.canUndo());
        tools.findViewById(R.id.img_redo).performClick();
        assertTrue(drawer.canUndo());
        // Swatch 5 switches to ERASER, and swatch 1 returns to DRAW.
        tools.findViewById(R.id.img_color5).performClick();
        assertEquals(DrawerView.DrawMode.ERASER, drawer.getMode());
        tools.findViewById(R.id.img_color1).performClick();
        assertEquals(DrawerView.DrawMode.DRAW, drawer.getMode());

        // Finishing checks the connection, exports the drawn area with its corners on the map,
        // uploads it to the social server and sends it as the group's drawing, which the map shows.
        end.performClick();
        // The server total goes from 1 to 2 and the map holds both drawings.
        idleUntil(() -> drawings(groupId).getInt("total") == 2 && fragment.drawingMap.size() == 2);
        assertEquals(2, drawings(groupId).getInt("total"));
        assertEquals(2, fragment.drawingMap.size());
        assertEquals(1, exported().length);
        // Runs any work still posted on the main looper before teardown stops the servers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstTapThenUndoKeepsTheDrawerOpen() throws Exception {
        hosts.StandIns.start();
        GroupMapHost.serverGroup();
        final GroupMapFragment fragment = GroupMapHost.openFromList();
        idleUntil(() -> fragment.drawingMap.size() == 1);
        new GroupBottomChatListener(fragment).onNvClick(4);
        TextView end = fragment.getActionBar().findViewById(R.id.txt_end);
        end.performClick();
        final DrawerView drawer = fragment.drawerView;
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 1080, 1600);
        // The first touch is a tap: a stroke is kept before anything was painted.
        touch(drawer, MotionEvent.ACTION_DOWN, 100, 100);
        // A touch down and up at the same point, with no move, still records a stroke that can be
        // undone.
        touch(drawer, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(drawer.canUndo());
        View tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tools.findViewById(R.id.img_undo).performClick();
        assertFalse(drawer.canUndo());
        assertTrue(drawer.canRedo());
        // Undoing the only stroke leaves the drawer open and the stroke can still be redone.
        assertEquals(View.VISIBLE, drawer.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject drawings(long groupId) throws Exception {
        // Reads the group's drawings from the server; the response carries their count as total.
        return StoreFixture.call(GroupMapHost.ANN, "GET", "groups/" + groupId + "/drawings");
    }
}
