/*
 * Checks FragmentNavigator's page stack on a bare FragmentActivity whose content is a single
 * fl_main frame. Each test builds pages, calls replace, push and handleBack, and runs the main
 * looper before asserting. The fragment transactions only commit there, so hidden and added states
 * are read after that run. The pages are empty subclasses, so only their class and lifecycle
 * matter.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The navigator's page stack: push hides, replace clears, back pops to the page below and finishes on the last one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FragmentNavigatorTest {

    public static class PageA extends PageFragment {}
    public static class PageB extends PageFragment {}

    private FragmentActivity activity;

    @Before
    public void setUp() {
        // A bare activity is enough: the navigator is initialised on it with a new action bar and
        // places pages into the fl_main frame.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        android.widget.FrameLayout main = new android.widget.FrameLayout(activity);
        main.setId(IdRes.fl_main);
        activity.setContentView(main);
        FragmentNavigator.init(activity, new FNActionBar(activity));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushHidesTheTopAndBackShowsItAgain() {
        PageA a = new PageA();
        PageB b = new PageB();
        // replace(a, true) makes a the only page; push(b, null) puts b above it and hides a.
        FragmentNavigator.replace(a, true);
        FragmentNavigator.push(b, null);
        idle();
        assertTrue(a.isHidden());
        assertTrue(b.isResumed());

        // handleBack returns true when it popped a page; the page below is then shown again.
        assertTrue(FragmentNavigator.handleBack());
        idle();
        assertFalse(b.isAdded());
        assertFalse(a.isHidden());
        assertFalse(activity.isFinishing());

        // Back on the last page finishes the activity instead of popping.
        FragmentNavigator.handleBack();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void replaceWithClearDropsTheStackAndPushClearRemovesThatClass() {
        PageA a1 = new PageA();
        PageB b = new PageB();
        PageA a2 = new PageA();
        FragmentNavigator.replace(a1, true);
        FragmentNavigator.push(b, null);
        // Passing PageA.class removes the PageA already in the stack, a1, before a2 is added,
        // leaving b hidden below a2.
        FragmentNavigator.push(a2, PageA.class);
        idle();
        assertFalse(a1.isAdded());
        assertTrue(b.isHidden());

        PageB fresh = new PageB();
        // replace with true drops every page, so both a2 and b go and fresh is the top.
        FragmentNavigator.replace(fresh, true);
        idle();
        assertFalse(a2.isAdded());
        assertFalse(b.isAdded());
        assertSame(fresh, CameraHomeTest.top(activity));
    }
}
