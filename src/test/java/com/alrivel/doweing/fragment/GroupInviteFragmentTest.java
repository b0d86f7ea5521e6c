/*
 * Stores a Driver with id 31 and username "ann" in Realm, opens the invite screen for that user,
 * and decodes the QR bitmap it shows with ZXing. The decoded text is parsed as user info JSON,
 * which ties the image to the stored username. Native graphics mode makes the bitmap hold real
 * pixels for the reader to decode.
 */
package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.api.UserInfo;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Driver;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * "My QR code" shows a code that the invite reader turns back into the user's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupInviteFragmentTest {

    @Test
    public void myQrCodeCarriesMyUsername() throws Exception {
        // Setting up the activity first gives the fragment navigator a screen to open the invite
        // fragment in.
        Robolectric.buildActivity(MainActivity.class).setup();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Id 31 is the one findById uses below, and the transaction is committed before that
        // lookup.
        realm.copyToRealm(new Driver(31, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        realm.commitTransaction();

        GroupInviteFragment.open(false, UserItem.findById(31));
        shadowOf(Looper.getMainLooper()).idle();

        ImageView image = (ImageView) FragmentNavigator.getInstance().findFragment(GroupInviteFragment.class)
                .getView().findViewById(R.id.img_qrcode);
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource expects. HybridBinarizer then reduces it to black and white for
        // QRCodeReader.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();

        // The decoded text must be JSON that UserInfo.fromJson accepts; otherwise the parse fails
        // before the assertion.
        assertEquals("ann", UserInfo.fromJson(text).getUsername());
    }
}
