/*
 * Exercises GalleryFragment through a SocialHost, whose caller records the request code, result
 * code and result intent. MediaRows is registered under the "media" authority before each test and
 * holds an in-memory SQLite table that the picker queries; media() writes a real PNG and a row for
 * it. Each test starts the picker with a request code, two further int values and a layout, then
 * waits in open() until the load dialog is gone and the list has the expected size. It then taps
 * tiles and checks what reaches the caller: one path, a capped multi-selection, a cropped camera
 * shot, nothing after closing mid-load, or a snapshot imported from the camera screen.
 */
package com.alrivel.doweing.f.gallery;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.camera.CameraLiveFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.cropping.AvatarCropFragment;
import com.zenlavik.nv.camera.R;

import app.device.net.WifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * The app-wide media picker lists MediaStore's files, lets the user pick (one, or several up to a
 * limit), shoot and crop, or import from the dash cam, and hands the paths back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    /** Stands for MediaStore's "files" table. */
    public static class MediaRows extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database that lives as long as this
         * provider instance; closeRows closes it after each test.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT,"
                    + " _size INTEGER, date_added INTEGER, date_modified INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The uri is ignored, so every uri sent to this provider reads the same table;
            // columns, selection, arguments and order pass straight through.
            return db.query("files", columns, where, args, null, null, order);
        }
        /**
         * Returns the given uri, not a uri of the new row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { db.insert("files", null, values); return uri; }
        @Override public int delete(Uri uri, String where, String[] args) { return db.delete("files", where, args); }
        /**
         * Updates change nothing and report zero rows.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private MediaRows rows;
    private SocialHost host;

    /** Writes a small picture into the cache. */
    private static File picture(String name) throws Exception {
        // Written to the app cache so the file exists and decodes as a 40x30 PNG.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Lists a new picture in the media store with the given type and time. */
    private String media(String name, int type, long modified) throws Exception {
        ContentValues values = new ContentValues();
        values.put("media_type", type);
        values.put("_data", picture(name).getAbsolutePath());
        values.put("date_modified", modified);
        // The null uri is fine because insert ignores it. SQLite assigns _id, and _size and
        // date_added stay null.
        rows.insert(null, values);
        // Returns the path stored in _data, which tests compare against the paths handed back.
        return values.getAsString("_data");
    }

    private RecyclerView list() {
        return host.activity.findViewById(R.id.rv_gallery);
    }

    private void tap(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main_layout).performClick();
        // Idles after the click so the click's work is done before the next step.
        SocialHost.idle();
    }

    /** The list's load has answered: the loading dialog the picker opens with is gone. */
    static boolean loaded() {
        // Also true when no dialog has been shown at all.
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    private void open(int count) throws Exception {
        // Waits until the list exists, no dialog is showing and the count matches.
        idleUntil(() -> list() != null && loaded() && list().getAdapter().getItemCount() == count);
        assertEquals(count, list().getAdapter().getItemCount());
    }

    @Before
    public void openCaller() {
        // Registers MediaRows under the "media" authority, the one MediaStore uris use, so queries
        // for that authority reach this table.
        rows = Robolectric.buildContentProvider(MediaRows.class).create("media").get();
        // Cleared so no test sees a dash-cam SSID unless it sets one itself.
        PreferenceStore.setStringPref("DEFAULT_CAM_SSID", null);
        host = new SocialHost();
    }

    @After
    public void closeRows() {
        // Each test has a new provider; closing its database drops all rows.
        rows.db.close();
    }

    @Test
    public void pickedPhotoGoesBackToTheCaller() throws Exception {
        String older = media("older.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 100);
        media("newer.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 200);
        // With the arguments below, open(2) expects only the two images, so this video is not
        // listed.
        media("clip.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 300);

        GalleryFragment.start(host.caller, 5, 0x02, GalleryFragment.LayoutType.GRID);
        open(2);
        // newest first: the second one is the older photo
        tap(1);
        idleUntil(() -> host.caller.result != null);
        assertEquals(Activity.RESULT_OK, host.caller.resultCode);
        // A single pick comes back as one path under EXTRA_MEDIA_PATH.
        assertEquals(older, host.caller.result.getStringExtra("EXTRA_MEDIA_PATH"));
        // After handing back its result, the picker is gone from the navigator.
        assertNull(FragmentNavigator.getInstance().findFragment(GalleryFragment.class));
    }

    @Test
    public void selectionStopsAtTheLimit() throws Exception {
        // Times 300, 200 and 100 give the list order a, b, c.
        String a = media("a.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 300);
        String b = media("b.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 200);
        media("c.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 100);

        // Request code 2, with a given as already chosen. After the tap on b at position 1, the
        // test treats the selection as full at two.
        GalleryFragment.startWithSelection(host.caller, 2, 0x02, GalleryFragment.LayoutType.GRID, 2, a);
        open(3);
        tap(1);
        // the limit is reached: the third photo is locked out and its tap changes nothing
        tap(2);
        host.activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> host.caller.result != null);
        // Paths come back in selection order, a then b, with c absent.
        assertArrayEquals(new String[]{a, b}, host.caller.result.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH"));
    }

    @Test
    public void capturedPhotoIsCroppedForTheCaller() throws Exception {
        // the capture file's place was fixed when the picker class was loaded, maybe in an earlier test's storage
        String capturePath = ReflectionHelpers.getStaticField(GalleryFragment.class, "captureFilePath");
        // Sets the external storage root to the part of the capture path before "/Android/data/",
        // so storage and that path agree.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(capturePath.substring(0, capturePath.indexOf("/Android/data/"))));
        GalleryFragment.start(host.caller, 1, 50, GalleryFragment.LayoutType.GRID);
        // With no media rows the only tile is position 0, the one that starts the camera.
        open(1);

        // without the camera and storage permissions they are asked for, and the camera is not started
        tap(0);
        // The permission request appears as a started activity. The next poll being null shows
        // that no capture intent followed it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(0);
        ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri uses the app's package name plus ".fileprovider" as its authority.
        assertEquals(host.activity.getPackageName() + ".fileprovider", output.getAuthority());
        // the camera app writes the shot where the URI points
        assertTrue(picture("shot.png").renameTo(new File(capturePath)));
        // Delivers the capture result to the activity, which routes it back to the picker.
        shadowOf(host.activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // A successful capture opens AvatarCropFragment on the shot.
        idleUntil(() -> FragmentNavigator.getInstance().findFragment(AvatarCropFragment.class) != null);

        // btn_choose confirms the crop.
        host.activity.findViewById(R.id.btn_choose).performClick();
        // the picker comes back, hands the shot on and goes, while its list reloads
        idleUntil(() -> host.caller.result != null && loaded());
        assertEquals(Activity.RESULT_OK, host.caller.resultCode);
        // Only checks that the handed-back file is non-empty.
        assertTrue(new File(host.caller.result.getStringExtra("EXTRA_MEDIA_PATH")).length() > 0);
    }

    @Test
    public void closingWhileTheListLoadsHandsNothingBack() throws Exception {
        media("a.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 100);
        GalleryFragment.startWithSelection(host.caller, 2, 0x02, GalleryFragment.LayoutType.GRID, 2);
        // only until the picker is up, its list still loading
        for (int i = 0; list() == null && i < 100; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        RecyclerView list = list();
        // the user closes the loading dialog and the picker
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        host.activity.findViewById(R.id.img_start).performClick();
        // Applies the picker's removal now, so the caller's state can be checked at once.
        host.activity.getSupportFragmentManager().executePendingTransactions();
        // The request code is set but no result came, so nothing was handed back.
        assertEquals(2, host.caller.requestCode);
        assertNull(host.caller.result);
        // the list's answer comes to the picker that has gone
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void photosImportedFromTheDashCamAreSelected() throws Exception {
        PreferenceStore.setStringPref("DEFAULT_CAM_SSID", "CAM-1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports an SSID inside quotes, so the quoted name matches the stored "CAM-1".
        shadowOf(info).setSSID("\"CAM-1\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(WifiHelper.getInstance(host.activity).getWifiManager()).setConnectionInfo(info);
        GalleryFragment.startWithSelection(host.caller, 2, 82, GalleryFragment.LayoutType.GRID, 9);
        // With no media rows the list still holds two tiles here, and position 1 opens the camera
        // screen.
        open(2);

        tap(1);
        CameraLiveFragment live = (CameraLiveFragment) FragmentNavigator.getInstance().findFragment(CameraLiveFragment.class);
        // The camera screen targets the picker with request code 4, which the result below reuses.
        assertEquals(4, live.getTargetRequestCode());
        // what the camera screen hands back as it closes after saving a snapshot
        File shot = picture("SNAP_0001.jpg");
        ((GalleryFragment) live.getTargetFragment()).dispatchActivityResult(4, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_MULTI_MEDIA_PATH", new String[]{shot.getAbsolutePath()}));
        // Pops the camera screen so the picker shows again.
        FragmentNavigator.getInstance().goBack();
        // the picker comes back and reloads its list
        idleUntil(() -> list() != null && loaded());

        host.activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> host.caller.result != null);
        String[] paths = host.caller.result.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
        assertEquals(1, paths.length);
        // The returned path lies in a remote folder, not the cache path given above, and a file
        // exists there.
        assertTrue(paths[0].endsWith("/remote/SNAP_0001.jpg"));
        assertTrue(new File(paths[0]).exists());
    }
}
