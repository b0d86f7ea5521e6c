/*
 * Runs each test with the servers rule, so StoreFixture.call can act on the social server as any
 * named account and signIn can open the app as one. The first test has a second account create two
 * closed groups and add the first account to both, which makes two invitations. It signs that
 * account in, answers the invitations through the row buttons, and reads the memberships back from
 * the server. The second test hands invitation pushes straight to the messaging service, sends the
 * posted notification's content intent, and starts the activity with the intent that the tap
 * produced.
 */
package com.alrivel.doweing.channel;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyFirebaseMessagingService;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Invitations to groups held on the social server show in the groups tab with accept and reject:
 * accepting makes the user a member there, rejecting takes the user out of the group. A tapped
 * invitation's notification names the inviter and the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitationTest {

    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    /** Taps button on the first invitation row; the title of the dialog that answers. */
    private static String answer(MainActivity activity, int button) throws Exception {
        // Scans the adapter for the first row whose accept/reject bar is visible, clicks the given
        // button in it, and returns the title of the alert that answers. Returns null when no row
        // shows the bar.
        FNListView list = activity.findViewById(R.id.lv_groups);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView builds a fresh row for each position, so the click reaches the
            // listener bound for that position.
            View row = rows.getView(i, null, list);
            // the invitation's row, not the title above it
            if (rows.isEnabled(i) && row.findViewById(R.id.ll_accpet_reject).getVisibility() == View.VISIBLE) {
                // The dialog shown before the click is kept, so the wait below can tell the new
                // answer apart from an earlier dialog that is still the latest.
                Object before = ShadowDialog.getLatestDialog();
                row.findViewById(button).performClick();

                idleUntil(() -> ShadowDialog.getLatestDialog() != before
                        && ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
                return ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText();
            }
        }
        return null;
    }

    @Test
    public void acceptAndRejectChangeTheMembershipOnTheServer() throws Exception {
        // The GET on users/me yields the invitee's server id, which the owner then adds to each
        // group.
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        // Each closed group gets the invitee added by its owner; the tab is then expected to show
        // three rows, the title row and two invitations.
        for (String name : new String[]{"Hikers", "Skiers"}) {
            long group = StoreFixture.call("bob@example.com", "POST", "groups", "type", "closed", "name", name).getLong("id");
            StoreFixture.call("bob@example.com", "POST", "groups/" + group + "/users", "user_id", String.valueOf(ann));
        }
        MainActivity activity = StoreFixture.signIn("ann@example.com");
        idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 3);

        assertEquals(activity.getString(R.string.dialog_invitation_accepted), answer(activity, R.id.txt_accept));
        // Closes the accept answer before the next row is tapped.
        ShadowDialog.getLatestDialog().dismiss();
        // the first invitation listed is accepted, the other one rejected
        JSONArray groups = StoreFixture.call("ann@example.com", "GET", "users/me/groups").getJSONArray("items");
        // The server's order of the two groups is not relied on: whichever entry now has the
        // member role is the one that was accepted.
        String accepted = groups.getJSONObject(0).getString("role").equals("member")
                ? groups.getJSONObject(0).getString("name") : groups.getJSONObject(1).getString("name");
        // After one accept, roles returns "invitee member" in whichever order the server sends the
        // two groups.
        assertEquals("invitee member", roles(groups));

        // answer takes the first row still showing the bar, which after the accept is the other
        // invitation.
        assertEquals(activity.getString(R.string.dialog_invitation_rejected), answer(activity, R.id.txt_reject));
        groups = StoreFixture.call("ann@example.com", "GET", "users/me/groups").getJSONArray("items");
        // A rejected invitation leaves the user's group list, so only the accepted group remains.
        assertEquals(1, groups.length());
        assertEquals(accepted, groups.getJSONObject(0).getString("name"));
        assertEquals("member", groups.getJSONObject(0).getString("role"));
        // the title row and the accepted group, no longer an invitation
        idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);
        // With no invitation left, no row shows the bar and answer returns null.
        assertEquals(null, answer(activity, R.id.txt_accept));
    }

    @Test
    public void tappedInvitationShowsTheInviterAndTheGroup() throws Exception {
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        // the server's pushes to Ann for two invitations, handed to the app before she taps
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (String[] invite : new String[][]{{"ivy@example.com", "Ivy Moss", "Hikers"}, {"jay@example.com", "Jay Park", "Skiers"}}) {
            // Each inviter sets a full name first, so the inviter JSON in the push carries the
            // name that the notification and the dialog show.
            JSONObject inviter = StoreFixture.call(invite[0], "PUT", "users/me", "full_name", invite[1]);
            JSONObject group = StoreFixture.call(invite[0], "POST", "groups", "type", "closed", "name", invite[2]);
            StoreFixture.call(invite[0], "POST", "groups/" + group.getLong("id") + "/users", "user_id", String.valueOf(ann));
            // Keys with the gcm.notification prefix become the RemoteMessage's notification title
            // and body; type, inviter and group travel as data.
            Bundle push = new Bundle();
            push.putString("gcm.notification.title", "Invitation");
            push.putString("gcm.notification.body", invite[1] + " invites you to " + invite[2]);
            push.putString("type", "user.invited");
            push.putString("inviter", inviter.toString());
            push.putString("group", group.toString());
            service.onMessageReceived(new RemoteMessage(push));
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The second invitation's text is found at notification id 0, so its push replaced the
        // first one under the same id.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Jay Park invites you to Skiers", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // her tap sends the notification's intent, which starts the social screen
        notification.contentIntent.send();
        // Robolectric records the activity the pending intent started instead of launching it;
        // that intent is then used to build the activity below.
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        // The invitee is signed in and the teach_page preference turned off before the activity is
        // built from the tapped intent.
        FirebaseAuth.getInstance().signInWithCustomToken("ann@example.com");
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // Both placeholders are filled; with the second push this yields the dialog text naming
        // that push's inviter and group.
        String shown = activity.getString(R.string.dialog_invitations_by_someone)
                .replace("${Inviter}", "Jay Park").replace("${Group}", "Skiers");
        // Other dialogs may appear first, so the test polls until the latest alert carries the
        // expected content.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog
                && shown.equals(((FNAlertDialog) ShadowDialog.getLatestDialog()).getContentText()));
        assertEquals(shown, ShadowDialog.getLatestDialog() instanceof FNAlertDialog
                ? ((FNAlertDialog) ShadowDialog.getLatestDialog()).getContentText() : null);
    }

    /** The roles of the two groups, in alphabetical order. */
    private static String roles(JSONArray groups) throws Exception {
        String a = groups.getJSONObject(0).getString("role"), b = groups.getJSONObject(1).getString("role");
        return a.compareTo(b) < 0 ? a + " " + b : b + " " + a;
    }
}
