/*
 * Lets the user pick one or more report reasons for a group member, add an optional description,
 * and send the report by e-mail. open builds the fragment and stores a report id in its arguments.
 * onCreateView wires the four reason icons and the description box. onClick toggles a reason and
 * rebuilds the action bar's send button, whose listener assembles subject and body for
 * confirmReport, and confirming there calls sendEmail. Each icon's selected state lives only in
 * its view tag, which holds the drawable id it shows, so onCreateView must set the tags before any
 * click arrives.
 */
package com.alrivel.doweing.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

/**
 * Show selector and description for report reason
 */
public class GroupReportFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Built in onCreate with fixed arguments, so it exists before onCreateView applies it to the
     * whole inflated tree.
     */
    private ResponsiveScaler scaler;

    /**
     * Each reason icon doubles as a checkbox: a tag of icon_album_check means unselected and
     * icon_album_check_blue means selected.
     */
    private ImageView checkCopyright;
    private ImageView checkAbuse;
    private ImageView checkMalware;
    private ImageView checkHarassment;
    private EditText descriptionInput;
    private TextView countText;

    /**
     * Latest description text, kept in sync by descriptionWatcher and appended to the e-mail body;
     * it starts empty, so an untouched box adds nothing.
     */
    private String reportText = "";

    /**
     * Only onTextChanged does work: it copies every edit of the description box into reportText
     * and updates the remaining-character counter.
     */
    private TextWatcher descriptionWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Tracker.start();

            reportText = s.toString();
            // Shows how many of the 500 allowed characters remain; with 120 characters typed it
            // shows 380, and the LengthFilter set in onCreateView keeps typed text from pushing it
            // below zero.
            countText.setText(String.valueOf(500 - s.length()));
        }
    };

    /**
     * Assigned by open; the report itself is built from the report id in the arguments rather than
     * from these fields.
     */
    UserItem member;
    GroupLocation group;

    /**
     * Passes the member and group directly to the new instance, and their report id through
     * arguments so it survives recreation.
     */
    public static void open(boolean animate, UserItem member, GroupLocation group) {
        final GroupReportFragment fragment = new GroupReportFragment();
        final Bundle args = new Bundle();
        // For group 7 and member 42 this stores "G7M42" followed by a newline, so any description
        // appended later starts on its own line of the body.
        args.putString("report_id", "G" + group.getId() + "M" + member.getUserId() + "\n");
        fragment.setArguments(args);
        fragment.member = member;
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    // Opens an e-mail client with the report
    private void sendEmail(String subject, String body) {
        // ACTION_SEND carries recipients, subject and text as extras, and the chooser titled with
        // the report title lets the user pick the sending app.
        String[] receivers = {"report@support.example"};
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setData(Uri.parse("mailto:"));
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, receivers);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(Intent.createChooser(i, getString(R.string.title_report)));
            // Closes the report screen only after an app has been launched; if an
            // ActivityNotFoundException is thrown, this is skipped and the screen stays open
            // behind the toast.
            finish();
        } catch (ActivityNotFoundException ex) {
            ToastHelper.showToast(getContext().getApplicationContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the tapped reason icon, then re-reads all four tags to decide whether sending is
     * allowed; a click from any other view skips the toggle but still runs that check.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_report_copyright) {
            // Any tag other than the unselected drawable counts as selected, so a tap flips
            // unselected to selected and back; the tags must already be set by onCreateView.
            if (!checkCopyright.getTag().equals(R.drawable.icon_album_check)) {
                checkCopyright.setImageResource(R.drawable.icon_album_check);
                checkCopyright.setTag(R.drawable.icon_album_check);
            } else {
                checkCopyright.setImageResource(R.drawable.icon_album_check_blue);
                checkCopyright.setTag(R.drawable.icon_album_check_blue);
            }

        } else if (v.getId() == R.id.img_report_abuse) {
            if (!checkAbuse.getTag().equals(R.drawable.icon_album_check)) {
                checkAbuse.setImageResource(R.drawable.icon_album_check);
                checkAbuse.setTag(R.drawable.icon_album_check);
            } else {
                checkAbuse.setImageResource(R.drawable.icon_album_check_blue);
                checkAbuse.setTag(R.drawable.icon_album_check_blue);
            }

        } else if (v.getId() == R.id.img_report_malware) {
            if (!checkMalware.getTag().equals(R.drawable.icon_album_check)) {
                checkMalware.setImageResource(R.drawable.icon_album_check);
                checkMalware.setTag(R.drawable.icon_album_check);
            } else {
                checkMalware.setImageResource(R.drawable.icon_album_check_blue);
                checkMalware.setTag(R.drawable.icon_album_check_blue);
            }
        } else if (v.getId() == R.id.img_report_harassment) {
            if (!checkHarassment.getTag().equals(R.drawable.icon_album_check)) {
                checkHarassment.setImageResource(R.drawable.icon_album_check);
                checkHarassment.setTag(R.drawable.icon_album_check);
            } else {
                checkHarassment.setImageResource(R.drawable.icon_album_check_blue);
                checkHarassment.setTag(R.drawable.icon_album_check_blue);
            }
        }

        // With no reason selected the send label turns gray and gets a null listener, so tapping
        // it does nothing; otherwise it turns red and gets a listener that reads the tags when
        // tapped, so it reflects the selection at send time.
        if (!checkCopyright.getTag().equals(R.drawable.icon_album_check_blue) &&
                !checkAbuse.getTag().equals(R.drawable.icon_album_check_blue) &&
                !checkMalware.getTag().equals(R.drawable.icon_album_check_blue) &&
                !checkHarassment.getTag().equals(R.drawable.icon_album_check_blue)) {
            // disable confirm button
            getActionBar().setEndText(getString(R.string.confirm_send), getResources().getColor(R.color.dw_gray5), null);

        } else {
            // enable confirm button
            getActionBar().setEndText(getString(R.string.confirm_send), getResources().getColor(R.color.dw_danger), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String body = getArguments().getString("report_id");
                    String subject = "";

                    if (checkCopyright.getTag().equals(R.drawable.icon_album_check_blue)) {
                        subject += getString(R.string.report_copyright);
                    }
                    if (checkAbuse.getTag().equals(R.drawable.icon_album_check_blue)) {
                        subject += (" " + getString(R.string.report_abuse));
                    }
                    if (checkMalware.getTag().equals(R.drawable.icon_album_check_blue)) {
                        subject += (" " + getString(R.string.report_malware));
                    }
                    if (checkHarassment.getTag().equals(R.drawable.icon_album_check_blue)) {
                        subject += (" " + getString(R.string.report_harassment));
                    }

                    // combine description to body if provided.
                    if (reportText != null) {
                        body += reportText;
                    }

                    confirmReport(subject, body);
                }
            });
        }
    }

    /**
     * Nothing is sent without confirmation: cancel only dismisses the dialog, while confirm
     * dismisses it and passes the already built subject and body to sendEmail.
     */
    private void confirmReport(final String subject, final String body) {
        Tracker.start();
        final FNAlertDialog pDialog = new FNAlertDialog(requireActivity(), 3);
        pDialog.setTitleText(getString(R.string.report_confirm_title))
                .setContentText(getString(R.string.report_confirm_message))
                .setCancelText(getString(R.string.dialog_cancel))
                .setConfirmText(getString(R.string.confirm_yes))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sDialog) {
                        sDialog.dismiss();

                        // Open email client to send an email
                        sendEmail(subject, body);
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    /**
     * Resets the shared action bar for this screen with a gray send label and a close button, then
     * inflates and scales the layout and binds the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverMode(false);
        bar.setAllowIndicatorShown(false);
        bar.setTitleDefaultColor(getString(R.string.title_report), Gravity.CENTER, null);
        // Starts without a listener to match the initial state with no reason selected; onClick
        // enables it later.
        bar.setEndText(getString(R.string.confirm_send), getResources().getColor(R.color.dw_gray5), null);
        bar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Tracker.start();
                finish();
            }
        });
        bar.show();

        View view = inflater.inflate(R.layout.fragment_group_report, container, false);
        scaler.scaleTree(view);

        checkCopyright = (ImageView) view.findViewById(R.id.img_report_copyright);
        checkAbuse = (ImageView) view.findViewById(R.id.img_report_abuse);
        checkMalware = (ImageView) view.findViewById(R.id.img_report_malware);
        checkHarassment = (ImageView) view.findViewById(R.id.img_report_harassment);
        descriptionInput = (EditText) view.findViewById(R.id.et_report_description);
        countText = (TextView) view.findViewById(R.id.text_report_description_count);

        // Every reason starts unselected, and onClick relies on these tags being set.
        checkCopyright.setTag(R.drawable.icon_album_check);
        checkAbuse.setTag(R.drawable.icon_album_check);
        checkMalware.setTag(R.drawable.icon_album_check);
        checkHarassment.setTag(R.drawable.icon_album_check);

        ((ViewGroup) descriptionInput.getParent()).setFocusableInTouchMode(true);
        descriptionInput.addTextChangedListener(descriptionWatcher);
        // Caps input at 500 characters, the same figure the counter subtracts from, so both must
        // change together.
        descriptionInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });

        checkCopyright.setOnClickListener(this);
        checkAbuse.setOnClickListener(this);
        checkMalware.setOnClickListener(this);
        checkHarassment.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
