/*
 * Tests objects of the group map opened in detail. GroupMapHost.open takes a pin focus id and a
 * route focus id, as GroupMapFragment.launch does when a shared link opens the map. The tap helper
 * binds a list row outside of layout and clicks one of its views, which is how the media panel's
 * tabs and rows are driven here. Setup clears the store. Teardown clears the device fix that one
 * test sets, so that it does not carry over to later tests.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.PIN;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static com.alrivel.doweing.fragment.group.GroupMapHost.pin;
import static com.alrivel.doweing.fragment.group.GroupMapHost.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.fragment.group.adapter.MediaListAdapter;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Objects of the group map opened in detail: a route tapped in the media panel is drawn and
 * framed on the map, and a pin the map is opened on (the pin focus id of GroupMapFragment.launch,
 * as a shared link opens it) is shown in the pin panel, which leads there in the maps app; a pin
 * shared from the media panel sends its link.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapFocusTest {

    /**
     * The id of the group the map is opened on in every test.
     */
    private static final long GROUP = 9520;

    /** What a tap on a row of a list does: the row is bound as the list binds it and clicked. */
    private static void tap(RecyclerView list, int row, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder bound by hand gets the same click listeners the adapter sets in bind,
        // without the list being laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        holder.itemView.findViewById(id).performClick();
    }

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
    }

    @After
    public void forgetDeviceFix() throws Exception {
        GroupMapHost.deviceAt(null, 0);
    }

    @Test
    public void routeTappedInTheMediaPanelIsDrawnAndFramed() throws Exception {
        // Coast spans latitudes 25.10 to 25.12 and longitudes 121.50 to 121.54. Framing it centres
        // the camera at 25.11, 121.52.
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null,
                route(9801, "Coast", 25.10, 121.50, 25.12, 121.54), route(9802, "Hills", 24.0, 121.0, 24.1, 121.1));
        fragment.getView().findViewById(R.id.img_more).performClick();
        // Gives the media panel 100 ms to open before its tabs are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The routes tab (the last one), then the row of the route.
        RecyclerView tabs = fragment.mediaPanel.findViewById(R.id.rv_category);
        // The routes tab is the last one, at index count - 1.
        tap(tabs, tabs.getAdapter().getItemCount() - 1, R.id.rl_media);
        final MediaListAdapter adapter = fragment.mediaPanel.mainAdapter;
        idleUntil(() -> adapter.getItemCount() == 2 && adapter.getItem(0).route != null);
        // The order of the two route rows is not fixed, so the row holding route 9801 is picked by
        // its id.
        tap(fragment.mediaPanel.findViewById(R.id.rv_main), adapter.getItem(0).route.getId() == 9801 ? 0 : 1, R.id.img_media);

        idleUntil(() -> Math.abs(fragment.map.getCameraPosition().target.latitude - 25.11) < 1e-3);
        LatLng2 target = fragment.map.getCameraPosition().target;
        assertEquals(25.11, target.latitude, 1e-3);
        assertEquals(121.52, target.longitude, 1e-3);
    }

    @Test
    public void routeWithoutPointsOpenedByItsLinkLeavesTheCamera() throws Exception {
        // the route focus id of GroupMapFragment.launch, as a shared link opens the map on a route
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, 9803L, route(9803, "Empty"));
        idleUntil(() -> fragment.map != null && fragment.routeMap.containsKey(9803L));
        LatLng2 start = fragment.map.getCameraPosition().target;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(fragment.isResumed());
        assertEquals(start, fragment.map.getCameraPosition().target);
    }

    @Test
    public void pinOfTheGroupOpensInThePinPanelWithDirections() throws Exception {
        // Pin 9706 is added so that the panel is shown to open on the focused pin, not merely on
        // the only pin.
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, PIN, null,
                pin(9706, "poi", "Bay", 24.5, 121.0, null), pin(PIN, "poi", "Gate", 25.04, 121.56, null));
        idleUntil(() -> fragment.pinPanel.getCurrentPin() != null);
        assertEquals(PIN, fragment.pinPanel.getCurrentPin().getId());
        assertFalse(fragment.pinPanel.isHidden());

        // Directions from the device's fix to the pin, in the maps app of the device.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        // The device fix of 25.0, 121.5 becomes the start of the directions.
        GroupMapHost.deviceAt(25.0, 121.5);
        // Idling and then laying out twice lets work posted after the first layout run, and be
        // sized, before img_direction2 is clicked.
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            fragment.pinPanel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            fragment.pinPanel.layout(0, 0, 1080, 1920);
        }
        fragment.pinPanel.findViewById(R.id.img_direction2).performClick();
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent go = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        // The data string carries the device fix as saddr and the pin's coordinates as daddr.
        assertEquals("http://maps.google.com/maps?saddr=25.0,121.5&daddr=25.04,121.56", go.getDataString());
    }

    @Test
    public void pinSharedFromTheMediaPanelSendsItsLink() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null, pin(PIN, "poi", "Gate", 25.04, 121.56, null));
        fragment.getView().findViewById(R.id.img_more).performClick();
        final MediaListAdapter adapter = fragment.mediaPanel.mainAdapter;
        idleUntil(() -> adapter.getItemCount() == 1 && adapter.getItem(0).pin != null);
        // img_end2 opens the row's menu. Its txt_share opens the share popup, and img_others there
        // starts a chooser.
        tap(fragment.mediaPanel.findViewById(R.id.rv_main), 0, R.id.img_end2);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_share).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.img_others).performClick();

        Intent chooser = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent's text must be the
        // pin's unique key.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(fragment.pinMarkers.get(PIN).getPin().getUniqueKey(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
