/*
 * Opens SlidingDialog over a three-card adapter, pages it with setPage and runs the main looper
 * after each step so the page callbacks reach a recording listener. The results show how the
 * second constructor value sets the page layout: with 1, pager pages equal card positions; with 0,
 * a mask page sits before and after the cards, so a card is its page minus one and page 4 is the
 * trailing mask.
 */
package com.alrivel.doweing.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sliding card dialog (check-in, speed-cam and audio-guide cards) tells its listener which card
 * is selected, counted without the mask pages; paging onto a mask closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingDialogTest {

    /** Three plain cards. */
    static class Cards extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View card = new View(parent.getContext());
            // Each card is a bare View filling the pager; only positions are checked.
            card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // ViewHolder is abstract, so an empty anonymous subclass is made.
            return new RecyclerView.ViewHolder(card) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    static class Listener implements SlidingDialog.DialogPageListener {
        /**
         * Positions are added as they arrive, so the list shows both what was reported and in what
         * order.
         */
        final ArrayList<Integer> selected = new ArrayList<>();
        boolean dismissed;

        @Override public void onPageSelected(int position) { selected.add(position); }
        @Override public void onPageScrolled(int position, float offset, int offsetPixel) { }
        @Override public void onPageScrollStateChanged(int state) { }
        @Override public void onDismiss(DialogInterface dialog) { dismissed = true; }
    }

    /**
     * Sets the adapter and listener before show, then idles the main looper so any page reported
     * on opening is recorded.
     */
    private static Listener open(SlidingDialog dialog) {
        Listener listener = new Listener();
        dialog.setAdapter(new Cards());
        dialog.setListener(listener);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Test
    public void selectedCardsAndMasks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SlidingDialog cards = new SlidingDialog(activity, 1);
        Listener listener = open(cards);
        cards.setPage(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // the first card on show, then the one paged to
        assertEquals(Arrays.asList(0, 1), listener.selected);

        SlidingDialog masked = new SlidingDialog(activity, 0);
        listener = open(masked);
        // The masked dialog reported nothing on opening; paging to 3 gives the only entry.
        masked.setPage(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // pager page 3 is the third card, past the leading mask
        assertEquals(Arrays.asList(2), listener.selected);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Page 4 is the mask after the last card: reaching it closes the dialog and calls the
        // listener's onDismiss.
        masked.setPage(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(listener.dismissed);
    }
}
