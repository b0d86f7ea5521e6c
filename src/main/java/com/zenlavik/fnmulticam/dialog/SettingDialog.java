/*
 * Builds one settings dialog on a MessageDialog and applies the user's confirmation either to the
 * camera, through CameraDevice.startVideoWithPath, or to app preferences when no camera is given.
 * show() fills the dialog from connectTypeTag or settingItem.key, and TextWatchers strip
 * characters outside an allowed set and enable the confirm button only while lengths fit their
 * ranges. On confirm, a worker thread resolves the chosen value into hotSpotInfo and walks a
 * labeled block that either applies it or posts a new SettingDialog for the next step. Each new
 * step receives the credentials, limits, calendar and tags through its constructor, and static
 * fields keep the live-stream station result after an instance is gone.
 */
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
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraView;
import com.zenlavik.fnmulticam.player.PlayerBase;
import android.net.wifi.WifiConfiguration;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.map.OfflineMapFragment;
import com.zenlavik.fnmulticam.message.ErrorMessages;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fwmanage.FwManagementFragment;
import com.zenlavik.fnmulticam.livestream.launch.LiveStreamPreviewFragment;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import app.core.FirmwareUpdater;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds and shows one setting dialog. The content depends on connectTypeTag, or on settingItem.key
 * when no tag is set. A confirm press applies the choice on a worker thread, and some
 * confirmations open a follow-up SettingDialog with a new tag, so a flow such as Wi-Fi mode or P2P
 * runs as a chain of dialogs.
 */
public class SettingDialog {


    /**
     * Set to true when the live-stream flow's wifi_station command succeeds and to false when it
     * fails. Being static and public, the last result stays readable after the dialog that
     * produced it has been discarded.
     */
    public static boolean stationEnabled;
    /**
     * camera.name captured together with stationEnabled = true. The
     * TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK step runs on a different SettingDialog instance and
     * reads it back through getCachedName() to reconnect by name.
     */
    private static String cachedName;

    // receives the result of the app update check

    /**
     * Index into settingItem.options for the single-choice list. It is -1 when the current value
     * matches no option, and that value keeps the OK button disabled until the user picks an
     * entry.
     */
    private int selectedIndex;
    /**
     * Hosts every dialog, string lookup and settings intent. The confirm logic runs on a worker
     * thread, so anything that touches views is posted back through AppContext or runOnUiThread
     * before using this activity.
     */
    Activity activity;
    /**
     * The setting being edited; its key chooses both the dialog body and the confirm branch. The
     * live-stream branches of show() may replace it with the rtmp_stream_id or
     * rtmp_stream_id_facebook item that matches the active stream's type, and that replacement is
     * what later steps receive.
     */
    private SettingItem settingItem;
    /**
     * When null, show() skips the canOperate check and the confirm handler takes the app-only
     * branch, which writes preferences and never contacts a device.
     */
    private CameraDevice camera;
    /**
     * One flag per entry in settingItem.options, in the same order. It is filled only for
     * multi-select settings and is read later to build the comma-joined value.
     */
    private boolean[] enabledFlags;
    /**
     * Carries the value the confirm handler applies. List dialogs leave it null until confirm
     * derives it from the options, text dialogs rewrite it on every keystroke, and the Wi-Fi flows
     * hold "ssid|password" here until they swap in the value the setting itself receives, such as
     * "station", "on" or the stream URL. Constructors pass it forward, so a follow-up step starts
     * with the previous step's value.
     */
    private String hotSpotInfo;
    /**
     * In the station and hotspot flows this field holds the SSID. It is validated against the ssid
     * limits below.
     */
    private String hotspotSsid;
    /**
     * RTMP link of the stream found under "liveStreamTag". It is copied into hotSpotInfo just
     * before the rtmp stream id item is sent, so the camera receives the URL rather than the
     * credentials.
     */
    private String streamUrl;
    /**
     * Map preference store; the map_setting and speed_unit branches write parsed integers into it.
     */
    private MapSettings appSettings;
    /**
     * Filled in one of three ways: from the station EditText, from splitting "ssid|password", or
     * from the phone's AP configuration on API levels below 23. It is then sent together with
     * hotspotSsid as the single value "ssid|password" to the wifi_station item.
     */
    private String hotspotPassword;
    /**
     * Gives access to the phone's Wi-Fi and access-point state, its configured networks and adding
     * a network. Every branch that toggles the phone's radios goes through it.
     */
    private WifiHelper wifiHelper;
    /**
     * Shared between the TAG_SET_DATE and TAG_SET_TIME steps. The date step creates it and writes
     * the picked date, and the time step receives the same object through the constructor, adds
     * hour and minute, and formats it for the camera.
     */
    private Calendar calendar;
    /**
     * Comes from the wifi_station item's enabled flag in loadWifiStationSettings. When true, a
     * zero-length password passes both the live button check and the range check made at confirm
     * time, whatever the minimum length is.
     */
    private boolean allowEmptyPassword;
    /**
     * P2P password field created by showP2pPasswordDialog. It is read only on confirm of
     * TAG_P2P_WIFI_CONNECT_PASSWORD, which shows that dialog on the same instance, so the field is
     * set by then.
     */
    private EditText extraEdit;
    /**
     * Allowed character sets for SSID and password. A null or empty set lets every character
     * through, both in the watchers and in the checks made at confirm time.
     */
    private String ssidAllowedChars;
    private String passwordAllowedChars;
    /**
     * Length limits kept as strings and parsed with Integer.valueOf each time they are used. A
     * null value throws NumberFormatException at confirm time, and the catch leaves the range
     * check passing, so a missing limit means no limit. Example: ssidMinLength "1" and
     * ssidMaxLength "32" accept a 1 to 32 character SSID.
     */
    private String ssidMinLength;
    private String ssidMaxLength;
    private String passwordMinLength;
    private String passwordMaxLength;
    /**
     * Selects which step of a multi-dialog flow this instance shows. When it is null, the plain
     * setting UI for settingItem.key is used.
     */
    private String connectTypeTag;
    /**
     * Connect type chosen before the P2P password step, either TAG_WIFI_CONNECT_SET or
     * TAG_HOT_SPOT_CONNECT_TYPE. After p2p_enable "on" succeeds it decides whether the next step
     * is P2P_MODE_ENABLE or TAG_ALL_HOTSPOT_SETTING.
     */
    private String p2pTag;
    /**
     * On the TAG_P2P_PASSWORD_CHECK step it is preset with the saved "p2p_password" preference. On
     * the TAG_P2P_WIFI_CONNECT_PASSWORD step the confirm handler overwrites it with the text of
     * extraEdit.
     */
    private String p2pPassword;
    private CheckBox showPasswordCheck;

    private static final String TAG = "SettingDialog";
    private boolean[] channelStatus;

    /**
     * Handed to FirmwareUpdater in the app_ota branch of show(), which returns without building a
     * dialog, so the outcome of the update check arrives only through this listener.
     */
    final OtaCallback callback = new UpdateCheckListener(this);

    private String mSSIDName;
    /**
     * Set only by showWifiStationDialog. The confirm branches for
     * TAG_LIVE_STREAM_WIFI_CONNECT_SET, TAG_WIFI_MODE_WIFI_CONNECT_SET and TAG_WIFI_CONNECT_SET
     * read them, and those tags always build this view in show() on the same instance.
     */
    private EditText etv_ssid, etv_password, etv_nickname;
    private CheckBox chkShowPassword;
    /**
     * Checked by default. While it is checked, confirm stores the typed SSID and password under
     * "wifi_ssid" and "wifi_pwd", and showWifiStationDialog prefills from those keys the next time
     * it runs.
     */
    private CheckBox chkRemember;

    /**
     * All optional fields are null and allowEmptyPassword is false, so the station dialog applies no
     * limits.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera) {
        this(activity, settingItem, camera, null, null, null, false, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Every other constructor delegates here. The parameters map as follows: limit and limitPWD
     * become the SSID and password character sets, limitFrom and limitTo become the SSID length
     * bounds, limitPWDFrom and limitPWDTo become the password bounds, connect_type becomes
     * connectTypeTag and registerCal becomes calendar.
     */
    private SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera, String hotSpotInfo, String hotspotSsid, String hotspotPassword, boolean allowEmptyPassword, String limit, String limitPWD, String limitFrom, String limitTo, String limitPWDFrom, String limitPWDTo, String p2pTag, String p2pPassword, String connect_type, Calendar registerCal) {
        // Fetched before any field is assigned, so each constructor path has both helpers ready
        // for show() and for the confirm thread.
        wifiHelper = WifiHelper.getInstance(activity);
        appSettings = MapSettings.getInstance(activity);
        this.activity = activity;
        this.settingItem = settingItem;
        this.camera = camera;
        this.hotSpotInfo = hotSpotInfo;
        this.hotspotSsid = hotspotSsid;
        this.hotspotPassword = hotspotPassword;
        this.allowEmptyPassword = allowEmptyPassword;
        this.ssidAllowedChars = limit;
        this.passwordAllowedChars = limitPWD;
        this.ssidMinLength = limitFrom;
        this.ssidMaxLength = limitTo;
        this.passwordMinLength = limitPWDFrom;
        this.passwordMaxLength = limitPWDTo;
        this.p2pTag = p2pTag;
        this.p2pPassword = p2pPassword;
        this.connectTypeTag = connect_type;
        this.calendar = registerCal;
    }

    /**
     * AP_TAG is forwarded as the connect type, and the p2pPassword slot is left null.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera, String hotSpotInfo, String hotspotSsid, String hotspotPassword, boolean allowEmptyPassword, String limit, String limitPWD, String limitFrom, String limitTo, String limitPWDFrom, String limitPWDTo, String p2pTag, String AP_TAG, Calendar registerCal) {
        this(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, limit, limitPWD, limitFrom, limitTo, limitPWDFrom, limitPWDTo, p2pTag, null, AP_TAG, registerCal);
    }

    /**
     * Same as the overload above but without a P2P tag; tag becomes the connect type.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera, String hotSpotInfo, String hotspotSsid, String hotspotPassword, boolean allowEmptyPassword, String limit, String limitPWD, String limitFrom, String limitTo, String limitPWDFrom, String limitPWDTo, String tag, Calendar registerCal) {
        this(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, limit, limitPWD, limitFrom, limitTo, limitPWDFrom, limitPWDTo, null, null, tag, registerCal);
    }

    /**
     * Only hotSpotInfo and the connect type are set. allowEmptyPassword is false and all limits are null, so no
     * character or length rules apply.
     */
    public SettingDialog(Activity activity, SettingItem settingItem, CameraDevice camera, String hotSpotInfo, String tag, Calendar registerCal) {
        this(activity, settingItem, camera, hotSpotInfo, null, null, false, null, null, null, null, null, null, null, null, tag, registerCal);
    }

    /**
     * Opens a system settings screen chosen by openSTATION: 0 is the tethering screen launched as
     * a LAUNCHER intent, 1 is the explicit TetherSettingsActivity component, 2 is the standard
     * Wi-Fi settings action. When isConnect is true the screen is started for a result, with
     * openSTATION as the request code.
     */
    private void openSettings(final int openSTATION, boolean isConnect, CameraDevice camera) {
        Intent mIntent = null;
        // Only the three cases below build an intent. Any other value leaves mIntent null, and the
        // start call then fails into the catch below.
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
            // The camera is stored on MainActivity.project before launching, and only when a
            // camera is given and the host is MainActivity. Passing openSTATION as the request
            // code lets the result for the tethering screen be told apart from the result for the
            // Wi-Fi screen.
            if (isConnect) {
                if (camera != null && activity instanceof MainActivity)
                    ((MainActivity) activity).project = camera;
                activity.startActivityForResult(mIntent, openSTATION);
            } else
                activity.startActivity(mIntent);

        } catch (Exception e) {
            // The explicit component for case 1 may not start on every device. In that case the
            // user gets the static dialog that says where to find the hotspot details; the other
            // cases only log.
            if (openSTATION == 1) {
                showHotSpotInfoDialog();
            }
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Two-entry chooser between a specified Wi-Fi network and the phone's hotspot. A pick only
     * changes connectTypeTag on this instance; the follow-up dialog is opened later by the confirm
     * handler, which branches on that tag.
     */
    private void showConnectionTypeDialog(final MessageDialog messageDialog) {
        final String[] items = new String[]{activity.getString(StringRes.fn_item_specify_wifi),
                activity.getString(StringRes.fn_item_mobile_hotspot)};

        // Starts with nothing selected, so the button stays disabled and the confirm handler
        // cannot run with an unset tag.
        selectedIndex = -1;
        messageDialog.setSingleChoice(items, selectedIndex,
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog v, int which) {
                        selectedIndex = which;
                        if (items.length == 2) {
                            if (selectedIndex == 0) {
                                connectTypeTag = TAG_WIFI_CONNECT_TYPE;
                            } else if (selectedIndex == 1) {
                                // On API level M (23) and higher the hotspot path needs one more
                                // dialog where the user types the hotspot SSID and password. Below
                                // that, the credentials are read from the AP configuration, so the
                                // flow jumps straight to TAG_HOT_SPOT_CONNECT_TYPE.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    connectTypeTag = TAG_WIFI_MODE_HOT_SPOT_DIALOG;
                                } else {
                                    connectTypeTag = TAG_HOT_SPOT_CONNECT_TYPE;
                                }
                            }
                        }

                        // getButton(-2) uses the value of DialogInterface.BUTTON_NEGATIVE, the
                        // same button the other validators in this class toggle. Once an entry is
                        // picked, which is never -1, so the button becomes enabled.
                        v.getButton(-2).setEnabled(selectedIndex != -1);
                    }

                }, false);

        messageDialog.getButton(-2).setEnabled(selectedIndex != -1);

    }

    /**
     * Fills messageDialog with the station SSID and password form. When ssid is non-null it must
     * be non-empty before the button can be enabled; the live-stream step passes the stream URL
     * here, while showHotSpotLookupDialog passes null and so skips that rule.
     */
    private void showWifiStationDialog(final MessageDialog messageDialog, final String ssid) {
        // Prefilled from the values the confirm handler stores while chkRemember is checked. The
        // default is "" when nothing has been saved.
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

        chkShowPassword.setChecked(false);
        chkRemember.setChecked(true);
        etv_ssid.setText(strSTA);
        etv_password.setText(strSTAPwd);
        // The checkbox was just unchecked, so this always starts with the masked transformation;
        // the listener below switches it afterwards.
        etv_password.setTransformationMethod(chkShowPassword.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // The 5 GHz notice is hidden when its string resource is empty, so a translation can
        // switch it off by leaving the text blank.
        txtSSIDMsg.setVisibility(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi).isEmpty() ? View.GONE : View.VISIBLE);
        txtSSIDMsg.setText(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi));
        Logger.debug(TAG, "setWifiStationDialog mWifiStationAllowEmptyPassword : " + allowEmptyPassword);
        Logger.debug(TAG, "setWifiStationDialog mWifiStationSSIDLimitCharacter : " + ssidAllowedChars);
        Logger.debug(TAG, "setWifiStationDialog mWifiStationPasswordLimitCharacter : " + passwordAllowedChars);
        Logger.debug(TAG, "setWifiStationDialog mWifiStationSSIDLimitMinLength : " + ssidMinLength);
        Logger.debug(TAG, "setWifiStationDialog mWifiStationSSIDLimitMaxLength : " + ssidMaxLength);
        Logger.debug(TAG, "setWifiStationDialog mWifiStationPasswordLimitMinLength : " + passwordMinLength);
        Logger.debug(TAG, "setWifiStationDialog mWifiStationPasswordLimitMaxLength : " + passwordMaxLength);

        // SSID
        boolean isSSIDRangeValid = true;
        // The range is applied only when both bounds are present. Example: "1" and "32" show a
        // hint with "1-32", cap typing at 32 characters and accept a prefilled SSID of length 5. A
        // non-numeric bound hides the hint and keeps the SSID valid.
        if (ssidMinLength != null && !ssidMinLength.isEmpty() &&
                ssidMaxLength != null && !ssidMaxLength.isEmpty()) {
            try {
                int SSIDLength = etv_ssid.getText().length();
                int SSIDFromRange = Integer.valueOf(ssidMinLength);
                int SSIDToRange = Integer.valueOf(ssidMaxLength);

                String validation = activity.getString(StringRes.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", SSIDFromRange + "-" + SSIDToRange);
                txtSSIDHint.setText(validation);
                txtSSIDHint.setVisibility(View.VISIBLE);

                // The filter is set after setText, so it limits only later edits. A prefilled SSID
                // longer than the maximum stays in the field and fails the range check until the
                // user shortens it.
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
        // Mirrors the SSID block with the password bounds. Example: "8" and "63" with a
        // 6-character saved password mark the password invalid, unless it is empty and
        // allowEmptyPassword is true.
        if (passwordMinLength != null && !passwordMinLength.isEmpty() &&
                passwordMaxLength != null && !passwordMaxLength.isEmpty()) {
            try {
                int pwdLength = etv_password.getText().length();
                int pwdFromRange = Integer.valueOf(passwordMinLength);
                int pwdToRange = Integer.valueOf(passwordMaxLength);

                String validation = activity.getString(StringRes.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", pwdFromRange + "-" + pwdToRange);
                txtPasswordHint.setText(validation);
                txtPasswordHint.setVisibility(View.VISIBLE);

                etv_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdToRange)});

                isPasswordRangeValid = pwdLength >= pwdFromRange && pwdLength <= pwdToRange;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                txtPasswordHint.setVisibility(View.GONE);
            }
        } else {
            txtPasswordHint.setVisibility(View.GONE);
        }

        // An empty password is accepted only when allowEmptyPassword is set; otherwise the password must
        // fall inside its range. When ssid is non-null it must also hold at least one character.
        // Example: limits "8" and "63", empty password and allowEmptyPassword true enables the button even
        // though 0 < 8.
        messageDialog.getButton(-2).setEnabled(
                ssid == null ?
                        isSSIDRangeValid &&
                                (etv_password.getText().length() == 0 && allowEmptyPassword || isPasswordRangeValid) :
                        isSSIDRangeValid &&
                                (etv_password.getText().length() == 0 && allowEmptyPassword || isPasswordRangeValid) &&
                                ssid.length() >= 1);

        // Only switches between the masked and plain transformations; the text and the validation
        // are left unchanged.
        chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etv_password.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            }

        });

        // Runs on every SSID edit. It removes characters outside ssidAllowedChars, then recomputes
        // both ranges, so a password that is already too short still keeps the button disabled
        // while the SSID is being edited.
        etv_ssid.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mSSIDCharacter = s.toString();
                // split("") gives one-character strings. An empty field gives a single empty
                // string, which contains() always accepts, so clearing the field never counts as
                // invalid input.
                String[] SSIDCharacter = mSSIDCharacter.split("");
                String newSSIDCharacter = "";

                // Keep only the characters found in the allowed set
                boolean isInputInvalid = false;
                for (String temp : SSIDCharacter) {
                    if (ssidAllowedChars != null && !ssidAllowedChars.isEmpty()) {
                        if (!ssidAllowedChars.contains(temp)) {
                            isInputInvalid = true;
                        } else {
                            newSSIDCharacter += temp;
                        }
                    } else {
                        newSSIDCharacter += temp;
                    }
                }

                // setText runs this watcher again with the filtered text. The second pass finds
                // only allowed characters and does not call setText, which ends the repetition
                // after one extra pass and a single toast.
                if (isInputInvalid) {
                    etv_ssid.setText(newSSIDCharacter);
                    AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                // SSID
                boolean isSSIDRangeValid = true;
                // Bounds are parsed again on every keystroke. A non-numeric bound is caught and
                // leaves the range valid, so the SSID is not blocked by that bound.
                if (ssidMinLength != null && !ssidMinLength.isEmpty() &&
                        ssidMaxLength != null && !ssidMaxLength.isEmpty()) {
                    try {
                        int SSIDLength = etv_ssid.getText().length();
                        int SSIDFromRange = Integer.valueOf(ssidMinLength);
                        int SSIDToRange = Integer.valueOf(ssidMaxLength);

                        isSSIDRangeValid = SSIDLength >= SSIDFromRange && SSIDLength <= SSIDToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Password
                boolean isPasswordRangeValid = true;
                if (passwordMinLength != null && !passwordMinLength.isEmpty() &&
                        passwordMaxLength != null && !passwordMaxLength.isEmpty()) {
                    try {
                        int pwdLength = etv_password.getText().length();
                        int pwdFromRange = Integer.valueOf(passwordMinLength);
                        int pwdToRange = Integer.valueOf(passwordMaxLength);

                        isPasswordRangeValid = pwdLength >= pwdFromRange && pwdLength <= pwdToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Same enable rule as the initial check above, evaluated against the current text
                // of both fields.
                messageDialog.getButton(-2).setEnabled(
                        ssid == null ?
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && allowEmptyPassword || isPasswordRangeValid) :
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && allowEmptyPassword || isPasswordRangeValid) &&
                                        ssid.length() >= 1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Mirror of the SSID watcher for the password field. Editing the password also re-checks
        // the SSID range, so the button reflects both fields after any change.
        etv_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mPasswordCharacter = s.toString();
                // Same per-character split as the SSID watcher. Characters outside passwordAllowedChars are
                // dropped, and the shortened text is written back only when something was removed.
                String[] PasswordCharacter = mPasswordCharacter.split("");
                String newPasswordCharacter = "";

                // Keep only the characters found in the allowed set
                boolean isInputInvalid = false;
                for (String temp : PasswordCharacter) {
                    if (passwordAllowedChars != null && !passwordAllowedChars.isEmpty()) {
                        if (!passwordAllowedChars.contains(temp)) {
                            isInputInvalid = true;
                        } else {
                            newPasswordCharacter += temp;
                        }
                    } else {
                        newPasswordCharacter += temp;
                    }
                }

                // Writing the filtered text back runs this watcher once more, with nothing left to
                // remove.
                if (isInputInvalid) {
                    etv_password.setText(newPasswordCharacter);
                    AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }

                // SSID
                boolean isSSIDRangeValid = true;
                if (ssidMinLength != null && !ssidMinLength.isEmpty() &&
                        ssidMaxLength != null && !ssidMaxLength.isEmpty()) {
                    try {
                        int SSIDLength = etv_ssid.getText().length();
                        int SSIDFromRange = Integer.valueOf(ssidMinLength);
                        int SSIDToRange = Integer.valueOf(ssidMaxLength);

                        isSSIDRangeValid = SSIDLength >= SSIDFromRange && SSIDLength <= SSIDToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Password
                boolean isPasswordRangeValid = true;
                if (passwordMinLength != null && !passwordMinLength.isEmpty() &&
                        passwordMaxLength != null && !passwordMaxLength.isEmpty()) {
                    try {
                        int pwdLength = etv_password.getText().length();
                        int pwdFromRange = Integer.valueOf(passwordMinLength);
                        int pwdToRange = Integer.valueOf(passwordMaxLength);

                        isPasswordRangeValid = pwdLength >= pwdFromRange && pwdLength <= pwdToRange;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Uses the ssid parameter captured when the dialog was built; that value does not
                // change while the user types.
                messageDialog.getButton(-2).setEnabled(
                        ssid == null ?
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && allowEmptyPassword || isPasswordRangeValid) :
                                isSSIDRangeValid &&
                                        (etv_password.getText().length() == 0 && allowEmptyPassword || isPasswordRangeValid) &&
                                        ssid.length() >= 1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // The view is attached only after its buttons, filters and watchers are set up, so the
        // first display already shows the right enabled state.
        messageDialog.setView(view);
    }

    /**
     * Values assigned to connectTypeTag by the connection type chooser.
     */
    final private static String TAG_WIFI_CONNECT_TYPE = "TAG_WIFI_CONNECT_TYPE";
    final private static String TAG_WIFI_MODE_HOT_SPOT_DIALOG = "TAG_WIFI_MODE_HOT_SPOT_DIALOG";
    final private static String TAG_HOT_SPOT_CONNECT_TYPE = "TAG_HOT_SPOT_CONNECT_TYPE";

    /**
     * Asks the user to open the phone's tethering page. isResult decides whether that page is
     * started for a result and whether the camera is passed along for MainActivity.project.
     */
    private void showOpenHotspotDialog(final boolean isResult) {
        final MessageDialog mOpenHotspotDialog = new MessageDialog(activity);
        mOpenHotspotDialog.setTitle(activity.getString(StringRes.fn_title_open_hotspot_page));
        mOpenHotspotDialog.setMessage(activity.getString(StringRes.fn_msg_open_hotspot_page), Gravity.CENTER);
        mOpenHotspotDialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog v, int which) {
                // Runs on the button tap, so the settings screen opens above the current activity.
                openSettings(0, isResult, isResult ? camera : null);
                // Called right after starting the settings intent, not after the user returns from
                // it.
                ConnectionFragment.show(true);
            }
        }, true);
        mOpenHotspotDialog.show();
    }

    /**
     * Applies the stored VR lens and display modes to the camera's status view, using the call
     * that matches position: SETTINGS_BOTTOM calls setZoom, SETTINGS_UPPER calls configureVr and
     * SETTINGS_FRONT calls applyRotation. It returns that call's result, and false for any other
     * position or an unlisted mode string.
     */
    private boolean applyFisheyeSettings(CameraDevice device, int position) {
        boolean apply = false;
        int displayMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_display_mode", 0);
        int lensMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_fisheyes_mode",
                com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        // createStatusView() is cast to RemoteCameraView, so this method relies on the device
        // returning that type.
        RemoteCameraView remoteCameraView = (RemoteCameraView) device.createStatusView();
        // modeF (from getMac) is consulted only together with isPhotoMode(), and modeV (from
        // getSsid) only together with isRecordingAudio().
        String modeF = device.getMac();
        String modeV = device.getSsid();
        // A "full_dewarp" string for the current state replaces the stored display mode with
        // MODE_FULL_DEWARP, while the lens mode still comes from preferences.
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
                apply = remoteCameraView.setZoom(activity, lensMode, displayMode);
            } else if ((device.isRecordingAudio() && modeV.equals("fisheye_ball"))
                    || (device.isPhotoMode() && modeF.equals("fisheye_ball"))) {
                // A "fisheye_ball" string ignores the stored modes and uses the fixed ball index
                // and ball lens mode. Any other non-null string matches neither branch, so apply
                // stays false.
                apply = remoteCameraView.setZoom(activity, PlayerBase.MODE_BALL_INDEX,
                        com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_BALL.ordinal());
            }
        } else if (position == com.zenlavik.fnmulticam.prefs.PreferenceHelper
                .SettingsPosition.SETTINGS_UPPER.ordinal()) {
            // Same decision as the bottom position, but the chosen modes go to configureVr.
            if (!((device.isPhotoMode() && modeF != null)
                    || (device.isRecordingAudio() && modeV != null))
                    || (device.isPhotoMode() && (modeF.equals("half_dewarp") || modeF.equals("full_dewarp")))
                    || (device.isRecordingAudio() && (modeV.equals("half_dewarp") || modeV.equals("full_dewarp")))) {
                apply = remoteCameraView.configureVr(activity, lensMode, displayMode);
            } else if ((device.isRecordingAudio() && modeV.equals("fisheye_ball"))
                    || (device.isPhotoMode() && modeF.equals("fisheye_ball"))) {
                apply = remoteCameraView.configureVr(activity, PlayerBase.MODE_BALL_INDEX,
                        com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_BALL.ordinal());
            }
        } else if (position == com.zenlavik.fnmulticam.prefs.PreferenceHelper
                .SettingsPosition.SETTINGS_FRONT.ordinal()) {
            // Same decision again, with applyRotation as the target.
            if (!((device.isPhotoMode() && modeF != null)
                    || (device.isRecordingAudio() && modeV != null))
                    || (device.isPhotoMode() && (modeF.equals("half_dewarp") || modeF.equals("full_dewarp")))
                    || (device.isRecordingAudio() && (modeV.equals("half_dewarp") || modeV.equals("full_dewarp")))) {
                apply = remoteCameraView.applyRotation(activity, lensMode, displayMode);
            } else if ((device.isRecordingAudio() && modeV.equals("fisheye_ball"))
                    || (device.isPhotoMode() && modeF.equals("fisheye_ball"))) {
                apply = remoteCameraView.applyRotation(activity, PlayerBase.MODE_BALL_INDEX,
                        com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_BALL.ordinal());
            }
        }
        // Starts false, so an unmatched position or mode string reports failure to the confirm
        // handler.
        return apply;
    }

    /**
     * Applies the VR video mode chosen by videoMode to remoteCameraView, using the direction,
     * display and glass settings stored in preferences. Each recognized mode makes its own view
     * call, and the boolean result comes either from a mode-specific call or from a final switch
     * to the normal VR mode.
     */
    private boolean applyVrDisplayMode(RemoteCameraView remoteCameraView, int videoMode) {
        boolean success = false;
        int displayMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_display_mode", 0);
        int direction = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_direction", 0);
        int settings = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getInt("vr_settings", 0);
        // Reads the field camera, not the view passed in; the confirm handler builds that view
        // from the same camera, so the two describe one device.
        String modeF = camera.getMac();
        String modeV = camera.getSsid();

        // Same full-dewarp override as applyFisheyeSettings: the stored display mode is replaced
        // when the current state reports "full_dewarp".
        if ((modeF != null && camera.isPhotoMode() && modeF.equals("full_dewarp"))
                || (modeV != null && camera.isRecordingAudio() && modeV.equals("full_dewarp"))) {
            displayMode = com.zenlavik.fnmulticam.prefs.PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal();
        }
        // MODE_NORMAL sets VR settings to 1 and then falls through to the final setVrMode call for
        // its result.
        if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_NORMAL.ordinal()) {
            remoteCameraView.setVrSettings(1);
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_360_VR.ordinal()) {
            // MODE_360_VR returns the result of applying the stored "vr_settings" value, not the
            // normal index used at the end.
            remoteCameraView.setVrDirection(direction, displayMode);
            return remoteCameraView.setVrMode(settings);
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            // The 4-in-1 segmentation mode returns the result of enableGyro() after setting the
            // direction.
            remoteCameraView.setVrDirection(direction, displayMode);
            return remoteCameraView.enableGyro();
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_BALL.ordinal()) {
            // MODE_BALL and MODE_ASTEROID make their own view call and then share the final
            // setVrMode(SETTINGS_NORMAL_INDEX) result.
            remoteCameraView.setViewAngle(direction, displayMode);
        } else if (videoMode == com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode.MODE_ASTEROID.ordinal()) {
            remoteCameraView.startMotionControl(direction, displayMode);
        } else {
            // Any other videoMode returns false without calling the view.
            return success;
        }
        // Reached only by the normal, ball and asteroid modes.
        success = remoteCameraView.setVrMode(PlayerBase.SETTINGS_NORMAL_INDEX);

        return success;
    }

    /**
     * Static accessor so a posted Runnable on a later dialog instance can read the camera name
     * saved by an earlier one.
     */
    static String getCachedName() {
        return cachedName;
    }

    /**
     * Builds the form for the phone hotspot SSID and password and keeps hotSpotInfo equal to
     * "ssid|password" while the user types. The confirm branches for TAG_HOT_SPOT_CONNECT_TYPE
     * split that string on "|" into hotspotSsid and hotspotPassword.
     */
    private void showHotSpotSettingDialog(final com.zenlavik.fnmulticam.widget.MessageDialog dialog) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(LayoutRes.mc_dialog_hot_spot_setting, null);
        final EditText textViewSSID = (EditText) view.findViewById(IdRes.ed_ssid);
        final EditText textViewPassword = (EditText) view.findViewById(IdRes.ed_password);
        final CheckBox checkBoxPassword = (CheckBox) view.findViewById(IdRes.ck_password);
        ImageView imageViewInfo = (ImageView) view.findViewById(IdRes.iv_hot_spot);
        LinearLayout linearLayoutCheckBox = (LinearLayout) view.findViewById(IdRes.ll_checkbox);

        // Prefilled from the keys that confirm writes after a successful split, so the last used
        // hotspot details reappear.
        String ssid = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getString("hot_spot_ssid", "");
        String password = com.zenlavik.fnmulticam.prefs.PreferenceHelper.getString("hot_spot_password", "");

        textViewSSID.setText(ssid);
        textViewPassword.setText(password);
        // Overwrites any hotSpotInfo passed in through the constructor, for example "station" or
        // "on". The confirm handler restores those values after splitting. Example: "MyAP" and
        // "12345678" give "MyAP|12345678".
        hotSpotInfo = ssid + "|" + password;

        // Tapping anywhere in the row toggles the checkbox, which then runs the listener below.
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

        // The info icon opens the TetherSettingsActivity screen; if that fails, openSettings shows
        // the hotspot info dialog instead.
        imageViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.zenlavik.fnmulticam.AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        openSettings(1, false, null);
                    }
                });
            }
        });

        // SSID: 1..32 chars; password: empty or 8..32 chars
        boolean ssidValid = ssid.length() > 0 && ssid.length() <= 32;
        // Example: a 6-character password disables the button, an empty one passes, and a
        // 12-character one passes.
        boolean passwordValid = password.length() == 0 || (password.length() >= 8 && password.length() <= 32);
        // The initial state uses the prefilled preference values, so an empty saved SSID starts
        // with the button disabled.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(ssidValid && passwordValid);

        // There is no character filtering here, only the fixed length rules above. The SSID check
        // uses the new text, and the password is read from its field.
        textViewSSID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                boolean ssidValid = charSequence.toString().length() > 0 && charSequence.toString().length() <= 32;
                boolean passwordValid = textViewPassword.getText().toString().length() == 0 || (textViewPassword.getText().toString().length() >= 8 && textViewPassword.getText().toString().length() <= 32);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(ssidValid && passwordValid);
                // Rebuilt on every SSID change, so confirm always sees the current pair.
                hotSpotInfo = charSequence.toString() + "|" + textViewPassword.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        textViewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                boolean ssidValid = textViewSSID.getText().toString().length() > 0 && textViewSSID.getText().toString().length() <= 32;
                boolean passwordValid = charSequence.toString().length() == 0 || (charSequence.toString().length() >= 8 && charSequence.toString().length() <= 32);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(ssidValid && passwordValid);
                // Same pair rebuilt from the other field, keeping SSID first and password second.
                hotSpotInfo = textViewSSID.getText().toString() + "|" + charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Attached last, after the listeners and the initial button state are set.
        dialog.setView(view);
    }

    /**
     * Asks the user to open the phone's Wi-Fi settings. After the intent starts,
     * ConnectionFragment is told that the settings page was opened.
     */
    private void showOpenWifiPageDialog(final boolean isConnect) {
        com.zenlavik.fnmulticam.widget.MessageDialog dialog = new com.zenlavik.fnmulticam.widget.MessageDialog(activity);
        dialog.setTitle(activity.getString(StringRes.fn_title_open_wifi_page));
        dialog.setMessage(activity.getString(StringRes.fn_msg_open_wifi_page), Gravity.CENTER);
        dialog.setNegativeButton(activity.getString(StringRes.fn_btn_ok), new com.zenlavik.fnmulticam.widget.MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(com.zenlavik.fnmulticam.widget.MessageDialog dialog, int which) {
                // With isConnect true the camera is passed along and the page is started for a
                // result.
                openSettings(2, isConnect, isConnect ? camera : null);
                ConnectionFragment.setWifiSettingsOpened(true);
            }
        }, true);
        dialog.show();
    }

    /**
     * Loads the camera's station limits from the "wifi_station" item into the instance fields. It
     * must run before the station or hotspot confirm code, because the range and character checks
     * read these fields.
     */
    private void loadWifiStationSettings() {
        com.zenlavik.fnmulticam.prefs.SettingItem item = camera.state.settings.get("wifi_station");

        // A missing item or a null enabled flag means an empty password is not allowed.
        allowEmptyPassword = item != null && item.enabled != null && item.enabled;

        // Both values hold "ssid|password" pairs
        String ssidLimitLength = item != null ? item.summary : null;
        String ssidLimitCommand = item != null ? item.hint : null;

        // summary and hint each hold "ssid part|password part". An empty string is treated like
        // null, so nothing is split.
        String[] arrayLimitLength = (ssidLimitLength != null && !ssidLimitLength.isEmpty()) ? ssidLimitLength.split("\\|") : null;
        String[] arrayLimitCommand = (ssidLimitCommand != null && !ssidLimitCommand.isEmpty()) ? ssidLimitCommand.split("\\|") : null;

        // Only exactly two parts are used. Example: summary "1-32|8-63" gives "1-32" for the SSID
        // and "8-63" for the password, while "1-32" alone gives null for both.
        ssidLimitLength = arrayLimitLength != null && arrayLimitLength.length == 2 ? arrayLimitLength[0] : null;
        String passwordLimitLength = arrayLimitLength != null && arrayLimitLength.length == 2 ? arrayLimitLength[1] : null;
        ssidLimitCommand = arrayLimitCommand != null && arrayLimitCommand.length == 2 ? arrayLimitCommand[0] : null;
        String passwordLimitCommand = arrayLimitCommand != null && arrayLimitCommand.length == 2 ? arrayLimitCommand[1] : null;
        // Splits "min-max"; example "1-32" sets ssidMinLength "1" and ssidMaxLength "32". When the
        // text is not exactly two parts, the fields keep whatever values they already held.
        if (ssidLimitLength != null && !ssidLimitLength.isEmpty() && ssidLimitLength.split("-").length == 2) {
            try {
                ssidMinLength = ssidLimitLength.split("-")[0];
                ssidMaxLength = ssidLimitLength.split("-")[1];
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ssidMinLength = null;
                ssidMaxLength = null;
            }
        }
        // Same split for the password range; "8-63" gives "8" and "63".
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
        // Unlike the lengths, the character sets are always overwritten, so a missing hint clears
        // any earlier restriction.
        ssidAllowedChars = ssidLimitCommand;
        passwordAllowedChars = passwordLimitCommand;
    }

    /**
     * Builds the P2P password form from the camera's "p2p_password" item: enabled allows an empty
     * password, summary is the "min-max" length and hint is the allowed character set. extraEdit
     * keeps the field so the confirm handler can read the entered password.
     */
    private void showP2pPasswordDialog(final com.zenlavik.fnmulticam.widget.MessageDialog dialog) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(LayoutRes.mc_dialog_p2p_password, null);
        extraEdit = (EditText) view.findViewById(IdRes.ed_p2p_password);
        final TextView textViewP2pPasswordHint = (TextView) view.findViewById(IdRes.txt_p2p_password_hint);
        final CheckBox checkBoxShowP2pPassword = (CheckBox) view.findViewById(IdRes.chk_show_p2p_password);

        com.zenlavik.fnmulticam.prefs.SettingItem item = camera.state.settings.get("p2p_password");
        // A missing item or a null flag means an empty password is not accepted.
        Boolean allowEmpty = item != null && item.enabled != null ? item.enabled : false;
        final String limitLength = item != null ? item.summary : null;
        final String limitCommand = item != null ? item.hint : null;

        // The length limit has the form "min-max"
        String[] array = limitLength != null ? limitLength.split("-") : null;
        // Only a two-part split gives bounds. Example: "8-16" gives "8" and "16", while "8" gives
        // null for both.
        String minLength = array != null && array.length == 2 ? array[0] : null;
        String maxLength = array != null && array.length == 2 ? array[1] : null;
        extraEdit.setTransformationMethod(checkBoxShowP2pPassword.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());

        boolean enableButton = true;

        // Without a usable limit the hint is hidden and the button stays enabled, so any password,
        // including an empty one, can be confirmed. array is evaluated only when limitLength is
        // non-empty, so it is not null there.
        if (limitLength == null || limitLength.isEmpty() || array.length != 2) {
            textViewP2pPasswordHint.setVisibility(View.GONE);

        } else {
            try {
                int length = extraEdit.getText().length();
                int min = Integer.valueOf(minLength);
                int max = Integer.valueOf(maxLength);

                // The hint shows the raw "min-max" text from the item, not reformatted numbers.
                textViewP2pPasswordHint.setText(activity.getString(StringRes.fn_dialog_p2p_msg_p2p_password_hint).replace("${LIMIT_LENGTH}", limitLength));
                extraEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
                // Example with "8-16": length 0 enables the button only if allowEmpty; length 5
                // disables it; length 10 enables it.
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
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                extraEdit.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            }
        });

        // Final copies let the anonymous watcher below read these locals.
        final String finalLimitCommand = limitCommand;
        final String finalLimitLength = limitLength;
        final String[] finalArray = array;
        final String finalMinLength = minLength;
        final String finalMaxLength = maxLength;
        final Boolean finalAllowEmpty = allowEmpty;

        // Filters extraEdit to the allowed characters and re-evaluates the same enable rule on
        // every edit.
        extraEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drop every character that is not in the allowed set
                String[] chars = s.toString().split("");
                boolean needCorrect = false;
                String correctText = "";
                for (String text : chars) {
                    if (finalLimitCommand != null && !finalLimitCommand.isEmpty()) {
                        if (finalLimitCommand.contains(text)) {
                            correctText += text;
                        } else {
                            needCorrect = true;
                        }
                    } else {
                        correctText += text;
                    }
                }
                // setText runs this watcher again with filtered text, which needs no further
                // correction.
                if (needCorrect) {
                    extraEdit.setText(correctText);
                    com.zenlavik.fnmulticam.AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }
                boolean enableButton = true;
                boolean allowEmpty = finalAllowEmpty;
                // With no usable limit the button is simply left enabled.
                if (finalLimitLength == null || finalLimitLength.isEmpty() || finalArray.length != 2) {

                } else {
                    try {
                        int length = extraEdit.getText().length();
                        int min = Integer.valueOf(finalMinLength);
                        int max = Integer.valueOf(finalMaxLength);
                        enableButton = (allowEmpty && length == 0) || (length >= min && length <= max);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Example with "8-16" and allowEmpty false: deleting down to 7 characters disables
                // the button, and typing back to 8 enables it.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enableButton);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialog.setView(view);
    }

    /**
     * Information-only dialog shown when the explicit tethering screen cannot be opened. Its
     * button has no listener, so confirming only closes it.
     */
    private void showHotSpotInfoDialog() {
        com.zenlavik.fnmulticam.widget.MessageDialog dialog = new com.zenlavik.fnmulticam.widget.MessageDialog(activity);
        dialog.setTitle(activity.getString(StringRes.fn_title_look_up_hotspot_info));
        dialog.setMessage(activity.getString(StringRes.fn_msg_look_up_hotspot_info), Gravity.CENTER);
        dialog.setNegativeButton(activity.getString(StringRes.fn_btn_ok), null, true);
        dialog.show();
    }

    /**
     * Station form without the non-empty ssid rule. It is used for the camera Wi-Fi mode and P2P
     * station steps, where the SSID and password come only from the user.
     */
    private void showHotSpotLookupDialog(final com.zenlavik.fnmulticam.widget.MessageDialog dialog) {
        showWifiStationDialog(dialog, null);
    }

    /**
     * Builds the dialog on the calling thread, wires the OK and Cancel buttons, and shows it
     * through runOnUiThread. A few keys hand off to another screen and return before any dialog is
     * created.
     */
    public void show() {
        // canOperate(true) is asked only when a camera exists; a false result shows nothing.
        if (camera != null && !camera.canOperate(true)) {
            return;
        }

        MessageDialog dialog = new MessageDialog(this.activity);
        dialog.setTitle(this.settingItem.getTitle(this.activity));


        // A set connectTypeTag means this instance is a step in a multi-dialog flow, and the step
        // takes precedence over the item key.
        if (connectTypeTag != null) {
            if (connectTypeTag.equals("TAG_SET_DATE")) {
                // The date step always starts from today, and the picker writes the chosen date
                // into this calendar, which the confirm handler passes on to the time step.
                calendar = Calendar.getInstance();
                dialog.setDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new MessageDialog.DateSetListener() {
                    @Override
                    public void onDateSet(MessageDialog messageDialog, int year, int month, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DATE, dayOfMonth);
                    }
                });
            } else if (connectTypeTag.equals("TAG_SET_TIME")) {
                // The time step receives the date step's calendar, so only hour, minute and second
                // are reset here. Seconds are set to 0 because the picker offers only hours and
                // minutes.
                Calendar now = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                dialog.setTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new MessageDialog.TimeSetListener() {
                    @Override
                    public void onTimeSet(MessageDialog messageDialog, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                    }
                });
            } else if (connectTypeTag.equals("CHANGE_PHONE_WIFI")) {
                // Message-only step; the confirm handler for this tag switches the phone back to
                // Wi-Fi.
                dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifi));
            } else if (connectTypeTag.equals("CHANGE_PHONE_WIFI_AP")) {
                dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifiap));
            } else if (connectTypeTag.equals("TAG_CHOOSE_CONNECT_TYPE")) {
                // Limits are loaded here so every later step built from this one receives them
                // through the full constructor.
                loadWifiStationSettings();
                showConnectionTypeDialog(dialog);
            } else if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                // The hotspot form replaces hotSpotInfo with "ssid|password"; confirm later
                // restores the value the setting needs.
                showHotSpotSettingDialog(dialog);
            } else if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_WIFI_CONNECT_SET")) {
                // Both Wi-Fi-set tags use the same station form without the non-empty ssid rule.
                showHotSpotLookupDialog(dialog);
            } else if (connectTypeTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD")) {
                // The P2P password form stores its field in extraEdit for the confirm handler.
                showP2pPasswordDialog(dialog);
            } else if (connectTypeTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                // Confirm reuses the saved P2P password passed in through the constructor; Cancel
                // opens the form to enter a new one.
                dialog.setMessage(activity.getString(StringRes.fn_title_use_last_p2p_password));
            } else if (connectTypeTag.equals("TAG_ALL_HOTSPOT_SETTING")) {
                // Message-only steps of the P2P flow. Confirm switches the phone to its hotspot
                // for TAG_ALL_HOTSPOT_SETTING, or back to Wi-Fi for TAG_ALL_CLOSE.
                dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifiap));
            } else if (connectTypeTag.equals("TAG_ALL_CLOSE")) {
                dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifi));
            } else if (connectTypeTag.equals("P2P_MODE_ENABLE")) {
                dialog.setMessage(activity.getString(StringRes.fn_dialog_p2p_mode_enable));
            } else if (connectTypeTag.equals("P2P_MODE_DISABLE")) {
                dialog.setMessage(activity.getString(StringRes.fn_dialog_p2p_mode_disable));
            } else if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) { //live stream
                // The live stream is looked up under the fixed tag "liveStreamTag". When none is
                // found, the dialog keeps only its title and buttons.
                LiveStream2 liveStream = LiveStreamManager.getInstance(AppContext.getAppContext()).findStream("liveStreamTag");
                if (liveStream != null) {
                    String streamName = liveStream.getInfo().getBroadcastId();
                    String streamUrl = liveStream.getInfo().getRtmpLink();
                    // Swaps in the stream id item that matches the stream type, so the confirm
                    // handler sends the URL to the right key. Other stream types keep the current
                    // item.
                    if (liveStream.getType() == LiveStream2.StreamType.YOUTUBE_LIVE) {
                        this.settingItem = camera.state.settings.get("rtmp_stream_id");
                    } else if (liveStream.getType() == LiveStream2.StreamType.FACEBOOK_LIVE) {
                        this.settingItem = camera.state.settings.get("rtmp_stream_id_facebook");
                    }

                    // the dialog is only filled when both the stream name and the stream URL are known
                    if (streamName != null && streamUrl != null) {
                        this.streamUrl = streamUrl;
                        showWifiStationDialog(dialog, this.streamUrl);
                    }
                }
            } else if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_CHECK")) {
                dialog.setMessage(activity.getString(StringRes.fn_live_stream_dialog_message_open_wifi));
            } else if (connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                LiveStream2 liveStream = LiveStreamManager.getInstance(AppContext.getAppContext()).findStream("liveStreamTag");
                if (liveStream != null) {
                    String streamName = liveStream.getInfo().getBroadcastId();
                    String streamUrl = liveStream.getInfo().getRtmpLink();
                    if (liveStream.getType() == LiveStream2.StreamType.YOUTUBE_LIVE) {
                        this.settingItem = camera.state.settings.get("rtmp_stream_id");
                    } else if (liveStream.getType() == LiveStream2.StreamType.FACEBOOK_LIVE) {
                        this.settingItem = camera.state.settings.get("rtmp_stream_id_facebook");
                    }

                    // the dialog is only filled when both the stream name and the stream URL are known
                    if (streamName != null && streamUrl != null) {
                        this.streamUrl = streamUrl;
                        showHotSpotSettingDialog(dialog);
                    }
                }
            } else if (connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK")) {
                dialog.setMessage(activity.getString(StringRes.fn_live_stream_dialog_message_open_hotspot));
            }
        } else if(this.settingItem.key.equals("format")) {
            dialog.setMessage(this.activity.getString(StringRes.fn_msg_camera_format_sd));
        } else if (this.settingItem.key.equals("camera_reset")){
            dialog.setMessage(this.activity.getString(StringRes.fn_msg_camera_reset));
        } else if (this.settingItem.key.equals("file_cache_clear")) {
            dialog.setMessage(this.activity.getString(StringRes.fn_msg_clear_cache));
        } else if (this.settingItem.key.equals("offlinemap")) {
            // Opens the offline map screen instead of a dialog and returns before any buttons are
            // set.
            OfflineMapFragment.show(false);
            return;
        } else if (this.settingItem.key.equals("app_about")) {
            dialog.setMessage(this.activity.getString(StringRes.fn_msg_about));
        } else if (this.settingItem.key.equals("app_disclaimer")) {
            // The tag lookup keeps a second disclaimer from stacking on the first. The
            // MessageDialog built here is never shown for this key, as the check at the end of
            // show() makes sure.
            if (activity.getFragmentManager().findFragmentByTag("DisclaimerDialog") == null) {
                DisclaimerDialogFragment dialogFragment = new DisclaimerDialogFragment();
                dialogFragment.show(activity.getFragmentManager(), "DisclaimerDialog");
            }
        } else if (this.settingItem.key.equals("fw_ota")) {
            // Hands off to the firmware management screen and returns without a dialog.
            new FwManagementFragment();
            FwManagementFragment.launch(this.activity ,true);
            return;
        } else if (this.settingItem.key.equals("app_ota")) {
            // Starts the update check with callback and returns; nothing is shown from here.
            FirmwareUpdater fwUpdater = new FirmwareUpdater(activity, callback);
            fwUpdater.fetchLatestSoftwareUpdate();
            return;
        } else if (this.settingItem.key.equals("driverid")) {
            // Single text field for the driver id. hotSpotInfo starts as the current value and
            // follows every edit, so confirm sends the typed text instead of an option.
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(LayoutRes.mc_dialog_driverid_setting, null);
            TextView textView = (TextView) view.findViewById(IdRes.txt);
            EditText editText = (EditText) view.findViewById(IdRes.ed);

            // A null value shows an empty field, and hotSpotInfo stays null until the first edit.
            hotSpotInfo = this.settingItem.value;
            editText.setText(hotSpotInfo == null ? "" : hotSpotInfo);

            final String range = this.settingItem.summary;
            final String allowedString = this.settingItem.hint;
            // summary is "min-max"; example "4-10" shows the hint, caps input at 10 characters and
            // enables the button for an initial value of 4 to 10 characters. A non-numeric part
            // hides the hint and leaves the button state unchanged.
            if (range != null && !range.isEmpty()) {
                int length = editText.getText().length();
                try {
                    int minLimit = Integer.valueOf(range.split("-")[0]);
                    int maxLimit = Integer.valueOf(range.split("-")[1]);
                    textView.setText(activity.getString(StringRes.fn_msg_camera_driverid).replace("${LIMIT_LENGTH}", range));
                    textView.setVisibility(View.VISIBLE);
                    // The length filter is set after the initial text, so only later typing is
                    // capped.
                    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLimit) });
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!(length < minLimit || length > maxLimit));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    textView.setVisibility(View.GONE);
                }
            } else {
                textView.setVisibility(View.GONE);
            }

            // Removes characters outside hint, stores the result in hotSpotInfo, and then
            // re-applies the range, if there is one, to the button.
            editText.addTextChangedListener(new TextWatcher() {

                boolean errorCharExisted = false;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String[] changed = s.toString().split("");
                    String string = "";
                    errorCharExisted = false;
                    for (String word : changed) {
                        if (allowedString != null && !allowedString.isEmpty()) {
                            if (allowedString.contains(word)) {
                                string += word;
                            } else {
                                errorCharExisted = true;
                            }
                        } else {
                            string += word;
                        }
                    }

                    if (errorCharExisted) {
                        editText.setText(string);
                        AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                    }
                    // Updated even when no range exists, so confirm always sends the current
                    // filtered text.
                    hotSpotInfo = string;

                    // Without a range the button state is never changed by typing.
                    if (range == null || range.isEmpty()) {
                        return;
                    }

                    int length = editText.getText().length();
                    try {
                        int minLimit2 = Integer.valueOf(range.split("-")[0]);
                        int maxLimit2 = Integer.valueOf(range.split("-")[1]);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!(length < minLimit2 || length > maxLimit2));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            dialog.setView(view);
        } else if (this.settingItem.key.equals("rtmp_stream_id") || this.settingItem.key.equals("rtmp_stream_id_facebook")) {
            LiveStream2 liveStream = LiveStreamManager.getInstance(AppContext.getAppContext()).findStream("liveStreamTag");
            if (liveStream != null) {
                String streamName = liveStream.getInfo().getBroadcastId();
                String streamUrl = liveStream.getInfo().getRtmpLink();
                if (liveStream.getType() == LiveStream2.StreamType.YOUTUBE_LIVE) {
                    this.settingItem = camera.state.settings.get("rtmp_stream_id");
                } else if (liveStream.getType() == LiveStream2.StreamType.FACEBOOK_LIVE) {
                    this.settingItem = camera.state.settings.get("rtmp_stream_id_facebook");
                }
                // The chooser is set up only when both the broadcast id and the RTMP link are
                // present. Otherwise the dialog has no body, and confirm, with a null tag, reports
                // an error.
                if (streamName != null && streamUrl != null) {
                    this.streamUrl = streamUrl;
                    loadWifiStationSettings();
                    showConnectionTypeDialog(dialog);
                }
            }
        } else if (this.settingItem.key.equals("app_live_rtmp")) {
            // Same chooser entry as the stream id keys. The stream link is also stored in
            // preferences before the flow continues.
            LiveStream2 liveStream = LiveStreamManager.getInstance(AppContext.getAppContext()).findStream("liveStreamTag");
            if (liveStream != null) {
                String streamName = liveStream.getInfo().getBroadcastId();
                String streamUrl = liveStream.getInfo().getRtmpLink();
                if (streamName != null && streamUrl != null) {
                    this.streamUrl = streamUrl;
                    PreferenceHelper.setLiveRtmpLink(this.streamUrl);
                    loadWifiStationSettings();
                    showConnectionTypeDialog(dialog);
                }
            }

        } else if (this.settingItem.key.equals("wifi")) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(LayoutRes.mc_dialog_wifi_setting, null);
            TextView textView1 = (TextView) view.findViewById(IdRes.txt_password_hint);
            TextView textView2 = (TextView) view.findViewById(IdRes.txt_ssid_hint);
            EditText editText1 = (EditText) view.findViewById(IdRes.ed_ssid);
            EditText editText2 = (EditText) view.findViewById(IdRes.ed_password);
            CheckBox checkBox = (CheckBox) view.findViewById(IdRes.ck_password);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(IdRes.ll_checkbox);

            // summary holds the two length ranges and hint the two character sets, for example
            // "1-32|8-63".
            final String range = this.settingItem.summary;
            final String allowedString = this.settingItem.hint;
            final String[] ranges;
            final String[] allowedStrings;

            if (range != null && !range.isEmpty()) {
                ranges = range.split("\\|");
            } else {
                ranges = null;
            }

            if (allowedString != null && !allowedString.isEmpty()) {
                allowedStrings = allowedString.split("\\|");
            } else {
                allowedStrings = null;
            }

            // Each pair is used only when it splits into exactly two parts; otherwise both of its
            // halves are null and that rule is skipped.
            final String range1 = (ranges != null && ranges.length == 2) ? ranges[0] : null;
            final String range2 = (ranges != null && ranges.length == 2) ? ranges[1] : null;
            final String allowedString1 = (allowedStrings != null && allowedStrings.length == 2) ? allowedStrings[0] : null;
            final String allowedString2 = (allowedStrings != null && allowedStrings.length == 2) ? allowedStrings[1] : null;

            hotSpotInfo = this.settingItem.value;
            // The limit -1 keeps a trailing empty part. Example: value "Cam01|" gives ["Cam01",
            // ""], so the password is "" rather than missing; null gives an empty array.
            String[] splits = (hotSpotInfo == null) ? new String[0] : hotSpotInfo.split("\\|", -1);
            String ssid = (splits.length == 2) ? splits[0] : null;
            // Without a two-part value the SSID falls back to the network the phone is connected
            // to, and then to "".
            ssid = (ssid == null) ? wifiHelper.getSsid() : ssid;
            ssid = (ssid == null) ? "" : ssid;
            // A prefilled SSID longer than the range maximum is cleared instead of truncated.
            // Example: range "1-32" and a 40-character SSID give "". A non-numeric maximum also
            // clears it.
            if (range1 != null) {
                try {
                    if (ssid.length() > Integer.valueOf(range1.split("-")[1])) {
                        ssid = "";
                    }
                } catch (NumberFormatException e) {
                    ssid = "";
                    e.printStackTrace();
                }
            }
            // Same rule for the password: longer than the maximum, or a non-numeric maximum, gives
            // "".
            String password = (splits.length == 2) ? splits[1] : "";
            if (range2 != null) {
                try {
                    if ((password.length() > Integer.valueOf(range2.split("-")[1]))) {
                        password = "";
                    }
                } catch (NumberFormatException e) {
                    password = "";
                    e.printStackTrace();
                }
            }
            // Text is set before the filters, but the lines above have already cleared anything
            // over the maximum.
            editText1.setText(ssid);
            editText2.setText(password);

            // Starts true, and each field can only turn it false. A malformed range counts as
            // passing.
            boolean canSetting = true;

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editText2.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                }
            });

            if (range1 != null && !range1.isEmpty()) {
                int length = editText1.getText().length();
                boolean ssidValue = false;
                // A range that is not "min-max" hides the hint and does not block the button.
                if (range1.split("-").length == 2) {
                    try {
                        int minLimit1 = Integer.valueOf(range1.split("-")[0]);
                        int maxLimit1 = Integer.valueOf(range1.split("-")[1]);
                        textView2.setText(activity.getString(StringRes.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", range1));
                        textView2.setVisibility(View.VISIBLE);
                        editText1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLimit1) });
                        ssidValue = length >= minLimit1 && length <= maxLimit1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        ssidValue = true;
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    ssidValue = true;
                    textView2.setVisibility(View.GONE);
                }

                canSetting = canSetting && ssidValue;
            } else {
                boolean ssidValue = true;
                canSetting = canSetting && ssidValue;
                textView2.setVisibility(View.GONE);
            }

            if (range2 != null && !range2.isEmpty()) {
                int length = editText2.getText().length();
                boolean passwordValue = false;
                if (range2.split("-").length == 2) {
                    try {
                        int minLimit1 = Integer.valueOf(range2.split("-")[0]);
                        int maxLimit1 = Integer.valueOf(range2.split("-")[1]);
                        textView1.setText(activity.getString(StringRes.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", range2));
                        textView1.setVisibility(View.VISIBLE);
                        editText2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLimit1) });
                        passwordValue = length >= minLimit1 && length <= maxLimit1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        passwordValue = true;
                        textView1.setVisibility(View.GONE);
                    }
                } else {
                    passwordValue = true;
                    textView1.setVisibility(View.GONE);
                }

                canSetting = canSetting && passwordValue;
            } else {
                boolean passwordValue = true;
                canSetting = canSetting && passwordValue;
                textView1.setVisibility(View.GONE);
            }

            // Example with "1-32|8-63", SSID "Cam01" and password "": the password fails 8..63, so
            // the button starts disabled.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(canSetting);

            // Filters the SSID to the first character set, keeps hotSpotInfo in sync, and
            // re-checks both ranges.
            editText1.addTextChangedListener(new TextWatcher() {

                boolean errorCharExisted = false;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String[] changed = s.toString().split("");
                    String string = "";
                    errorCharExisted = false;
                    for (String word : changed) {
                        if (allowedString1 != null && !allowedString1.isEmpty()) {
                            if (allowedString1.contains(word)) {
                                string += word;
                            } else {
                                errorCharExisted = true;
                            }
                        } else {
                            string += word;
                        }
                    }

                    if (errorCharExisted) {
                        editText1.setText(string);
                        AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                    }

                    // The SSID part uses the filtered string, and the password part is read from
                    // its field.
                    hotSpotInfo = string + "|" + editText2.getText().toString();

                    // Each range starts as passing, so a bound that cannot be parsed never
                    // disables the button.
                    boolean canSetting2 = true;
                    if (range1 != null && !range1.isEmpty()) {
                        boolean ssidValue = true;
                        if (range1.split("-").length == 2) {
                            int length = editText1.getText().length();
                            try {
                                int minLimit1 = Integer.valueOf(range1.split("-")[0]);
                                int maxLimit1 = Integer.valueOf(range1.split("-")[1]);
                                ssidValue = length >= minLimit1 && length <= maxLimit1;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        canSetting2 = canSetting2 && ssidValue;
                    }

                    if (range2 != null && !range2.isEmpty()) {
                        boolean passwordValue = true;
                        if (range2.split("-").length == 2) {
                            int length = editText2.getText().length();
                            try {
                                int minLimit1 = Integer.valueOf(range2.split("-")[0]);
                                int maxLimit1 = Integer.valueOf(range2.split("-")[1]);
                                passwordValue = length >= minLimit1 && length <= maxLimit1;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        canSetting2 = canSetting2 && passwordValue;
                    }

                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(canSetting2);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Password twin of the watcher above, using the second character set and range.
            editText2.addTextChangedListener(new TextWatcher() {

                boolean errorCharExisted = false;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String[] changed = s.toString().split("");
                    String string = "";
                    errorCharExisted = false;
                    for (String word : changed) {
                        if (allowedString2 != null && !allowedString2.isEmpty()) {
                            if (allowedString2.contains(word)) {
                                string += word;
                            } else {
                                errorCharExisted = true;
                            }
                        } else {
                            string += word;
                        }
                    }

                    if (errorCharExisted) {
                        editText2.setText(string);
                        AppContext.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                    }

                    // SSID first and password second, matching the order the camera value uses.
                    hotSpotInfo = editText1.getText().toString() + "|" + string;

                    boolean canSetting2 = true;
                    if (range1 != null && !range1.isEmpty()) {
                        boolean ssidValue = true;
                        if (range1.split("-").length == 2) {
                            int length = editText1.getText().length();
                            try {
                                int minLimit1 = Integer.valueOf(range1.split("-")[0]);
                                int maxLimit1 = Integer.valueOf(range1.split("-")[1]);
                                ssidValue = length >= minLimit1 && length <= maxLimit1;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        canSetting2 = canSetting2 && ssidValue;
                    }

                    if (range2 != null && !range2.isEmpty()) {
                        boolean passwordValue = true;
                        if (range2.split("-").length == 2) {
                            int length = editText2.getText().length();
                            try {
                                int minLimit1 = Integer.valueOf(range2.split("-")[0]);
                                int maxLimit1 = Integer.valueOf(range2.split("-")[1]);
                                passwordValue = length >= minLimit1 && length <= maxLimit1;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        canSetting2 = canSetting2 && passwordValue;
                    }

                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(canSetting2);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // View attached after the initial state and listeners are in place.
            dialog.setView(view);
        } else {
            // Any other key is an option list. Items whose permission is
            // PERMISSION_MULTIPLE_SETTABLE get checkboxes, and all others get a single-choice
            // list.
            ArrayList<String> options = this.settingItem.options;
            if (options != null && options.size() > 0 && this.settingItem.permission == SettingItem.SettingPermission.PERMISSION_MULTIPLE_SETTABLE) {

                // Allocated here only, so enabledFlags exists only for multi-select items; confirm
                // reads it on that path alone.
                this.enabledFlags = new boolean[this.settingItem.options.size()];
                String string = this.settingItem.value;
                // The current value is a comma-joined list. Example: value "a,c" with options [a,
                // b, c] gives flags [true, false, true]; a null value leaves all flags false.
                ArrayList<String> targets = (string == null) ? new ArrayList<String>() : new ArrayList<String>((Arrays.asList(string.split(","))));

                for (int i = 0; i < this.settingItem.options.size(); i++) {
                    this.enabledFlags[i] = targets.contains(this.settingItem.options.get(i));
                }
                // Each toggle writes straight into enabledFlags, which confirm joins into the new
                // value.
                dialog.setMultiChoice(this.settingItem.getOptionLabels(this.activity), this.enabledFlags, new MessageDialog.MultiChoiceListener() {
                    @Override
                    public void onMultiChoice(MessageDialog messageDialog, int which, boolean isChecked) {
                        enabledFlags[which] = isChecked;
                        Logger.debug("SettingDialog", "selectedItems: " + Arrays.toString(enabledFlags));
                    }
                }, false);
            } else {
                // With no options nothing is shown: the user gets a toast and show() returns
                // before any buttons exist.
                if (options == null || options.size() <= 0) {
                    if (!this.settingItem.key.equals("offlinemap")) {
                        AppContext.showToast(StringRes.fn_msg_no_other_options, Toast.LENGTH_SHORT);
                    }
                    return;
                }
                // Finds the option equal to the current value. With no match, -1 keeps the button
                // disabled until the user picks an entry.
                this.selectedIndex = -1;
                for (int i = 0; i < this.settingItem.options.size(); i++) {
                    String option = this.settingItem.options.get(i);
                    String value = this.settingItem.value;
                    if (value != null && value.equals(option)) {
                        this.selectedIndex = i;
                        break;
                    }
                }
                dialog.setSingleChoice(this.settingItem.getOptionLabels(this.activity), this.selectedIndex, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog, int which) {
                        selectedIndex = which;
                        messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    }

                }, false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
            }
        }

        // app_about only shows a message, so it gets no OK handler, only Cancel.
        if (!this.settingItem.key.equals("app_about")) {
            dialog.setPositiveButton(this.activity.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
                @Override
                public void onClick(MessageDialog messageDialog, int which) {
                    // Shown on the calling thread before the work starts; the worker thread
                    // dismisses it at the end of the apply block, or the runnable that opens the
                    // next step dismisses it.
                    ProgressDialogHelper.show(activity, activity.getString(StringRes.fn_title_progressdialog), activity.getString(StringRes.fn_message_progressdialog));
                    // Camera commands and radio switching run off the UI thread. The thread reads
                    // and writes the instance fields, so later steps are built from the state it
                    // leaves behind.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only list dialogs leave hotSpotInfo null; text forms and multi-step
                            // flows have already set it. Example: multi-select flags [true, false,
                            // true] over [a, b, c] give "a,c", and no selection gives "".
                            if (hotSpotInfo == null) {
                                if (settingItem.permission == SettingItem.SettingPermission.PERMISSION_MULTIPLE_SETTABLE) {
                                    hotSpotInfo = "";
                                    for (int i = 0; i < enabledFlags.length; i++) {
                                        if (enabledFlags[i]) {
                                            hotSpotInfo += ((hotSpotInfo.equals("")) ? settingItem.options.get(i) : "," + settingItem.options.get(i));
                                        }
                                    }
                                } else {
                                    // Single choice sends the option string at the picked index.
                                    hotSpotInfo = (settingItem.options == null) ? null : settingItem.options.get(selectedIndex);
                                }
                            }
                            // every path that leaves this block closes the progress dialog afterwards
                            apply:
                            {
                                // No camera: the item is an app-level setting. Each key writes its
                                // own store, reports a success or failure code, and broadcasts the
                                // change on success.
                                if (camera == null) {
                                    // file_sort is handled after this group because it maps its
                                    // value into the FileManager.SortType enum.
                                    if (!settingItem.key.equals("file_sort")) {
                                        if (settingItem.key.equals("file_cache_clear")) {
                                            // Success needs the cache directory to be missing or
                                            // fully deleted, and clearGps() to succeed. The new
                                            // value is whatever size remains, usually 0 after
                                            // deletion.
                                            File cacheFile = new File(AppContext.cacheDir);
                                            if (!cacheFile.exists() || FileManager.getInstance().deleteRecursive(cacheFile)) {
                                                if (PreferenceHelper.clearGps()) {
                                                    settingItem.setValue("" + FileManager.getInstance().calculateSize(cacheFile));
                                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                    ErrorMessages.reportError(1, 0);
                                                    FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                    break apply;
                                                }
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (settingItem.key.equals("vr_fisheyes")) {
                                            // The option string is parsed as an int before it is
                                            // stored, so vr values must be numeric option strings.
                                            if (hotSpotInfo != null && PreferenceHelper.putInt("vr_fisheyes_mode", Integer.parseInt(hotSpotInfo))) {
                                                settingItem.setValue(hotSpotInfo);
                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                ErrorMessages.reportError(1, 0);
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                break apply;
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (settingItem.key.equals("vr_direction")) {
                                            if (hotSpotInfo != null && PreferenceHelper.putInt("vr_direction", Integer.parseInt(hotSpotInfo))) {
                                                settingItem.setValue(hotSpotInfo);
                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                ErrorMessages.reportError(1, 0);
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                break apply;
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (settingItem.key.equals("vr_glass")) {
                                            if (hotSpotInfo != null && PreferenceHelper.putInt("vr_settings", Integer.parseInt(hotSpotInfo))) {
                                                settingItem.setValue(hotSpotInfo);
                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                ErrorMessages.reportError(1, 0);
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                break apply;
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (settingItem.key.equals("vr_control")) {
                                            if (hotSpotInfo != null && PreferenceHelper.putInt("vr_control", Integer.parseInt(hotSpotInfo))) {
                                                settingItem.setValue(hotSpotInfo);
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                ErrorMessages.reportError(1, 0);
                                                break apply;
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (settingItem.key.equals("map_setting")) {
                                            if (hotSpotInfo != null) {
                                                // The map type and the speed unit are stored as
                                                // integers in MapSettings, not in the general
                                                // preferences.
                                                appSettings.put(MapSettings.SettingKey.MAP_TYPE, Integer.parseInt(hotSpotInfo));
                                                settingItem.setValue(hotSpotInfo);
                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                ErrorMessages.reportError(1, 0);
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                break apply;
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (settingItem.key.equals("speed_unit")) {
                                            if (hotSpotInfo != null) {
                                                appSettings.put(MapSettings.SettingKey.SPEED_UNIT, Integer.parseInt(hotSpotInfo));
                                                settingItem.setValue(hotSpotInfo);
                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                ErrorMessages.reportError(1, 0);
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                break apply;
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (settingItem.key.equals("app_p2p_domain_otus")) {
                                            if (hotSpotInfo != null) {
                                                // The true flag marks the domain as the primary one,
                                                // the same flag the P2P flow gives only to its first
                                                // domain. MainActivity is then refreshed to show it.
                                                PreferenceHelper.addP2pDomain(hotSpotInfo, true);
                                                settingItem.setValue(hotSpotInfo);
                                                MainActivity.instance.refresh();
                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                ErrorMessages.reportError(1, 0);
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                                break apply;
                                            }
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + "  ==> fail");
                                            ErrorMessages.reportError(-100, 0);
                                        }
                                        // Keys not listed above end the block with no report.
                                        break apply;
                                    }
                                    FileManager.SortType sortType;
                                    if (hotSpotInfo != null) {
                                        FileManager fileManager = FileManager.getInstance();
                                        // The value is an ordinal index into SortType. Example:
                                        // "1" selects the second constant, and the item keeps "1"
                                        // as its value only when setSortType accepts it.
                                        sortType = FileManager.SortType.values()[Integer.parseInt(hotSpotInfo)];
                                        if (fileManager.setSortType(sortType)) {
                                            settingItem.setValue(hotSpotInfo);
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " (" + sortType +") ==> success");
                                            ErrorMessages.reportError(1, 0);
                                            FragmentNavigator.broadcastEffectsChanged(settingItem);
                                            break apply;
                                        }
                                    } else {
                                        sortType = null;
                                    }
                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " (" + sortType +") ==> fail");
                                    ErrorMessages.reportError(-100, 0);
                                    break apply;
                                }
                                // Camera clock flow. AUTOMATIC_SYNC sends the phone's current time
                                // at once, while MANUAL_SYNC moves through a date step and then a
                                // time step before the time is sent.
                                if (settingItem.key.equals("camera_clock")) { //manual sync to camera
                                    String appTime;
                                    if (connectTypeTag == null) {
                                        // The date dialog is created with a null calendar; show()
                                        // creates one for that step. hotSpotInfo stays
                                        // "MANUAL_SYNC" through both steps.
                                        if (hotSpotInfo != null && hotSpotInfo.equals("MANUAL_SYNC")) {
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_SET_DATE", null).show();
                                                }
                                            });
                                            return;
                                        }
                                        if (hotSpotInfo != null && hotSpotInfo.equals("AUTOMATIC_SYNC")) {
                                            Calendar now = Calendar.getInstance();
                                            // The pattern gives year-month-day hour:minute:second
                                            // in 19 characters, taken from the phone clock in its
                                            // default time zone.
                                            appTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTimeInMillis());
                                        } else {
                                            appTime = null;
                                        }
                                    } else {
                                        // The calendar that holds the picked date is handed to the
                                        // time step, which adds hour and minute.
                                        if (connectTypeTag.equals("TAG_SET_DATE")) {
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_SET_TIME", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        if (connectTypeTag.equals("TAG_SET_TIME")) {
                                            // Formats the combined date and time from the two
                                            // steps with the same pattern as automatic sync.
                                            appTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTimeInMillis());
                                        } else {
                                            appTime = null;
                                        }
                                    }

                                    CommandResult result1 = null;
                                    // When the camera has a time_sync_way item, it is told first
                                    // whether this is an automatic or a manual sync. Example:
                                    // "AUTOMATIC_SYNC" sends "auto" and "MANUAL_SYNC" sends
                                    // "manual".
                                    SettingItem timeSync = camera.state.settings.get("time_sync_way");
                                    if (timeSync != null) {
                                        String sync = hotSpotInfo.equals("AUTOMATIC_SYNC") ? "auto" : "manual";
                                        result1 = camera.startVideoWithPath(timeSync, sync, false, true);
                                        Logger.debug("SettingDialog", "set " + timeSync.key + ((result1.isSuccess) ? ": auto ==> success" : ": manual ==> fail"));
                                    }
                                    // The clock item is sent only when there was no sync-way item
                                    // or setting it succeeded. The preference records the chosen
                                    // sync mode before the time is sent.
                                    if (result1 == null || result1.isSuccess) {
                                        PreferenceHelper.putString("camera_clock", hotSpotInfo);
                                        // appTime is null when the value was neither sync mode;
                                        // the command is still sent, but success is logged and
                                        // broadcast only when a time was formatted.
                                        CommandResult result2 = camera.startVideoWithPath(settingItem, appTime, true, true);
                                        if (appTime != null && result2.isSuccess) {
                                            FragmentNavigator.broadcastEffectsChanged(settingItem);
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " (" + appTime + ") ==> success");
                                        } else {
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " (" + appTime + ") ==> fail");
                                        }
                                    }
                                    break apply;
                                }
                                Runnable runnable;
                                // Live-stream steps keyed by connectTypeTag: chooser results open
                                // the credential forms, the form steps send stream URL, station
                                // credentials and rtmp_enable, and the final check step switches
                                // the phone to its hotspot.
                                if (settingItem.key.equals("rtmp_stream_id") || settingItem.key.equals("rtmp_stream_id_facebook")) {
                                    // The bare stream id list has no direct action; the flow needs
                                    // a tag from the chooser.
                                    if (connectTypeTag == null) {
                                        ErrorMessages.reportError(-100, 0);
                                        break apply;
                                    }
                                    // Specified Wi-Fi was chosen, so the next step is the station
                                    // form, which carries the limits loaded by the chooser.
                                    if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                        AppContext.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDialogHelper.dismiss();
                                                new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_LIVE_STREAM_WIFI_CONNECT_SET", calendar).show();
                                            }
                                        });
                                        return;
                                    }
                                    // On API 23+ the hotspot choice first asks for the hotspot
                                    // credentials. This step is built with the short constructor,
                                    // so it carries no limits.
                                    if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                        AppContext.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDialogHelper.dismiss();
                                                new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_LIVE_STREAM_HOT_SPOT_SET", calendar).show();
                                            }
                                        });
                                        return;
                                    }
                                    if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") || connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                                        if (connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                                            // the user's own hotspot is used, so continue as the hotspot connect type
                                            ProgressDialogHelper.dismiss();
                                            // The hotspot form was built without limits, so they
                                            // are reloaded from the camera before checking. The
                                            // tag is then rewritten so the common hotspot code
                                            // below handles it.
                                            loadWifiStationSettings();
                                            connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                        }

                                        // Station credentials come from the form this instance
                                        // built, and they are remembered only when the checkbox is
                                        // ticked.
                                        if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                                            hotspotSsid = etv_ssid.getText().toString();
                                            hotspotPassword = etv_password.getText().toString();
                                            if (chkRemember.isChecked()) {
                                                PreferenceHelper.putString("wifi_ssid", hotspotSsid);
                                                PreferenceHelper.putString("wifi_pwd", hotspotPassword);
                                            }
                                        } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {//HOTSPOT
                                            // Below API 23 the phone's AP configuration supplies
                                            // SSID and key; a null configuration leaves the
                                            // previous values.
                                            if (Build.VERSION.SDK_INT < 23) {
                                                WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                if (configuration != null) {
                                                    hotspotSsid = configuration.SSID;
                                                    hotspotPassword = configuration.preSharedKey;
                                                }
                                            } else {
                                                // On API 23+ the pair comes from the hotspot form's
                                                // "ssid|password". Only a two-part split is used and
                                                // stored.
                                                String[] splits = hotSpotInfo.split("\\|");
                                                hotspotSsid = (splits.length == 2) ? splits[0] : null;
                                                hotspotPassword = (splits.length == 2) ? splits[1] : null;
                                                if (hotspotSsid != null && hotspotPassword != null) {
                                                    PreferenceHelper.putString("hot_spot_ssid", hotspotSsid);
                                                    PreferenceHelper.putString("hot_spot_password", hotspotPassword);
                                                }
                                            }
                                        }
                                        // From here on hotSpotInfo holds the stream URL, which is
                                        // the value written to settingItem.
                                        hotSpotInfo = streamUrl;

                                        // An empty password passes the range check below only when
                                        // allowEmptyPassword is true.
                                        boolean canSetting = allowEmptyPassword;
                                        // The flow needs a stream URL, both credentials and a
                                        // wifi_station item; any of them missing falls through to
                                        // the error report after this block.
                                        if (hotSpotInfo != null && hotspotSsid != null && hotspotPassword != null) {
                                            SettingItem wifiStation = camera.state.settings.get("wifi_station");
                                            if (wifiStation != null) {
                                                boolean ssidAllowedString = true;
                                                // Re-checks the final credentials against the
                                                // character set, because below API 23 they come from
                                                // the AP configuration and were never filtered.
                                                if (ssidAllowedChars != null && !ssidAllowedChars.isEmpty()) {
                                                    for (String character : hotspotSsid.split("")) {
                                                        if (!ssidAllowedChars.contains(character)) {
                                                            ssidAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean ssidMatchRange = true;
                                                // Integer.valueOf throws NumberFormatException for
                                                // null or non-numeric bounds, and the catch leaves
                                                // the range passing.
                                                try {
                                                    int minLimit2 = Integer.valueOf(ssidMinLength);
                                                    int maxLimit2 = Integer.valueOf(ssidMaxLength);
                                                    ssidMatchRange = hotspotSsid.length() >= minLimit2 && hotspotSsid.length() <= maxLimit2;
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                boolean passwordAllowedString = true;
                                                if (passwordAllowedChars != null && !passwordAllowedChars.isEmpty()) {
                                                    for (String character : hotspotPassword.split("")) {
                                                        if (!passwordAllowedChars.contains(character)) {
                                                            passwordAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean passwordMatchRange = true;
                                                try {
                                                    int minLimit2 = Integer.valueOf(passwordMinLength);
                                                    int maxLimit2 = Integer.valueOf(passwordMaxLength);
                                                    // Example with "8-63": an empty password passes only
                                                    // when canSetting is true; 7 characters fail; 12
                                                    // characters pass.
                                                    passwordMatchRange = (canSetting && hotspotPassword.length() == 0) || (hotspotPassword.length() >= minLimit2 && hotspotPassword.length() <= maxLimit2);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                if (ssidMatchRange && passwordMatchRange && ssidAllowedString && passwordAllowedString) {
                                                    // A camera marked remote-only cannot take station
                                                    // settings; it gets its own error code and the block
                                                    // ends.
                                                    if (camera.isRemoteOnly()) {
                                                        ErrorMessages.reportError(-30, 0);
                                                        break apply;
                                                    }
                                                    if (camera.canOperate(true)) {
                                                        SettingItem mode = camera.state.settings.get("mode");
                                                        boolean modeReady;
                                                        if (mode != null) {
                                                            // When the camera has a mode item and isPhotoMode()
                                                            // is false, "video" is sent first, and the flow goes
                                                            // on only if that succeeds.
                                                            if (!camera.isPhotoMode()) {
                                                                if (!camera.startVideoWithPath(mode, "video", false, true).isSuccess) {
                                                                    Logger.debug("SettingDialog", "set " + mode.key + " ==> fail");
                                                                    modeReady = false;
                                                                } else {
                                                                    Logger.debug("SettingDialog", "set " + mode.key + " ==> success");
                                                                    modeReady = true;
                                                                }
                                                            } else {
                                                                modeReady = true;
                                                            }

                                                            if (modeReady) {
                                                                SettingItem videoFisheyeMode = camera.state.settings.get("video_fisheye_mode");
                                                                SettingItem fisheyeMode = camera.state.settings.get("fisheye_mode");
                                                                // The dewarp switch happens only when the camera has
                                                                // a fisheye mode item and the "live_stream_degrees"
                                                                // preference is on. The item's current state comes
                                                                // from getMac() for video_fisheye_mode, or from
                                                                // getName() otherwise.
                                                                boolean canOperateFisheyeMode = (videoFisheyeMode != null || fisheyeMode != null) && PreferenceHelper.getBoolean("live_stream_degrees", false);
                                                                if (canOperateFisheyeMode) {
                                                                    SettingItem item = (videoFisheyeMode != null ? videoFisheyeMode : fisheyeMode);
                                                                    String status = (videoFisheyeMode != null ? camera.getMac() : camera.getName());
                                                                    ArrayList<String> items = (videoFisheyeMode != null ? videoFisheyeMode.options : fisheyeMode.options);
                                                                    // Every dewarp option the camera offers that differs
                                                                    // from the current state is sent in turn, and
                                                                    // modeReady keeps the result of the last one sent.
                                                                    for (int i = 0; i < items.size(); i++) {
                                                                        if ("full_dewarp".equals(items.get(i)) && !"full_dewarp".equals(status)) {
                                                                            modeReady = camera.startVideoWithPath(item, "full_dewarp", false, true).isSuccess;
                                                                        } else if ("half_dewarp".equals(items.get(i)) && !"half_dewarp".equals(status)) {
                                                                            modeReady = camera.startVideoWithPath(item, "half_dewarp", false, true).isSuccess;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            modeReady = true;
                                                        }

                                                        if (modeReady) {
                                                            // The rtmp stream id item receives the URL first; a
                                                            // failure stops the flow before the station
                                                            // credentials are sent.
                                                            if (!camera.startVideoWithPath(settingItem, hotSpotInfo, false, true).isSuccess) {
                                                                Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                                                break apply;
                                                            }
                                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                                            // The station credentials go as one "ssid|password"
                                                            // value; the log masks the password.
                                                            if (camera.startVideoWithPath(wifiStation, hotspotSsid + "|" + hotspotPassword, false, true).isSuccess) {
                                                                stationEnabled = true;
                                                                cachedName = camera.name;
                                                                Logger.debug("SettingDialog", "set " + wifiStation.key + ": " + hotspotSsid + "|***" + " ==> success");
                                                                SettingItem rtmpEnable = camera.state.settings.get("rtmp_enable");
                                                                // Streaming is switched on only after the station
                                                                // was accepted; the follow-up dialog appears only if
                                                                // this also succeeds.
                                                                if (camera.startVideoWithPath(rtmpEnable, "on", true, true).isSuccess) {
                                                                    Logger.debug("SettingDialog", "set " + rtmpEnable.key + " ==> success");
                                                                    // The next step depends on the tag: the Wi-Fi path
                                                                    // gets a message step, the hotspot path on API 23+
                                                                    // gets the open-hotspot prompt, and below 23 a check
                                                                    // step that turns the phone's AP on. Any other tag
                                                                    // stops here.
                                                                    AppContext.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            SettingDialog dialog;
                                                                            if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                                                                                LiveStreamPreviewFragment.showCreateHint = true;
                                                                                dialog = new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_LIVE_STREAM_WIFI_CONNECT_CHECK", calendar);
                                                                            } else {
                                                                                if (!connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                                                    return;
                                                                                }
                                                                                LiveStreamPreviewFragment.showCreateHint = true;
                                                                                if (Build.VERSION.SDK_INT >= 23) {
                                                                                    showOpenHotspotDialog(false);
                                                                                    return;
                                                                                }
                                                                                dialog = new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK", calendar);
                                                                            }
                                                                            dialog.show();
                                                                        }
                                                                    });
                                                                } else {
                                                                    Logger.debug("SettingDialog", "set " + rtmpEnable.key + " ==> fail");
                                                                }
                                                            } else {
                                                                stationEnabled = false;
                                                                Logger.debug("SettingDialog", "set " + wifiStation.key + ": " + hotspotSsid + "|***" + " ==> fail");
                                                            }
                                                        }
                                                    }
                                                    break apply;
                                                }
                                                // Failed validation names the first failing field in
                                                // a toast that shows its allowed range, the SSID
                                                // before the password.
                                                if (ssidMatchRange && ssidAllowedString) {
                                                    if (passwordMatchRange && passwordAllowedString) {
                                                        ErrorMessages.reportError(-100, 0);
                                                        break apply;
                                                    }
                                                    AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                } else {
                                                    AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                                }
                                                break apply;
                                            }
                                        }
                                        // Reached when a credential, the URL or the wifi_station
                                        // item is missing.
                                        ErrorMessages.reportError(-100, 0);
                                        break apply;
                                    }
                                    // Only the hotspot check step acts here; other tags, such as
                                    // the Wi-Fi check, only close the progress dialog.
                                    if (!connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK")) {
                                        break apply;
                                    }
                                    // Needs an AP configuration, Wi-Fi off (or successfully turned
                                    // off) and the AP on (or successfully started); any failure
                                    // reports an error.
                                    WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                    if (configuration == null || wifiHelper.isWifiEnabled() && !wifiHelper.setWifiEnabled(false)
                                            || !wifiHelper.isApEnabled() && !wifiHelper.setApEnabled(configuration, true)) {
                                        ErrorMessages.reportError(-100, 0);
                                        break apply;
                                    }
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reconnects to the camera by the name saved when its
                                            // station setting succeeded.
                                            ConnectionDialog.startConnectSsid(activity, getCachedName());
                                        }
                                    };
                                    AppContext.runOnMainThread(runnable);
                                    break apply;
                                } else if (settingItem.key.equals("app_live_rtmp")) {
                                    CommandResult result;
                                    if (connectTypeTag != null) {
                                        // The chooser picked Wi-Fi, so the camera Wi-Fi form is
                                        // shown next. It passes null as ssid, so no non-empty rule
                                        // applies.
                                        if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) { //will pop up wifi dialog
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_WIFI_MODE_WIFI_CONNECT_SET", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        // The hotspot path enters here straight from the chooser
                                        // below API 23. On API 23+ the hotspot form step builds
                                        // TAG_WIFI_MODE_HOT_SPOT_SET, which is converted below.
                                        if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") || connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                            if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                // the user's own hotspot is used, so continue as the hotspot connect type
                                                ProgressDialogHelper.dismiss();
                                                // The hotspot form step carries no limits, so they
                                                // are reloaded before the credentials are checked.
                                                loadWifiStationSettings();
                                                connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                            }
                                            // Station credentials from the form built on this
                                            // instance, remembered only when the checkbox is
                                            // ticked.
                                            if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")) {
                                                hotspotSsid = etv_ssid.getText().toString();
                                                hotspotPassword = etv_password.getText().toString();
                                                if (chkRemember.isChecked()) {
                                                    PreferenceHelper.putString("wifi_ssid", hotspotSsid);
                                                    PreferenceHelper.putString("wifi_pwd", hotspotPassword);
                                                }
                                            } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {//HOTSPOT
                                                if (Build.VERSION.SDK_INT < 23) {
                                                    WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                    if (configuration != null) {
                                                        hotspotSsid = configuration.SSID;
                                                        hotspotPassword = configuration.preSharedKey;
                                                    }
                                                } else {
                                                    String[] splits = hotSpotInfo.split("\\|");
                                                    hotspotSsid = (splits.length == 2) ? splits[0] : null;
                                                    hotspotPassword = (splits.length == 2) ? splits[1] : null;
                                                    if (hotspotSsid != null && hotspotPassword != null) {
                                                        PreferenceHelper.putString("hot_spot_ssid", hotspotSsid);
                                                        PreferenceHelper.putString("hot_spot_password", hotspotPassword);
                                                    }
                                                }
                                            }

                                            // Same empty-password permission as the other flows.
                                            boolean canSetting = allowEmptyPassword;
                                            SettingItem wifiMode;
                                            SettingItem wifiStation;
                                            // Both the wifi_mode and wifi_station items must exist
                                            // on the camera, besides both credentials; otherwise
                                            // an error is reported.
                                            if (hotspotSsid != null && hotspotPassword != null
                                                    && (wifiMode = camera.state.settings.get("wifi_mode")) != null
                                                    && (wifiStation = camera.state.settings.get("wifi_station")) != null) {
                                                boolean ssidAllowedString = true;
                                                if (ssidAllowedChars != null && !ssidAllowedChars.isEmpty()) {
                                                    for (String character : hotspotSsid.split("")) {
                                                        if (!ssidAllowedChars.contains(character)) {
                                                            ssidAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean ssidMatchRange = true;
                                                try {
                                                    int minLimit2 = Integer.valueOf(ssidMinLength);
                                                    int maxLimit2 = Integer.valueOf(ssidMaxLength);
                                                    ssidMatchRange = hotspotSsid.length() >= minLimit2 && hotspotSsid.length() <= maxLimit2;
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                boolean passwordAllowedString = true;
                                                if (passwordAllowedChars != null && !passwordAllowedChars.isEmpty()) {
                                                    for (String character : hotspotPassword.split("")) {
                                                        if (!passwordAllowedChars.contains(character)) {
                                                            passwordAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean passwordMatchRange = true;
                                                try {
                                                    int minLimit2 = Integer.valueOf(passwordMinLength);
                                                    int maxLimit2 = Integer.valueOf(passwordMaxLength);
                                                    passwordMatchRange = (canSetting && hotspotPassword.length() == 0) || (hotspotPassword.length() >= minLimit2 && hotspotPassword.length() <= maxLimit2);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                // The camera gets the station credentials first and
                                                // is switched to station mode only if that succeeds.
                                                if (ssidMatchRange && passwordMatchRange && ssidAllowedString && passwordAllowedString) {
                                                    result = camera.startVideoWithPath(wifiStation, hotspotSsid + "|" + hotspotPassword, false, true);
                                                    Logger.debug("SettingDialog", "set " + wifiStation.key + ": " + hotspotSsid + "|***" + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                    if (result.isSuccess) {
                                                        result = camera.startVideoWithPath(wifiMode, "station", false, true);
                                                        Logger.debug("SettingDialog", "set " + wifiMode.key + ": station ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                    }
                                                } else {
                                                    result = new CommandResult(false, -1);
                                                    if (ssidMatchRange && ssidAllowedString) {
                                                        if (passwordMatchRange && passwordAllowedString) {
                                                            ErrorMessages.reportError(-100, 0);
                                                        } else {
                                                            AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                        }
                                                    } else {
                                                        AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            } else {
                                                result = new CommandResult(false, -1);
                                                ErrorMessages.reportError(-100, 0);
                                            }
                                        } else if (connectTypeTag.equals("CHANGE_PHONE_WIFI")) {
                                            // If AP-off followed by Wi-Fi-on fails, the trailing
                                            // alternative tries only to turn Wi-Fi on, and either
                                            // success shows the connection screen.
                                            WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                            if (configuration != null && wifiHelper.setApEnabled(configuration, false) && wifiHelper.setWifiEnabled(true) || wifiHelper.setWifiEnabled(true)) {
                                                ConnectionFragment.show(true);
                                                result = null;
                                            } else {
                                                result = new CommandResult(false, -1);
                                                ErrorMessages.reportError(-100, 0);
                                            }
                                        } else {
                                            // Turning Wi-Fi off and the AP on opens the connection
                                            // screen; on failure the user is asked to open the
                                            // hotspot page by hand.
                                            if (connectTypeTag.equals("CHANGE_PHONE_WIFI_AP")) {
                                                WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                if (configuration != null && wifiHelper.setWifiEnabled(false) && wifiHelper.setApEnabled(configuration, true)) {
                                                    ConnectionFragment.show(true);
                                                } else {
                                                    AppContext.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showOpenHotspotDialog(false);
                                                        }
                                                    });
                                                }
                                            }
                                            // A null result skips the success handling below, so
                                            // these message steps only close the progress dialog.
                                            result = null;
                                        }
                                    } else {
                                        ErrorMessages.reportError(-100, 0);
                                        result = null;
                                    }

                                    // Checked after the commands: the hotspot path with the phone
                                    // still on Wi-Fi needs an extra step to move the phone to its
                                    // hotspot.
                                    boolean hotspotEnabled = connectTypeTag != null && connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") && wifiHelper.isWifiEnabled();

                                    if (result != null && result.isSuccess) {
                                        PreferenceHelper.setLiveRtmpEnable("on");
                                        // result.param tells when the camera applies the change.
                                        // The two immediate cases stop capture now; for a Wi-Fi
                                        // restart the wifi_reconnect item is sent with an empty
                                        // value and capture stops only if that succeeds.
                                        if (result.param != null && (result.param.equals("reset_immediate") || result.param.equals("reset_after_disconnect"))) {
                                            camera.stopCapture(true);
                                        } else if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                            SettingItem item = camera.state.settings.get("wifi_reconnect");
                                            if (item != null) {
                                                result = camera.startVideoWithPath(item, "", false, true);
                                                Logger.debug("SettingDialog", "set " + item.key + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                if (result.isSuccess) {
                                                    camera.stopCapture(true);
                                                }
                                            }
                                        }
                                    }

                                    // The reconnect command above can replace result, so success
                                    // is checked again before reporting.
                                    if (result != null && result.isSuccess) {
                                        ErrorMessages.reportError(1, 0);
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        if (hotspotEnabled) {
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    // On API 23+ the app only points the user to the
                                                    // hotspot page; below it, a CHANGE_PHONE_WIFI_AP
                                                    // step tries to switch the AP itself.
                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                        showOpenHotspotDialog(false);
                                                    } else {
                                                        new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "CHANGE_PHONE_WIFI_AP", calendar).show();
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                    }
                                    break apply;
                                } else if (settingItem.key.equals("wifi")) { //wifi_ssid
                                    // Camera Wi-Fi credentials go as the "ssid|password" string
                                    // the form built; a failure ends the block after logging.
                                    CommandResult result = camera.startVideoWithPath(settingItem, hotSpotInfo, false, true);
                                    if (!result.isSuccess) {
                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                        break apply;
                                    }
                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                    // The limit -1 keeps an empty password as "" instead of
                                    // dropping it. Example: "Cam01|" gives ssid "Cam01" and
                                    // password "".
                                    String ssid = hotSpotInfo.split("\\|", -1)[0];
                                    String password = hotSpotInfo.split("\\|", -1)[1];
                                    boolean connect;
                                    // connect is true when the camera applies the change at once
                                    // or after a successful wifi_reconnect; otherwise the phone is
                                    // only prepared for later.
                                    if (result.param != null && (result.param.equals("reset_immediate") || result.param.equals("reset_after_disconnect"))) {
                                        connect = true;
                                    } else if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                        SettingItem item = camera.state.settings.get("wifi_reconnect");
                                        if (item != null) {
                                            result = camera.startVideoWithPath(item, "", false, true);
                                            if (!result.isSuccess) {
                                                ProgressDialogHelper.dismiss();
                                                return;
                                            }
                                            connect = true;
                                        } else {
                                            connect = false;
                                        }
                                    } else {
                                        connect = false;
                                    }
                                    // Without an immediate reconnect, the network is added only if
                                    // the phone's current SSID is not among its configured
                                    // networks, and a success code chosen by result.param is
                                    // reported.
                                    if (!connect) {
                                        String ssid1 = wifiHelper.getSsid();
                                        boolean configured = false;
                                        for (WifiConfiguration configuration : wifiHelper.getConfiguredNetworks()) {
                                            // WifiConfiguration.SSID holds a text SSID inside
                                            // double quotes, so the current SSID is wrapped before
                                            // comparing. Example: Home becomes "\"Home\"".
                                            if (ssid1 != null && configuration.SSID.equals("\"" + ssid1 + "\"")) {
                                                configured = true;
                                                break;
                                            }
                                        }
                                        if (!configured) {
                                            wifiHelper.addSecuredNetwork(ssid, password, 1);
                                        }
                                        // Each reset timing maps to its own report code, so the
                                        // message can match when the camera comes back.
                                        if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                            ErrorMessages.reportError(3, 0);
                                        } else if (result.param != null && result.param.equals("reset_after_camera_restart")) {
                                            ErrorMessages.reportError(2, 0);
                                        } else {
                                            ErrorMessages.reportError(1, 0);
                                        }
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        break apply;
                                    }
                                    // Reconnect path: capture stops, the new network is added, and
                                    // the phone reconnects using the new SSID.
                                    ErrorMessages.reportError(1, 0);
                                    camera.stopCapture(true);
                                    // Any result other than -1 means the network was added. The
                                    // handler then takes the new SSID as both ssid and name and
                                    // saves it, so a later connection finds the camera under it.
                                    if (wifiHelper.addSecuredNetwork(ssid, password, 1) != -1) {
                                        RemoteCameraHandler handler = (RemoteCameraHandler) camera;
                                        handler.ssid = ssid;
                                        handler.name = ssid;
                                        handler.saveToCache();
                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                ConnectionDialog.startConnectSsid(activity, ssid);
                                            }
                                        };
                                    } else {
                                        // When the network cannot be added, the user can open the
                                        // Wi-Fi settings and connect by hand.
                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageDialog msgdialog = new MessageDialog(activity);
                                                msgdialog.setTitle(activity.getString(StringRes.fn_title_camera_wifi));
                                                msgdialog.setMessage(activity.getString(StringRes.fn_msg_ask_to_setting_connect));
                                                msgdialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
                                                    @Override
                                                    public void onClick(MessageDialog messageDialog, int which) {
                                                        activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                                    }
                                                }, true);
                                                msgdialog.setNegativeButton(activity.getString(StringRes.fn_btn_cancel), null, true);
                                                msgdialog.show();
                                            }
                                        };
                                    }
                                    AppContext.runOnMainThread(runnable);
                                    break apply;
                                } else if (settingItem.key.equals("wifi_mode")) {// operation mode
                                    CommandResult result;
                                    if (connectTypeTag == null) {
                                        if (hotSpotInfo == null) {
                                            result = new CommandResult(false, -1);
                                            ErrorMessages.reportError(-100, 0);
                                        } else if (hotSpotInfo.equals("ap")) {
                                            connectTypeTag = "TAG_WIFI_MODE_AP_MODE";
                                            result = camera.startVideoWithPath(settingItem, hotSpotInfo, false, true);
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                        } else {
                                            // Opens the chooser with hotSpotInfo "station", which
                                            // later steps carry as the value sent to wifi_mode.
                                            if (hotSpotInfo.equals("station")) {
                                                AppContext.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialogHelper.dismiss();
                                                        new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_CHOOSE_CONNECT_TYPE", calendar).show();
                                                    }
                                                });
                                                return;
                                            }
                                            result = null;
                                        }
                                    } else {
                                        // Wi-Fi chosen: the camera Wi-Fi form comes next;
                                        // hotSpotInfo still holds "station".
                                        if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) { //will pop up wifi dialog
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_WIFI_MODE_WIFI_CONNECT_SET", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        // Hotspot chosen on API 23+: the hotspot form comes next
                                        // and temporarily replaces hotSpotInfo with
                                        // "ssid|password".
                                        if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) { //will pop up hotspot dialog
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") || connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                            if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                // the user's own hotspot is used, so continue as the hotspot connect type
                                                ProgressDialogHelper.dismiss();
                                                // The hotspot form step was built without limits, so
                                                // they are reloaded before validation.
                                                loadWifiStationSettings();
                                                connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                            }

                                            if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")) {//Station + WIFI connection
                                                hotspotSsid = etv_ssid.getText().toString();
                                                hotspotPassword = etv_password.getText().toString();
                                                if (chkRemember.isChecked()) {
                                                    PreferenceHelper.putString("wifi_ssid", etv_ssid.getText().toString());
                                                    PreferenceHelper.putString("wifi_pwd", etv_password.getText().toString());
                                                }
                                            } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {//HOTSPOT
                                                // On API 23+ hotSpotInfo holds the form's
                                                // "ssid|password"; after a two-part split it is
                                                // stored and set back to "station". Example:
                                                // "MyAP|12345678" sends "MyAP|12345678" to
                                                // wifi_station and "station" to wifi_mode.
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    String[] splits = hotSpotInfo.split("\\|");
                                                    hotspotSsid = (splits.length == 2) ? splits[0] : null;
                                                    hotspotPassword = (splits.length == 2) ? splits[1] : null;
                                                    if (hotspotSsid != null && hotspotPassword != null) {
                                                        PreferenceHelper.putString("hot_spot_ssid", hotspotSsid);
                                                        PreferenceHelper.putString("hot_spot_password", hotspotPassword);
                                                        hotSpotInfo = "station";
                                                    }
                                                } else {
                                                    // Below API 23 hotSpotInfo was never replaced, so it
                                                    // still holds "station" from the chooser.
                                                    WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                    if (configuration != null) {
                                                        hotspotSsid = configuration.SSID;
                                                        hotspotPassword = configuration.preSharedKey;
                                                    }
                                                }
                                            }

                                            // Same empty-password permission as the other flows.
                                            boolean canSetting = allowEmptyPassword;
                                            SettingItem wifiStation;
                                            if (hotspotSsid != null && hotspotPassword != null && (wifiStation = camera.state.settings.get("wifi_station")) != null) {
                                                boolean ssidAllowedString = true;
                                                if (ssidAllowedChars != null && !ssidAllowedChars.isEmpty()) {
                                                    for (String character : hotspotSsid.split("")) {
                                                        if (!ssidAllowedChars.contains(character)) {
                                                            ssidAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean ssidMatchRange = true;
                                                try {
                                                    int minLimit2 = Integer.valueOf(ssidMinLength);
                                                    int maxLimit2 = Integer.valueOf(ssidMaxLength);
                                                    ssidMatchRange = hotspotSsid.length() >= minLimit2 && hotspotSsid.length() <= maxLimit2;
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                boolean passwordAllowedString = true;
                                                if (passwordAllowedChars != null && !passwordAllowedChars.isEmpty()) {
                                                    for (String character : hotspotPassword.split("")) {
                                                        if (!passwordAllowedChars.contains(character)) {
                                                            passwordAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean passwordMatchRange = true;
                                                try {
                                                    int minLimit2 = Integer.valueOf(passwordMinLength);
                                                    int maxLimit2 = Integer.valueOf(passwordMaxLength);
                                                    passwordMatchRange = (canSetting && hotspotPassword.length() == 0) || (hotspotPassword.length() >= minLimit2 && hotspotPassword.length() <= maxLimit2);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                // The station credentials must succeed before
                                                // wifi_mode receives hotSpotInfo, which is "station"
                                                // on every path that reaches here.
                                                if (ssidMatchRange && passwordMatchRange && ssidAllowedString && passwordAllowedString) {
                                                    result = camera.startVideoWithPath(wifiStation, hotspotSsid + "|" + hotspotPassword, false, true);
                                                    Logger.debug("SettingDialog", "set " + wifiStation.key + ": " + hotspotSsid + "|***" + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                    if (result.isSuccess) {
                                                        result = camera.startVideoWithPath(settingItem, hotSpotInfo, false, true);
                                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                    }
                                                } else {
                                                    result = new CommandResult(false, -1);
                                                    if (ssidMatchRange && ssidAllowedString) {
                                                        if (passwordMatchRange && passwordAllowedString) {
                                                            ErrorMessages.reportError(-100, 0);
                                                        } else {
                                                            AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                        }
                                                    } else {
                                                        AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            } else {
                                                result = new CommandResult(false, -1);
                                                ErrorMessages.reportError(-100, 0);
                                            }
                                        } else {
                                            if (connectTypeTag.equals("CHANGE_PHONE_WIFI")) {
                                                WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                // Switches the phone from AP to Wi-Fi and opens the
                                                // connection screen after the 1000L delay passed to
                                                // runDelayed. Without an AP configuration it only
                                                // tries Wi-Fi, and if that fails it prompts for the
                                                // Wi-Fi page.
                                                if (configuration != null && wifiHelper.setApEnabled(configuration, false) && wifiHelper.setWifiEnabled(true)) {
                                                    AppContext.runDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ConnectionFragment.show(true);
                                                        }
                                                    }, 1000L);
                                                } else if (!wifiHelper.setWifiEnabled(true)) {
                                                    AppContext.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showOpenWifiPageDialog(false);
                                                        }
                                                    });
                                                } else {
                                                    AppContext.runDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ConnectionFragment.show(true);
                                                        }
                                                    }, 1000L);
                                                }
                                            } else if (connectTypeTag.equals("CHANGE_PHONE_WIFI_AP")) {
                                                // On API 23+ the AP cannot be switched here, so the
                                                // user opens the hotspot page, which is started for
                                                // a result with the camera passed on.
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    AppContext.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showOpenHotspotDialog(true);
                                                        }
                                                    });
                                                } else {
                                                    // Below API 23 Wi-Fi goes off and the AP comes on
                                                    // directly, with the same prompt as a fallback.
                                                    WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                    if (configuration != null && wifiHelper.setWifiEnabled(false) && wifiHelper.setApEnabled(configuration, true)) {
                                                        ConnectionFragment.show(true);
                                                    } else {
                                                        AppContext.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showOpenHotspotDialog(true);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            result = null;
                                        }
                                    }

                                    // Evaluated after the commands. AP mode with the phone's AP on
                                    // means the phone must go back to Wi-Fi, and the hotspot path
                                    // with phone Wi-Fi on means the phone must start its AP.
                                    boolean station = connectTypeTag != null && connectTypeTag.equals("TAG_WIFI_MODE_AP_MODE") && wifiHelper.isApEnabled();
                                    boolean hotspotEnabled = connectTypeTag != null && connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") && wifiHelper.isWifiEnabled();

                                    if (result != null && result.isSuccess) {
                                        if (result.param != null && (result.param.equals("reset_immediate") || result.param.equals("reset_after_disconnect"))) {
                                            camera.stopCapture(true);
                                        } else if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                            SettingItem item = camera.state.settings.get("wifi_reconnect");
                                            if (item != null) {
                                                result = camera.startVideoWithPath(item, "", false, true);
                                                Logger.debug("SettingDialog", "set " + item.key + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                if (result.isSuccess) {
                                                    camera.stopCapture(true);
                                                }
                                            }
                                        }
                                    }

                                    // After a successful mode change, the phone-side follow-up
                                    // step is chosen, and the hotspot case is checked before the
                                    // AP-mode case.
                                    if (result != null && result.isSuccess) {
                                        ErrorMessages.reportError(1, 0);
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        if (hotspotEnabled) {
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "CHANGE_PHONE_WIFI_AP", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        if (station) {
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "CHANGE_PHONE_WIFI", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                    }
                                    break apply;
                                } else if (settingItem.key.equals("p2p_enable")) {
                                    CommandResult result;
                                    if (connectTypeTag != null) {
                                        // Wi-Fi chosen: the station form comes next with
                                        // hotSpotInfo still "on".
                                        if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) { //will pop up wifi dialog
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_WIFI_CONNECT_SET", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        // Hotspot chosen on API 23+: the hotspot form comes next.
                                        if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) { //will pop up hotspot dialog
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        // Credentials step. The tag is saved as the P2P tag so
                                        // that the steps after the password know which network the
                                        // phone must use.
                                        if (connectTypeTag.equals("TAG_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") || connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                            if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                                // the user's own hotspot is used, so continue as the hotspot connect type
                                                ProgressDialogHelper.dismiss();
                                                loadWifiStationSettings();
                                                connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                            }
                                            // A saved password leads to a step that offers to
                                            // reuse it; otherwise the user goes straight to
                                            // entering one.
                                            String savedP2pPassword = PreferenceHelper.getString("p2p_password", null);
                                            final String tag = connectTypeTag;
                                            if (connectTypeTag.equals("TAG_WIFI_CONNECT_SET")) {
                                                hotspotSsid = etv_ssid.getText().toString();
                                                hotspotPassword = etv_password.getText().toString();
                                                if (chkRemember.isChecked()) {
                                                    PreferenceHelper.putString("wifi_ssid", hotspotSsid);
                                                    PreferenceHelper.putString("wifi_pwd", hotspotPassword);
                                                }
                                            } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {//HOTSPOT
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    String[] splits = hotSpotInfo.split("\\|");
                                                    hotspotSsid = (splits.length == 2) ? splits[0] : null;
                                                    hotspotPassword = (splits.length == 2) ? splits[1] : null;
                                                    if (hotspotSsid != null && hotspotPassword != null) {
                                                        PreferenceHelper.putString("hot_spot_ssid", hotspotSsid);
                                                        PreferenceHelper.putString("hot_spot_password", hotspotPassword);
                                                    }
                                                    // Restores "on" after the hotspot form replaced
                                                    // hotSpotInfo, so the toggle later receives "on".
                                                    // This happens even when the split did not give two
                                                    // parts.
                                                    hotSpotInfo = "on";
                                                } else {
                                                    WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                    if (configuration != null) {
                                                        hotspotSsid = configuration.SSID;
                                                        hotspotPassword = configuration.preSharedKey;
                                                    }
                                                }
                                            }
                                            // The saved password is passed in the p2pPassword slot
                                            // of the full constructor.
                                            if (savedP2pPassword != null) {
                                                AppContext.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressDialogHelper.dismiss();
                                                        new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, tag, savedP2pPassword, "TAG_P2P_PASSWORD_CHECK", calendar).show();
                                                    }
                                                });
                                                return;
                                            }
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, tag, "TAG_P2P_WIFI_CONNECT_PASSWORD", calendar).show();
                                                }
                                            });
                                            return;
                                        }
                                        // Any tag other than the two password steps is either a
                                        // phone-network step (TAG_ALL_HOTSPOT_SETTING or
                                        // TAG_ALL_CLOSE) or a final message step, which only
                                        // closes the progress dialog.
                                        if (!connectTypeTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD") && !connectTypeTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                                            if (!connectTypeTag.equals("TAG_ALL_HOTSPOT_SETTING") && !connectTypeTag.equals("TAG_ALL_CLOSE")) {
                                                result = null;
                                            } else {
                                                WifiConfiguration configuration = wifiHelper.getApConfiguration();
                                                if (connectTypeTag.equals("TAG_ALL_HOTSPOT_SETTING")) {
                                                    // Below API 23 the app turns Wi-Fi off and the AP on
                                                    // itself, skipping steps that are already done, and
                                                    // then shows the P2P-enabled message.
                                                    if (Build.VERSION.SDK_INT < 23) {
                                                        if (configuration != null && (!wifiHelper.isWifiEnabled() || wifiHelper.setWifiEnabled(false)) && (wifiHelper.isApEnabled() || wifiHelper.setApEnabled(configuration, true))) {
                                                            AppContext.runOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ProgressDialogHelper.dismiss();
                                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, p2pTag, p2pPassword, "P2P_MODE_ENABLE", calendar).show();
                                                                }
                                                            });
                                                            return;
                                                        }
                                                        result = new CommandResult(false, -1);
                                                        ErrorMessages.reportError(-100, 0);
                                                    } else {
                                                        // On API 23+ the user opens the hotspot page by
                                                        // hand; the OK tap also shows the P2P-enabled
                                                        // message.
                                                        AppContext.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ProgressDialogHelper.dismiss();
                                                                MessageDialog msgdialog = new MessageDialog(activity);
                                                                msgdialog.setTitle(activity.getString(StringRes.fn_title_open_hotspot_page));
                                                                msgdialog.setMessage(activity.getString(StringRes.fn_msg_open_hotspot_page), Gravity.CENTER);
                                                                msgdialog.setNeutralButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
                                                                    @Override
                                                                    public void onClick(MessageDialog messageDialog, int which) {
                                                                        openSettings(0, false, null);
                                                                        new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, p2pTag, p2pPassword, "P2P_MODE_ENABLE", calendar).show();
                                                                    }
                                                                }, true);
                                                                msgdialog.show();
                                                            }
                                                        });
                                                        result = null;
                                                    }
                                                } else {
                                                    if (connectTypeTag.equals("TAG_ALL_CLOSE")) {
                                                        // Turns the AP off when it is on and Wi-Fi on when
                                                        // it is off; if both succeed, the P2P-disabled
                                                        // message follows.
                                                        if (configuration != null && (!wifiHelper.isApEnabled() || wifiHelper.setApEnabled(configuration, false)) && (wifiHelper.isWifiEnabled() || wifiHelper.setWifiEnabled(true))) {
                                                            AppContext.runOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ProgressDialogHelper.dismiss();
                                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar).show();
                                                                }
                                                            });
                                                            return;
                                                        }
                                                        // Fallback when the first attempt fails: Wi-Fi alone
                                                        // is turned on and the message follows after the
                                                        // 1000L delay. Otherwise the user is sent to the
                                                        // Wi-Fi page.
                                                        if (wifiHelper.setWifiEnabled(true)) {
                                                            AppContext.runDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ProgressDialogHelper.dismiss();
                                                                    new SettingDialog(activity, settingItem, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar).show();
                                                                }
                                                            }, 1000L);
                                                        } else {
                                                            AppContext.runOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ProgressDialogHelper.dismiss();
                                                                    MessageDialog msgdialog = new MessageDialog(activity);
                                                                    msgdialog.setTitle(activity.getString(StringRes.fn_title_open_wifi_page));
                                                                    msgdialog.setMessage(activity.getString(StringRes.fn_msg_open_wifi_page), Gravity.CENTER);
                                                                    msgdialog.setNeutralButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener() {
                                                                        @Override
                                                                        public void onClick(MessageDialog messageDialog, int which) {
                                                                            openSettings(2, true, camera);
                                                                            new SettingDialog(activity, settingItem, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar).show();
                                                                        }
                                                                    }, true);
                                                                    msgdialog.show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                    result = null;
                                                }
                                            }
                                        } else {
                                            // The password entry step reads its field; the reuse
                                            // step keeps the saved password already held in
                                            // p2pPassword.
                                            if (connectTypeTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD")) {
                                                p2pPassword = extraEdit.getText().toString();
                                            }

                                            // Same empty-password permission as the other flows;
                                            // it applies to the station password, not the P2P one.
                                            boolean canSetting = allowEmptyPassword;
                                            SettingItem wifiStation;
                                            SettingItem P2pPassword;
                                            // Both camera items, both station credentials and the
                                            // P2P password must all be present, or an error is
                                            // reported.
                                            if (hotspotSsid != null && hotspotPassword != null && p2pPassword != null
                                                    && (wifiStation = camera.state.settings.get("wifi_station")) != null
                                                    && (P2pPassword = camera.state.settings.get("p2p_password")) != null) {

                                                boolean ssidAllowedString = true;
                                                if (ssidAllowedChars != null && !ssidAllowedChars.isEmpty()) {
                                                    for (String character : hotspotSsid.split("")) {
                                                        if (!ssidAllowedChars.contains(character)) {
                                                            ssidAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean ssidMatchRange = true;
                                                try {
                                                    int minLimit2 = Integer.valueOf(ssidMinLength);
                                                    int maxLimit2 = Integer.valueOf(ssidMaxLength);
                                                    ssidMatchRange = hotspotSsid.length() >= minLimit2 && hotspotSsid.length() <= maxLimit2;
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                boolean passwordAllowedString = true;
                                                if (passwordAllowedChars != null && !passwordAllowedChars.isEmpty()) {
                                                    for (String character : hotspotPassword.split("")) {
                                                        if (!passwordAllowedChars.contains(character)) {
                                                            passwordAllowedString = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                boolean passwordMatchRange = true;
                                                try {
                                                    int minLimit2 = Integer.valueOf(passwordMinLength);
                                                    int maxLimit2 = Integer.valueOf(passwordMaxLength);
                                                    passwordMatchRange = (canSetting && hotspotPassword.length() == 0) || (hotspotPassword.length() >= minLimit2 && hotspotPassword.length() <= maxLimit2);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                if (ssidMatchRange && passwordMatchRange && ssidAllowedString && passwordAllowedString) {
                                                    String ssid = null, domain = null, uid = null, password = null;
                                                    // For remote handlers the P2P uid and domain details
                                                    // are gathered so the app can register the camera
                                                    // after success. Without a uid item or any domain
                                                    // item they stay null and no registration happens.
                                                    if (camera instanceof RemoteCameraHandler) {
                                                        SettingItem P2pUid = camera.state.settings.get("p2p_uid");
                                                        SettingItem P2pDomain = camera.state.settings.get("p2p_domain_otus");
                                                        SettingItem P2pDomain_chn = camera.state.settings.get("p2p_domain_otus_china");
                                                        SettingItem device_location = camera.state.settings.get("device_location");
                                                        if (P2pUid != null && (P2pDomain != null || P2pDomain_chn != null)) {
                                                            ssid = camera.state.streamUrl;
                                                            password = P2pUid.value;
                                                            uid = ((RemoteCameraHandler) camera).ssid;
                                                            // Domain order follows device_location. Example:
                                                            // global domain "a" and China domain "b" give "a;b;"
                                                            // for a global or unset location, "b;a;" for
                                                            // "china", and null for any other location.
                                                            if ((device_location == null || device_location.value.equals("global")) && P2pDomain != null) {
                                                                domain = P2pDomain.value + ";" + ((P2pDomain_chn != null) ? P2pDomain_chn.value + ";" : "");
                                                            } else if (device_location != null && !device_location.value.equals("china") || P2pDomain_chn == null) {
                                                                domain = null;
                                                            } else {
                                                                domain = P2pDomain_chn.value + ";" + ((P2pDomain != null) ? P2pDomain.value + ";" : "");
                                                            }
                                                        }
                                                    }

                                                    // Station credentials are sent first, then the P2P
                                                    // password, then the toggle; each step runs only if
                                                    // the one before it succeeded.
                                                    result = camera.startVideoWithPath(wifiStation, hotspotSsid + "|" + hotspotPassword, false, true);
                                                    Logger.debug("SettingDialog", "set " + wifiStation.key + ": " + hotspotSsid + "|***" + " ==> " + ((result.isSuccess) ? "success" : "fail"));

                                                    if (result.isSuccess) {
                                                        result = camera.startVideoWithPath(P2pPassword, p2pPassword, false, true);
                                                        Logger.debug("SettingDialog", "set " + P2pPassword.key + ": ***" + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                    }

                                                    if (result.isSuccess) {
                                                        result = camera.startVideoWithPath(settingItem, hotSpotInfo, false, true);
                                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                        if (result.isSuccess) {
                                                            // The password is saved only after the toggle
                                                            // succeeded, so the reuse step offers only a
                                                            // password the camera accepted.
                                                            PreferenceHelper.putString("p2p_password", p2pPassword);
                                                            if (ssid != null && password != null && uid != null && p2pPassword != null && domain != null) {
                                                                // The trailing ";" adds no empty element, since
                                                                // split drops trailing empty strings. The first
                                                                // domain is added as primary and the rest are not.
                                                                String[] splits = domain.split(";");
                                                                int k = 0;
                                                                for (String s : splits) {
                                                                    PreferenceHelper.addP2pDomain(s, k == 0);
                                                                    ++k;
                                                                }
                                                                PreferenceHelper.addP2pUid(ssid, password, p2pPassword, uid, domain);
                                                                MainActivity.instance.refresh();
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    result = new CommandResult(false, -1);
                                                    if (ssidMatchRange && ssidAllowedString) {
                                                        if (passwordMatchRange && passwordAllowedString) {
                                                            ErrorMessages.reportError(-100, 0);
                                                        } else {
                                                            AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                        }
                                                    } else {
                                                        AppContext.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            } else {
                                                result = new CommandResult(false, -1);
                                                ErrorMessages.reportError(-100, 0);
                                            }
                                        }
                                    } else {
                                        // Direct toggle from the option list; choosing the current
                                        // value reports an error code and sends nothing.
                                        hotSpotInfo = settingItem.options.get(selectedIndex);
                                        if (hotSpotInfo != null) {
                                            if (hotSpotInfo.equals(settingItem.value)) {
                                                result = new CommandResult(false, -1);
                                                ErrorMessages.reportError(-105, 0);
                                            } else {
                                                // "on" starts the chooser with hotSpotInfo "on",
                                                // which the later steps carry forward as the value
                                                // to send.
                                                if (hotSpotInfo.equals("on")) {
                                                    AppContext.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ProgressDialogHelper.dismiss();
                                                            new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_CHOOSE_CONNECT_TYPE", calendar).show();
                                                        }
                                                    });
                                                    return;
                                                }
                                                // "off" is sent right away; the success path then
                                                // opens the close-network step.
                                                if (hotSpotInfo.equals("off")) {
                                                    result = camera.startVideoWithPath(settingItem, hotSpotInfo, false, true);
                                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                } else {
                                                    result = null;
                                                }
                                            }
                                        } else {
                                            result = new CommandResult(false, -1);
                                            ErrorMessages.reportError(-100, 0);
                                        }
                                    }

                                    // Same reset-timing handling as the Wi-Fi mode flows.
                                    if (result != null && result.isSuccess) {
                                        if (result.param != null && (result.param.equals("reset_immediate") || result.param.equals("reset_after_disconnect"))) {
                                            camera.stopCapture(true);
                                        } else if (result.param != null && result.param.equals("reset_after_camera_wifi_restart")) {
                                            SettingItem item = camera.state.settings.get("wifi_reconnect");
                                            if (item != null) {
                                                result = camera.startVideoWithPath(item, "", false, true);
                                                Logger.debug("SettingDialog", "set " + item.key + " ==> " + ((result.isSuccess) ? "success" : "fail"));
                                                if (result.isSuccess) {
                                                    camera.stopCapture(true);
                                                }
                                            }
                                        }
                                    }

                                    if (result != null && result.isSuccess) {
                                        ErrorMessages.reportError(1, 0);
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        // After "on" succeeds, the P2P tag picks the next step:
                                        // Wi-Fi gets the enabled message and the hotspot gets the
                                        // step that turns the phone's AP on. Any other tag only
                                        // closes the progress dialog.
                                        if (hotSpotInfo.equals("on")) {
                                            AppContext.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialogHelper.dismiss();
                                                    SettingDialog settingDialog;
                                                    if (p2pTag.equals("TAG_WIFI_CONNECT_SET")) {
                                                        settingDialog = new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, p2pTag, p2pPassword, "P2P_MODE_ENABLE", calendar);
                                                    } else {
                                                        if (!p2pTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                            return;
                                                        }
                                                        settingDialog = new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, p2pTag, p2pPassword, "TAG_ALL_HOTSPOT_SETTING", calendar);
                                                    }
                                                    settingDialog.show();
                                                }
                                            });
                                            return;
                                        }
                                        // After "off" succeeds, the next step asks to turn the
                                        // phone's hotspot off and Wi-Fi back on.
                                        AppContext.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDialogHelper.dismiss();
                                                new SettingDialog(activity, settingItem, camera, hotSpotInfo, "TAG_ALL_CLOSE", null).show();
                                            }
                                        });
                                        return;
                                    }
                                    break apply;
                                } else if (settingItem.key.equals("app_live_mirror")) {
                                    if (connectTypeTag != null) {
                                        break apply;
                                    }
                                    // Picking the value already set reports an error code and
                                    // changes nothing.
                                    hotSpotInfo = settingItem.options.get(selectedIndex);
                                    if (hotSpotInfo.equals(settingItem.value)) {
                                        new CommandResult(false, -1);
                                        ErrorMessages.reportError(-105, 0);
                                        break apply;
                                    }
                                    // Only "on" and "off" change the view; any other option is
                                    // still stored.
                                    RemoteCameraView status = (RemoteCameraView) camera.createStatusView();
                                    if (hotSpotInfo.equals("on")) {
                                        status.setAudioEnabled(true);
                                    } else if (hotSpotInfo.equals("off")) {
                                        status.setAudioEnabled(false);
                                    }
                                    // The item and the preference are updated before the success
                                    // report is posted.
                                    settingItem.setValue(hotSpotInfo);
                                    PreferenceHelper.putString("live_stream_mirror", hotSpotInfo);
                                    // The progress dialog is dismissed in this runnable and again
                                    // after the block, so both calls run.
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDialogHelper.dismiss();
                                            ErrorMessages.reportError(1, 0);
                                            FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        }
                                    };
                                    AppContext.runOnMainThread(runnable);
                                    break apply;
                                } else if (settingItem.key.equals("vr_fisheyes")) {
                                    RemoteCameraView status = (RemoteCameraView) camera.createStatusView();
                                    boolean applied = applyVrDisplayMode(status, Integer.parseInt(hotSpotInfo));
                                    if (hotSpotInfo != null && PreferenceHelper.putInt("vr_fisheyes_mode", Integer.parseInt(hotSpotInfo)) && applied) {
                                        settingItem.setValue(hotSpotInfo);
                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                        ErrorMessages.reportError(1, 0);
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        break apply;
                                    }
                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                    ErrorMessages.reportError(-100, 0);
                                    break apply;
                                } else if (settingItem.key.equals("vr_direction")) {
                                    RemoteCameraView status = (RemoteCameraView) camera.createStatusView();
                                    // The parsed value is passed as the position argument and
                                    // compared with SettingsPosition ordinals inside
                                    // applyFisheyeSettings.
                                    boolean applied = applyFisheyeSettings(camera, Integer.parseInt(hotSpotInfo));
                                    if (hotSpotInfo != null && PreferenceHelper.putInt("vr_direction", Integer.parseInt(hotSpotInfo)) && applied) {
                                        settingItem.setValue(hotSpotInfo);
                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                        ErrorMessages.reportError(1, 0);
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        break apply;
                                    }
                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                    ErrorMessages.reportError(-100, 0);
                                    break apply;
                                } else if (settingItem.key.equals("vr_glass")) {
                                    // The glass setting goes straight to setVrMode and is stored
                                    // under "vr_settings".
                                    boolean applied = ((RemoteCameraView) camera.createStatusView()).setVrMode(Integer.parseInt(hotSpotInfo));
                                    if (hotSpotInfo != null && PreferenceHelper.putInt("vr_settings", Integer.parseInt(hotSpotInfo)) && applied) {
                                        settingItem.setValue(hotSpotInfo);
                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                        ErrorMessages.reportError(1, 0);
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        break apply;
                                    }
                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                    ErrorMessages.reportError(-100, 0);
                                    break apply;
                                } else if (settingItem.key.equals("vr_control")) {
                                    // The control mode goes to setControlMode and is stored under
                                    // "vr_control".
                                    boolean applied = ((RemoteCameraView) camera.createStatusView()).setControlMode(Integer.parseInt(hotSpotInfo));
                                    if (hotSpotInfo != null && PreferenceHelper.putInt("vr_control", Integer.parseInt(hotSpotInfo)) && applied) {
                                        settingItem.setValue(hotSpotInfo);
                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                        ErrorMessages.reportError(1, 0);
                                        FragmentNavigator.broadcastEffectsChanged(settingItem);
                                        break apply;
                                    }
                                    Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                    ErrorMessages.reportError(-100, 0);
                                    break apply;
                                }
                                else {
                                    // Default camera path. The timelapse and self-timer keys only
                                    // broadcast a mode event with the value, while every other key
                                    // is sent to the camera.
                                    CameraDevice.CameraMode mode;
                                    if (settingItem.key.equals("video_timelapse")) {
                                        mode = CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE;
                                    } else if (settingItem.key.equals("photo_timelapse")) {
                                        mode = CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE;
                                    } else if (settingItem.key.equals("photo_selftimer")) {
                                        mode = CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER;
                                    } else {
                                        settingItem.key.equals("pip_style");
                                        // Sent with true as the third argument, unlike the station
                                        // and mode commands above, which pass false.
                                        CommandResult result = camera.startVideoWithPath(settingItem, hotSpotInfo, true, true);
                                        if (result.isSuccess) {
                                            Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> success");
                                            // After a format, the camera is released and the
                                            // free-space items that apply to the current mode are
                                            // refreshed, then all of them are broadcast together.
                                            if (settingItem.key.equals("format")) {
                                                camera.release();
                                                ArrayList<SettingItem> items = new ArrayList<>();
                                                items.add(settingItem);
                                                SettingItem item = camera.state.settings.get("camera_free");
                                                if (item != null) {
                                                    camera.applySetting(item);
                                                    items.add(item);
                                                }
                                                if (camera.isPhotoMode()) {
                                                    item = camera.state.settings.get("video_free");
                                                    if (item != null) {
                                                        camera.applySetting(item);
                                                        items.add(item);
                                                    }
                                                }
                                                if (camera.isRecordingAudio()) {
                                                    item = camera.state.settings.get("photo_free");
                                                    if (item != null) {
                                                        camera.applySetting(item);
                                                        items.add(item);
                                                    }
                                                }
                                                if (items.size() > 0) {
                                                    FragmentNavigator.broadcastEffectsChanged(items.toArray(new SettingItem[items.size()]));
                                                }
                                                break apply;
                                            }
                                            // A reset stops capture and disconnects the phone when
                                            // it takes effect at once; otherwise the file list is
                                            // requested again. Either way the clock preference
                                            // goes back to AUTOMATIC_SYNC.
                                            if (settingItem.key.equals("camera_reset")) {
                                                if (result.param != null && result.param.equals("reset_immediate")) {
                                                    camera.stopCapture(true);
                                                    // The phone drops the camera network because the
                                                    // camera is resetting right now.
                                                    wifiHelper.getWifiManager().disconnect();
                                                } else {
                                                    if (result.param != null && result.param.equals("reset_after_camera_restart")) {
                                                        ErrorMessages.reportError(2, 0);
                                                    }
                                                    camera.getFileList();
                                                    FragmentNavigator.broadcastEffectsChanged();
                                                }
                                                PreferenceHelper.putString("camera_clock", "AUTOMATIC_SYNC");
                                                break apply;
                                            }
                                            // Only a non-null value is broadcast as a change of
                                            // this item.
                                            if (hotSpotInfo != null) {
                                                FragmentNavigator.broadcastEffectsChanged(settingItem);
                                            }
                                            break apply;
                                        }
                                        Logger.debug("SettingDialog", "set " + settingItem.key + ": " + hotSpotInfo + " ==> fail");
                                        break apply;
                                    }
                                    // Timelapse and self-timer values go out as an item event for
                                    // the matching camera mode, without a camera command here.
                                    FragmentNavigator.broadcastItemEvent(mode, hotSpotInfo);
                                    break apply;
                                }
                            }
                            // Each return inside the thread closes the progress dialog itself,
                            // either directly or in the runnable it posts, since returning skips
                            // this line.
                            ProgressDialogHelper.dismiss();
                        }
                    }).start();
                }
            }, true);
        }
        // Cancel only closes the dialog, except on the P2P reuse-password step, where it opens the
        // form to type a new password for the same connect type.
        dialog.setNegativeButton(this.activity.getString(StringRes.fn_btn_cancel), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog messageDialog, int which) {
                if (settingItem.key.equals("p2p_enable")) {
                    if (connectTypeTag != null) {
                        // The new dialog gets p2pTag in the tag slot and
                        // TAG_P2P_WIFI_CONNECT_PASSWORD as its connect type, so the password step
                        // knows which network follows.
                        if (connectTypeTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                            AppContext.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressDialogHelper.dismiss();
                                    SettingDialog dialog = new SettingDialog(activity, settingItem, camera, hotSpotInfo, hotspotSsid, hotspotPassword, allowEmptyPassword, ssidAllowedChars, passwordAllowedChars, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, p2pTag, "TAG_P2P_WIFI_CONNECT_PASSWORD", calendar);
                                    dialog.show();
                                }
                            });
                        }
                    }
                }
            }
        }, true);
        // Shown on the UI thread, so show() can be called from any thread. The disclaimer key
        // opens its own fragment instead, so this dialog stays hidden for it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!settingItem.key.equals("app_disclaimer")) {
                    dialog.show();
                }
            }
        });
    }
}
