/*
 * Checks the group map's bottom chat by driving GroupMapFragment through the GroupMapHost fixtures
 * and calling GroupBottomChatListener directly, as taps in the chat would. Loading, sending and
 * deleting finish asynchronously, so each test idles the main looper until the fragment's maps
 * (pinMarkers, chatMap) or the Realm store reach the wanted state, and only then asserts. The find
 * helper walks a view tree depth-first to reach the chat panel's input and send button. The stored
 * helper reads a Section row by id from the default Realm, and a null result is how the tests
 * prove a message was removed.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.GROUP;
import static com.alrivel.doweing.fragment.group.GroupMapHost.PIN;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static com.alrivel.doweing.fragment.group.GroupMapHost.message;
import static com.alrivel.doweing.fragment.group.GroupMapHost.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model3.Section;

import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bottom chat: a pin named in a message is selected on the map (the camera brought to it when
 * it lies off screen) at the first tap and its panel opens at the second; a message typed in the
 * panel that could not be sent (offline) is resent as a new one and can be deleted from the chat and the store; the chat and the
 * bulletins held in the store show when the map opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapChatTest {

    @Test
    public void pinLinkSelectsThePinThenOpensItsPanel() throws Exception {
        // The pin is placed at -30, -60 so that the isOffScreen assertion below holds, which makes
        // the first link tap move the camera as well as select the pin.
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null, pin(PIN, "poi", "Far", -30.00, -60.00, null));
        // Markers are added only after the store loads, so the test waits for exactly one before
        // reading it by PIN.
        idleUntil(() -> fragment.pinMarkers.size() == 1);
        GroupMapItem marker = fragment.pinMarkers.get(PIN);
        PointModel pin = marker.getPin();
        assertTrue(fragment.isOffScreen(marker.getLatLng()));
        GroupBottomChatListener chat = new GroupBottomChatListener(fragment);

        // The first tap on a pin that is not yet selected only selects it: selectedItem becomes
        // its marker, the pin panel stays empty and the camera target moves to the pin's latitude
        // of -30.
        chat.onLinkClick(pin);
        // Runs the selection and camera work posted by the tap before the asserts read their
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(marker, fragment.selectedItem);
        assertNull(fragment.pinPanel.getCurrentPin());
        assertEquals(-30.00, fragment.map.getCameraPosition().target.latitude, 1e-6);

        // The same link tapped again, with its pin now selected, opens the pin panel on it.
        chat.onLinkClick(pin);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pin, fragment.pinPanel.getCurrentPin());
    }

    /** The first view of that type (and text, if given) under root. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A null text matches any view of the type. When a text is given, the cast assumes the
        // type is a TextView or a subclass of it.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Children are searched in order and depth-first, so the first match in layout order wins;
        // for a view that is not a ViewGroup the loop stops at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        // Returns null when nothing in the subtree matches, and callers then fail on the null.
        return null;
    }

    private static Section stored(long id) {
        // findFirst gives null once the row is gone, which the tests rely on to show a deletion
        // reached the store.
        return Realm.getDefaultInstance().where(Section.class).equalTo("id", id).findFirst();
    }

    @Test
    public void unsentMessageIsResentThenDeleted() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.openAsOwner();
        // With no active network the send cannot succeed, so the typed message is kept with a FAIL
        // send state.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Typed into the chat panel's keyboard and sent.
        find(fragment.chatPanel, EditText.class, null).setText("hello riders");
        // The button is found by its label, the chat_send string, not by its id.
        find(fragment.chatPanel, Button.class, fragment.getString(R.string.chat_send)).performClick();
        GroupBottomChatListener chat = new GroupBottomChatListener(fragment);
        // chatMap is keyed by message id, so its single key is the id of the unsent message.
        idleUntil(() -> fragment.chatMap.size() == 1);
        final long unsent = fragment.chatMap.keySet().iterator().next();
        // Send states are stored as SendStatus ordinals; the test waits until the row exists and
        // carries FAIL's ordinal.
        idleUntil(() -> stored(unsent) != null && stored(unsent).getSendState() == SendStatus.FAIL.ordinal());
        assertEquals(SendStatus.FAIL.ordinal(), stored(unsent).getSendState());

        // Resending replaces the message by a new one (still offline: not sent either).
        chat.onResendMessage(fragment.chatMap.get(unsent));
        // Resending drops the old id from chatMap and adds a message under a new id, so the map
        // holds one entry again but not under unsent.
        idleUntil(() -> fragment.chatMap.size() == 1 && !fragment.chatMap.containsKey(unsent));
        Message2 resent = fragment.chatMap.values().iterator().next();
        assertEquals("hello riders", resent.getContent());
        // The failed original is removed from the store, not just from the chat.
        assertNull(stored(unsent));

        chat.onDeleteMessage(resent);
        // Deletion must clear both the in-memory chatMap and the stored row.
        idleUntil(() -> fragment.chatMap.isEmpty() && stored(resent.getMessageId()) == null);
        assertTrue(fragment.chatMap.isEmpty());
        assertNull(stored(resent.getMessageId()));
    }

    @Test
    public void storedChatAndBulletinShowWhenTheMapOpens() throws Exception {
        // Message 95031 has the flag set to true and is expected on the bulletin board, not in the
        // chat; message 95030 has it set to false and is expected in the chat.
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null,
                message(95030, false, "see you there"), message(95031, true, "Ride at nine\nfrom the gate"));
        idleUntil(() -> fragment.chatMap.containsKey(95030L));
        assertEquals("see you there", fragment.chatMap.get(95030L).getContent());
        assertFalse(fragment.chatMap.containsKey(95031L));
        // The board's first child shows only the first line of the bulletin: "Ride at nine\nfrom
        // the gate" becomes "Ride at nine".
        assertEquals("Ride at nine", ((TextView) GroupMapBulletinTest.board(fragment).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, GroupMapBulletinTest.board(fragment).getVisibility());
    }
}
