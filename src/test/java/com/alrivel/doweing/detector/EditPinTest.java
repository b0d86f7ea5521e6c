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
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Editing a stored check-in pin starts from its title, range and check-in times (stored as UTC
 * text, shown in local time); the stored times are checked like typed ones, and the edit then goes
 * to the connection check.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPinTest {

    private static String local(String utc) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(in.parse(utc));
    }

    @Test
    public void storedCheckInFillsTheFormAndIsChecked() throws Exception {
        PinForm.start();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 9551, "Ann");
        Book book = StoreFixture.group(realm, 9550, "open", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        // stored with its end before its start
        Trip pin = new Trip(9570, 0, 0, 1000L, "check_in", "Gate", null, null, 25.04, 121.56,
                CheckInPoint.buildParams(200, "2030-05-01 04:00:00", "2030-05-01 02:00:00"), 0, 0, null, null, null, null, null);
        pin.setOrigin2(book);
        pin.setOwner2(ann);
        realm.copyToRealm(pin);
        realm.commitTransaction();

        CreatePinFragment.openEdit((GroupLocation) StoreFixture.load(9550), PointModel.findByIdDeprecated(9570), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gate", ((EditText) row(3).findViewById(R.id.et_title)).getText().toString());
        assertEquals(2, ((Spinner) row(7).findViewById(R.id.sp_items)).getSelectedItemPosition());
        assertEquals(local("2030-05-01 04:00:00"), ((TextView) row(9).findViewById(R.id.text_start_time)).getText().toString());
        assertEquals(local("2030-05-01 02:00:00"), ((TextView) row(9).findViewById(R.id.text_end_time)).getText().toString());

        assertEquals(activity.getString(R.string.msg_date_setting_error), submit().getContentText());
        row(9).findViewById(R.id.text_clear).performClick();
        FNAlertDialog failed = submit();
        assertEquals(activity.getString(R.string.msg_edit_group_pin_failed), failed.getTitleText());
        assertEquals(activity.getString(R.string.msg_no_network), failed.getContentText());
    }
}
