/*
 * Drives a GroupMapFragment opened by GroupMapHost.openAsOwner under Robolectric. Bulletin events
 * are pushed straight into the channel listener from GroupMapChannelTest.socket, and the main
 * looper is then run with idleUntil or settle until the views reflect them. The board is found
 * among the action bar container's children. The bulletin list is read back through the
 * application shadow's latest popup window, so each look at the list must come after the click
 * that opened it. The unread-dot check renders the bulletin button into a bitmap in native
 * graphics mode and samples one pixel.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapChannelTest.message;
import static com.alrivel.doweing.fragment.group.GroupMapChannelTest.settle;
import static com.alrivel.doweing.fragment.group.GroupMapChannelTest.socket;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.api.SocialKit2;
import com.alrivel.doweing.bulletin.BulletinEditFragment;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Bulletins of the group map: one posted on the group's channel pulls the bulletin board down
 * (its first line as the title); a tap lists the bulletins, the list's minimize button folds the
 * board, the bottom bar's bulletin button opens the list again, and a bulletin deleted on the
 * channel takes the board away. Another group's bulletins are left out. The list's create button
 * opens the bulletin editor. The bulletin button's unread dot is drawn over its icon.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapBulletinTest {

    /**
     * Scans only the direct children of the action bar container, in order, and returns the first
     * BulletinPullerBar; returns null when there is none.
     */
    static BulletinPullerBar board(GroupMapFragment fragment) {
        ViewGroup bar = fragment.getActionBar().getContainer();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof BulletinPullerBar) {
                return (BulletinPullerBar) bar.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bulletinBoardFollowsTheChannel() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        final BulletinPullerBar board = board(fragment);
        SocialKit2.SocialListener socket = socket();
        // The bulletin goes to channel 9501, not the opened group's 9500, so after settle the
        // board must still be GONE.
        socket.onMessageCreated("9501", message(95011, 9501, true, "Elsewhere"));
        settle();
        assertEquals(View.GONE, board.getVisibility());

        // The Java literal holds a backslash followed by n, the escaped form of a line break; only
        // the text before it is expected as the board's title.
        socket.onMessageCreated("9500", message(95013, 9500, true, "Meet at the gate\\nBring water"));
        // The event is handled off this step, so the looper is idled until the board turns visible
        // rather than checked at once.
        idleUntil(() -> board.getVisibility() == View.VISIBLE);
        assertEquals("Meet at the gate", ((TextView) board.getChildAt(0)).getText().toString());
        // The click shows the bulletin list as a popup; getLatestPopupWindow returns the most
        // recently shown one, so it is fetched only after the click.
        board.performClick();
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(list.isShowing());
        // The list's minimize button must both fold the board and dismiss the list, as the next
        // two assertions check.
        list.getContentView().findViewById(R.id.btn_min).performClick();
        assertTrue(board.isMinimized());
        assertFalse(list.isShowing());

        // img_bulletin_board on the fragment's view is the bottom bar's bulletin button; the new
        // popup may show only after posted work runs, hence the wait.
        fragment.getView().findViewById(R.id.img_bulletin_board).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(board.isMinimized());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // The deletion names the same message id 95013 and group as the posted bulletin, while its
        // content is only the first line of the posted text.
        socket.onMessageDeleted("9500", message(95013, 9500, true, "Meet at the gate"));
        idleUntil(() -> board.getVisibility() == View.GONE);
        assertEquals(View.GONE, board.getVisibility());
        // The list that was reopened above is dismissed along with the board.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void bulletinListLeadsToANewBulletin() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        final BulletinPullerBar board = board(fragment);
        socket().onMessageCreated("9500", message(95016, 9500, true, "Meet at the gate"));
        idleUntil(() -> board.getVisibility() == View.VISIBLE);
        board.performClick();
        // From here on, Robolectric's unbindService does not call onServiceDisconnected on the
        // bound connection.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        list.getContentView().findViewById(R.id.btn_create).performClick();
        // Idling the main looper lets the fragment transaction started by the create button commit
        // before fl_main is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isShowing());
        assertTrue(fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main)
                instanceof BulletinEditFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bulletinButtonShowsItsUnreadDotOverItsIcon() throws Exception {
        GroupMapFragment fragment = GroupMapHost.openAsOwner();
        View button = fragment.getView().findViewById(R.id.img_bulletin_board);
        // The bitmap takes the button's laid-out size; a zero width or height from an unlaid-out
        // button would make createBitmap throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        // The sampled coordinates are truncated to ints, e.g. a 40×40 px button is sampled at (27,
        // 7), and that pixel must equal dw_primary exactly.
        button.draw(new Canvas(shot));
        // the dot's centre: 67.5% across, 17.5% down
        assertEquals(fragment.getResources().getColor(R.color.dw_primary),
                shot.getPixel((int) (button.getWidth() * 0.675f), (int) (button.getHeight() * 0.175f)));
    }
}
