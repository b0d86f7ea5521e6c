/*
 * Drives PhoneCamera with no preview. After connect and getFileList its settings hold camera_type,
 * which startVideoWithPath checks, applies and stores in preferences. Capture calls fail until a
 * preview exists.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone's own camera as a device: its settings, the front/back switch and what it can do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PhoneCameraTest {

    @Test
    public void cameraTypeSwitchIsStoredAndCheckedAsASetting() {
        PhoneCamera phone = new PhoneCamera("phone");
        assertTrue(phone.connect().isSuccess);
        assertTrue(phone.getFileList().isSuccess);
        SettingItem type = phone.state.settings.get("camera_type");
        assertEquals(PhoneCamera.CAMERA_TYPE_BACK, type.value);

        // Switching to front both persists the value under the camera_type preference and changes
        // getCameraType, which parses that same string.
        assertTrue(phone.startVideoWithPath(type, PhoneCamera.CAMERA_TYPE_FRONT, false, false).isSuccess);
        assertEquals(PhoneCamera.CAMERA_TYPE_FRONT, PreferenceHelper.getString("camera_type", null));
        assertEquals(Integer.parseInt(PhoneCamera.CAMERA_TYPE_FRONT), phone.getCameraType());

        // only the two facing numbers are accepted, and only for camera_type
        CommandResult bad = phone.startVideoWithPath(type, "7", false, false);
        assertFalse(bad.isSuccess);
        // The rejected value leaves the item at front, so a failed call applies nothing.
        assertEquals(PhoneCamera.CAMERA_TYPE_FRONT, type.value);
        SettingItem hdr = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, "video_hdr", "off", "off;on;",
                SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true);
        // A valid option of another setting is refused too; this call accepts only camera_type.
        assertFalse(phone.startVideoWithPath(hdr, "on", false, false).isSuccess);
    }

    @Test
    public void captureFailsUntilThePreviewExists() {
        PhoneCamera phone = new PhoneCamera("phone");
        // On a fresh camera, each capture call reports failure instead of throwing, and recording
        // never starts.
        assertFalse(phone.takePhoto(false).isSuccess);
        assertFalse(phone.startRecording(false).isSuccess);
        assertFalse(phone.stopRecording(false).isSuccess);
        assertFalse(phone.isRecording());
    }
}
