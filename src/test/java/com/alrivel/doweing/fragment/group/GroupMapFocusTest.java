package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.PIN;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static com.alrivel.doweing.fragment.group.GroupMapHost.pin;
import static com.alrivel.doweing.fragment.group.GroupMapHost.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.fragment.group.adapter.MediaListAdapter;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Objects of the group map opened in detail: a route tapped in the media panel is drawn and
 * framed on the map, and a pin the map is opened on (the pin focus id of GroupMapFragment.launch,
 * as a shared link opens it) is shown in the pin panel.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapFocusTest {

    private static final long GROUP = 9520;

    /** What a tap on a row of a list does: the row is bound as the list binds it and clicked. */
    private static void tap(RecyclerView list, int row, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        holder.itemView.findViewById(id).performClick();
    }

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
    }

    @Test
    public void routeTappedInTheMediaPanelIsDrawnAndFramed() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null,
                route(9801, "Coast", 25.10, 121.50, 25.12, 121.54), route(9802, "Hills", 24.0, 121.0, 24.1, 121.1));
        fragment.getView().findViewById(R.id.img_more).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The routes tab (the last one), then the row of the route.
        RecyclerView tabs = fragment.mediaPanel.findViewById(R.id.rv_category);
        tap(tabs, tabs.getAdapter().getItemCount() - 1, R.id.rl_media);
        final MediaListAdapter adapter = fragment.mediaPanel.mainAdapter;
        idleUntil(() -> adapter.getItemCount() == 2 && adapter.getItem(0).route != null);
        tap(fragment.mediaPanel.findViewById(R.id.rv_main), adapter.getItem(0).route.getId() == 9801 ? 0 : 1, R.id.img_media);

        idleUntil(() -> Math.abs(fragment.map.getCameraPosition().target.latitude - 25.11) < 1e-3);
        LatLng2 target = fragment.map.getCameraPosition().target;
        assertEquals(25.11, target.latitude, 1e-3);
        assertEquals(121.52, target.longitude, 1e-3);
    }

    @Test
    public void pinOfTheGroupOpensInThePinPanel() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, PIN, null,
                pin(9706, "poi", "Bay", 24.5, 121.0, null), pin(PIN, "poi", "Gate", 25.04, 121.56, null));
        idleUntil(() -> fragment.pinPanel.getCurrentPin() != null);
        assertEquals(PIN, fragment.pinPanel.getCurrentPin().getId());
        assertFalse(fragment.pinPanel.isHidden());
    }
}
