/*
 * Opens two app settings that lead to their own page. OfflineMapFragment is reached from the
 * camera home through CameraHomeTest.openAppSetting. Its search view and row buttons then download
 * a city and remove it. The disclaimer is requested twice through SettingDialog in a bare
 * PageHost, and must result in a single DisclaimerDialogFragment that accept removes. That
 * fragment sits in the platform's android.app fragment manager, not the support one used for
 * pages.
 */
package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.map.OfflineMapFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/** The app settings that open their own page: the offline maps (search, download, delete, back) and the disclaimer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AppPagesTest {

    /**
     * The value is null and the options empty, and the last flag is false, unlike the camera items
     * in other tests.
     */
    private static SettingItem item(String key) {
        // as AppSettings lists them: read-only rows that open a page
        return new SettingItem(SettingItem.SettingType.TYPE_APP, key, null, "", SettingItem.SettingPermission.PERMISSION_READONLY, true, false);
    }

    @Test
    public void offlineMapFindsDownloadsAndRemovesACity() throws Exception {
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        // with no camera the live page's mode button opens the settings, whose app page lists the offline maps
        OfflineMapFragment page = (OfflineMapFragment) CameraHomeTest.openAppSetting(activity, activity.getString(StringRes.fn_title_off_line_map));
        // the loading dialog goes once the map kit has verified its city data
        assertNull(PageHost.dialog());

        SearchView search = page.getView().findViewById(IdRes.searchbar);
        search.setIconified(false);
        // true submits the query, as pressing search would.
        search.setQuery("Atlantis", true);
        PageHost.frame();
        assertTrue(PageHost.texts(page.getView()).contains(activity.getString(StringRes.fn_title_no_offline_map_searched)));
        search.setQuery("Hangzhou", true);
        PageHost.frame();
        ListView found = PageHost.list(page.getView(), "Hangzhou");
        // The first row of the shown result list is taken as Hangzhou.
        View row = found.getChildAt(0);
        row.findViewById(IdRes.but_dowload_offlinemap).performClick();
        // the row counts up to 100 % as the map kit reports, then shows the city as downloaded
        TextView info = row.findViewById(IdRes.map_info);
        // Every text the info view shows is collected, so a missing 100% step fails with the whole
        // sequence in the message.
        Set<String> seen = new HashSet<>();
        PageHost.idleUntil(() -> {
            PageHost.frame();
            seen.add(info.getText().toString());
            return info.getText().toString().equals(activity.getString(StringRes.fn_title_offline_map_downloaded));
        });
        assertTrue(seen.toString(), seen.contains("100%"));
        assertEquals(View.VISIBLE, row.findViewById(IdRes.but_delete_dowload_offlinemap).getVisibility());

        row.findViewById(IdRes.but_delete_dowload_offlinemap).performClick();
        PageHost.frame();
        // Deleting clears the info text and brings back the download button.
        assertEquals("", info.getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(IdRes.but_dowload_offlinemap).getVisibility());

        // back closes the search and stays on the page
        activity.onBackPressed();
        PageHost.frame();
        assertEquals(View.GONE, found.getVisibility());
        assertTrue(search.isIconified());
        assertSame(page, CameraHomeTest.top(activity));
    }

    @Test
    public void disclaimerIsShownOnceAndClosedByAccept() {
        PageHost host = new PageHost();
        new SettingDialog(host.activity, item("app_disclaimer"), null).show();
        PageHost.idle();
        // A second request while the first disclaimer is still open.
        new SettingDialog(host.activity, item("app_disclaimer"), null).show();
        PageHost.idle();
        int shown = 0;
        // Counted in getFragmentManager, the platform manager, because the disclaimer is an
        // android.app Fragment.
        for (Fragment f : host.activity.getFragmentManager().getFragments())
            if (f instanceof DisclaimerDialogFragment) shown++;
        assertEquals(1, shown);
        Fragment disclaimer = host.activity.getFragmentManager().findFragmentByTag("DisclaimerDialog");
        disclaimer.getView().findViewById(IdRes.btn_accept).performClick();
        PageHost.idle();
        // Accepting removes the fragment registered under that tag.
        assertNull(host.activity.getFragmentManager().findFragmentByTag("DisclaimerDialog"));
        host.close();
    }
}
