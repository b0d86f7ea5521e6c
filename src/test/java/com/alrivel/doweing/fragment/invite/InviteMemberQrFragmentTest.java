/*
 * Walks the username and QR invites against the social server. A group is created for one account
 * while a second account exists, the store is cleared, and the owner signs in so the group has to
 * load again. The test goes from the invite screen to the username entry, then to the member page
 * and its invite, and checks the member list the server returns. Finally it feeds a generated QR
 * frame straight into the reader view. Alerts are found through nextDialog, which only looks at
 * dialogs shown after a given action.
 */
package com.alrivel.doweing.fragment.invite;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.api.SocialKit2;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.api.UserInfo;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.view.orient.QrReaderView;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import hosts.StandIns;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Inviting by username or by a scanned QR code, on the social server (its stand-in): an empty name
 * is refused at once; a typed name is searched as a username and finds Bob, whose invitation then
 * reaches the group; a name that no one has, read from a QR code, is not found.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteMemberQrFragmentTest {

    private static final String ANN = "ann@example.org", BOB = "bob@example.org";

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // the app's socket is closed while its realtime host runs; stopped later, it is left reconnecting
        SocialKit2.getInstance().disconnect();
        StandIns.stop();
        FirebaseAuth.getInstance().signOut();
    }

    /** The first FNAlertDialog shown after action (a screen may show its loading dialog after it). */
    private static FNAlertDialog nextDialog(Runnable action) throws Exception {
        // Counts the dialogs shown so far, so an alert from an earlier step is never picked up.
        int before = ShadowDialog.getShownDialogs().size();
        action.run();
        idleUntil(() -> alertAfter(before) != null);
        return alertAfter(before);
    }

    /**
     * Scans from index in the order dialogs were shown and returns the first alert, skipping
     * loading dialogs; returns null while none has been shown.
     */
    private static FNAlertDialog alertAfter(int index) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = index; i < shown.size(); i++) {
            if (shown.get(i) instanceof FNAlertDialog) {
                return (FNAlertDialog) shown.get(i);
            }
        }
        return null;
    }

    @Test
    public void usernameIsFoundAndInvitedAndAnUnknownQrCodeIsNot() throws Exception {
        // A request made as the second account, which the later username search relies on to find
        // it on the server.
        StoreFixture.call(BOB, "GET", "users/me");
        long group = StoreFixture.call(ANN, "POST", "groups", "type", "private", "name", "Hikers").getLong("id");
        StoreFixture.clearStore();
        MainActivity activity = StoreFixture.signIn(ANN);
        idleUntil(() -> StoreFixture.load(group) != null);
        GroupLocation hikers = (GroupLocation) StoreFixture.load(group);

        // Granted before the invite screen opens, so the QR entry can use the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        InviteHomeFragment.open(false, hikers);
        SocialHost.idle();
        activity.findViewById(R.id.ll_input_doweing_id).performClick();
        SocialHost.idle();
        FNAlertDialog refused = nextDialog(() -> activity.findViewById(R.id.btn_confirm).performClick());
        assertEquals(activity.getString(R.string.msg_login_fields_are_miss), refused.getContentText());
        refused.dismiss();

        ((EditText) activity.findViewById(R.id.et_share_username)).setText(" bob ");
        // The padded name is trimmed: the member page shows it without the spaces.
        activity.findViewById(R.id.btn_confirm).performClick();
        idleUntil(() -> FragmentNavigator.getInstance().findFragment(InviteMemberFragment.class) != null);
        assertEquals("bob", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        FNAlertDialog sent = nextDialog(() -> activity.findViewById(R.id.btn_invite).performClick());
        assertEquals(activity.getString(R.string.alert_group_invite_success_title), sent.getTitleText());
        // The server's member list is read as the owner and the invitee's role is looked up by
        // username; a null role would mean the invite never arrived.
        JSONArray members = StoreFixture.call(ANN, "GET", "groups/" + group + "/users").getJSONArray("items");
        String bobsRole = null;
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("username").equals("bob")) {
                bobsRole = members.getJSONObject(i).getString("role");
            }
        }
        assertEquals(members.toString(), "invitee", bobsRole);
        sent.dismiss();

        // a sent invite closes both screens; the QR code entry of the invite page reads a code like
        // the one "my QR code" shows, of a name no one has
        idleUntil(() -> FragmentNavigator.getInstance().findFragment(InviteMemberQrFragment.class) == null);
        activity.findViewById(R.id.ll_qrcode).performClick();
        SocialHost.idle();
        // The code holds a UserInfo as JSON with only a username set.
        UserInfo code = new UserInfo();
        code.setUsername("nobody");
        BitMatrix matrix = new QRCodeWriter().encode(code.toJson(), BarcodeFormat.QR_CODE, 200, 200);
        // A frame of NV21 size: 200 × 200 luminance bytes followed by 20000 chroma bytes left at
        // zero. Dark modules become 0 and light ones 255; matrix.get takes x before y, so each row
        // of the frame is one row of the code.
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                frame[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        // The camera's preview size is set to the frame's 200 × 200, since the reader receives the
        // camera together with the bytes.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        QrReaderView reader = (QrReaderView) ((ViewGroup) activity.findViewById(R.id.qrdecoderview)).getChildAt(0);
        // Calls the reader directly with the frame, as a preview callback would; decoding a name
        // no account has ends in the failure alert.
        FNAlertDialog failed = nextDialog(() -> reader.onPreviewFrame(frame, camera));
        assertEquals(activity.getString(R.string.msg_invite_failed), failed.getTitleText());
    }
}
