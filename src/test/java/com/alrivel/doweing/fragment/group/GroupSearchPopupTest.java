/*
 * Exercises GroupSearchPopup on a bare activity by showing it twice on the same anchor. The first
 * time a keyword is typed and submitted with the search action, and the second time that keyword
 * is picked from the remembered list. The listener records every applied tag, so the expected
 * result is the same keyword twice and a closed window.
 */
package com.alrivel.doweing.fragment.group;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

/**
 * Keyword search of the group media panel: a typed keyword is applied and remembered, and a
 * remembered keyword can be picked again from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSearchPopupTest {

    @Test
    public void typedKeywordIsAppliedAndOfferedNextTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        // PreferenceStore is initialised before the popup is built, so the popup can read and keep
        // keywords in it.
        PreferenceStore.initialize(activity);
        final ArrayList<String> applied = new ArrayList<>();
        GroupSearchPopup popup = new GroupSearchPopup(activity, new ResponsiveScaler(activity, 1080, 1920, 0),
                new GroupSearchPopup.OnSearchTagListener() {
                    @Override
                    public void onTagSelected(String tag) {
                        applied.add(tag);
                    }
                });

        popup.show(anchor);
        View root = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        EditText input = root.findViewById(R.id.et_search);
        input.setText("bridge");
        // Only the search editor action submits. Setting the text alone applies nothing.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // Shown again so the list is built from the remembered keywords, and the latest popup
        // window is fetched again so the second showing is the one inspected.
        popup.show(anchor);
        PopupWindow window = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = window.getContentView().findViewById(R.id.lv_search_list);
        // One entry, for the single keyword submitted earlier.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_keyword).performClick();

        assertEquals("[bridge, bridge]", applied.toString());
        // Picking a keyword from the list must also close the popup.
        assertEquals(false, window.isShowing());
    }
}
