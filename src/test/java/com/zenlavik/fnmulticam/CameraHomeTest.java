/*
 * Starts the camera app's MainActivity under Robolectric and walks its first pages; other test
 * classes reuse its static helpers. start grants location, hands the activity a bound
 * LocationTrackService, builds the activity, and then waits out the live page's camera lookup so
 * its prompt is over before the caller continues. tearDown waits until CameraScanner has no
 * listeners, so no lookup outlives the class. Every check on "the screen now shown" goes through
 * top, which reads the support FragmentManager.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.map.service.LocationTrackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The camera home: MainActivity's launch page leads to the tutorial or the live page, whose buttons open the other screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CameraHomeTest {

    public static MainActivity start() {
        // Granted before the activity is built, so its creation already finds location permission
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the live page's map binds the GPS track service; Robolectric hands over its binder
        LocationTrackService service = Robolectric.setupService(LocationTrackService.class);
        // Registers the service's binder for this ComponentName, so a bindService from the app to
        // LocationTrackService receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationTrackService.class), service.onBind(null));
        // setup takes the activity through create, start, post-create, resume and visible; the
        // idle that follows runs what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the live page looks a second for a camera on the phone's Wi-Fi (CameraLookupTask) and
        // posts its connect prompt 100 ms later: both run out here, before a test joins a camera's
        // Wi-Fi, or the prompt for that camera could come over a later dialog
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().endsWith(".CameraLookupTask")) {
                    // Every live thread's stack is searched for a CameraLookupTask frame; that
                    // thread is joined, and 200 ms of main looper time then covers the prompt
                    // posted 100 ms after it. The break leaves the frame loop once a thread has
                    // been handled, so each thread is joined at most once.
                    try {
                        thread.getKey().join();
                    } catch (InterruptedException e) {
                        // An interrupt while joining fails the test instead of leaving the lookup
                        // running.
                        throw new AssertionError(e);
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                    break;
                }
        return activity;
    }

    /** The lookups of this test's camera homes must not run into the next test class. */
    @After
    public void tearDown() throws Exception {
        lookupsOver();
    }

    /**
     * Waits until no one listens to the camera scanner: the live page of each started
     * MainActivity looks for a camera for a second (CameraLookupTask).
     */
    public static void lookupsOver() throws Exception {
        // listeners is a private field of CameraScanner and is read by reflection, so renaming it
        // breaks this helper; the list itself is polled, so removals made as lookups end are seen
        // by idleUntil.
        Field field = CameraScanner.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(CameraScanner.getInstance());
        PageHost.idleUntil(listeners::isEmpty);
    }

    /**
     * From the live page with no camera: its mode button opens the settings, whose app page's row
     * titled title is tapped; returns the page that row opens.
     */
    public static Fragment openAppSetting(FragmentActivity activity, String title) throws Exception {
        // A frame runs before each touch and before top is read, so the page just opened is in
        // place when it is looked at.
        PageHost.frame();
        PageHost.touch(top(activity).getView().findViewById(IdRes.img_mode));
        PageHost.frame();
        PageHost.tapRow(PageHost.list(top(activity).getView(), title), title);
        PageHost.frame();
        return top(activity);
    }

    /** The page the user sees: the last added one that is not hidden. */
    public static Fragment top(FragmentActivity activity) {
        // Later entries in getFragments overwrite earlier ones, so the last added visible page
        // wins; the result is null when none is added and shown.
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) shown = f;
        }
        return shown;
    }

    @Test
    public void firstStartShowsTheTutorialThenTheLivePage() {
        MainActivity activity = start();
        TeachFragment teach = (TeachFragment) top(activity);
        // Showing the tutorial has already cleared first_enter (default true), which is why the
        // second start below goes straight to the live page.
        assertEquals(false, PreferenceHelper.getBoolean("first_enter", true));
        // "next" walks the five tutorial pages, "start" on the last one opens the live page
        ViewPager pager = teach.getView().findViewById(IdRes.vp);
        // Four taps on "next" move from page 0 to page 4, the fifth and last page, where "start"
        // is shown instead.
        for (int page = 0; page < 4; page++) {
            PageHost.frame();
            currentPage(pager).findViewById(IdRes.txt_next).performClick();
        }
        PageHost.frame();
        assertEquals(4, pager.getCurrentItem());
        currentPage(pager).findViewById(IdRes.txt_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof LiveFragment);

        MainActivity again = start();
        assertTrue(top(again) instanceof LiveFragment);
    }

    public static View currentPage(ViewPager pager) {
        // pages are laid out side by side, one pager width apart
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The page is picked by position, not child order: for example, at current item 2 in a
            // 1080 px wide pager it is the child whose left edge is 2160.
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) return child;
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    @Test
    public void liveButtonsOpenTheirScreens() {
        // With first_enter false the tutorial is skipped, so top is the live page at once.
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = start();
        LiveFragment live = (LiveFragment) top(activity);
        assertNotNull(live.getView());

        live.getView().findViewById(IdRes.img_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof ConnectionFragment);

        // Back closes the connection page, and the live page is looked up again rather than
        // reused.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // back from the connection page opens the live page again
        live = (LiveFragment) top(activity);
        live.getView().findViewById(IdRes.img_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // with no camera connected the app's own DCIM folder opens directly
        assertTrue(top(activity) instanceof FolderFragment);
    }
}
