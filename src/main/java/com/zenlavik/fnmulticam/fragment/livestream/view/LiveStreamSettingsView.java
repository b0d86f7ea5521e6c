/*
 * Builds a live-stream settings form in code as a vertical, horizontally centered column, whose
 * rows and buttons exist only after the caller invokes the matching add method. Each add method
 * appends its widget with addView, so the order of those calls is the on-screen order. The
 * getters, setters and visibility methods first check that their row exists, so before the add
 * call a getter returns null or false and a setter does nothing. Clicks on the value fields and
 * buttons, and changes of the degrees switch, go to one listener together with this view; with no
 * listener set they are ignored.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.stream.LiveStream2.StreamType;
import com.zenlavik.fnmulticam.util.SwipeDetector;
import com.zenlavik.fnmulticam.widget.FNSwitch;

public class LiveStreamSettingsView extends LinearLayout {

    /**
     * These ids are static, so every instance gives the same widget the same id; newViewId runs
     * once per id when the class loads.
     */
    private final static int privacyId = SwipeDetector.newViewId();
    private final static int categoryId = SwipeDetector.newViewId();
    private final static int resolutionId = SwipeDetector.newViewId();
    private final static int degreesId = SwipeDetector.newViewId();
    private final static int startButtonId = SwipeDetector.newViewId();
    private final static int deleteButtonId = SwipeDetector.newViewId();

    /**
     * Only addLogo reads this, to pick the logo image.
     */
    private StreamType type;

    private TextView titleLabel;
    private TextView descriptionLabel;
    private TextView privacyLabel;
    private TextView categoryLabel;
    private TextView resolutionLabel;
    private TextView degreesLabel;
    private TextView privacyValue;
    private TextView categoryValue;
    private TextView resolutionValue;

    private EditText titleInput;
    private EditText descriptionInput;

    private LinearLayout titleRow;
    private LinearLayout descriptionRow;
    private LinearLayout privacyRow;
    private LinearLayout categoryRow;
    private LinearLayout resolutionRow;
    private LinearLayout degreesRow;

    private Button startButton;
    private TextView deleteButton;
    private FNSwitch degreesSwitch;
    private ImageView logo;

    private Context context;
    /**
     * There is a single listener, and setting a new one replaces the old. Each callback checks it
     * for null when the event fires, so it can be set before or after the rows are added.
     */
    private LiveStreamSettingsListener listener;

    public LiveStreamSettingsView(Context context, StreamType type) {
        super(context);
        this.context = context;
        this.type = type;
        initLayout();
    }

    /**
     * Only configures this container; no rows exist until the add methods run.
     */
    private void initLayout() {
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Returns the text currently shown in the value field, which only setResolution fills; null
     * when addResolutionRow has not been called.
     */
    public String getResolution() {
        return hasResolutionRow() ? resolutionValue.getText().toString() : null;
    }

    public String getPrivacy() {
        return hasPrivacyRow() ? privacyValue.getText().toString() : null;
    }

    public String getCategory() {
        return hasCategoryRow() ? categoryValue.getText().toString() : null;
    }

    /**
     * Returns whatever the user typed, possibly an empty string; null only when the title row is
     * missing.
     */
    public String getTitle() {
        return hasTitleRow() ? titleInput.getText().toString() : null;
    }

    public String getDescription() {
        return hasDescriptionRow() ? descriptionInput.getText().toString() : null;
    }

    /**
     * False both when the switch is off and when addDegreesRow was never called, so callers cannot
     * tell these two cases apart.
     */
    public boolean isDegreesOn() {
        return hasDegreesRow() && degreesSwitch.isChecked();
    }

    /**
     * Ignored before addResolutionRow; afterwards this is the only way the value text changes.
     */
    public void setResolution(String value) {
        if (hasResolutionRow()) {
            resolutionValue.setText(value);
        }
    }

    public void setPrivacy(String value) {
        if (hasPrivacyRow()) {
            privacyValue.setText(value);
        }
    }

    public void setCategory(String value) {
        if (hasCategoryRow()) {
            categoryValue.setText(value);
        }
    }

    public void setTitle(String value) {
        if (hasTitleRow()) {
            titleInput.setText(value);
        }
    }

    public void setDescription(String value) {
        if (hasDescriptionRow()) {
            descriptionInput.setText(value);
        }
    }

    public void setDegrees(boolean on) {
        if (hasDegreesRow()) {
            degreesSwitch.setChecked(on);
        }
    }

    /**
     * All three fields are assigned together in addResolutionRow and never cleared, so this is
     * true exactly after that call.
     */
    public boolean hasResolutionRow() {
        return resolutionRow != null &&
                resolutionLabel != null &&
                resolutionValue != null;
    }

    /**
     * Builds a bordered horizontal row with a fixed label and an empty value field, and appends it
     * to the end of this column. Calling it again builds a second row and points the fields at it;
     * the first row stays in the layout but no longer answers the getters and setters.
     */
    public void addResolutionRow() {
        resolutionRow = new LinearLayout(context);
        resolutionRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Padding is 30 px on each side; setPadding takes raw pixels, not density-scaled units.
        resolutionRow.setPadding(30, 30, 30, 30);
        resolutionRow.setOrientation(HORIZONTAL);
        resolutionRow.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_border));

        resolutionLabel = new TextView(context);
        // Both children are WRAP_CONTENT with weight 0.5, so the width left after each takes its
        // text width is split evenly. For example, 600 px to spare gives each child 300 px more.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.5f;
        resolutionLabel.setLayoutParams(params);
        resolutionLabel.setText(context.getString(StringRes.fn_live_stream_create_setting_resolution));
        resolutionLabel.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        resolutionRow.addView(resolutionLabel);

        resolutionValue = new TextView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.5f;
        resolutionValue.setLayoutParams(params);
        resolutionValue.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        // The id lets the value field be found with findViewById; every instance uses the same
        // one.
        resolutionValue.setId(resolutionId);
        // A click only notifies the listener; the shown text changes only if the listener then
        // calls setResolution.
        resolutionValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onResolutionClicked(LiveStreamSettingsView.this);
                }
            }
        });
        resolutionRow.addView(resolutionValue);

        addView(resolutionRow);
    }

    /**
     * GONE removes the row from the layout entirely. Row, label and value are switched together so
     * the three stay in step. Does nothing before addResolutionRow.
     */
    public void setResolutionVisible(boolean visible) {
        if (hasResolutionRow()) {
            resolutionRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            resolutionLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
            resolutionValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean hasPrivacyRow() {
        return privacyRow != null &&
                privacyLabel != null &&
                privacyValue != null;
    }

    /**
     * Same structure as addResolutionRow, with the privacy label and privacy id; a click on the
     * value reaches onPrivacyClicked.
     */
    public void addPrivacyRow() {
        privacyRow = new LinearLayout(context);
        privacyRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        privacyRow.setPadding(30, 30, 30, 30);
        privacyRow.setOrientation(HORIZONTAL);
        privacyRow.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_border));

        privacyLabel = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.5f;
        privacyLabel.setLayoutParams(params);
        privacyLabel.setText(context.getString(StringRes.fn_live_stream_create_setting_privacy));
        privacyLabel.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        privacyRow.addView(privacyLabel);

        privacyValue = new TextView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.5f;
        privacyValue.setLayoutParams(params);
        privacyValue.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        privacyValue.setId(privacyId);
        privacyValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPrivacyClicked(LiveStreamSettingsView.this);
                }
            }
        });
        privacyRow.addView(privacyValue);

        addView(privacyRow);
    }

    /**
     * Same rule as setResolutionVisible: no effect before addPrivacyRow.
     */
    public void setPrivacyVisible(boolean visible) {
        if (hasPrivacyRow()) {
            privacyRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            privacyLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
            privacyValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean hasCategoryRow() {
        return categoryRow != null &&
                categoryLabel != null &&
                categoryValue != null;
    }

    /**
     * Same structure as addResolutionRow, with the category label and id; a click on the value
     * reaches onCategoryClicked.
     */
    public void addCategoryRow() {
        categoryRow = new LinearLayout(context);
        categoryRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        categoryRow.setPadding(30, 30, 30, 30);
        categoryRow.setOrientation(HORIZONTAL);
        categoryRow.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_border));

        categoryLabel = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.5f;
        categoryLabel.setLayoutParams(params);
        categoryLabel.setText(context.getString(StringRes.fn_live_stream_create_setting_category));
        categoryLabel.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        categoryRow.addView(categoryLabel);

        categoryValue = new TextView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.5f;
        categoryValue.setLayoutParams(params);
        categoryValue.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        categoryValue.setId(categoryId);
        categoryValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCategoryClicked(LiveStreamSettingsView.this);
                }
            }
        });
        categoryRow.addView(categoryValue);

        addView(categoryRow);
    }

    /**
     * Same rule as setResolutionVisible: no effect before addCategoryRow.
     */
    public void setCategoryVisible(boolean visible) {
        if (hasCategoryRow()) {
            categoryRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            categoryLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
            categoryValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Here the value side is an EditText, so its text comes from typing as well as from setTitle.
     */
    public boolean hasTitleRow() {
        return titleRow != null && titleLabel != null && titleInput != null;
    }

    /**
     * pureAudio chooses the keyboard action: DONE when true and NEXT otherwise. The input has no
     * id and no listener, so its text is read only through getTitle.
     */
    public void addTitleRow(boolean pureAudio) {
        titleRow = new LinearLayout(context);
        titleRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleRow.setPadding(30, 30, 30, 30);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_border));

        titleLabel = new TextView(context);
        // Both children are MATCH_PARENT, so the weights share a negative remainder and the split
        // inverts. With 1000 px of content width the remainder is 1000 - 2000 = -1000, so the
        // label gets 1000 - 700 = 300 px and the input gets 1000 - 300 = 700 px.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.7f;
        titleLabel.setLayoutParams(params);
        titleLabel.setText(context.getString(StringRes.fn_live_stream_create_setting_title));
        titleLabel.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        titleRow.addView(titleLabel);

        titleInput = new EditText(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.3f;
        titleInput.setLayoutParams(params);
        titleInput.setHint(context.getString(StringRes.fn_live_stream_create_setting_title_hint));
        titleInput.setHintTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_hint));
        // Removing the EditText background leaves only the row's border drawable visible.
        titleInput.setBackground(null);
        // A single-line field does not insert newlines, so the keyboard's action key applies the
        // IME option set below.
        titleInput.setSingleLine(true);
        titleInput.setImeOptions(pureAudio ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        titleRow.addView(titleInput);

        addView(titleRow);
    }

    public boolean hasDescriptionRow() {
        return descriptionRow != null && descriptionLabel != null && descriptionInput != null;
    }

    /**
     * Stacks the label above a full-width input rather than side by side, with a 20 px gap under
     * the label. pureAudio picks the IME action the same way as in addTitleRow.
     */
    public void addDescriptionRow(boolean pureAudio) {
        descriptionRow = new LinearLayout(context);
        descriptionRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        descriptionRow.setPadding(30, 30, 30, 30);
        descriptionRow.setOrientation(VERTICAL);
        descriptionRow.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_border));

        descriptionLabel = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 20;
        descriptionLabel.setLayoutParams(params);
        descriptionLabel.setText(context.getString(StringRes.fn_live_stream_create_setting_description));
        descriptionLabel.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        descriptionRow.addView(descriptionLabel);

        descriptionInput = new EditText(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionInput.setLayoutParams(params);
        descriptionInput.setHint(context.getString(StringRes.fn_live_stream_create_setting_description_hint));
        descriptionInput.setHintTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_hint));
        descriptionInput.setBackground(null);
        descriptionInput.setSingleLine(true);
        descriptionInput.setImeOptions(pureAudio ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        descriptionRow.addView(descriptionInput);

        addView(descriptionRow);
    }

    public boolean hasDegreesRow() {
        return degreesRow != null && degreesSwitch != null && degreesLabel != null;
    }

    /**
     * The row is forced right-to-left, so its first child, the switch, sits at the right end and
     * the label fills the space left of it.
     */
    public void addDegreesRow() {
        degreesRow = new LinearLayout(context);
        degreesRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        degreesRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        degreesRow.setPadding(30, 30, 30, 30);
        degreesRow.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_border));

        degreesSwitch = new FNSwitch(context);
        degreesSwitch.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The children switch back to the locale direction, so only their placement in the row is
        // mirrored, not their own content.
        degreesSwitch.setLayoutDirection(LAYOUT_DIRECTION_LOCALE);
        degreesSwitch.setId(degreesId);
        // Forwards each new checked state, with this view, to onDegreesChanged.
        degreesSwitch.setOnCheckedChangeListener(new FNSwitch.OnCheckedListener() {
            @Override
            public void onCheckedChanged(FNSwitch view, boolean isChecked) {
                if (listener != null) {
                    listener.onDegreesChanged(LiveStreamSettingsView.this, isChecked);
                }
            }
        });
        // These params replace the WRAP_CONTENT ones set above, so the switch ends up a fixed 100
        // by 60 px.
        degreesSwitch.setLayoutParams(new LayoutParams(100, 60));
        degreesRow.addView(degreesSwitch);

        degreesLabel = new TextView(context);
        degreesLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        degreesLabel.setLayoutDirection(LAYOUT_DIRECTION_LOCALE);
        // START under the locale direction aligns the text to the reading start inside the label,
        // whatever the row's right-to-left order.
        degreesLabel.setGravity(Gravity.START);
        degreesLabel.setText(context.getString(StringRes.fn_live_stream_create_setting_degrees));
        degreesLabel.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_text));
        degreesRow.addView(degreesLabel);

        addView(degreesRow);
    }

    /**
     * Fixed at 600 px wide with a 100 px gap above it; as a child of a CENTER_HORIZONTAL column it
     * is centered.
     */
    public void addStartButton() {
        startButton = new Button(context);
        LayoutParams params = new LayoutParams(600, LayoutParams.WRAP_CONTENT);
        params.topMargin = 100;
        startButton.setLayoutParams(params);
        startButton.setId(startButtonId);
        startButton.setText(context.getString(StringRes.fn_live_stream_create_setting_start_broadcast));
        startButton.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_create_broadcast_text));
        startButton.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_round_btn));
        startButton.setPadding(30, 30, 30, 30);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onStartBroadcast(LiveStreamSettingsView.this);
                }
            }
        });
        addView(startButton);
    }

    /**
     * Has no effect until addStartButton has run, because the button field is null before that.
     */
    public void setCreateBroadcastingEnable(boolean enable) {
        if (startButton != null) {
            startButton.setEnabled(enable);
        }
    }

    /**
     * A MATCH_PARENT height lets it take the column's remaining height below a 200 px top margin,
     * with its text centered in that area.
     */
    public void addDeleteButton() {
        deleteButton = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.topMargin = 200;
        deleteButton.setLayoutParams(params);
        deleteButton.setId(deleteButtonId);
        deleteButton.setText(context.getString(StringRes.fn_live_stream_create_setting_delete_broadcast));
        deleteButton.setTextColor(context.getResources().getColor(ColorIds.mc_live_stream_create_setting_delete_broadcast_text));
        deleteButton.setBackground(context.getResources().getDrawable(DrawableIds.mc_live_stream_border));
        deleteButton.setPadding(30, 30, 30, 30);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeleteClicked(LiveStreamSettingsView.this);
                }
            }
        });
        addView(deleteButton);
    }

    /**
     * Has no effect until addDeleteButton has run.
     */
    public void setDeleteBroadcastingEnable(boolean enable) {
        if (deleteButton != null) {
            deleteButton.setEnabled(enable);
        }
    }

    /**
     * Only the two handled stream types get an image. For any other type an empty ImageView 300 px
     * high is still added, so the spacing stays the same.
     */
    public void addLogo() {
        logo = new ImageView(context);
        logo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 300));
        if (type == StreamType.YOUTUBE_LIVE) {
            logo.setImageResource(DrawableIds.mc_live_stream_youtube_logo);
        } else if (type == StreamType.FACEBOOK_LIVE) {
            logo.setImageResource(DrawableIds.mc_live_stream_facebook_logo);
        }
        addView(logo);
    }

    /**
     * Passing null turns off every callback.
     */
    public void setOnLiveSteamGroupLayoutListener(LiveStreamSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Every callback receives the view that raised it, so one listener can serve several instances
     * and read values back through the getters.
     */
    public interface LiveStreamSettingsListener {
        void onStartBroadcast(LiveStreamSettingsView liveStreamGroupLayout);
        void onResolutionClicked(LiveStreamSettingsView liveStreamGroupLayout);
        void onPrivacyClicked(LiveStreamSettingsView liveStreamGroupLayout);
        void onCategoryClicked(LiveStreamSettingsView liveStreamGroupLayout);
        void onDegreesChanged(LiveStreamSettingsView liveStreamGroupLayout, boolean isOn);
        void onDeleteClicked(LiveStreamSettingsView liveStreamSettingsView);
    }
}
