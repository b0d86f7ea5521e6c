/*
 * Builds a bare FragmentActivity laid out like the app's main screen, with an action bar over the
 * fl_main container, and hands both to PreferenceHelper and FragmentNavigator so pages can open in
 * it. The static helpers drive Robolectric's main looper: idle runs what is queued, frame also
 * moves its clock on, and idleUntil repeats idling while worker threads catch up. The view helpers
 * walk a tree depth first to read shown text and to find and click a view or list row. Each one
 * idles afterwards, so the next assertion sees the click's effects.
 */
package com.zenlavik.fnmulticam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

/**
 * Test host for the camera pages: an activity holding the action bar and the fl_main container
 * that FragmentNavigator fills, as MainActivity lays them out, plus waiting and clicking helpers.
 */
public class PageHost {
    public final FragmentActivity activity;
    public final FNActionBar actionBar;
    private final ActivityController<FragmentActivity> controller;

    public PageHost() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        actionBar = new FNActionBar(activity);
        FrameLayout main = new FrameLayout(activity);
        main.setId(IdRes.fl_main);
        // -1 is MATCH_PARENT, so the bar spans the width at 120 px high, and the container below
        // it takes the height that is left.
        layout.addView(actionBar, new LinearLayout.LayoutParams(-1, 120));
        layout.addView(main, new LinearLayout.LayoutParams(-1, -1));
        activity.setContentView(layout);
        // Preferences are set up and the content view is in place before FragmentNavigator.init,
        // so the navigator gets a bar and an fl_main that already sit in the window.
        PreferenceHelper.init(activity);
        FragmentNavigator.init(activity, actionBar);
    }

    /** Destroys the activity, so its pages and views are detached as when the app leaves them. */
    public void close() {
        // Runs pause, stop and destroy in the order Android would; call it once, at the end of a
        // test that built the host.
        controller.pause().stop().destroy();
    }

    /** The page FragmentNavigator put on top. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T top(Class<T> type) {
        // Idling first lets pending fragment transactions commit. Returns the first visible
        // instance of type, or null.
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible())
                return (T) f;
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets one display frame pass, so views changed since the last one are measured and laid out. */
    public static void frame() {
        // Advances the paused looper's clock by 20 ms and runs whatever falls due, including
        // delayed posts that plain idle leaves waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, for background tasks posting back (generous: a busy machine is slow). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The 30 s limit is wall-clock time, not looper time. Each round idles, checks the
        // condition, then sleeps 20 ms so worker threads can post their results. An exception from
        // the condition propagates.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Taps the middle of v as a finger would, through its window: the view the layout puts there takes it. */
    public static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates: a view at (100, 200) that is 40 by 20 is tapped at
        // (120, 210). Dispatching from the root means whatever view lies on top there gets the
        // tap.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Text of the views below root, joined, to check what a page or dialog shows. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        // Only each view's own visibility is checked, so text under a hidden group still counts;
        // button labels count too, each ending in a newline.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE)
            sb.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }

    /** Clicks the first shown view below root whose text is text, once one shows, or the row around it that takes clicks. */
    public static void click(View root, String text) {
        long end = System.currentTimeMillis() + 30000;
        View v;
        // Polls every 20 ms (parkNanos takes nanoseconds) for up to 30 s, idling in between. The
        // failure message lists what did show.
        while ((v = find(root, text)) == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no view shows \"" + text + "\" in: " + texts(root));
            LockSupport.parkNanos(20_000_000);
            idle();
        }
        // Climbs to the nearest ancestor with a click listener, stopping at root.
        while (!v.hasOnClickListeners() && v != root && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View find(View root, String text) {
        // Unlike texts, a hidden view prunes its whole subtree; the match must be exact, and the
        // first in depth-first order wins.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The first shown list below root whose rows show text, or null. */
    public static ListView list(View root, String text) {
        // An empty text matches any shown list.
        if (root instanceof ListView && root.isShown() && texts(root).contains(text))
            return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView l = list(((ViewGroup) root).getChildAt(i), text);
                if (l != null)
                    return l;
            }
        return null;
    }

    /** Taps the row of the list that shows text. */
    public static void tapRow(ListView list, String text) {
        // Only rows laid out as children are searched; every matching row is clicked, at the first
        // visible position plus its index.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        idle();
    }

    /** Content of the dialog shown last, or null when none is showing. */
    public static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }
}
