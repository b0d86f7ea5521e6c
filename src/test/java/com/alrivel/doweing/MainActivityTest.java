/*
 * Checks MainActivity's first-run flow. With teach_page unset, TeachFragment fills fl_main. Its
 * start button replaces it with LaunchFragment, stores teach_page as false and leaves no back
 * stack entry. FragmentNavigator's back handling on that root screen then finishes the activity.
 */
package com.alrivel.doweing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.LaunchFragment;
import com.alrivel.doweing.ui.teach.TeachFragment;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The social main screen: the tutorial comes first, its start button opens sign-in (no stored
 * user) and is not shown again; back on a root screen leaves the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads whichever fragment currently occupies the fl_main container.
     */
    private Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
    }

    @Test
    public void tutorialThenSignInThenBackLeaves() {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fragment transactions are posted, so the main looper is idled before each check.
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof TeachFragment);

        current(activity).getView().findViewById(R.id.btn_teach_start).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof LaunchFragment);
        assertFalse(PreferenceStore.getBooleanPref("teach_page", true));
        // An empty back stack means back cannot return to the tutorial and goes to the activity
        // instead.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // true means the navigator consumed the press, here by finishing the activity.
        assertTrue(FragmentNavigator.getInstance().handleBackPress());
        assertTrue(activity.isFinishing());
    }
}
