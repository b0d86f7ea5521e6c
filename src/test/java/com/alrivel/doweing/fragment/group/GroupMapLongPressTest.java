/*
 * Drives pin creation from the map's own interface. It finds the TextureMapView in the fragment's
 * view tree, fires a press on it, picks the normal pin kind and fills the title row of the
 * CreatePinFragment form before submitting. The new pin is then checked on the server and in the
 * fragment's pinMarkers and pinsById. The test ends by deleting the pin through the media panel
 * listener and the confirmation dialog.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.ANN;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.amap.api.maps.TextureMapView;
import com.zenlavik.nv.camera.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * A long press on the group map offers the pin kinds at the pressed place; a kind opens the new
 * pin's form, whose pin goes to the social server and onto the map; deleting it from the media
 * panel removes it on both.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapLongPressTest {

    /**
     * A depth-first search that returns the first TextureMapView found, or null if the tree has
     * none.
     */
    private static TextureMapView mapView(View view) {
        if (view instanceof TextureMapView) return (TextureMapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureMapView found = mapView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Before
    public void startServers() throws Exception {
        hosts.StandIns.start();
    }

    @After
    public void stopServers() {
        // Ends the session so the next test signs in from a signed-out state.
        FirebaseAuth.getInstance().signOut();
        hosts.StandIns.stop();
    }

    @Test
    public void pinMadeFromALongPressReachesTheServerAndIsDeleted() throws Exception {
        long groupId = GroupMapHost.serverGroup();
        final GroupMapFragment fragment = GroupMapHost.openFromList();
        // Waits for the "Gate" pin seeded by serverGroup, so the new pin will be the second one.
        idleUntil(() -> fragment.pinMarkers.size() == 1);
        TextureMapView map = mapView(fragment.getView());
        long down = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, with event times 1000 ms apart, stand for the press.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 40, 40, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The pin-kind panel is shown by the press, and clicking the normal kind opens
        // CreatePinFragment.
        View normalPin = fragment.getView().findViewById(R.id.ll_normal_point);
        assertEquals(View.VISIBLE, normalPin.getVisibility());
        normalPin.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main)
                instanceof CreatePinFragment);

        // the form's title row, then send
        RecyclerView rows = fragment.requireActivity().findViewById(R.id.rv_info);
        // The view is scrolled to row 3 first, because findViewHolderForAdapterPosition gives null
        // for rows that are not yet bound.
        rows.scrollToPosition(3);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((EditText) rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.et_title)).setText("Fuel");
        fragment.requireActivity().findViewById(R.id.txt_end).performClick();
        // Waits for the success dialog, which shows only after the server has answered.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        // the pin is on the server; closing the success dialog returns to the map, which shows it
        assertEquals(2, points(groupId).getInt("total"));
        // Dismissing the dialog returns to the map, and pinMarkers is then polled until the new
        // pin appears.
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil(() -> fragment.isResumed() && fragment.pinMarkers.size() == 2);
        // Takes item 1 as the new pin, which expects the server to list it after "Gate".
        JSONObject pin = points(groupId).getJSONArray("items").getJSONObject(1);
        assertEquals("Fuel", pin.getString("title"));
        assertEquals(2, fragment.pinMarkers.size());
        assertTrue(fragment.pinMarkers.containsKey(pin.getLong("id")));

        // deleted from the media panel's pin menu, confirmed
        PointModel model = fragment.pinsById.get(pin.getLong("id"));
        fragment.mediaPanel.itemListener.onPointDelete(fragment.mediaPanel, model);
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Waits on the server total and the fragment together, because the two are updated
        // separately.
        idleUntil(() -> points(groupId).getInt("total") == 1 && fragment.pinMarkers.size() == 1);
        assertEquals(1, points(groupId).getInt("total"));
        assertFalse(fragment.pinMarkers.containsKey(pin.getLong("id")));
        assertFalse(fragment.pinsById.containsKey(pin.getLong("id")));
    }

    private static JSONObject points(long groupId) throws Exception {
        // Reads the group's points as ANN, and the callers use both the total and the items list
        // of the answer.
        return StoreFixture.call(ANN, "GET", "groups/" + groupId + "/points");
    }
}
