package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.widget.DrawerView;
import com.zenlavik.fnmapkit.MapProjection;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Drawing tools of the group map: the owner picks the place, draws a stroke and uses the tool bar
 * (undo, redo, eraser); finishing first
 * checks the connection (a JVM can't ping, so the screen reports no network), and the step that
 * follows a passed check exports the drawing as a file and uploads it (FileProcessor, then
 * GroupApi.updateGroupImages); signed out, the upload is refused and the screen reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapDrawingTest {

    private static String titleOf(Dialog dialog) {
        View title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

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
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        for (File old : exported()) {
            old.delete();
        }
        // The "drawing" entry of the chat panel's tool box: first the place is chosen...
        new GroupBottomChatListener(fragment).onNvClick(4);
        TextView end = fragment.getActionBar().findViewById(R.id.txt_end);
        assertEquals(fragment.getString(R.string.confirm_start), end.getText().toString());
        end.performClick();
        // ...then the drawer takes the strokes.
        final DrawerView drawer = fragment.drawerView;
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(fragment.getString(R.string.confirm_finish), end.getText().toString());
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
        tools.findViewById(R.id.img_color5).performClick();
        assertEquals(DrawerView.DrawMode.ERASER, drawer.getMode());
        tools.findViewById(R.id.img_color1).performClick();
        assertEquals(DrawerView.DrawMode.DRAW, drawer.getMode());

        // Finishing checks the connection first: a JVM has no ping, so the screen says so.
        end.performClick();
        final String title = fragment.getString(R.string.title_create_drawing);
        idleUntil(() -> title.equals(titleOf(ShadowDialog.getLatestDialog())));
        assertEquals(title, titleOf(ShadowDialog.getLatestDialog()));
        assertNull(fragment.loadingDialog);

        // What follows a passed check (fetchMapRegion): the drawn area is exported with its
        // corners on the map and uploaded for the group; signed out, the upload is refused.
        MapProjection projection = fragment.map.getProjection();
        new Thread(new ExportRunnable(fragment, projection.fromScreenLocation(new Point(0, 0)),
                projection.fromScreenLocation(new Point(0, 1600)),
                projection.fromScreenLocation(new Point(1080, 0)))).start();
        final String failed = fragment.getString(R.string.msg_create_drawing_failed);
        idleUntil(() -> failed.equals(titleOf(ShadowDialog.getLatestDialog())));
        assertEquals(failed, titleOf(ShadowDialog.getLatestDialog()));
        assertEquals(1, exported().length);
    }
}
