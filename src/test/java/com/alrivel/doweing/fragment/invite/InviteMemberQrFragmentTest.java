package com.alrivel.doweing.fragment.invite;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.api.UserInfo;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.view.orient.QrReaderView;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Inviting by username or by a scanned QR code: an empty name is refused at once, a name (typed or
 * read from the code) is looked up through CloudApi, which without a signed-in token fails.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteMemberQrFragmentTest {

    private static FNAlertDialog nextDialog(Runnable action) throws Exception {
        Object before = ShadowDialog.getLatestDialog();
        action.run();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        return (FNAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void usernameAndQrCodeAreLookedUp() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book book = StoreFixture.group(realm, 8795, "open", "Riders");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 8796, "Ann"), "owner");
        realm.commitTransaction();
        GroupLocation group = (GroupLocation) StoreFixture.load(8795);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        InviteHomeFragment.open(false, group);
        SocialHost.idle();
        host.activity.findViewById(R.id.ll_input_doweing_id).performClick();
        SocialHost.idle();
        FNAlertDialog refused = nextDialog(() -> host.activity.findViewById(R.id.btn_confirm).performClick());
        assertEquals(host.activity.getString(R.string.msg_login_fields_are_miss), refused.getContentText());
        refused.dismiss();

        ((EditText) host.activity.findViewById(R.id.et_share_username)).setText(" bob ");
        FNAlertDialog failed = nextDialog(() -> host.activity.findViewById(R.id.btn_confirm).performClick());
        assertEquals(host.activity.getString(R.string.msg_invite_failed), failed.getTitleText());
        failed.dismiss();

        // the camera shows a code like the one "my QR code" shows
        UserInfo code = new UserInfo();
        code.setUsername("bob");
        BitMatrix matrix = new QRCodeWriter().encode(code.toJson(), BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                frame[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        QrReaderView reader = (QrReaderView) ((ViewGroup) host.activity.findViewById(R.id.qrdecoderview)).getChildAt(0);
        host.activity.findViewById(R.id.btn_qrcode_reader).performClick();
        failed = nextDialog(() -> reader.onPreviewFrame(frame, camera));
        assertEquals(host.activity.getString(R.string.msg_invite_failed), failed.getTitleText());
    }
}
