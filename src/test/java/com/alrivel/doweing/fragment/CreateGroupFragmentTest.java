package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Creating a group checks the form before anything is sent: a name first, then a category for
 * groups that are not secret (a public group here).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupFragmentTest {

    @Test
    public void createAsksForNameThenCategory() {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CreateGroupFragment.show(null, false);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreateGroupFragment);

        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(activity.getString(R.string.status_name_required), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_group_name)).setText("Riders");
        activity.findViewById(R.id.rl_public).performClick();
        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(activity.getString(R.string.status_category_required), ShadowToast.getTextOfLatestToast());
    }
}
