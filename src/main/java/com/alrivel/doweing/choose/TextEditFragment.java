/*
 * Edits a single piece of text, either a title or a body, and sends it back to the calling
 * fragment. start sets the field type, the starting text and the target, and onCreate restores the
 * first two after recreation. A TextWatcher copies each edit into text and refreshes the confirm
 * button and the length counter. Confirming with text that is not empty fills resultIntent, and
 * finish then sends RESULT_OK and pops back to the target's class. Leaving without confirming
 * sends no result at all.
 */
package com.alrivel.doweing.choose;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.Locale;

public class TextEditFragment extends BaseFragment {
    /**
     * Chooses the title and the counter limit. It must be non-null because onCreateView switches
     * on it.
     */
    private TextField fieldType;
    /**
     * The current editor text. It may be null until the first edit.
     */
    private String text;

    public enum TextField {
        TITLE, BODY
    }

    /**
     * Becomes non-null only when confirm is tapped with text that is not empty.
     */
    private Intent resultIntent;

    public static void start(TextField fieldType, @Nullable String text, BaseFragment caller, int requestCode) {
        TextEditFragment fragment = new TextEditFragment();
        fragment.setTargetFragment(caller, requestCode);
        fragment.fieldType = fieldType;
        fragment.text = text;
        FragmentNavigator.getInstance().showFragment(fragment, false, 2);
    }

    private EditText contentEdit;
    private TextView lengthCounter;
    private ResponsiveScaler scaler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the field type and text when the system recreates the fragment, because start's
        // fields would otherwise be lost.
        if (savedInstanceState != null) {
            fieldType = (TextField) savedInstanceState.getSerializable("fieldType");
            text = savedInstanceState.getString("text");
        }
        scaler = new ResponsiveScaler(requireContext(),
                1080, 1920,
                0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("fieldType", fieldType);
        outState.putString("text", text);
    }

    /**
     * Both states show the same label. Empty or null text gets the grey color and no listener; any
     * other text gets the primary color and a listener that sends the text.
     */
    private void updateConfirmButton() {
        FNActionBar actionBar = getActionBar();

        String confirmText;
        int confirmColor;
        View.OnClickListener listener;
        if (text == null || text.isEmpty()) {
            //disabled
            confirmText = getString(R.string.confirm_save);
            confirmColor = getResources().getColor(R.color.dw_gray5);
            listener = null;
        } else {
            confirmText = getString(R.string.confirm_save);
            confirmColor = getResources().getColor(R.color.dw_primary);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    // Checks the text again at click time so an empty result is never sent.
                    if (text == null || text.isEmpty()) return;
                    resultIntent = new Intent();
                    resultIntent.putExtra("EXTRA_CREATE_TEXT", text);
                    finish();
                }
            };
        }
        actionBar.setEndText(confirmText, confirmColor, listener);
    }

    private void updateLengthCounter() {
        // For example, 12 characters in a TITLE give "12/200". An unrecognised field type shows a
        // limit of 0.
        int textLength = (text == null || text.isEmpty()) ? 0 : text.length();
        int allowLength = 0;
        if (fieldType == TextField.TITLE) {
            allowLength = 200;
        } else if (fieldType == TextField.BODY) {
            allowLength = 5000;
        }
        lengthCounter.setText(String.format(Locale.getDefault(), "%d/%d",
                textLength, allowLength));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FNActionBar actionBar;
        if (requireActivity().getRequestedOrientation() !=
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                finish();
            }
        });
        // A null fieldType would throw here, since Java cannot switch on null.
        switch (fieldType) {
            case TITLE:
                actionBar.setTitleDefaultColor(getString(R.string.basic_title), Gravity.CENTER, null);
                break;
            case BODY:
                actionBar.setTitleDefaultColor(getString(R.string.basic_body), Gravity.CENTER, null);
                break;
        }
        actionBar.show();

        View view = inflater.inflate(R.layout.fragment_create_text,
                container, false);
        contentEdit = view.findViewById(R.id.et_content);
        lengthCounter = view.findViewById(R.id.tv_length);
        // The text is set before the watcher is attached, so this call does not trigger it. The
        // two update calls below draw the starting state instead.
        contentEdit.setText(text);
        updateConfirmButton();
        updateLengthCounter();
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updated on every change, so onSaveInstanceState always saves the latest text.
                text = s.toString();
                updateConfirmButton();
                updateLengthCounter();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        scaler.scaleTree(view);
        return view;
    }

    @Override
    public void finish() {
        // When there is a result, finish sends it and pops back to the target's class instead of
        // calling super.finish. Without one, the target receives nothing.
        if (resultIntent != null &&
                getTargetFragment() instanceof BaseFragment) {
            BaseFragment target = (BaseFragment) getTargetFragment();
            target.dispatchActivityResult(
                    getTargetRequestCode(),
                    Activity.RESULT_OK,
                    resultIntent);
            popTo(target.getClass());
        } else {
            super.finish();
        }
    }
}
