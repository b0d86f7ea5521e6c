/*
 * Supplies Phone, a PhoneCamera whose startVideoWithPath records every command and answers with a
 * success result carrying the answer field as its param. It also supplies item, ok, okButton and
 * two find overloads, which CameraFormSettingTest reuses. The tests check that the phone camera's
 * settings page lacks the camera-system section. They walk the manual clock sync through its date
 * and time pickers, and send format and two kinds of reset. The reset test shows how the answer
 * steers what the dialog does next. Cameras registered with CameraDevice are removed again, either
 * in finally or by the immediate reset.
 */
package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.setting.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Camera settings on the phone's own camera (remote cameras stay behind the licence gate): the
 * settings page offers it no camera page, and the dialogs' commands reach the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CameraSettingTest {

    /** The phone camera, noting each command and answering it with the given result. */
    static class Phone extends PhoneCamera {
        /**
         * A copy-on-write list lets the test thread read it while commands are being added.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();
        /**
         * Null unless a test sets it; each result carries it back to the dialog.
         */
        String answer;
        Phone() { super("phone"); }
        @Override
        public CommandResult startVideoWithPath(SettingItem item, String value, boolean audio, boolean callback) {
            // A value of null shows up as "null", as in "format=null".
            sent.add(item.key + "=" + value);
            // Every command is answered as a success.
            CommandResult r = new CommandResult(true);
            r.param = answer;
            return r;
        }
    }

    static SettingItem item(String key, String options) {
        return new SettingItem(SettingItem.SettingType.TYPE_CAMERA, key, null, options, SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true);
    }

    @Test
    public void phoneCameraGetsNoCameraSettingsPage() {
        PageHost host = new PageHost();
        PhoneCamera phone = new PhoneCamera("phone");
        phone.getFileList();
        // Registered so that SettingFragment can show it, and unregistered in finally even when an
        // assertion fails.
        CameraDevice.register(phone, false);
        try {
            SettingFragment.show(phone, true);
            PageHost.frame();
            String shown = PageHost.texts(host.top(SettingFragment.class).getView());
            assertTrue(shown.contains(host.activity.getString(StringRes.fn_title_app_info)));
            assertFalse(shown.contains(host.activity.getString(StringRes.fn_title_camera_system)));
        } finally {
            CameraDevice.unregister(phone, false);
            host.close();
        }
    }

    @Test
    public void manualClockSyncSendsThePickedDateAndTime() throws Exception {
        PageHost host = new PageHost();
        // Starting from automatic makes the manual choice a change to record.
        PreferenceHelper.putString("camera_clock", "AUTOMATIC_SYNC");
        Phone phone = new Phone();
        new SettingDialog(host.activity, item("camera_clock", "x;"), phone).show();
        PageHost.frame();
        // Picking the manual row and pressing OK opens a date picker, then a time picker, and each
        // one is confirmed with OK in turn.
        PageHost.tapRow(PageHost.list(PageHost.dialog(), host.activity.getString(StringRes.fn_item_sync_manual)),
                host.activity.getString(StringRes.fn_item_sync_manual));
        ok(host);
        PageHost.idleUntil(() -> find(PageHost.dialog(), DatePicker.class) != null);
        ((DatePicker) find(PageHost.dialog(), DatePicker.class)).updateDate(2025, 0, 2);
        ok(host);
        PageHost.idleUntil(() -> find(PageHost.dialog(), TimePicker.class) != null);
        TimePicker time = (TimePicker) find(PageHost.dialog(), TimePicker.class);
        time.setHour(7);
        time.setMinute(30);
        ok(host);
        PageHost.idleUntil(() -> !phone.sent.isEmpty());
        // The picked date and time are sent in the form year-month-day hour:minute:second.
        assertEquals("[camera_clock=2025-01-02 07:30:00]", phone.sent.toString());
        // After the command, the stored clock preference reads manual.
        assertEquals("MANUAL_SYNC", PreferenceHelper.getString("camera_clock", null));
        host.close();
    }

    @Test
    public void formatAndResetReachTheCamera() throws Exception {
        PageHost host = new PageHost();
        Phone phone = new Phone();
        // Registered so that the immediate reset below has a camera to remove from the list.
        CameraDevice.register(phone, false);
        new SettingDialog(host.activity, item("format", ""), phone).show();
        ok(host);
        PageHost.idleUntil(() -> phone.sent.size() == 1);
        assertEquals("format=null", phone.sent.get(0));

        // a reset after the camera restarts reloads its settings and returns the clock to automatic
        PreferenceHelper.putString("camera_clock", "MANUAL_SYNC");
        // This answer makes the dialog reload the camera's settings and put the clock back to
        // automatic.
        phone.answer = "reset_after_camera_restart";
        new SettingDialog(host.activity, item("camera_reset", ""), phone).show();
        ok(host);
        PageHost.idleUntil(() -> "AUTOMATIC_SYNC".equals(PreferenceHelper.getString("camera_clock", null)));
        // The reload fills the camera's settings, including camera_type.
        assertNotNull(phone.state.settings.get("camera_type"));
        assertTrue(CameraDevice.copyCameraList().contains(phone));

        // an immediate reset lets the camera go
        phone.answer = "reset_immediate";
        new SettingDialog(host.activity, item("camera_reset", ""), phone).show();
        ok(host);
        PageHost.idleUntil(() -> !CameraDevice.copyCameraList().contains(phone));
        // One format and two resets make three commands.
        assertEquals(3, phone.sent.size());
        host.close();
    }

    static View okButton(PageHost host) {
        return find(PageHost.dialog(), host.activity.getString(StringRes.fn_btn_ok));
    }

    /**
     * Depth-first, it returns the first TextView whose text equals text; contentEquals also
     * compares styled CharSequence text.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    static void ok(PageHost host) {
        // Idling first makes sure the dialog is up before its OK button is looked for.
        PageHost.idle();
        PageHost.click(PageHost.dialog(), host.activity.getString(StringRes.fn_btn_ok));
    }

    private static View find(View root, Class<?> type) {
        // A null root gives null, and otherwise the first view of the type in depth-first order is
        // returned.
        if (root == null || type.isInstance(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }
}
