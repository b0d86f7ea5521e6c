package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.map.OfflineMapFragment;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app settings that open their own page: the offline maps and the disclaimer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AppPagesTest {

    private static SettingItem item(String key) {
        // as AppSettings lists them: read-only rows that open a page
        return new SettingItem(SettingItem.SettingType.TYPE_APP, key, null, "", SettingItem.SettingPermission.PERMISSION_READONLY, true, false);
    }

    @Test
    public void offlineMapPageOpensAndFindsNoCity() {
        PageHost host = new PageHost();
        new SettingDialog(host.activity, item("offlinemap"), null).show();
        PageHost.frame();
        OfflineMapFragment page = host.top(OfflineMapFragment.class);
        assertNotNull(page);
        // the map kit has verified its (empty) city data; a search then says no city matches
        PageHost.idle();
        page.onQueryTextSubmit("Hangzhou");
        PageHost.idle();
        assertTrue(PageHost.texts(page.getView()).contains(host.activity.getString(StringRes.fn_title_no_offline_map_searched)));
        host.close();
    }

    @Test
    public void disclaimerIsShownOnceAndClosedByAccept() {
        PageHost host = new PageHost();
        new SettingDialog(host.activity, item("app_disclaimer"), null).show();
        PageHost.idle();
        new SettingDialog(host.activity, item("app_disclaimer"), null).show();
        PageHost.idle();
        int shown = 0;
        for (Fragment f : host.activity.getFragmentManager().getFragments())
            if (f instanceof DisclaimerDialogFragment) shown++;
        assertEquals(1, shown);
        Fragment disclaimer = host.activity.getFragmentManager().findFragmentByTag("DisclaimerDialog");
        disclaimer.getView().findViewById(IdRes.btn_accept).performClick();
        PageHost.idle();
        assertNull(host.activity.getFragmentManager().findFragmentByTag("DisclaimerDialog"));
        host.close();
    }
}
