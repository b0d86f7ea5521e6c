/*
 * Test helpers that judge a laid-out view tree by window coordinates. faults walks the shown views
 * depth first and looks at those with content: non-empty text, anything clickable, or an image
 * with a drawable. It reports each one that is 0 px, off the root, less than half visible, or
 * whose centre touch another view would take. Views inside a scroller are checked only while in
 * its sight, and only for 0 px. tap applies the same fault check and then sends a real down and up
 * through the root, briefly wrapping the view's touch listener to prove that the down reached it.
 */
package com.zenlavik.nv.camera;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowLooper;

/**
 * Where a screen's views lie, for a walk by touch: a listing of each shown view (id, class, place
 * in its window, text), the controls and texts that show nothing (0 px, cut off by the window's
 * edge), and a tap at a control's centre that must reach that control.
 */
public final class ViewFaults {
  private ViewFaults() {}

  /** One line a shown view: depth, id, class, place in the window, size, text. */
  public static String dump(View root) {
    StringBuilder out = new StringBuilder();
    dump(root, 0, out);
    return out.toString();
  }

  private static void dump(View v, int depth, StringBuilder out) {
    // Invisible and gone views are skipped together with their whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    int[] at = new int[2];
    v.getLocationInWindow(at);
    for (int i = 0; i < depth; i++) out.append(' ');
    out.append(name(v)).append(' ').append(v.getClass().getSimpleName())
        .append(" [").append(at[0]).append(',').append(at[1]).append(' ')
        .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
    // Marks the views a walk by touch could tap.
    if (v.isClickable()) out.append(" click");
    if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
    out.append('\n');
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1, out);
  }

  /**
   * The shown controls and texts under root that are 0 px, cut off by the window's edge or covered
   * by another view that takes their touch, and the list rows that no touch clicks.
   */
  public static List<String> faults(View root) {
    List<String> out = new ArrayList<>();
    faults(root, root, out);
    return out;
  }

  private static void faults(View root, View v, List<String> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (hasContent(v)) {
      // in a list, pager or scroll view, a view scrolled out of sight shows when scrolled to
      View scroller = scroller(v);
      // Inside a scroller, a view out of sight gives no fault because it can be scrolled to; one
      // in sight is checked only for 0 px, since the scroller's clipping would make fault's edge
      // and clip checks report parts still to be scrolled in.
      String fault = scroller == null ? fault(root, v) : !inSight(scroller, v) ? null
          : v.getWidth() == 0 || v.getHeight() == 0 ? "0 px (" + v.getWidth() + 'x' + v.getHeight() + ')' : null;
      int[] at = new int[2];
      v.getLocationInWindow(at);
      // Integer centre in window coordinates: for example, a view 101 px wide at x 10 has its
      // centre at 60.
      int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
      // The cover check runs only for a clickable view with no other fault whose centre lies
      // inside every ancestor up to root, so a view half scrolled out is not reported as covered.
      View taker = fault == null && v.isClickable() && reaches(root, v, x, y) ? taker(root, x, y) : null;
      // A taker inside v, such as one of its own children, still counts as the touch reaching v.
      if (taker != null && !isWithin(taker, v)) fault = "covered by " + name(taker) + ' ' + taker.getClass().getSimpleName();
      if (fault != null) out.add(name(v) + ' ' + v.getClass().getSimpleName() + ": " + fault);
    }
    // a list takes a touch on a row as a click only when no view in the row takes focus
    if (v.getParent() instanceof AbsListView && ((AbsListView) v.getParent()).getOnItemClickListener() != null
        && v.hasExplicitFocusable())
      out.add(name(v) + ' ' + v.getClass().getSimpleName() + ": a list row holding a focusable view, no click by touch");
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) faults(root, ((ViewGroup) v).getChildAt(i), out);
  }

  /** Why v shows nothing or only in part (0 px, off the window), or null. */
  public static String fault(View root, View v) {
    // Checked in order: size first, then the window bounds against root's size, then the visible
    // part.
    if (v.getWidth() == 0 || v.getHeight() == 0) return "0 px (" + v.getWidth() + 'x' + v.getHeight() + ')';
    int[] at = new int[2];
    v.getLocationInWindow(at);
    if (at[0] < 0 || at[1] < 0 || at[0] + v.getWidth() > root.getWidth() || at[1] + v.getHeight() > root.getHeight())
      return "off the screen at " + at[0] + ',' + at[1] + ' ' + v.getWidth() + 'x' + v.getHeight()
          + " of " + root.getWidth() + 'x' + root.getHeight();
    Rect shown = new Rect();
    // Less than half shown in width or height counts: for example, a view 100 px wide with 49 px
    // visible is cut off, while one with 50 px visible is not.
    if (!v.getGlobalVisibleRect(shown) || shown.width() * 2 < v.getWidth() || shown.height() * 2 < v.getHeight())
      return "cut off by its parent (" + shown.toShortString() + ')';
    return null;
  }

  private static boolean hasContent(View v) {
    // A TextView with empty text has no content even when it is clickable.
    if (v instanceof TextView) return ((TextView) v).getText().length() > 0;
    if (v.isClickable()) return true;
    if (v instanceof ImageView) return ((ImageView) v).getDrawable() != null;
    return false;
  }

  /** The view that a touch at x, y in the window takes: the topmost one there that handles touches. */
  private static View taker(View v, int x, int y) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (!contains(v, x, y)) return null;
    // Children are tried from last to first, because the last one drawn lies on top; the deepest
    // view that handles touches wins, and the parent counts only if no child takes the touch.
    if (v instanceof ViewGroup)
      for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
        View taker = taker(((ViewGroup) v).getChildAt(i), x, y);
        if (taker != null) return taker;
      }
    return v.isClickable() || v.isLongClickable() || touchListener(v) != null ? v : null;
  }

  /** Whether x, y lies in v and each of its parents, so that a touch there could reach v. */
  private static boolean reaches(View root, View v, int x, int y) {
    // root itself is not tested; the walk also stops when the parents run out.
    for (Object p = v; p instanceof View && p != root; p = ((View) p).getParent())
      if (!contains((View) p, x, y)) return false;
    return true;
  }

  private static boolean contains(View v, int x, int y) {
    int[] at = new int[2];
    v.getLocationInWindow(at);
    // The right and bottom edges are excluded.
    return x >= at[0] && y >= at[1] && x < at[0] + v.getWidth() && y < at[1] + v.getHeight();
  }

  private static boolean isWithin(View v, View ancestor) {
    // Also true when v is the ancestor itself.
    for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == ancestor) return true;
    return false;
  }

  private static View scroller(View v) {
    // Returns the nearest ancestor that scrolls or pages, or null when v is inside none.
    for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
      if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof NestedScrollView
          || p instanceof AbsListView || p instanceof RecyclerView || p instanceof ViewPager) return (View) p;
    return null;
  }

  private static boolean inSight(View scroller, View v) {
    int[] at = new int[2], in = new int[2];
    v.getLocationInWindow(at);
    scroller.getLocationInWindow(in);
    // Math.max gives a 0 px view a 1 px box, because Rect.intersects is false for an empty
    // rectangle; without it such a view would never be in sight and its 0 px would go unreported.
    return Rect.intersects(new Rect(in[0], in[1], in[0] + scroller.getWidth(), in[1] + scroller.getHeight()),
        new Rect(at[0], at[1], at[0] + Math.max(1, v.getWidth()), at[1] + Math.max(1, v.getHeight())));
  }

  /**
   * Taps v with a touch at its centre, sent to its window's root as a finger would; fails when v
   * shows nothing there or another view takes the touch.
   */
  public static void tap(View v) {
    View root = v.getRootView();
    // root is v's root view, so the window bounds used are the root's size.
    String fault = fault(root, v);
    if (fault != null) throw new AssertionError(name(v) + ": " + fault);
    final boolean[] reached = {false};
    // The listener already on v is kept and called from the wrapper, so v's own touch handling
    // still runs.
    View.OnTouchListener before = touchListener(v);
    v.setOnTouchListener((view, event) -> {
      reached[0] = true;
      // When there is no earlier listener this returns false, so v's onTouchEvent still handles
      // the down.
      return before != null && before.onTouch(view, event);
    });
    int[] at = new int[2];
    v.getLocationInWindow(at);
    // A float centre, unlike the integer one in faults.
    float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    root.dispatchTouchEvent(down);
    // Restored before the up, so only the down is tested for reaching v.
    v.setOnTouchListener(before);
    if (!reached[0]) throw new AssertionError(name(v) + ": the touch at its centre did not reach it");
    // An up 50 ms after the down, at the same point, completes a tap.
    MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
    root.dispatchTouchEvent(up);
    down.recycle();
    up.recycle();
    // View posts its click on the up, so the click runs here.
    ShadowLooper.idleMainLooper();
  }

  private static View.OnTouchListener touchListener(View v) {
    try {
      // The touch listener is private inside View's ListenerInfo and is read by reflection; any
      // reflective failure fails the test.
      java.lang.reflect.Method info = View.class.getDeclaredMethod("getListenerInfo");
      info.setAccessible(true);
      Object listeners = info.invoke(v);
      java.lang.reflect.Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
      touch.setAccessible(true);
      return (View.OnTouchListener) touch.get(listeners);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public static String name(View v) {
    // Views without an id give "-"; an id with no resource name gives "#" followed by the id in
    // hex.
    if (v.getId() == View.NO_ID) return "-";
    try {
      return v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return "#" + Integer.toHexString(v.getId());
    }
  }
}
