/*
 * Tests check-in pins on the group map. The owner's location fixes, fed through
 * GroupMapHost.fixAt, deal a card into a dialog when they enter a pin's range. The cardPagers
 * helper finds each showing card dialog by its rl_no_check_in view and climbs to its ViewPager2,
 * so counting pagers counts dialogs and a pager's item count counts cards. Concealment is kept by
 * the SpeedCamManager singleton, so setup clears it along with the store, and teardown signs out.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static com.alrivel.doweing.fragment.group.GroupMapHost.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.CheckInPoint;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Check-in pins of the group map: entering their range (the signed-in owner's fixes from the
 * system's location service) deals check-in cards into one dialog, a card lists
 * the members of its pin, and a card concealed there is not dealt again; a pin out of its check-in
 * period deals none.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapCheckInTest {

    /**
     * The id of the group the map is opened on in both tests.
     */
    private static final long GROUP = 9510;

    /** The owner's fix at {@code lat} (longitude 121.56) from the location service. */
    private static void drive(double lat) throws Exception {
        // Every fix is on longitude 121.56 with an accuracy of 5.
        GroupMapHost.fixAt(lat, 121.56, 5f);
    }

    /** The pagers of the showing card dialogs. */
    private static List<ViewPager2> cardPagers() {
        // Only dialogs that are still showing count, because ShadowDialog also keeps dialogs that
        // were shown earlier.
        List<ViewPager2> pagers = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.rl_no_check_in) != null) {
                ViewParent view = dialog.findViewById(R.id.rl_no_check_in).getParent();
                // Requires the card to sit inside a ViewPager2; there is no other stop when
                // climbing the parents.
                while (!(view instanceof ViewPager2)) {
                    view = view.getParent();
                }
                pagers.add((ViewPager2) view);
            }
        }
        return pagers;
    }

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
        // The concealed set lives in a singleton and would otherwise carry over from an earlier
        // test.
        SpeedCamManager.getInstance().clearConcealed();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void checkInCardsAreDealtIntoOneDialogListMembersAndStayConcealed() throws Exception {
        String range = CheckInPoint.buildParams(150, null, null);
        // Gate is at 25.0400 and Bridge at 25.0360, each with a 150 m range. A fix at 25.0330 is
        // about 333 m from Bridge and outside both ranges. A fix at 25.0350 is about 111 m from
        // Bridge and inside its range only.
        GroupMapHost.open(GROUP, null, null, pin(9712, "check_in", "Gate", 25.0400, 121.56, range),
                pin(9713, "check_in", "Bridge", 25.0360, 121.56, range));
        GroupMapHost.signIn();

        drive(25.0330);
        drive(25.0350);
        idleUntil(() -> cardPagers().size() == 1);
        // One dialog holding one card, Bridge's.
        assertEquals(1, cardPagers().get(0).getAdapter().getItemCount());

        // Out of the bridge's range and into the gate's: its card joins the same dialog.
        drive(25.0388);
        // A fix at 25.0388 is about 311 m from Bridge and about 133 m from Gate. Gate's card must
        // join the dialog that is open, not open a second one.
        idleUntil(() -> cardPagers().size() == 1 && cardPagers().get(0).getAdapter().getItemCount() == 2);
        assertEquals(1, cardPagers().size());
        ViewPager2 pager = cardPagers().get(0);
        assertEquals(2, pager.getAdapter().getItemCount());

        // The members of the bridge, checked in or not, listed from its card.
        Dialog cards = ShadowDialog.getLatestDialog();
        cards.findViewById(R.id.rl_check_in_members).performClick();
        Dialog members = ShadowDialog.getLatestDialog();
        assertTrue(members.isShowing());
        RecyclerView.Adapter rows = ((RecyclerView) members.findViewById(R.id.rv_check_in)).getAdapter();
        // No member has checked in, so the first list is empty. A click on tv_no_check_in switches
        // the same adapter to the members not checked in, of which there are two.
        assertEquals(0, rows.getItemCount());
        members.findViewById(R.id.tv_no_check_in).performClick();
        assertEquals(2, rows.getItemCount());
        members.dismiss();

        // "Don't show again" on the bridge's card.
        cards.findViewById(R.id.rl_no_check_in).performClick();
        assertTrue(SpeedCamManager.getInstance().isConcealed(9713));
        // The concealed card leaves the pager only after a delay, so the looper is run on for a
        // second before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getAdapter().getItemCount());

        // Back into the bridge's range: no card for it.
        drive(25.0355);
        // A fix at 25.0355 is about 56 m from Bridge, but the concealed pin deals no card and
        // opens no new dialog.
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals(1, cardPagers().size());
    }

    @Test
    public void checkInPinOutOfItsPeriodDealsNoCard() throws Exception {
        // The period ended in 2020, so the last fix is about 56 m from the pin and still deals no
        // card. The img_check_in button also stays GONE.
        GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null, pin(9714, "check_in", "Fair", 25.04, 121.56,
                CheckInPoint.buildParams(150, "2020-01-01 00:00:00", "2020-01-02 00:00:00")));
        GroupMapHost.signIn();
        drive(25.0370);
        drive(25.0380);
        drive(25.0395);
        assertEquals(0, cardPagers().size());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.img_check_in).getVisibility());
    }
}
