/*
 * Shows a full-screen popup where the user sets a since date and a to date, each picked with one
 * shared DatePicker or cleared. When done is tapped, it reports both to a DateRangeListener as
 * milliseconds and closes. show builds a new view tree and PopupWindow on every call and looks up
 * all views there, so onClick and showDatePicker depend on show having run. Both dates live only
 * as yyyy-MM-dd text in their TextViews and are parsed back when done is tapped.
 */
package com.alrivel.doweing.fragment.group;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFilterPopup implements View.OnClickListener {
    private DateRangeListener rangeListener;
    private PopupWindow popupWindow;
    private Context context;
    private ImageView closeButton;

    private TextView sinceDateText;
    private TextView sinceClearText;
    private TextView toDateText;
    private TextView toClearText;

    private TextView oneYearText;
    private TextView halfYearText;
    private TextView threeMonthsText;
    private TextView twoWeeksText;
    private TextView oneWeekText;
    private TextView oneMonthText;

    private TextView doneText;
    private TextView pickerDoneText;
    private DatePicker datePicker;
    private LinearLayout pickerLayout;
    private ResponsiveScaler scaler;

    /**
     * Only stores its inputs; no views exist until show runs. rangeListener may be null, in which
     * case done just closes the popup.
     */
    public DateFilterPopup(Context context, ResponsiveScaler scaler, DateRangeListener rangeListener){
        this.context = context;
        this.scaler = scaler;
        this.rangeListener = rangeListener;
    }

    /**
     * Writes today's date into the given text at once, then starts the picker on today and
     * rewrites that same text on every change. Calendar and DatePicker both count months from 0,
     * so a picked month of 2 goes straight into set and prints as 03 through the MM pattern.
     */
    private void showDatePicker(TextView dateText){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        pickerLayout.setVisibility(View.VISIBLE);
        datePicker.setVisibility(View.VISIBLE);
        dateText.setText(sdf.format(calendar.getTime()));
        datePicker.init(
                currentYear,
                currentMonth,
                currentDay,
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar newCalendar = Calendar.getInstance();
                        newCalendar.set(year, month, dayOfMonth);
                        dateText.setText(sdf.format(newCalendar.getTime()));
                    }
                }
        );

    }

    /**
     * When show has not yet created a popup, this does nothing beyond Tracker.start.
     */
    public void dismiss(){
        Tracker.start();
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }

    /**
     * Each call inflates a fresh layout and replaces every view field, so the handlers act on the
     * latest popup. The picker area starts GONE, and the six preset labels are hidden even though
     * they still get this class as their click listener.
     */
    public void show(View view){
        Tracker.start();

        View dateFilterView = LayoutInflater.from(context).inflate(R.layout.view_group_date_filter, null);
        scaler.scaleTree(dateFilterView);

        doneText = dateFilterView.findViewById(R.id.txt_done);
        closeButton = dateFilterView.findViewById(R.id.img_close);

        sinceDateText = dateFilterView.findViewById(R.id.txt_since_date);
        sinceClearText = dateFilterView.findViewById(R.id.txt_since_clear);
        toDateText = dateFilterView.findViewById(R.id.txt_to_date);
        toClearText = dateFilterView.findViewById(R.id.txt_to_clear);

        oneYearText = dateFilterView.findViewById(R.id.txt_one_year);
        halfYearText = dateFilterView.findViewById(R.id.txt_half_year);
        threeMonthsText = dateFilterView.findViewById(R.id.txt_three_months);
        twoWeeksText = dateFilterView.findViewById(R.id.txt_two_weeks);
        oneWeekText = dateFilterView.findViewById(R.id.txt_one_week);
        oneMonthText = dateFilterView.findViewById(R.id.txt_one_month);

        pickerDoneText = dateFilterView.findViewById(R.id.txt_picker_done);
        datePicker = dateFilterView.findViewById(R.id.dpPicker);
        pickerLayout = dateFilterView.findViewById(R.id.ll_date_picker);
        pickerLayout.setVisibility(GONE);

        oneYearText.setVisibility(GONE);
        halfYearText.setVisibility(GONE);
        threeMonthsText.setVisibility(GONE);
        twoWeeksText.setVisibility(GONE);
        oneWeekText.setVisibility(GONE);
        oneMonthText.setVisibility(GONE);

        closeButton.setOnClickListener(this);
        sinceDateText.setOnClickListener(this);
        sinceClearText.setOnClickListener(this);
        toDateText.setOnClickListener(this);
        toClearText.setOnClickListener(this);
        oneYearText.setOnClickListener(this);
        halfYearText.setOnClickListener(this);
        threeMonthsText.setOnClickListener(this);
        twoWeeksText.setOnClickListener(this);
        oneWeekText.setOnClickListener(this);
        oneMonthText.setOnClickListener(this);
        pickerDoneText.setOnClickListener(this);
        doneText.setOnClickListener(this);

        dateFilterView.setSoundEffectsEnabled(false);
        // The popup fills the screen, takes focus and is centered in the window of the given view.
        popupWindow = new PopupWindow(dateFilterView, MATCH_PARENT, MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // The clear buttons empty the date text, so done then parses an empty string for that
        // side.
        if(v.getId() == R.id.img_close){
            dismiss();
        }else if(v.getId() == R.id.txt_since_date){
            showDatePicker(sinceDateText);
        }else if(v.getId() == R.id.txt_since_clear){
            sinceDateText.setText("");
        }else if(v.getId() == R.id.txt_to_date){
            showDatePicker(toDateText);
        }else if(v.getId() == R.id.txt_to_clear){
            toDateText.setText("");
        }else if(v.getId() == R.id.txt_picker_done){
            // Hides the picker with INVISIBLE, which keeps its layout space, unlike the GONE set
            // in show. The chosen date is already in the text.
            datePicker.setVisibility(INVISIBLE);
            pickerLayout.setVisibility(INVISIBLE);
        }else if(v.getId() == R.id.txt_done){
            // Both texts are parsed with the same yyyy-MM-dd pattern that showDatePicker writes.
            // The popup closes whether or not a listener is set.
            if(rangeListener != null){
                long strartTime = TimeFormatter.parseToMillis(sinceDateText.getText().toString(),"yyyy-MM-dd");
                long endTime  = TimeFormatter.parseToMillis(toDateText.getText().toString(),"yyyy-MM-dd");
                rangeListener.onDateRangeSelected(strartTime, endTime);
            }
            dismiss();
        }
    }

    /**
     * Receives the since and to values, in that order, as produced by TimeFormatter.parseToMillis.
     */
    public interface DateRangeListener {
        void onDateRangeSelected(long startDate, long endDate);
    }
}
