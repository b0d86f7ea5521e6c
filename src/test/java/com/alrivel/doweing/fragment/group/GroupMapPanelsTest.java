/*
 * Opens the group map in three ways and exercises the panels that hang off it. The kick test
 * starts hosts.StandIns, creates a server group, opens the map from the list and drives the member
 * menu and its confirmation. It then checks both the server's member count and the members tab,
 * and its finally block disconnects, signs out and stops the servers so later tests start clean.
 * The comment test opens the pin panel by hand, lays it out, sends text and waits for the failure
 * dialog. The audio test builds a pin whose audio params carry no file and checks that the player
 * stays idle.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import app.api.SocialKit2;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.group.adapter.GroupListItem;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.PointModel;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Panels of the group map, opened for its owner as the group list opens it: the members tab of the
 * group drawer (GroupPanel) kicks a member of a group on the social stand-in, who is then out of
 * it there and off the tab; signed out, the pins panel's comment is refused by
 * PointManager.newPointComment without a server call, and the screen reports it; the pins panel's
 * play button of an audio-guide pin whose audio file is missing plays nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapPanelsTest {

    /**
     * Null-tolerant read of the SweetAlert title, so polling before any dialog exists simply
     * yields null.
     */
    private static String titleOf(Dialog dialog) {
        View title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    /** The members tab's row of user, or null. */
    private static Integer rowOf(FNListView list, long user) {
        // Linear scan of the adapter, where the first matching row wins. A null adapter or a list
        // without that user gives null, and items with no member are skipped.
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            GroupListItem item = (GroupListItem) adapter.getItem(i);
            if (item.member != null && item.member.getUserId() == user) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void ownerKicksAMemberFromTheMembersTab() throws Exception {
        hosts.StandIns.start();
        try {
            // The group and its users live on the server, so BOB's numeric id is fetched from
            // users/me instead of being taken from a constant.
            long groupId = GroupMapHost.serverGroup();
            long bob = StoreFixture.call(GroupMapHost.BOB, "GET", "users/me").getLong("id");
            final GroupMapFragment fragment = GroupMapHost.openFromList();
            // Bob's row in the members tab, and its "more" button.
            final FNListView list = fragment.getContentView().findViewById(R.id.listview_group_member);
            // Rows arrive only after the members have been fetched, so the test polls until BOB's
            // row shows.
            idleUntil(() -> rowOf(list, bob) != null);
            assertNotNull(rowOf(list, bob));
            View rowView = list.getAdapter().getView(rowOf(list, bob), null, (ViewGroup) list);
            rowView.findViewById(R.id.img_group_member_more).performClick();
            // The menu and the confirmation are separate dialogs, and each is captured right after
            // the click that opened it.
            Dialog menu = ShadowDialog.getLatestDialog();
            menu.findViewById(R.id.txt_kick_out).performClick();
            final Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

            final String kicked = fragment.getString(R.string.group_kick_member_title);
            idleUntil(() -> kicked.equals(titleOf(ShadowDialog.getLatestDialog())));
            assertEquals(kicked, titleOf(ShadowDialog.getLatestDialog()));
            // Bob is out of the group on the social stand-in and off the members tab
            assertEquals(1, StoreFixture.call(GroupMapHost.ANN, "GET", "groups/" + groupId + "/users").getInt("total"));
            idleUntil(() -> rowOf(list, bob) == null);
            assertNull(rowOf(list, bob));
        } finally {
            SocialKit2.getInstance().disconnect();
            FirebaseAuth.getInstance().signOut();
            hosts.StandIns.stop();
        }
    }

    @Test
    public void commentSentFromThePinPanelReachesThePinFacade() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        // The marker kept under GroupMapHost.PIN gives back the PointModel that the panel is
        // opened with.
        PointModel pin = fragment.pinMarkers.get(GroupMapHost.PIN).getPin();

        // What a tap on the pin's card does: the panel opens anchored on the pin.
        fragment.pinPanel.showAnchored(pin, fragment.memberMap.values());
        // The panel is measured and laid out explicitly at an exact 1080x1920. Repeating idle,
        // measure and layout a second time picks up any view changes posted during the first pass,
        // before isHidden and the current pin are checked.
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            fragment.pinPanel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            fragment.pinPanel.layout(0, 0, 1080, 1920);
        }
        assertFalse(fragment.pinPanel.isHidden());
        assertEquals(pin, fragment.pinPanel.getCurrentPin());

        EditText input = fragment.pinPanel.findViewById(R.id.et_comment);
        input.setText("nice spot");
        fragment.pinPanel.findViewById(R.id.img_send).performClick();
        // The panel hands the text on and clears its box once the request has started.
        assertEquals("", input.getText().toString());

        // The send is refused while signed out, so the expected outcome is the failure dialog,
        // whose title is waited for.
        final String failed = fragment.getString(R.string.msg_add_group_pin_comment_failed);
        idleUntil(() -> failed.equals(titleOf(ShadowDialog.getLatestDialog())));
        assertEquals(failed, titleOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void playOnAnAudioGuidePinWithoutAudioPlaysNothing() throws Exception {
        // The map is opened with only this pin, whose params come from AudioGuidePoint.buildParams
        // with a null last argument. That is what leaves the pin without an audio file.
        final GroupMapFragment fragment = GroupMapHost.open(GroupMapHost.GROUP, null, null,
                GroupMapHost.pin(9721, "audio_guide", "Temple", 25.04, 121.56, AudioGuidePoint.buildParams(100, "audio_file", null)));
        // Waits until this single pin has a marker. The id 9721 is the one it was built with.
        idleUntil(() -> fragment.pinMarkers.size() == 1);
        PointModel pin = fragment.pinMarkers.get(9721L).getPin();

        fragment.pinPanel.showAnchored(pin, fragment.memberMap.values());
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            fragment.pinPanel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            fragment.pinPanel.layout(0, 0, 1080, 1920);
        }
        View play = fragment.pinPanel.findViewById(R.id.img_audio_play);
        // The play button must be visible, so the click below reaches the play handling rather
        // than a hidden view.
        assertEquals(View.VISIBLE, play.getVisibility());

        // the pin's audio file has not come with it: the play button has nothing to play
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both player states are checked, so neither a started preparation nor playback can slip
        // through.
        assertFalse(AudioPlayer.getInstance().isPreparing() || AudioPlayer.getInstance().isPlaying());
    }
}
