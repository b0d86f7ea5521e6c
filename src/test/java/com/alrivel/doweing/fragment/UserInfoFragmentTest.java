/*
 * Walks the own-profile form from the account page, checks the stored fields it shows, then saves
 * with a new avatar and expects a failure dialog. The stored user is written directly to Realm.
 * The account page is opened and its user-info row is clicked to reach UserInfoFragment. A JPEG is
 * written to the cache directory and handed to the form through handleActivityResult, as a media
 * picker would. Saving runs against the StandIns servers, with an upload limit set through a
 * system property and a Firebase sign-in. The property and the sign-in are always undone in a
 * finally block.
 */
package com.alrivel.doweing.fragment;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.channel.UserAccountFragment;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import hosts.StandIns;
import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The own profile form, opened from the account page, shows the stored gender and region as their
 * texts; saving with a new avatar first uploads it, which the social server refuses above its
 * upload limit, and the form says that the user info update failed.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoFragmentTest {

    /**
     * The cast fails for a view that is not a TextView; a null from findViewById means the view is
     * not laid out yet.
     */
    private String text(SocialHost host, int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShownThenSaveReachesUserRemote() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // gender, birthday and region code stand in the phone, email and address columns
        realm.copyToRealm(new Driver(8931, "cat", "Cat Wu", "2", "1991-02-03", "en_US", 0, 0, false,
                null, null, null, null));
        realm.commitTransaction();

        // Each navigation step is followed by SocialHost.idle() so the next fragment is attached
        // before its views are looked up.
        UserAccountFragment.show(false, UserItem.findById(8931));
        SocialHost.idle();
        host.activity.findViewById(R.id.ll_userinfo).performClick();
        SocialHost.idle();
        assertEquals(host.activity.getString(R.string.person_gender_female), text(host, R.id.txt_gender));
        assertEquals(host.activity.getString(R.string.title_region_us_type), text(host, R.id.txt_region));
        assertEquals("1991-02-03", text(host, R.id.txt_birthday));

        // a photo picked from the gallery as the new avatar
        File photo = new File(host.activity.getCacheDir(), "avatar.jpg");
        // Try-with-resources closes the stream, so the JPEG is complete on disk before its path is
        // handed to the form.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The live form instance is fetched so the picker result can be delivered to it directly,
        // with request code 1 and the path under EXTRA_MEDIA_PATH.
        UserInfoFragment form = (UserInfoFragment) FragmentNavigator.getInstance().findFragment(UserInfoFragment.class);
        form.handleActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("EXTRA_MEDIA_PATH", photo.getPath()));
        // the form shows the picked photo once it is read (its image loader takes the avatar view)
        idleUntil(() -> host.activity.findViewById(R.id.img_avater).getTag(R.id.image_holder) != null);
        ((TextView) host.activity.findViewById(R.id.txt_full_name)).setText("Cat Lin");
        // signed in, the upload reaches the server, whose upload limit the avatar is above
        FirebaseAuth.getInstance().signInWithCustomToken("cat@example.org");
        // The limit is set before StandIns.start() so the server starts with it. A 64x64 JPEG at
        // quality 90 is expected to be larger than 100, so the upload is refused.
        System.setProperty("hosts.social.maxUpload", "100");
        StandIns.start();
        // The finally block stops the servers, clears the property and signs out even when the
        // click or the wait throws, so later tests start without them.
        try {
            // Clicking txt_end saves the form. The avatar upload comes first, and its refusal is
            // what raises the dialog.
            host.activity.findViewById(R.id.txt_end).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        } finally {
            StandIns.stop();
            System.clearProperty("hosts.social.maxUpload");
            FirebaseAuth.getInstance().signOut();
        }
        // The title comes from resources. The content text carries the server's error code, 10001,
        // in brackets.
        FNAlertDialog failed = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.msg_user_info_update_failed), failed.getTitleText());
        assertEquals("The file1 failed to upload.(10001)", failed.getContentText());
    }
}
