/*
 * Creates a new text bulletin for a group or edits an existing one. show puts the target group and
 * an optional bulletin on a fresh instance; a non-null bulletin switches the screen into edit
 * mode, which prefills the fields and picks the action-bar title. Tapping confirm runs submit,
 * which joins title and body into one string through buildContent and sends it either as an edit
 * of the bulletin's source message or as a new TEXT group message. A loading dialog shows until
 * the callback arrives, and a result dialog follows. The date and time rows chain a date picker
 * into a time picker, and pickTarget records which row is being set.
 */
package com.alrivel.doweing.bulletin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ItemCallback;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.MessageActions;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.Date;
import java.util.GregorianCalendar;

public class BulletinEditFragment extends BaseFragment {

    /**
     * Shown in the start and end rows; set in onCreateView from the bulletin's created and
     * modified times, or from the current time, and replaced by the pickers.
     */
    private Date startTime;
    private Date endTime;

    /**
     * Date parts held between the date picker and time picker callbacks; month is zero-based, as
     * both DatePicker and Calendar use it, so it passes straight through.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private int pickedHour;
    private int pickedMinute;

    /**
     * Which row the pickers fill: 0 for start, 1 for end; set on each row click before the date
     * picker opens.
     */
    private int pickTarget;

    private EditText titleEdit;
    private EditText contentEdit;

    private TextView titleHint;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView contentLimitText;

    private PieProgressDialog loadingDialog;

    private DatePickerDialog datePicker;
    private TimePickerDialog timePicker;

    /**
     * Group a new bulletin is posted to; submit reads it only when bulletin is null.
     */
    private GroupLocation owner;
    /**
     * Bulletin being edited, or null when creating; it decides edit versus create in submit, the
     * action-bar title and the prefilled fields.
     */
    private Announcement bulletin;

    private ResponsiveScaler scaler;

    /**
     * Returns null for an empty title so submit can reject it. Otherwise the title is cut to its
     * first 100 characters and the body to its first 2000, joined by one newline; a 150-character
     * title with a 30-character body gives 100 + 1 + 30 = 131 characters. An empty body still
     * yields the title followed by a newline.
     */
    private String buildContent(String title, String content) {
        if (title.length() < 1) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        if (title.length() >= 100) {
            builder.append(title, 0, 100);
        } else {
            builder.append(title);
        }

        builder.append("\n");

        if (content.length() >= 2000) {
            builder.append(content, 0, 2000);
        } else {
            builder.append(content);
        }

        return builder.toString();
    }

    /**
     * owner and bulletin are assigned on this instance rather than placed in an arguments bundle,
     * so they are not restored if the system recreates the fragment.
     */
    public static void show(GroupLocation owner, boolean animated, Announcement bulletin) {
        BulletinEditFragment fragment = new BulletinEditFragment();
        fragment.owner = owner;
        fragment.bulletin = bulletin;

        FragmentNavigator navigator = FragmentNavigator.getInstance();
        navigator.showFragment(fragment, animated, 2);
    }

    /**
     * alertTypeResId picks the dialog style, one value for success and another for failure. On
     * failure the message is the server's error text and the screen stays open so the user can try
     * again; only a successful save finishes the fragment, when the dialog is dismissed.
     */
    private void showResultDialog(boolean isEdit, ApiError apiError) {
        int alertTypeResId = apiError == null ? 2 : 1;
        String title;
        String message;

        if (isEdit) {
            title = apiError == null
                    ? getString(R.string.alert_bulletin_edit_success_title)
                    : getString(R.string.alert_bulletin_edit_fail_message);
            message = apiError == null
                    ? getString(R.string.alert_bulletin_edit_success_message)
                    : apiError.message;
        } else {
            title = apiError == null
                    ? getString(R.string.alert_bulletin_create_success_title)
                    : getString(R.string.alert_bulletin_create_fail_message);
            message = apiError == null
                    ? getString(R.string.alert_bulletin_create_success_message)
                    : apiError.message;
        }

        FNAlertDialog dialog = new FNAlertDialog(requireContext(), alertTypeResId)
                .setTitleText(title)
                .setContentText(message)
                .showCancelButton(false)
                .setConfirmText(getString(R.string.confirm_gotIt));

        if (apiError == null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }

        dialog.show();
    }

    private void submit() {
        Tracker.start();

        // Both fields are read at the moment confirm is tapped; an empty title stops here with the
        // create-failure message, in edit mode too.
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        String data = buildContent(title, content);
        boolean isEdit = bulletin != null;

        if (data == null) {
            AlertDialogs.showTextDialog(requireContext(), null, getString(R.string.alert_bulletin_create_fail_message));
            return;
        }

        showLoading();

        // Edits replace the content of the bulletin's source message; creation posts a new TEXT
        // message to owner.
        if (isEdit) {
            MessageActions.pushMessage(bulletin.getSource(), null, data, new ItemCallback() {
                @Override
                public void onDataReady(ApiError apiError, Message2 message) {
                    Tracker.start();

                    // The reply can arrive after the user has left; hideLoading and
                    // showResultDialog need an attached context, so a detached fragment drops the
                    // result.
                    if (!isAdded()) {
                        return;
                    }

                    hideLoading();
                    showResultDialog(true, apiError);
                }
            });
        } else {
            GroupApi.newGroupMessage(owner, true, EventType.TEXT, data, null, new ModelItemConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError apiError, GroupLocation item, Message2 obj) {
                    Tracker.start();

                    if (!isAdded()) {
                        return;
                    }

                    hideLoading();
                    showResultDialog(false, apiError);
                }
            });
        }
    }

    /**
     * Both rows share this listener; the view id sets pickTarget so timeSetListener knows which
     * Date and label to update.
     */
    private View.OnClickListener pickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_start_datetime:
                    pickTarget = 0;
                    datePicker.show();
                    break;
                case R.id.tv_end_datetime:
                    pickTarget = 1;
                    datePicker.show();
                    break;
            }
        }
    };

    /**
     * Stores the chosen date and opens the time picker, so a date alone never changes either row.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = month;
            pickedDay = dayOfMonth;

            timePicker.show();
        }
    };

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            pickedHour = hour;
            pickedMinute = minute;

            // A new calendar starts at the current instant; set replaces year through minute but
            // keeps the current seconds and milliseconds.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute);

            if (pickTarget == 0) {
                startTime = calendar.getTime();
                startTimeText.setText(TimeFormatter.formatMillis(startTime.getTime(), "yyyy-MM-dd HH:mm"));
            } else if (pickTarget == 1) {
                endTime = calendar.getTime();
                endTimeText.setText(TimeFormatter.formatMillis(endTime.getTime(), "yyyy-MM-dd HH:mm"));
            }
        }
    };

    /**
     * Reuses the held dialog if there is one; hideLoading drops it, so the next call builds a new
     * one.
     */
    private void showLoading() {
        Tracker.start();

        if (loadingDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        } else {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        Tracker.start();

        // Cancels and dismisses, then clears the reference so a later showLoading creates a fresh
        // dialog.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied to the inflated layout through scaleTree in onCreateView.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity parentActivity = requireActivity();

        // Portrait is requested only when a different orientation is set.
        if (parentActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the navigation drawer shut while this screen is open.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();

                finish();
            }
        });
        // Title and the confirm button depend on whether a bulletin was passed to show; confirm
        // triggers submit.
        actionBar.setTitleDefaultColor(getString(bulletin != null ? R.string.title_edit_bulletin : R.string.title_create_bulletin), Gravity.CENTER, null);
        actionBar.setEndText(getString(R.string.confirm_confirm), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        actionBar.show();

        View view = inflater.inflate(R.layout.fragment_create_bulletin_board, container, false);
        scaler.scaleTree(view);
        // The public-time section of the layout is hidden on this screen.
        view.findViewById(R.id.public_time_container).setVisibility(View.GONE);
        titleEdit = view.findViewById(R.id.et_title);
        titleHint = view.findViewById(R.id.tv_title_hint);
        contentEdit = view.findViewById(R.id.et_content);
        startTimeText = view.findViewById(R.id.tv_start_datetime);
        endTimeText = view.findViewById(R.id.tv_end_datetime);
        contentLimitText = view.findViewById(R.id.tv_content_limit);

        GregorianCalendar calendar = new GregorianCalendar();
        // Both pickers open at the date and time this view was created; the time picker runs in
        // 12-hour mode because its last argument is false.
        datePicker = new DatePickerDialog(requireActivity(), dateSetListener, calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
        timePicker = new TimePickerDialog(requireActivity(), timeSetListener, calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar.get(GregorianCalendar.MINUTE), false);
        startTimeText.setOnClickListener(pickerClickListener);
        endTimeText.setOnClickListener(pickerClickListener);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the live length against the 2000-character cap that
                // buildContent applies; longer text is cut on submit.
                contentLimitText.setText(s.length() + "/2000");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        titleEdit.setText(bulletin != null ? bulletin.getTitle() : "");
        // The hint's ${NUM} placeholder becomes 100, the title length buildContent keeps.
        titleHint.setText(getString(R.string.bulletin_title_hint).replace("${NUM}", String.valueOf(100)));

        contentEdit.setText(bulletin != null ? bulletin.getBody() : "");
        contentLimitText.setText(contentEdit.getText().toString().length() + "/2000");

        // In edit mode the rows show the bulletin's created and modified times; otherwise both
        // start at now.
        startTime = bulletin != null ? new Date(bulletin.getCreatedTime()) : new Date();
        endTime = bulletin != null ? new Date(bulletin.getModifiedTime()) : new Date();

        startTimeText.setText(TimeFormatter.formatMillis(startTime.getTime(), "yyyy-MM-dd HH:mm"));
        endTimeText.setText(TimeFormatter.formatMillis(endTime.getTime(), "yyyy-MM-dd HH:mm"));

        return view;
    }
}
