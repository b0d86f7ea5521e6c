/*
 * Reaches the check-in pin form the way a user does from a new post: the first object tile's pin
 * button, then the create and check-in entries of AddObjectFragment. At each step it checks which
 * fragment fills fl_main. The form is then sent three times: with no title, with an end a day
 * before the start, and with a valid range and the map's "here" place. Each send expects its own
 * dialog text. Last, the group's pins are read from the server, and there must be one check-in
 * titled Gate.
 */
package com.alrivel.doweing.detector;

import static com.alrivel.doweing.detector.PinForm.activity;
import static com.alrivel.doweing.detector.PinForm.row;
import static com.alrivel.doweing.detector.PinForm.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.choose.AddObjectFragment;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A check-in pin made from a post's "add object" needs a title and a start before its end, and
 * then goes to the social server.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePinFragmentTest {

    @After
    public void stopServers() {
        PinForm.stop();
    }

    /**
     * Opens the date dialog of the given field in row 9, picks a day and confirms, then confirms
     * 10:00 in the time dialog. The time dialog is looked up only after idling, because it appears
     * once the date is confirmed.
     */
    private void pick(int field, int day) {
        row(9).findViewById(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is the fifth month; only the day differs between
        // calls.
        date.updateDate(2030, 4, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void checkInPinFromPostNeedsTitleAndDateOrder() throws Exception {
        GroupLocation group = PinForm.serverGroup();
        // The post screen is opened for the signed-in account, found by the id that the server's
        // users/me returns.
        CreatePostFragment.openCreate(UserItem.findById(StoreFixture.call(PinForm.ANN, "GET", "users/me").getLong("id")), group);
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) activity.findViewById(R.id.rv_object_list)).getChildAt(0).findViewById(R.id.fl_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof AddObjectFragment);
        activity.findViewById(R.id.ll_create_object).performClick();
        activity.findViewById(R.id.ll_check_in_point).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePinFragment);

        // A first send with nothing filled in fails on the missing title before any date is
        // checked.
        assertEquals(activity.getString(R.string.msg_create_group_pin_title_required), submit().getContentText());
        ((EditText) row(3).findViewById(R.id.et_title)).setText("Gate");
        pick(R.id.text_start_time, 2);
        // The end is now day 1 at 10:00, before the start on day 2 at 10:00.
        pick(R.id.text_end_time, 1);
        assertEquals(activity.getString(R.string.msg_date_setting_error), submit().getContentText());
        // Day 3 puts the end one day after the start, which clears the date error.
        pick(R.id.text_end_time, 3);
        // the place: "here" on the form's map
        activity.findViewById(R.id.txt_pin_here).performClick();
        assertEquals(activity.getString(R.string.msg_create_group_pin_successfully), submit().getContentText());
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray pins = PinForm.points(group);
        assertEquals(1, pins.length());
        // The server stores the type "check_in" for a pin made through the check-in entry.
        assertEquals("check_in", pins.getJSONObject(0).getString("type"));
        assertEquals("Gate", pins.getJSONObject(0).getString("title"));
    }
}
