/*
 * Hosts SettingFragment in a PageHost, finds the file sort row, and picks old to new through the
 * option dialog and its OK button. The test then waits until FileManager reports the new sort
 * type, and closes the host.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.setting.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen without a camera: the app page lists its settings and the option dialog applies a choice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class SettingScreenTest {

    @Test
    public void fileSortIsChosenInTheOptionDialog() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PageHost host = new PageHost();
        // Starts at new to old, so that picking old to new is a real change.
        FileManager.getInstance().setSortType(FileManager.SortType.TYPE_NEW_TO_OLD);
        SettingFragment.show(null, true);
        PageHost.frame();
        // The page is there only after the navigator's transaction has run, which the frame above
        // allows.
        SettingFragment page = host.top(SettingFragment.class);
        assertNotNull(page);
        String sortTitle = ctx.getString(StringRes.fn_title_file_sort);
        assertTrue(PageHost.texts(page.getView()).contains(sortTitle));

        // a tap on the row opens the setting's option dialog, a tap on an option picks it
        tapRow(findList(page.getView()), sortTitle);
        View dialog = PageHost.dialog();
        assertNotNull(dialog);
        tapRow(findList(dialog), ctx.getString(StringRes.fn_item_old_new));
        // click waits for OK to show, then clicks it or the row that holds it.
        PageHost.click(PageHost.dialog(), ctx.getString(StringRes.fn_btn_ok));
        // The sort may be applied from a posted task, so the check waits instead of asserting at
        // once.
        PageHost.idleUntil(() -> FileManager.getInstance().getSortType() == FileManager.SortType.TYPE_OLD_TO_NEW);
        host.close();
    }

    /**
     * Same as PageHost.tapRow: every laid-out row containing text gets an item click at its
     * adapter position.
     */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (PageHost.texts(row).contains(text))
                list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
        }
        PageHost.idle();
    }

    private static ListView findList(View root) {
        // Returns the first shown ListView, depth first, whatever it lists.
        if (root instanceof ListView && root.isShown()) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) root).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
