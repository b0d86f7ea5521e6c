/*
 * Builds SettingItem values directly and checks how option strings split, and how keys and values
 * become localized titles, labels and sizes. It also checks how AppSettings.applySetting writes a
 * choice into FileManager or preferences.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.message.AppSettings;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** How camera and app settings map to options, titles and shown values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class SettingItemTest {

    /**
     * The Robolectric application, used to resolve strings.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A settable camera setting; the two trailing flags stay true in every item here.
     */
    private static SettingItem item(String key, String value, String options) {
        return new SettingItem(SettingItem.SettingType.TYPE_CAMERA, key, value, options,
                SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true);
    }

    @Test
    public void optionsAreSplitOnSemicolons() {
        // A trailing semicolon adds no empty option, but an empty one between two semicolons is
        // kept. An empty string leaves options null, not an empty list.
        SettingItem item = item("video_hdr", "on", "off;on;");
        assertEquals(Arrays.asList("off", "on"), item.options);
        item.parseOptions("a;;b");
        assertEquals(Arrays.asList("a", "", "b"), item.options);
        item.parseOptions("");
        assertNull(item.options);
        // the camera clock always offers its two sync modes and keeps the stored one
        PreferenceHelper.putString("camera_clock", "MANUAL_SYNC");
        // The options and value given are overridden: the list is always the two sync modes, and
        // the value follows the stored preference, so setValue to AUTOMATIC_SYNC still leaves
        // MANUAL_SYNC.
        SettingItem clock = item("camera_clock", "whatever", "x;");
        assertEquals(Arrays.asList("AUTOMATIC_SYNC", "MANUAL_SYNC"), clock.options);
        clock.setValue("AUTOMATIC_SYNC");
        assertEquals("MANUAL_SYNC", clock.value);
    }

    @Test
    public void titlesAndValuesAreLocalized() {
        assertEquals(ctx.getString(StringRes.fn_title_camera_video_hdr), item("video_hdr", "on", null).getTitle(ctx));
        // An unknown key falls back to the key itself as its title.
        assertEquals("no_such_key", item("no_such_key", "1", null).getTitle(ctx));
        SettingItem sort = item("file_sort", "1", "0;1;");
        // Value "1" is the second option, labelled old to new; the labels follow option order.
        assertEquals(ctx.getString(StringRes.fn_item_old_new), sort.getValueText(ctx));
        assertArrayEquals(new String[]{ctx.getString(StringRes.fn_item_new_old), ctx.getString(StringRes.fn_item_old_new)},
                sort.getOptionLabels(ctx));
        // Sizes are bytes in base 1024 with one decimal: 2048 / 1024 is 2.0 KB, and 1572864 /
        // 1048576 is 1.5 MB.
        assertEquals("2.0 KB", item("camera_free", "2048", null).getValueText(ctx));
        assertEquals("1.5 MB", item("file_cache_clear", "1572864", null).getValueText(ctx));
    }

    @Test
    public void appSettingsMapToFileSortAndPreferences() {
        assertTrue(AppSettings.applySetting(item("file_sort", "0", "0;1;"), "1", false));
        assertEquals(FileManager.SortType.TYPE_OLD_TO_NEW, FileManager.getInstance().getSortType());
        // vr_glass is stored as an int under another key, vr_settings.
        assertTrue(AppSettings.applySetting(item("vr_glass", "0", null), "2", false));
        assertEquals(2, PreferenceHelper.getInt("vr_settings", 0));
        SettingItem reconnect = item("auto_reconnect", "off", "off;on;");
        // Applying both sets the item's value and stores it under auto_connect_setting.
        assertTrue(AppSettings.applySetting(reconnect, "on", false));
        assertEquals("on", reconnect.value);
        assertEquals("on", PreferenceHelper.getString("auto_connect_setting", null));
        // map_type is not handled here, and the call reports false.
        assertFalse(AppSettings.applySetting(item("map_type", "0", null), "1", false));
    }
}
