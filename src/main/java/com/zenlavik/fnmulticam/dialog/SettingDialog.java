package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import app.core.OtaCallback;
import app.device.net.Logger;
import app.device.net.WifiHelper;
import java.util.Calendar;

public class SettingDialog {

    public static boolean sEnabled;

    private static final String TAG = "SettingDialog";
    private static String cachedName;
    private boolean[] channelStatus;

    Activity activity;
    private WifiHelper mWifiHelper;
    private MapSettings mAppSettings;
    final OtaCallback callback = new UpdateCheckListener(this);
    private SettingItem mSettingItem;

    private CameraDevice mCurrentConnect;
    private String mConnectSSID, mConnectPWD, mConnectSecurity;
    private boolean isPWDEmpty;
    private String mSSIDName;
    private EditText etv_ssid, etv_password, etv_nickname;
    private CheckBox chkShowPassword;
    private CheckBox chkRemember;
    private String mLimitSSID, mLimitFrom, mLimitTo, mLimitPWD, mLimitPWDFrom, mLimitPWDTo, mPassword, mAP, mTagConnectType;
    private Calendar mRegisterCal;

    /**
     * All optional fields are null and isPWDEmpty is false, so the station dialog applies no
     * limits.
     */
    public SettingDialog(Activity activity, SettingItem mSettingItem, CameraDevice camera) {
        this(activity, mSettingItem, camera, null, null, null, false, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * All constructors end here. The limit strings are kept as text and parsed only when the
     * dialog is built or edited.
     */
    private SettingDialog(Activity activity, SettingItem mSettingItem, CameraDevice camera, String ssid, String pwd, String security, boolean isPWDEmpty, String limit, String limitPWD, String limitFrom, String limitTo, String limitPWDFrom, String limitPWDTo, String password, String ap, String connect_type, Calendar registerCal) {
        mWifiHelper = WifiHelper.getInstance(activity);
        mAppSettings = MapSettings.getInstance(activity);
        this.activity = activity;
        this.mSettingItem = mSettingItem;
        this.mCurrentConnect = camera;
        this.mConnectSSID = ssid;
        this.mConnectPWD = pwd;
        this.mConnectSecurity = security;
        this.isPWDEmpty = isPWDEmpty;
        this.mLimitSSID = limit;
        this.mLimitPWD = limitPWD;
        this.mLimitFrom = limitFrom;
        this.mLimitTo = limitTo;
        this.mLimitPWDFrom = limitPWDFrom;
        this.mLimitPWDTo = limitPWDTo;
        this.mPassword = password;
        this.mAP = ap;
        this.mTagConnectType = connect_type;
        this.mRegisterCal = registerCal;
    }

    /**
     * AP_TAG is forwarded as the connect type, and the ap slot is left null.
     */
    public SettingDialog(Activity activity, SettingItem mSettingItem, CameraDevice camera, String ssid, String pwd, String security, boolean isPWDEmpty, String limit, String limitPWD, String limitFrom, String limitTo, String limitPWDFrom, String limitPWDTo, String password, String AP_TAG, Calendar registerCal) {
        this(activity, mSettingItem, camera, ssid, pwd, security, isPWDEmpty, limit, limitPWD, limitFrom, limitTo, limitPWDFrom, limitPWDTo, password, null, AP_TAG, registerCal);
    }

    /**
     * Same as the overload above but without a password; tag becomes the connect type.
     */
    public SettingDialog(Activity activity, SettingItem mSettingItem, CameraDevice camera, String ssid, String pwd, String security, boolean isPWDEmpty, String limit, String limitPWD, String limitFrom, String limitTo, String limitPWDFrom, String limitPWDTo, String tag, Calendar registerCal) {
        this(activity, mSettingItem, camera, ssid, pwd, security, isPWDEmpty, limit, limitPWD, limitFrom, limitTo, limitPWDFrom, limitPWDTo, null, null, tag, registerCal);
    }

    /**
     * Only the SSID and connect type are set. isPWDEmpty is false and all limits are null, so no
     * character or length rules apply.
     */
    public SettingDialog(Activity activity, SettingItem mSettingItem, CameraDevice camera, String ssid, String tag, Calendar registerCal) {
        this(activity, mSettingItem, camera, ssid, null, null, false, null, null, null, null, null, null, null, null, tag, registerCal);
    }

    /**
     * openSTATION picks the settings screen: 0 is TetherSettings through a launcher intent, 1 is
     * the TetherSettingsActivity component, and 2 is the system Wi-Fi settings. The same value is
     * used as the request code when a result is wanted.
     */
    private void openSettings(final int openSTATION, boolean isConnect, CameraDevice camera) {
        Intent mIntent = null;
        switch (openSTATION) {
            case 0:
                mIntent = new Intent("android.intent.action.MAIN", null);
                mIntent.addCategory("android.intent.category.LAUNCHER");
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                mIntent.setComponent(cn);
                break;

            case 1:
                mIntent = new Intent();
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity");
                mIntent.setComponent(comp);
                break;

            case 2:
                mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                break;
        }

        try {
            // The camera is stored on MainActivity before launching, so it is available when the
            // result for this request code comes back.
            if (isConnect) {
                if (camera != null && activity instanceof MainActivity)
                    ((MainActivity) activity).pendingCamera = camera;
                activity.startActivityForResult(mIntent, openSTATION);
            } else
                activity.startActivity(mIntent);

        } catch (Exception e) {
            // When the hotspot component cannot be started, a hotspot info dialog is shown
            // instead; the failure is always logged.
            if (openSTATION == 1) {
                showHotSpotInfoDialog();
            }
            Log.e(TAG, e.getMessage());
        }
    }

    private int selectedIndex;

    private void showConnectionTypeDialog(final MessageDialog messageDialog) {
        final String[] items = new String[]{activity.getString(StringRes.fn_item_specify_wifi),
                activity.getString(StringRes.fn_item_mobile_hotspot)};

        // -1 means nothing is chosen yet, which keeps button -2 disabled until the user picks an
        // item.
        selectedIndex = -1;
        messageDialog.setItems(items, selectedIndex,
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog v, int which) {
                        selectedIndex = which;
                        // Index 0 maps to the Wi-Fi connect type. Index 1 maps to a hotspot type
                        // that depends on the API level: Android M and later get the hotspot
                        // dialog tag.
                        if (items.length == 2) {
                            if (selectedIndex == 0) {
                                mTagConnectType = TAG_WIFI_CONNECT_TYPE;
                            } else if (selectedIndex == 1) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    mTagConnectType = TAG_WIFI_MODE_HOT_SPOT_DIALOG;
                                } else {
                                    mTagConnectType = TAG_HOT_SPOT_CONNECT_TYPE;
                                }
                            }
                        }

                        v.getButton(-2).setEnabled(selectedIndex != -1);
                    }

                }, false);

        messageDialog.getButton(-2).setEnabled(selectedIndex != -1);

    }

    private void showWifiStationDialog(final MessageDialog messageDialog, final String ssid) {
        // The fields start from the stored station SSID and password, with an empty string when
        // none is stored.
        String strSTA = PreferenceHelper.getString("wifi_ssid", "");
        String strSTAPwd = PreferenceHelper.getString("wifi_pwd", "");

        final View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_wifi_station, null);
        final TextView txtSSIDHint = (TextView) view.findViewById(IdRes.txt_ssid_hint);
        final TextView txtSSIDMsg = (TextView) view.findViewById(IdRes.txt_ssid_msg);
        final TextView txtPasswordHint = (TextView) view.findViewById(IdRes.txt_password_hint);
        etv_ssid = (EditText) view.findViewById(IdRes.ed_ssid);
        etv_password = (EditText) view.findViewById(IdRes.ed_password);
        chkShowPassword = (CheckBox) view.findViewById(IdRes.chk_show_password);
        chkRemember = (CheckBox) view.findViewById(IdRes.chk_remember_wifi);

        // Starts unchecked, so the password is masked right after the transformation method is set
        // below.
        chkShowPassword.setChecked(false);
        chkRemember.setChecked(true);
        etv_ssid.setText(strSTA);
        etv_password.setText(strSTAPwd);
        etv_password.setTransformationMethod(chkShowPassword.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // The notice is shown only when its string resource is non-empty.
        txtSSIDMsg.setVisibility(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi).isEmpty() ? View.GONE : View.VISIBLE);
        txtSSIDMsg.setText(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi));
        Logger.d(TAG, "setWifiStationDialog mWifiStationAllowEmptyPassword : " + isPWDEmpty);
        Logger.d(TAG, "setWifiStationDialog mWifiStationSSIDLimitCharacter : " + mLimitSSID);
        Logger.d(TAG, "setWifiStationDialog mWifiStationPasswordLimitCharacter : " + mLimitPWD);
        Logger.d(TAG, "setWifiStationDialog mWifiStationSSIDLimitMinLength : " + mLimitFrom);
        Logger.d(TAG, "setWifiStationDialog mWifiStationSSIDLimitMaxLength : " + mLimitTo);
        Logger.d(TAG, "setWifiStationDialog mWifiStationPasswordLimitMinLength : " + mLimitPWDFrom);
        Logger.d(TAG, "setWifiStationDialog mWifiStationPasswordLimitMaxLength : " + mLimitPWDTo);

        // SSID
        boolean isSSIDRangeValid = true;
        // Both bounds must be present for any SSID length rule to apply. With either missing, the
        // hint is hidden and the length counts as valid.
        if (mLimitFrom != null && !mLimitFrom.isEmpty() &&
                mLimitTo != null && !mLimitTo.isEmpty()) {
            try {
                int SSIDLength = etv_ssid.getText().length();
                int SSIDFromRange = Integer.valueOf(mLimitFrom);
                int SSIDToRange = Integer.valueOf(mLimitTo);

                // The placeholder becomes "from-to". Example: "1" and "32" give "1-32".
                String validation = activity.getString(StringRes.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", SSIDFromRange + "-" + SSIDToRange);
                txtSSIDHint.setText(validation);
                txtSSIDHint.setVisibility(View.VISIBLE);

                // The filter enforces only the upper bound while typing. The lower bound is
                // enforced only through the enabled state of button -2.
                etv_ssid.setFilters(new InputFilter[] { new InputFilter.LengthFilter(SSIDToRange) });

                isSSIDRangeValid = SSIDLength >= SSIDFromRange && SSIDLength <= SSIDToRange;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                txtSSIDHint.setVisibility(View.GONE);
            }
        } else {
            txtSSIDHint.setVisibility(View.GONE);
        }

        // Password
        boolean isPasswordRangeValid = true;
        // Password bounds follow the same rule as the SSID bounds: both are required, or there is
        // no length check and no hint.
        if (mLimitPWDFrom != null && !mLimitPWDFrom.isEmpty() &&
                mLimitPWDTo != null && !mLimitPWDTo.isEmpty()) {
            try {
                int pwdLength = etv_password.getText().length();
                int pwdFromRange = Integer.valueOf(mLimitPWDFrom);
                int pwdToRange = Integer.valueOf(mLimitPWDTo);

                String validation = activity.getString(StringRes.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", pwdFromRange + "-" + pwdToRange);
                txtPasswordHint.setText(validation);
                txtPasswordHint.setVisibility(View.VISIBLE);

                // Caps typing at the upper bound. The lower bound is checked only when deciding
                // whether button -2 is enabled.
                etv_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdToRange)});

                isPasswordRangeValid = pwdLength >= pwdFromRange && pwdLength <= pwdToRange;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                txtPasswordHint.setVisibility(View.GONE);
            }
        } else {
            txtPasswordHint.setVisibility(View.GONE);
        }

        // An empty password is accepted only when isPWDEmpty is set; otherwise the password must
        // fall inside its range. When ssid is non-null it must also hold at least one character.
        // Example: limits "8" and "63", empty password and isPWDEmpty true enables the button even
        // though 0 < 8.
        messageDialog.getButton(-2).setEnabled(
                ssid == null ?
                        isSSIDRangeValid &&
                                (etv_password.getText().length() == 0 && isPWDEmpty || isPasswordRangeValid) :
                        isSSIDRangeValid &&
                                (etv_password.getText().length() == 0 && isPWDEmpty || isPasswordRangeValid) &&
                                ssid.length() >= 1);

        chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etv_password.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            }

        });

        etv_ssid.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mSSIDCharacter = s.toString();
                // split("") yields one string per character, so each character is checked on its
                // own against the allowed set. Example: "ab" gives "a" and "b". If a leading empty
                // string is produced, it passes, because contains("") is always true.
                String[] SSIDCharacter = mSSIDCharacter.split("");
                String newSSIDCharacter = "";

                // Keep only the characters found in the allowed set
                boolean isInputInvalid = false;
                for (String temp : SSIDCharacter) {
                    // A null or empty allowed set means any character is accepted and the text is
                    // left as typed.
                    if (mLimitSSID != null && !mLimitSSID.isEmpty()) {
                        if (!mLimitSSID.contains(temp)) {
                            isInputInvalid = true;
                        } else {
                            newSSIDCharacter += temp;
                        }
                    } else {
                        newSSIDCharacter += temp;
                    }
                }

                // setText fires this watcher again, but the rebuilt text holds only allowed
                // characters. So the second pass finds nothing invalid and does not call setText
                // again, which ends the re-entry.
                if (isInputInvalid) {
                    etv_ssid.setText(newSSIDCharacter);
                    AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                // SSID
                boolean isSSIDRangeValid = true;
                if (mLimitFrom != null && !mLimitFrom.isEmpty() &&
                        mLimitTo != null && !mLimitTo.isEmpty()) {
                    try {
                        int SSIDLength = etv_ssid.getText().length();
                        int SSIDFromRange = Integer.valueOf(mLimitFrom);
                        int SSIDToRange = Integer.valueOf(mLimitTo);

                        isSSIDRangeValid = SSIDLength >= SSIDFromRange && SSIDLength <= SSIDToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Password
                boolean isPasswordRangeValid = true;
                if (mLimitPWDFrom != null && !mLimitPWDFrom.isEmpty() &&
                        mLimitPWDTo != null && !mLimitPWDTo.isEmpty()) {
                    try {
                        int pwdLength = etv_password.getText().length();
                        int pwdFromRange = Integer.valueOf(mLimitPWDFrom);
                        int pwdToRange = Integer.valueOf(mLimitPWDTo);

                        isPasswordRangeValid = pwdLength >= pwdFromRange && pwdLength <= pwdToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Button -2 is re-evaluated on every SSID edit with the same rule used when the
                // dialog is built. The password length is read from the other field, so both
                // limits stay in step.
                messageDialog.getButton(-2).setEnabled(
                        ssid == null ?
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && isPWDEmpty || isPasswordRangeValid) :
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && isPWDEmpty || isPasswordRangeValid) &&
                                        ssid.length() >= 1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        etv_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mPasswordCharacter = s.toString();
                // Same per-character split as the SSID watcher. Characters outside mLimitPWD are
                // dropped, and the shortened text is written back only when something was removed.
                String[] PasswordCharacter = mPasswordCharacter.split("");
                String newPasswordCharacter = "";

                // Keep only the characters found in the allowed set
                boolean isInputInvalid = false;
                for (String temp : PasswordCharacter) {
                    if (mLimitPWD != null && !mLimitPWD.isEmpty()) {
                        if (!mLimitPWD.contains(temp)) {
                            isInputInvalid = true;
                        } else {
                            newPasswordCharacter += temp;
                        }
                    } else {
                        newPasswordCharacter += temp;
                    }
                }

                // setText re-enters this watcher once with already-filtered text, so the loop
                // stops after that pass.
                if (isInputInvalid) {
                    etv_password.setText(newPasswordCharacter);
                    AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                // SSID
                boolean isSSIDRangeValid = true;
                if (mLimitFrom != null && !mLimitFrom.isEmpty() &&
                        mLimitTo != null && !mLimitTo.isEmpty()) {
                    try {
                        int SSIDLength = etv_ssid.getText().length();
                        int SSIDFromRange = Integer.valueOf(mLimitFrom);
                        int SSIDToRange = Integer.valueOf(mLimitTo);

                        isSSIDRangeValid = SSIDLength >= SSIDFromRange && SSIDLength <= SSIDToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Password
                boolean isPasswordRangeValid = true;
                if (mLimitPWDFrom != null && !mLimitPWDFrom.isEmpty() &&
                        mLimitPWDTo != null && !mLimitPWDTo.isEmpty()) {
                    try {
                        int pwdLength = etv_password.getText().length();
                        int pwdFromRange = Integer.valueOf(mLimitPWDFrom);
                        int pwdToRange = Integer.valueOf(mLimitPWDTo);

                        isPasswordRangeValid = pwdLength >= pwdFromRange && pwdLength <= pwdToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Mirrors the SSID watcher's rule so that editing either field gives the same
                // enabled state.
                messageDialog.getButton(-2).setEnabled(
                        ssid == null ?
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && isPWDEmpty || isPasswordRangeValid) :
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && isPWDEmpty || isPasswordRangeValid) &&
                                        ssid.length() >= 1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        messageDialog.setView(view);
    }

    /**
     * Values assigned to mTagConnectType by the connection type chooser.
     */
    final private static String TAG_WIFI_CONNECT_TYPE = "TAG_WIFI_CONNECT_TYPE";
    final private static String TAG_WIFI_MODE_HOT_SPOT_DIALOG = "TAG_WIFI_MODE_HOT_SPOT_DIALOG";
    final private static String TAG_HOT_SPOT_CONNECT_TYPE = "TAG_HOT_SPOT_CONNECT_TYPE";

    /**
     * isResult controls both whether the settings screen is opened for a result and whether the
     * current camera is handed over with it.
     */
    private void showOpenHotspotDialog(final boolean isResult) {
        final MessageDialog mOpenHotspotDialog = new MessageDialog(activity);
        mOpenHotspotDialog.setTitle(activity.getString(StringRes.fn_title_open_hotspot_page));
        mOpenHotspotDialog.setMessage(activity.getString(StringRes.fn_msg_open_hotspot_page), Gravity.CENTER);
        mOpenHotspotDialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog v, int which) {
                // The camera is passed only when a result is expected; otherwise null is passed
                // and no pending camera is set.
                openSettings(0, isResult, isResult ? mCurrentConnect : null);
                ConnectionFragment.show(true);
            }
        }, true);
        mOpenHotspotDialog.show();
    }

}
