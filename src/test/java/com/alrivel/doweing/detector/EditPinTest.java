/*
 * Creates a check-in pin straight on the server whose params hold an end earlier than its start.
 * It pulls the group's pins so the app has the pin, then opens the form in edit mode on it. The
 * test checks the title, the spinner position and both times as local() renders them, then expects
 * the send to fail on the date order. Clearing the times and setting the place lets the edit
 * through. The server's single pin keeps its id, and its params no longer hold the old end.
 */
package com.alrivel.doweing.detector;

import static com.alrivel.doweing.detector.PinForm.activity;
import static com.alrivel.doweing.detector.PinForm.row;
import static com.alrivel.doweing.detector.PinForm.submit;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointModel;
import com.zenlavik.nv.camera.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Editing a check-in pin of the social server starts from its title, range and check-in times (stored as UTC
 * text, shown in local time); the stored times are checked like typed ones, and the edit then goes
 * to the social server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPinTest {

    @After
    public void stopServers() {
        PinForm.stop();
    }

    /**
     * Parses server text as UTC and formats it without seconds in the JVM's default zone. With a
     * UTC+8 default, for example, 04:00:00 becomes 12:00 on the same day.
     */
    private static String local(String utc) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(in.parse(utc));
    }

    @Test
    public void serverCheckInFillsTheFormAndIsCheckedThenSaved() throws Exception {
        GroupLocation group = PinForm.serverGroup();
        // on the server with its end before its start; the group's pins as the map pulls them
        long id = StoreFixture.call(PinForm.ANN, "POST", "points", "group_id", String.valueOf(group.getId()),
                "type", "check_in", "title", "Gate", "lat", "25.04", "lng", "121.56",
                "params", CheckInPoint.buildParams(200, "2030-05-01 04:00:00", "2030-05-01 02:00:00")).getLong("id");
        AtomicBoolean pulled = new AtomicBoolean();
        // The callback only sets the flag, whatever the error, and idleUntil keeps idling until
        // the pull has answered.
        GroupApi.pullGroupPoints(group, null, (error, g, pins) -> pulled.set(true));
        StoreFixture.idleUntil(pulled::get);

        // The pin is looked up locally by the server's id, in the store the pull above fills.
        CreatePinFragment.openEdit(group, PointModel.findByIdDeprecated(id), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gate", ((EditText) row(3).findViewById(R.id.et_title)).getText().toString());
        assertEquals(2, ((Spinner) row(7).findViewById(R.id.sp_items)).getSelectedItemPosition());
        assertEquals(local("2030-05-01 04:00:00"), ((TextView) row(9).findViewById(R.id.text_start_time)).getText().toString());
        assertEquals(local("2030-05-01 02:00:00"), ((TextView) row(9).findViewById(R.id.text_end_time)).getText().toString());

        // The stored times are checked just like typed ones, so the earlier end blocks the send.
        assertEquals(activity.getString(R.string.msg_date_setting_error), submit().getContentText());
        // text_clear empties the time range, which removes the date error.
        row(9).findViewById(R.id.text_clear).performClick();
        // the place: "here" on the form's map
        activity.findViewById(R.id.txt_pin_here).performClick();
        assertEquals(activity.getString(R.string.msg_edit_group_pin_successfully), submit().getContentText());
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject saved = PinForm.points(group).getJSONObject(0);
        assertEquals(id, saved.getLong("id"));
        // Only the absence of the old end time is checked, not what the params now hold.
        assertEquals(false, saved.getString("params").contains("2030-05-01 02:00:00"));
    }
}
