package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraView;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.player.PlayerBase;
import java.util.Calendar;

public class SettingDialog {
    Activity activity;
    private com.zenlavik.fnmulticam.camera.CameraDevice camera;

    private Calendar calendar;
    private String ssidMinLength;
    private String ssidMaxLength;
    private String passwordMinLength;
    private String passwordMaxLength;
    private String ssidAllowedChars;
    private String passwordAllowedChars;
    private boolean allowEmptyPassword;
    private int selectedIndex;
    private String hotSpotInfo;
    private String connectTypeTag;
    private String p2pPassword;
    private CheckBox passwordCheckBox;
    private app.device.net.WifiHelper wifiHelper;
    private EditText extraEdit;
    private com.zenlavik.fnmulticam.prefs.SettingItem callback2;

    private static String cachedName;

    /**
     * Picks the lens and display modes for one settings position and applies them to the device's
     * status view. Returns false when the position matches none of bottom, upper or front, or when
     * the active mode string is neither a dewarp mode nor "fisheye_ball".
     */
    private boolean applyFisheyeSettings(CameraDevice device, int position) {
        boolean apply = false;
        int displayMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_display_mode", 0);
        int lensMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_fisheyes_mode",
                com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        RemoteCameraView remoteCameraView = (RemoteCameraView) device.createStatusView();
        String modeF = device.getMac();
        String modeV = device.getSsid();
        // A "full_dewarp" string for the active mode (getMac in photo mode, getSsid while
        // recording audio) overrides the stored display mode. This applies at every position.
        if ((modeF != null && device.isPhotoMode() && modeF.equals("full_dewarp"))
                || (modeV != null && device.isRecordingAudio() && modeV.equals("full_dewarp"))) {
            displayMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal();
        }
        // Without an active mode string, or in a dewarp mode, the stored lens and display modes apply
        if (position == com.zenlavik.fnmulticam.prefs.PreferenceHelper
                .SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            if (!((device.isPhotoMode() && modeF != null)
                    || (device.isRecordingAudio() && modeV != null))
                    || (device.isPhotoMode() && (modeF.equals("half_dewarp") || modeF.equals("full_dewarp")))
                    || (device.isRecordingAudio() && (modeV.equals("half_dewarp") || modeV.equals("full_dewarp")))) {
                // The stored lens mode is passed together with the display mode, which may have
                // been replaced by the full dewarp override above.
                apply = remoteCameraView.applyBottomSettings(activity, lensMode, displayMode);
            } else if ((device.isRecordingAudio() && modeV.equals("fisheye_ball"))
                    || (device.isPhotoMode() && modeF.equals("fisheye_ball"))) {
                // "fisheye_ball" ignores both stored preferences and forces the ball lens index
                // and ball display mode.
                apply = remoteCameraView.applyBottomSettings(activity, PlayerBase.MODE_BALL_INDEX,
                        com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_BALL.ordinal());
            }
        } else if (position == com.zenlavik.fnmulticam.prefs.PreferenceHelper
                .SettingsPosition.SETTINGS_UPPER.ordinal()) {
            if (!((device.isPhotoMode() && modeF != null)
                    || (device.isRecordingAudio() && modeV != null))
                    || (device.isPhotoMode() && (modeF.equals("half_dewarp") || modeF.equals("full_dewarp")))
                    || (device.isRecordingAudio() && (modeV.equals("half_dewarp") || modeV.equals("full_dewarp")))) {
                apply = remoteCameraView.applyUpperSettings(activity, lensMode, displayMode);
            } else if ((device.isRecordingAudio() && modeV.equals("fisheye_ball"))
                    || (device.isPhotoMode() && modeF.equals("fisheye_ball"))) {
                apply = remoteCameraView.applyUpperSettings(activity, PlayerBase.MODE_BALL_INDEX,
                        com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_BALL.ordinal());
            }
        } else if (position == com.zenlavik.fnmulticam.prefs.PreferenceHelper
                .SettingsPosition.SETTINGS_FRONT.ordinal()) {
            if (!((device.isPhotoMode() && modeF != null)
                    || (device.isRecordingAudio() && modeV != null))
                    || (device.isPhotoMode() && (modeF.equals("half_dewarp") || modeF.equals("full_dewarp")))
                    || (device.isRecordingAudio() && (modeV.equals("half_dewarp") || modeV.equals("full_dewarp")))) {
                apply = remoteCameraView.applyFrontSettings(activity, lensMode, displayMode);
            } else if ((device.isRecordingAudio() && modeV.equals("fisheye_ball"))
                    || (device.isPhotoMode() && modeF.equals("fisheye_ball"))) {
                apply = remoteCameraView.applyFrontSettings(activity, PlayerBase.MODE_BALL_INDEX,
                        com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_BALL.ordinal());
            }
        }
        return apply;
    }

    /**
     * Applies the stored direction, display mode and settings index for the given video mode.
     * Returns false for any video mode not listed.
     */
    private boolean applyVrDisplayMode(RemoteCameraView remoteCameraView, int videoMode) {
        boolean success = false;
        int displayMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_display_mode", 0);
        int direction = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_direction", 0);
        int settings = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_settings", 0);
        String modeF = camera.getMac();
        String modeV = camera.getSsid();

        if ((modeF != null && camera.isPhotoMode() && modeF.equals("full_dewarp"))
                || (modeV != null && camera.isRecordingAudio() && modeV.equals("full_dewarp"))) {
            displayMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal();
        }
        if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_NORMAL.ordinal()) {
            // Normal mode only sets mode 1. It then falls through to the shared
            // SETTINGS_NORMAL_INDEX apply at the end.
            remoteCameraView.setMode(1);
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_360_VR.ordinal()) {
            remoteCameraView.setVrMode(direction, displayMode);
            // 360 VR is the only mode that applies the stored "vr_settings" index. It returns here
            // and skips the normal-index apply below.
            return remoteCameraView.applySettings(settings);
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            remoteCameraView.setVrMode(direction, displayMode);
            // Segmentation uses its own apply step and also returns before the shared one.
            return remoteCameraView.applySegmentation();
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_BALL.ordinal()) {
            remoteCameraView.setBallMode(direction, displayMode);
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_ASTEROID.ordinal()) {
            remoteCameraView.setAsteroidMode(direction, displayMode);
        } else {
            return success;
        }
        // Ball and asteroid modes reach this line as well as normal mode, and all three are
        // applied with the normal settings index.
        success = remoteCameraView.applySettings(PlayerBase.SETTINGS_NORMAL_INDEX);

        return success;
    }

    /**
     * Package-level access to the static name. It is shared by every SettingDialog instance and is
     * null until assigned.
     */
    static String getCachedName() {
        return cachedName;
    }

    /**
     * Fills the dialog with the hotspot SSID and password editor and keeps the negative button's
     * enabled state in step with both fields.
     */
    private void showHotSpotSettingDialog(final com.zenlavik.fnmulticam.widget.MessageDialog dialog) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(LayoutRes.mc_dialog_hot_spot_setting, null);
        final EditText textViewSSID = (EditText) view.findViewById(IdRes.ed_ssid);
        final EditText textViewPassword = (EditText) view.findViewById(IdRes.ed_password);
        final CheckBox checkBoxPassword = (CheckBox) view.findViewById(IdRes.ck_password);
        ImageView imageViewInfo = (ImageView) view.findViewById(IdRes.iv_hot_spot);
        LinearLayout linearLayoutCheckBox = (LinearLayout) view.findViewById(IdRes.ll_checkbox);

        String ssid = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getString("hot_spot_ssid", "");
        String password = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getString("hot_spot_password", "");

        textViewSSID.setText(ssid);
        textViewPassword.setText(password);
        // hotSpotInfo always holds the current SSID and password joined by "|". Each text watcher
        // below rebuilds it on every edit, so it never lags the fields.
        hotSpotInfo = ssid + "|" + password;

        // Tapping anywhere on the checkbox row toggles the checkbox. The checked listener then
        // switches the password between masked and plain text.
        linearLayoutCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBoxPassword.setChecked(!checkBoxPassword.isChecked());
            }
        });

        checkBoxPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    textViewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    textViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        imageViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.zenlavik.fnmulticam.AppContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openSettings(1, false, null);
                    }
                });
            }
        });

        // SSID: 1..32 chars; password: empty or 8..32 chars
        boolean b1 = ssid.length() > 0 && ssid.length() <= 32;
        boolean b2 = password.length() == 0 || (password.length() >= 8 && password.length() <= 32);
        // The negative button is the one gated by validation. It starts disabled when the stored
        // values are out of range, for example an empty SSID or a 5-character password.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(b1 && b2);

        textViewSSID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each watcher checks the edited field from charSequence and reads the other field
                // from its view. Editing either field therefore re-validates both.
                boolean b1 = charSequence.toString().length() > 0 && charSequence.toString().length() <= 32;
                boolean b2 = textViewPassword.getText().toString().length() == 0 || (textViewPassword.getText().toString().length() >= 8 && textViewPassword.getText().toString().length() <= 32);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(b1 && b2);
                hotSpotInfo = charSequence.toString() + "|" + textViewPassword.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        textViewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                boolean b1 = textViewSSID.getText().toString().length() > 0 && textViewSSID.getText().toString().length() <= 32;
                boolean b2 = charSequence.toString().length() == 0 || (charSequence.toString().length() >= 8 && charSequence.toString().length() <= 32);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(b1 && b2);
                hotSpotInfo = textViewSSID.getText().toString() + "|" + charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        dialog.setCustomView(view);
    }

    /**
     * Shows a prompt that opens the Wi-Fi settings page when OK is pressed. The camera is passed
     * along only when isConnect is true, and null otherwise.
     */
    private void showOpenWifiPageDialog(final boolean isConnect) {
        com.zenlavik.fnmulticam.widget.MessageDialog dialog = new com.zenlavik.fnmulticam.widget.MessageDialog(activity);
        dialog.setTitleText(activity.getString(StringRes.fn_title_open_wifi_page));
        dialog.setMessage(activity.getString(StringRes.fn_msg_open_wifi_page), Gravity.CENTER);
        dialog.setNegativeButton(activity.getString(StringRes.fn_btn_ok), new com.zenlavik.fnmulticam.widget.MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(com.zenlavik.fnmulticam.widget.MessageDialog dialog, int which) {
                openSettings(2, isConnect, isConnect ? camera : null);
                // The flag is set only after the settings page has been requested, and only when
                // the user confirms.
                ConnectionFragment.setWifiSettingsOpened(true);
            }
        }, true);
        dialog.show();
    }

    /**
     * Reads the "wifi_station" limits into the ssid and password length and allowed-character
     * fields.
     */
    private void loadWifiStationSettings() {
        com.zenlavik.fnmulticam.prefs.SettingItem item = camera.config.settingItems.get("wifi_station");

        // allowEmptyPassword is false unless the item exists and its allowEmpty is explicitly
        // true. A null item or a null flag both count as false.
        allowEmptyPassword = item != null && item.allowEmpty != null && item.allowEmpty;

        // Both values hold "ssid|password" pairs
        String ssidLimitLength = item != null ? item.limitLength : null;
        String ssidLimitCommand = item != null ? item.allowedChars : null;

        String[] arrayLimitLength = (ssidLimitLength != null && !ssidLimitLength.isEmpty()) ? ssidLimitLength.split("\\|") : null;
        String[] arrayLimitCommand = (ssidLimitCommand != null && !ssidLimitCommand.isEmpty()) ? ssidLimitCommand.split("\\|") : null;

        // Any value that does not split into exactly two parts yields null for both halves.
        // Examples are "1-32" with no "|", or "a|b|c".
        ssidLimitLength = arrayLimitLength != null && arrayLimitLength.length == 2 ? arrayLimitLength[0] : null;
        String passwordLimitLength = arrayLimitLength != null && arrayLimitLength.length == 2 ? arrayLimitLength[1] : null;
        ssidLimitCommand = arrayLimitCommand != null && arrayLimitCommand.length == 2 ? arrayLimitCommand[0] : null;
        String passwordLimitCommand = arrayLimitCommand != null && arrayLimitCommand.length == 2 ? arrayLimitCommand[1] : null;
        // For example, "1-32|8-64" gives SSID min "1" and max "32", and password min "8" and max
        // "64". Min and max stay Strings here and are parsed elsewhere.
        if (ssidLimitLength != null && !ssidLimitLength.isEmpty() && ssidLimitLength.split("-").length == 2) {
            try {
                // Min and max fields are assigned only when the range splits into exactly two
                // parts. Otherwise they keep whatever they held before this call.
                ssidMinLength = ssidLimitLength.split("-")[0];
                ssidMaxLength = ssidLimitLength.split("-")[1];
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ssidMinLength = null;
                ssidMaxLength = null;
            }
        }
        if (passwordLimitLength != null && !passwordLimitLength.isEmpty() && passwordLimitLength.split("-").length == 2) {
            try {
                passwordMinLength = passwordLimitLength.split("-")[0];
                passwordMaxLength = passwordLimitLength.split("-")[1];
            } catch (NumberFormatException e) {
                e.printStackTrace();
                passwordMinLength = null;
                passwordMaxLength = null;
            }
        }
        // The allowed-character fields, unlike the length fields, are always overwritten, with
        // null when the value was missing or malformed.
        ssidAllowedChars = ssidLimitCommand;
        passwordAllowedChars = passwordLimitCommand;
    }

    /**
     * Fills the dialog with the P2P password editor. The "p2p_password" item's length range,
     * allowed characters and empty flag drive the hint, the input filter and the negative button.
     */
    private void showP2pPasswordDialog(final com.zenlavik.fnmulticam.widget.MessageDialog dialog) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(LayoutRes.mc_dialog_p2p_password, null);
        extraEdit = (EditText) view.findViewById(IdRes.ed_p2p_password);
        final TextView textViewP2pPasswordHint = (TextView) view.findViewById(IdRes.txt_p2p_password_hint);
        final CheckBox checkBoxShowP2pPassword = (CheckBox) view.findViewById(IdRes.chk_show_p2p_password);

        com.zenlavik.fnmulticam.prefs.SettingItem item = camera.config.settingItems.get("p2p_password");
        // A missing item or a null allowEmpty is treated as false, so an empty password is
        // rejected whenever a range is set.
        Boolean allowEmpty = item != null && item.allowEmpty != null ? item.allowEmpty : false;
        final String limitLength = item != null ? item.limitLength : null;
        final String limitCommand = item != null ? item.allowedChars : null;

        // The length limit has the form "min-max"
        String[] array = limitLength != null ? limitLength.split("-") : null;
        String minLength = array != null && array.length == 2 ? array[0] : null;
        String maxLength = array != null && array.length == 2 ? array[1] : null;
        // The initial masking follows the checkbox's inflated state and is not forced to hidden.
        extraEdit.setTransformationMethod(checkBoxShowP2pPassword.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());

        boolean enableButton = true;

        // The hint stays hidden and the button enabled when there is no valid "min-max" range.
        // array is non-null whenever limitLength is non-null, so the length check cannot be
        // reached with a null array.
        if (limitLength == null || limitLength.isEmpty() || array.length != 2) {
            textViewP2pPasswordHint.setVisibility(View.GONE);

        } else {
            try {
                int length = extraEdit.getText().length();
                int min = Integer.valueOf(minLength);
                int max = Integer.valueOf(maxLength);

                // The hint shows the raw limit text, for example "8-16", in place of
                // ${LIMIT_LENGTH}.
                textViewP2pPasswordHint.setText(activity.getString(StringRes.fn_dialog_p2p_msg_p2p_password_hint).replace("${LIMIT_LENGTH}", limitLength));
                // With "8-16", the filter stops input at 16 characters. The button is enabled for
                // lengths 8 to 16, and also at 0 when allowEmpty is true.
                extraEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
                enableButton = (allowEmpty && length == 0) || (length >= min && length <= max);
                textViewP2pPasswordHint.setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                textViewP2pPasswordHint.setVisibility(View.GONE);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enableButton);

        checkBoxShowP2pPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                extraEdit.setTransformationMethod(b ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            }
        });

        // These final copies let the text watcher reuse the limits parsed once here instead of
        // re-reading the setting item on every keystroke.
        final String finalLimitCommand = limitCommand;
        final String finalLimitLength = limitLength;
        final String[] finalArray = array;
        final String finalMinLength = minLength;
        final String finalMaxLength = maxLength;
        final Boolean finalAllowEmpty = allowEmpty;

        extraEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Drop every character that is not in the allowed set
                String[] chars = s.toString().split("");
                boolean needCorrect = false;
                String correctText = "";
                for (String text : chars) {
                    if (finalLimitCommand != null && !finalLimitCommand.isEmpty()) {
                        // A character is kept only when it appears in the allowed set. An empty or
                        // null set keeps every character.
                        if (finalLimitCommand.contains(text)) {
                            correctText += text;
                        } else {
                            needCorrect = true;
                        }
                    } else {
                        correctText += text;
                    }
                }
                if (needCorrect) {
                    // setText runs this watcher again on the corrected text. That second pass
                    // finds nothing to drop, so it ends without another setText or toast.
                    extraEdit.setText(correctText);
                    com.zenlavik.fnmulticam.AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }
                boolean enableButton = true;
                boolean allowEmpty = finalAllowEmpty;
                // Without a valid range, the button is left enabled for any text.
                if (finalLimitLength == null || finalLimitLength.isEmpty() || finalArray.length != 2) {

                } else {
                    try {
                        // The length is read back from the field rather than from s, so it
                        // reflects any correction just applied.
                        int length = extraEdit.getText().length();
                        int min = Integer.valueOf(finalMinLength);
                        int max = Integer.valueOf(finalMaxLength);
                        enableButton = (allowEmpty && length == 0) || (length >= min && length <= max);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enableButton);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialog.setCustomView(view);
    }

    private void showHotSpotInfoDialog() {
        com.zenlavik.fnmulticam.widget.MessageDialog dialog = new com.zenlavik.fnmulticam.widget.MessageDialog(activity);
        dialog.setTitleText(activity.getString(StringRes.fn_title_look_up_hotspot_info));
        dialog.setMessage(activity.getString(StringRes.fn_msg_look_up_hotspot_info), Gravity.CENTER);
        dialog.setNegativeButton(activity.getString(StringRes.fn_btn_ok), null, true);
        dialog.show();
    }

    /**
     * Delegates to the Wi-Fi station dialog with a null second argument.
     */
    private void showHotSpotLookupDialog(final com.zenlavik.fnmulticam.widget.MessageDialog dialog) {
        showWifiStationDialog(dialog, null);
    }

}
