/*
 * Screen that either starts a broadcast (CREATE_LIVE) or edits and deletes the current one
 * (SETTING_LIVE), for the stream stored under "liveStreamTag". open sets the mode and camera.
 * onCreate finds the stream and, through handleStreamState, either attaches AuthCallback or tears
 * down an ended broadcast. onCreateView adds one form row per supported key. Start, save and
 * delete turn the form into an extras map and pass it to the stream with CreateCallback,
 * UpdateCallback or deleteCallback. Steps that touch the camera run on worker threads and post
 * their UI work back with runOnUi.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamSettingsView;
import com.zenlavik.fnmulticam.fragment.livestream.view.PickerPopup;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.device.net.ViewScaler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveStreamSettingFragment extends PageFragment {

    /**
     * Static, so it outlives this instance. Dialog OK handlers set it just before goBack after a
     * broadcast is removed, completed or found missing. Nothing here resets it.
     */
    public static boolean needRefresh;
    /**
     * Set just before goBack by the OK handlers that follow a sign-in prompt in setting mode.
     * Nothing here resets it.
     */
    public static boolean settingsSaved;

    /**
     * Created in onCreate and applied once to the finished view tree at the end of onCreateView.
     */
    private ViewScaler videoPreview;
    /**
     * Assigned by open before the fragment is attached. handleStreamState, onCreateView,
     * refreshViews and the callbacks all branch on it, and a null mode makes each of them skip its
     * mode-specific work.
     */
    LiveMode mode;
    /**
     * Built in onCreateView and null before that, which refreshViews checks for.
     */
    LiveStreamSettingsView liveStreamView;
    LiveStreamManager liveStreamManager;
    /**
     * Looked up under "liveStreamTag" in onCreate and used afterwards without null checks.
     */
    LiveStream2 liveStream;
    private ScrollView scrollView;
    /**
     * Camera whose rtmp_enable setting is switched to "off" when a broadcast ends or is missing.
     * It may be null, and each use checks for that first.
     */
    CameraDevice rtmpAccount;
    /**
     * Handles the form's start button, delete button and row taps.
     */
    private LiveStreamSettingsView.LiveStreamSettingsListener liveViewListener = new LiveStreamSettingsView.LiveStreamSettingsListener() {
        @Override
        public void onStartBroadcast(LiveStreamSettingsView streamSettingsView) {
            // The button is disabled here. CreateCallback re-enables it on success, cancel,
            // failure or user mismatch, and CreateDialogRunnable re-enables it when the broadcast
            // is not found.
            LiveStreamSettingsView streamView = liveStreamView;
            streamView.setCreateBroadcastingEnable(false);
            HashMap<String, Object> extras = new HashMap<>();
            // A value is sent only when the key is in the stream's full key set and the form has
            // the matching row.
            if (liveStream.getFullKeys().contains("broadcast_title") && streamView.hasTitleRow()) {
                extras.put("broadcast_title", streamView.getTitle());
            }
            if (liveStream.getFullKeys().contains("broadcast_description") && streamView.hasDescriptionRow()) {
                extras.put("broadcast_description", streamView.getDescription());
            }
            // Privacy, category and resolution are sent as the index of the item whose title
            // equals the row's text. For example, with items Public, Unlisted and Private and a
            // row showing Unlisted, broadcast_privacy is 1. If no title matches, or the list is
            // null or empty, the key is left out.
            if (liveStream.getFullKeys().contains("broadcast_privacy") && liveStream.getInfo().getPrivacyItems() != null && !liveStream.getInfo().getPrivacyItems().isEmpty() && streamView.hasPrivacyRow()) {
                for (int i = 0; i < liveStream.getInfo().getPrivacyItems().size(); i++) {
                    if (liveStream.getInfo().getPrivacyItems().get(i).getTitle().equals(streamView.getPrivacy())) {
                        extras.put("broadcast_privacy", i);
                        break;
                    }
                }
            }
            if (liveStream.getFullKeys().contains("broadcast_category") && liveStream.getInfo().getCategoryItems() != null && !liveStream.getInfo().getCategoryItems().isEmpty() && streamView.hasCategoryRow()) {
                for (int i = 0; i < liveStream.getInfo().getCategoryItems().size(); i++) {
                    if (liveStream.getInfo().getCategoryItems().get(i).getTitle().equals(streamView.getCategory())) {
                        extras.put("broadcast_category", i);
                        break;
                    }
                }
            }
            if (liveStream.getFullKeys().contains("broadcast_resolution") && liveStream.getInfo().getResolutionItems() != null && !liveStream.getInfo().getResolutionItems().isEmpty() && streamView.hasResolutionRow()) {
                for (int i = 0; i < liveStream.getInfo().getResolutionItems().size(); i++) {
                    if (liveStream.getInfo().getResolutionItems().get(i).getTitle().equals(streamView.getResolution())) {
                        extras.put("broadcast_resolution", i);
                        break;
                    }

                }
            }
            // Degrees is sent as the switch's boolean, not as an index.
            if (liveStream.getFullKeys().contains("broadcast_degrees") && streamView.hasDegreesRow()) {
                extras.put("broadcast_degrees", streamView.isDegreesOn());
            }
            // The result of the start request arrives on createCallback.
            liveStream.login(LiveStreamSettingFragment.this, extras, createCallback);
        }

        @Override
        public void onDegreesChanged(LiveStreamSettingsView streamSettingsView, boolean isOn) {

        }

        @Override
        public void onResolutionClicked(LiveStreamSettingsView streamSettingsView) {
            // Picker values are the resolution titles in list order, so a picker position maps
            // back to the same index. A null or empty list opens the picker with null values.
            List<String> datas = new ArrayList<>();
            if (liveStream.getInfo().getResolutionItems() != null && !liveStream.getInfo().getResolutionItems().isEmpty()) {
                for (int i = 0; i < liveStream.getInfo().getResolutionItems().size(); i++) {
                    datas.add(liveStream.getInfo().getResolutionItems().get(i).getTitle());
                }
                // The array is sized to the list, so toArray fills it and returns it.
                String[] pickerValues = new String[datas.size()];
                pickerValues = datas.toArray(pickerValues);
                showPicker(pickerValues, "Resolution");
            } else {
                showPicker(null, "Resolution");
            }
        }

        @Override
        public void onDeleteClicked(LiveStreamSettingsView streamSettingsView) {
            // The button is disabled while the confirmation is open. Cancel re-enables it, and so
            // do deleteCallback's success, not-found and failure paths.
            liveStreamView.setDeleteBroadcastingEnable(false);
            // The positive button is OK and the negative button is Cancel; there is no neutral
            // button.
            showDialog(getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_delete_live_broadcast), getString(StringRes.fn_live_stream_dialog_ok), getString(StringRes.fn_live_stream_dialog_cancel), null, new MessageDialog.DialogButtonListener() {
                @Override
                public void onClick(MessageDialog messageDialog, int i) {
                    // Confirming only installs deleteCallback on the stream with setListener, and
                    // the delete button stays disabled here.
                    liveStream.setListener(deleteCallback);
                }
            }, new MessageDialog.DialogButtonListener() {
                @Override
                public void onClick(MessageDialog messageDialog, int i) {
                    liveStreamView.setDeleteBroadcastingEnable(true);
                }
            }, null);
        }

        @Override
        public void onCategoryClicked(LiveStreamSettingsView streamSettingsView) {
            // Works the same way as resolution, with category titles whose positions map to
            // category indexes.
            List<String> datas = new ArrayList<>();
            if (liveStream.getInfo().getCategoryItems() != null && !liveStream.getInfo().getCategoryItems().isEmpty()) {
                for (int i = 0; i < liveStream.getInfo().getCategoryItems().size(); i++) {
                    datas.add(liveStream.getInfo().getCategoryItems().get(i).getTitle());
                }
                String[] pickerValues = new String[datas.size()];
                pickerValues = datas.toArray(pickerValues);
                showPicker(pickerValues, "Category");
            } else {
                showPicker(null, "Category");
            }
        }

        @Override
        public void onPrivacyClicked(LiveStreamSettingsView streamSettingsView) {
            // Works the same way for privacy titles and indexes.
            List<String> datas = new ArrayList<>();
            if (liveStream.getInfo().getPrivacyItems() != null && !liveStream.getInfo().getPrivacyItems().isEmpty()) {
                for (int i = 0; i < liveStream.getInfo().getPrivacyItems().size(); i++) {
                    datas.add(liveStream.getInfo().getPrivacyItems().get(i).getTitle());
                }
                String[] pickerValues = new String[datas.size()];
                pickerValues = datas.toArray(pickerValues);
                showPicker(pickerValues, "Privacy");
            } else {
                showPicker(null, "Privacy");
            }
        }
    };
    /**
     * Writes the chosen item's title into the row named by the popup's tag. The tags must match
     * the strings the three click handlers pass to showPicker; any other tag changes nothing.
     */
    private PickerPopup.OnPickerChangeListener pickerListener = new PickerPopup.OnPickerChangeListener() {
        @Override
        public void onPickerValueChanged(PickerPopup pickerPopup, NumberPicker numberPicker, int oldValue, int newValue) {
            // newValue is the new picker position. It indexes the same list the picker was filled from,
            // so both lists must stay in the same order.
            switch (pickerPopup.getValueTag()) {
                case "Privacy":
                    liveStreamView.setPrivacy(liveStream.getInfo().getPrivacyItems().get(newValue).getTitle());
                    break;
                case "Category":
                    liveStreamView.setCategory(liveStream.getInfo().getCategoryItems().get(newValue).getTitle());
                    break;
                case "Resolution":
                    liveStreamView.setResolution(liveStream.getInfo().getResolutionItems().get(newValue).getTitle());
                    break;
            }
        }
    };
    /**
     * Receives the result of the logout item in create mode's action bar.
     */
    private LiveStreamManager.ManagerStatusListener loginListener = new LiveStreamManager.ManagerStatusListener() {
        @Override
        public void onSignedOut(LiveStream2.StreamType streamType) {
            // After a successful logout, OK leaves the page. On error the dialog has no listener
            // and the page stays open.
            showDialog(getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_logout_success), null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
                @Override
                public void onClick(MessageDialog messageDialog, int i) {
                    goBack();
                }
            });
        }

        @Override
        public void onSignOutError(LiveStream2.StreamType streamType, String s) {
            showDialog(getString(StringRes.fn_live_stream_dialog_title), s, null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
        }
    };
    /**
     * Only state changes are acted on, by refreshing the form. The not-found, failure and sign-in
     * events are ignored by this listener.
     */
    private LiveStream2.StreamEventListener liveStreamListener = new LiveStream2.StreamEventListener() {
        @Override
        public void onStateChanged(LiveStream2 liveStream) {
            // refreshViews does nothing while the view is missing or the fragment is not visible.
            refreshViews();
        }

        @Override
        public void onNotFound(LiveStream2 liveStream, String s) {

        }

        @Override
        public void onFailure(LiveStream2 liveStream, String s) {

        }

        @Override
        public void onSignInRequired(LiveStream2 liveStream, String s) {

        }
    };
    /**
     * Attached to the stream as its status listener by handleStreamState.
     */
    private LiveStream2.StreamStatusListener uploadCallback = new AuthCallback(this);
    /**
     * Passed to login by onStartBroadcast.
     */
    private LiveStream2.StreamCallback createCallback = new CreateCallback(this);
    /**
     * Handles the delete result. Success and not-found share the same teardown: a worker thread
     * turns off the camera's RTMP output, then the UI thread re-enables the delete button, clears
     * the stored broadcast preferences, drops the stream, and shows a dialog whose OK sets
     * needRefresh and leaves.
     */
    private LiveStream2.StreamCallback deleteCallback = new LiveStream2.StreamCallback() {
        @Override
        public void onSuccess(final LiveStream2 stream) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The camera is asked to switch rtmp_enable to "off" only when that setting
                    // exists and reads "on". Otherwise the device call is skipped.
                    if (rtmpAccount != null && rtmpAccount.state.settings.get("rtmp_enable") != null && rtmpAccount.state.settings.get("rtmp_enable").value.equals("on")) {
                        rtmpAccount.startVideoWithPath(rtmpAccount.state.settings.get("rtmp_enable"), "off", false, true);
                    }
                    // View and dialog changes are posted to the UI thread, because Android views
                    // may only be touched from the main thread.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            liveStreamView.setDeleteBroadcastingEnable(true);
                            // Preferences are cleared and the stream removed before the dialog
                            // appears, so no stored broadcast remains when OK leaves the page.
                            clearBroadcastPrefs();
                            liveStreamManager.removeStream(stream);
                            hideLoading();
                            showDialog(getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_delete_broadcast_success), null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog messageDialog, int i) {
                                    needRefresh = true;
                                    goBack();
                                }
                            });
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onSignInRequired(LiveStream2 liveStream, String errorMsg) {
            // Uses the same mode split as AuthCallback: create mode just leaves on OK, while
            // setting mode sets settingsSaved first.
            if (mode == LiveMode.CREATE_LIVE) {
                hideLoading();
                showDialog(getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog, int i) {
                        goBack();
                    }
                });
            } else if (mode == LiveMode.SETTING_LIVE) {
                hideLoading();
                showDialog(getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog, int i) {
                        settingsSaved = true;
                        goBack();
                    }
                });
            }
        }

        @Override
        public void onStart(LiveStream2 stream) {
            showProcessing();
        }

        @Override
        public void onNotFound(final LiveStream2 stream, final String message) {
            // Runs the same teardown as onSuccess, but the dialog shows the message passed in
            // instead of the fixed success text.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (rtmpAccount != null && rtmpAccount.state.settings.get("rtmp_enable") != null && rtmpAccount.state.settings.get("rtmp_enable").value.equals("on")) {
                        rtmpAccount.startVideoWithPath(rtmpAccount.state.settings.get("rtmp_enable"), "off", false, true);
                    }
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            liveStreamView.setDeleteBroadcastingEnable(true);
                            clearBroadcastPrefs();
                            liveStreamManager.removeStream(stream);
                            hideLoading();
                            showDialog(getString(StringRes.fn_live_stream_dialog_title), message, null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog messageDialog, int i) {
                                    needRefresh = true;
                                    goBack();
                                }
                            });
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onCancel(LiveStream2 liveStream) {

        }

        @Override
        public void onFailure(final LiveStream2 stream, final String message) {
            // The dialog has no listener, so the page stays open with the delete button enabled
            // again.
            liveStreamView.setDeleteBroadcastingEnable(true);
            hideLoading();
            showDialog(getString(StringRes.fn_live_stream_dialog_title), message, null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
        }

        @Override
        public void onUserMismatch(LiveStream2 liveStream, String s) {

        }
    };
    /**
     * Passed to update when the save item is pressed in setting mode.
     */
    private LiveStream2.StreamCallback updateCallback = new UpdateCallback(this);

    /**
     * Sets mode and rtmpAccount as plain fields, then replaces the current page. clearAll is
     * passed straight to FragmentNavigator.replace.
     */
    public static void open(LiveMode mode, CameraDevice rtmpAccount, boolean clearAll) {
        LiveStreamSettingFragment fragment = new LiveStreamSettingFragment();
        fragment.mode = mode;
        fragment.rtmpAccount = rtmpAccount;
        FragmentNavigator.replace(fragment, clearAll);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the stream manager as well.
        liveStreamManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before any view exists, and used at the end of onCreateView.
        videoPreview = new ViewScaler(getActivity(), 1080, 1920, 0);
        liveStreamManager = LiveStreamManager.getInstance(getContext());
        // The manager is obtained first because the stream lookup goes through it. The returned
        // stream is used without a null check.
        liveStream = liveStreamManager.findStream("liveStreamTag");
        // The event listener is set before handleStreamState, so later state changes refresh the
        // form.
        liveStream.setEventListener(liveStreamListener);
        // Uses the current state and mode to decide whether to attach uploadCallback or tear the
        // broadcast down.
        handleStreamState();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        scrollView = new ScrollView(getContext());
        // The view gets the stream type at construction, and the rows are added below according to
        // mode.
        liveStreamView = new LiveStreamSettingsView(getContext(), liveStream.getType());
        scrollView.setBackgroundColor(getContext().getResources().getColor(ColorIds.white));
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getActionBar().hideAllItems();
        getActionBar().setMsg(null);
        // The action bar is reset and then set up per mode: create mode shows the user name and a
        // logout item, and setting mode shows a title and a save item.
        getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftIcon(DrawableIds.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        if (mode == LiveMode.CREATE_LIVE) {
            // The title is the user name from this stream type's stats provider, or empty when no
            // provider is returned.
            getActionBar().setTitle(liveStreamManager.getStatsProvider(liveStream.getType()) != null ? liveStreamManager.getStatsProvider(liveStream.getType()).getUserName() : "");
            getActionBar().setIcon1(0, getString(StringRes.fn_live_stream_create_setting_action_bar_logout), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs out the account for this stream's type, and the outcome arrives on
                    // loginListener.
                    liveStreamManager.logout(liveStream.getType(), loginListener);
                }
            });
            getActionBar().show();
            // Rows are added only for keys in the full key set. onStartBroadcast and refreshViews
            // repeat these checks, so they only read and write rows that exist.
            liveStreamView.addLogo();
            // CREATE_LIVE decides which rows to add with getFullKeys(). SETTING_LIVE uses getBasicKeys() for
            // the same keys.
            if (liveStream.getFullKeys().contains("broadcast_title")) {
                liveStreamView.addTitleRow(false);
            }
            if (liveStream.getFullKeys().contains("broadcast_description")) {
                liveStreamView.addDescriptionRow(true);
            }
            if (liveStream.getFullKeys().contains("broadcast_privacy")) {
                liveStreamView.addPrivacyRow();
            }
            if (liveStream.getFullKeys().contains("broadcast_category")) {
                liveStreamView.addCategoryRow();
            }
            if (liveStream.getFullKeys().contains("broadcast_resolution")) {
                liveStreamView.addResolutionRow();
            }
            if (liveStream.getFullKeys().contains("broadcast_degrees")) {
                liveStreamView.addDegreesRow();
            }
            liveStreamView.addStartButton();
        } else if (mode == LiveMode.SETTING_LIVE) {
            getActionBar().setTitle(getString(StringRes.fn_live_stream_create_setting_action_bar_setting_title));
            getActionBar().setIcon1(0, getString(StringRes.fn_live_stream_create_setting_action_bar_save), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collects values the same way as onStartBroadcast, but filters by
                    // getBasicKeys instead of getFullKeys. Privacy, category and resolution become
                    // item indexes and degrees a boolean, and a title that matches no item leaves
                    // its key out.
                    HashMap<String, Object> extras = new HashMap<>();
                    if (liveStream.getBasicKeys().contains("broadcast_title") && liveStreamView.hasTitleRow()) {
                        extras.put("broadcast_title", liveStreamView.getTitle());
                    }
                    if (liveStream.getBasicKeys().contains("broadcast_description") && liveStreamView.hasDescriptionRow()) {
                        extras.put("broadcast_description", liveStreamView.getDescription());
                    }
                    if (liveStream.getBasicKeys().contains("broadcast_privacy") && liveStream.getInfo().getPrivacyItems() != null && !liveStream.getInfo().getPrivacyItems().isEmpty() && liveStreamView.hasPrivacyRow()) {
                        for (int i = 0; i < liveStream.getInfo().getPrivacyItems().size(); i++) {
                            if (liveStream.getInfo().getPrivacyItems().get(i).getTitle().equals(liveStreamView.getPrivacy())) {
                                extras.put("broadcast_privacy", i);
                                break;
                            }
                        }
                    }
                    if (liveStream.getBasicKeys().contains("broadcast_category") && liveStream.getInfo().getCategoryItems() != null && !liveStream.getInfo().getCategoryItems().isEmpty() && liveStreamView.hasCategoryRow()) {
                        for (int i = 0; i < liveStream.getInfo().getCategoryItems().size(); i++) {
                            if (liveStream.getInfo().getCategoryItems().get(i).getTitle().equals(liveStreamView.getCategory())) {
                                extras.put("broadcast_category", i);
                                break;
                            }
                        }
                    }
                    if (liveStream.getBasicKeys().contains("broadcast_resolution") && liveStream.getInfo().getResolutionItems() != null && !liveStream.getInfo().getResolutionItems().isEmpty() && liveStreamView.hasResolutionRow()) {
                        for (int i = 0; i < liveStream.getInfo().getResolutionItems().size(); i++) {
                            if (liveStream.getInfo().getResolutionItems().get(i).getTitle().equals(liveStreamView.getResolution())) {
                                extras.put("broadcast_resolution", i);
                                break;
                            }
                        }
                    }
                    if (liveStream.getBasicKeys().contains("broadcast_degrees") && liveStreamView.hasDegreesRow()) {
                        extras.put("broadcast_degrees", liveStreamView.isDegreesOn());
                    }
                    // Saving goes through update and reports back on updateCallback.
                    liveStream.update(extras, updateCallback);
                }
            });
            getActionBar().show();
            liveStreamView.addLogo();
            if (liveStream.getBasicKeys().contains("broadcast_title")) {
                liveStreamView.addTitleRow(false);
            }
            if (liveStream.getBasicKeys().contains("broadcast_description")) {
                liveStreamView.addDescriptionRow(true);
            }
            if (liveStream.getBasicKeys().contains("broadcast_privacy")) {
                liveStreamView.addPrivacyRow();
            }
            if (liveStream.getBasicKeys().contains("broadcast_category")) {
                liveStreamView.addCategoryRow();
            }
            if (liveStream.getBasicKeys().contains("broadcast_resolution")) {
                liveStreamView.addResolutionRow();
            }
            if (liveStream.getBasicKeys().contains("broadcast_degrees")) {
                liveStreamView.addDegreesRow();
            }
            // Setting mode gets a delete button in place of the start button.
            liveStreamView.addDeleteButton();
        }
        // The listener is attached once all rows exist.
        liveStreamView.setOnLiveSteamGroupLayoutListener(liveViewListener);
        scrollView.addView(liveStreamView);
        // Scaling runs after the form is complete and placed inside the scroll view, so every row
        // is in the scaled tree.
        videoPreview.scaleViewTree(scrollView);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rewrites the rows from the stream info each time the page resumes.
        refreshViews();
    }

    /**
     * Builds a non-cancelable MessageDialog, so it closes only through one of its buttons. A
     * button is added only when its text is non-null, and most callers here pass just the neutral
     * OK text.
     */
    void showDialog(String title, String message, String positiveText, String negativeText, String neutralText, MessageDialog.DialogButtonListener positiveListener, MessageDialog.DialogButtonListener negativeListener, MessageDialog.DialogButtonListener neutralListener) {
        MessageDialog messageDialog = new MessageDialog(getActivity());
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.setCancelable(false);
        if (positiveText != null) {
            messageDialog.setPositiveButton(positiveText, positiveListener, true);
        }
        if (negativeText != null) {
            messageDialog.setNegativeButton(negativeText, negativeListener, true);
        }
        if (neutralText != null) {
            messageDialog.setNeutralButton(neutralText, neutralListener, true);
        }
        messageDialog.show();
    }

    /**
     * values is null when the item list is null or empty. The tag picks the case in
     * pickerListener, and the change listener is attached after the popup is shown.
     */
    private void showPicker(String[] values, String valueTag) {
        PickerPopup pickerPopup = new PickerPopup(getContext());
        pickerPopup.setValues(values);
        pickerPopup.setValueTag(valueTag);
        pickerPopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
        pickerPopup.setChangeListener(pickerListener);
    }

    /**
     * Resets the five keys that CreateCallback.onSuccess writes: the id and link to null, and the
     * three flags to false.
     */
    final void clearBroadcastPrefs() {
        PreferenceHelper.putString("broadcast_id", null);
        PreferenceHelper.putString("rtmp_link", null);
        PreferenceHelper.putBoolean("live_stream_type_youtube", false);
        PreferenceHelper.putBoolean("live_stream_type_facebook", false);
        PreferenceHelper.putBoolean("live_stream_degrees", false);
    }

    /**
     * Dismisses the progress dialog opened by showProcessing.
     */
    final void hideLoading() {
        ProgressDialogHelper.dismiss();
    }

    /**
     * Picks the start-up path from the stream state. For example, STREAMING in SETTING_LIVE breaks
     * out of the switch and attaches uploadCallback, while the same state in CREATE_LIVE returns
     * without a listener. COMPLETED and DELETED in SETTING_LIVE tear the broadcast down instead.
     * IDLE attaches the listener only in CREATE_LIVE, and every other state returns.
     */
    private void handleStreamState() {
        switch (liveStream.getState()) {
            case CREATED:
                if (mode != LiveMode.SETTING_LIVE) {
                    return;
                }
                break;
            case WAIT_START:
                if (mode != LiveMode.SETTING_LIVE) {
                    return;
                }
                break;
            case STREAMING:
                if (mode != LiveMode.SETTING_LIVE) {
                    return;
                }
                break;
            case COMPLETED:
                if (mode != LiveMode.SETTING_LIVE) {
                    return;
                }
                // The broadcast has ended. The camera's RTMP output is turned off on a worker
                // thread, then the UI thread clears the stored broadcast, drops the stream, and
                // shows the completed message, whose OK sets needRefresh and leaves.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (rtmpAccount != null && rtmpAccount.state.settings.get("rtmp_enable") != null && rtmpAccount.state.settings.get("rtmp_enable").value.equals("on")) {
                            rtmpAccount.startVideoWithPath(rtmpAccount.state.settings.get("rtmp_enable"), "off", false, true);
                        }
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                clearBroadcastPrefs();
                                // Removes the stream this fragment holds, while the liveStream
                                // field itself keeps its reference.
                                liveStreamManager.removeStream(liveStream);
                                showDialog(getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_live_broadcast_is_complete), null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
                                    @Override
                                    public void onClick(MessageDialog messageDialog, int i) {
                                        needRefresh = true;
                                        goBack();
                                    }
                                });
                            }
                        });
                    }
                }).start();
                // Returning skips setStatusListener, so the removed stream gets no status
                // listener.
                return;
            case DELETED:
                if (mode != LiveMode.SETTING_LIVE) {
                    return;
                }
                // Same teardown as COMPLETED, but with the deleted-broadcast message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (rtmpAccount != null && rtmpAccount.state.settings.get("rtmp_enable") != null && rtmpAccount.state.settings.get("rtmp_enable").value.equals("on")) {
                            rtmpAccount.startVideoWithPath(rtmpAccount.state.settings.get("rtmp_enable"), "off", false, true);
                        }
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                clearBroadcastPrefs();
                                liveStreamManager.removeStream(liveStream);
                                showDialog(getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast), null, null, getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
                                    @Override
                                    public void onClick(MessageDialog messageDialog, int i) {
                                        needRefresh = true;
                                        goBack();
                                    }
                                });
                            }
                        });
                    }
                }).start();
                return;
            case IDLE:
                // A stream with no broadcast yet is handled only in create mode.
                if (mode == LiveMode.CREATE_LIVE) {
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only by the cases that break out of the switch above.
        liveStream.setStatusListener(uploadCallback);
    }

    /**
     * Copies the stream info into the rows. It is called from onResume, on state changes, and
     * after an update succeeds or the status listener reports success.
     */
    final void refreshViews() {
        // Skipped while the fragment is not visible or before onCreateView has built
        // liveStreamView.
        if (!isVisible() || liveStreamView == null) {
            return;
        }
        // The two branches are identical apart from using getFullKeys or getBasicKeys, which
        // matches the rows onCreateView added for that mode.
        if (mode == LiveMode.CREATE_LIVE) {
            if (liveStream.getFullKeys().contains("broadcast_title") && liveStreamView.hasTitleRow()) {
                liveStreamView.setTitle(liveStream.getInfo().getTitle());
            }
            if (liveStream.getFullKeys().contains("broadcast_description") && liveStreamView.hasDescriptionRow()) {
                liveStreamView.setDescription(liveStream.getInfo().getDescription());
            }
            if (liveStream.getFullKeys().contains("broadcast_privacy") && liveStreamView.hasPrivacyRow()) {
                if (liveStream.getInfo().getPrivacyItems() != null && !liveStream.getInfo().getPrivacyItems().isEmpty()) {
                    // The info's privacy value is used as an index into the items, so it must be
                    // between 0 and size minus 1. For example, with three items and privacy 2, the
                    // third title is shown. Category and resolution below follow the same rule.
                    liveStreamView.setPrivacy(liveStream.getInfo().getPrivacyItems().get(liveStream.getInfo().getPrivacy()).getTitle());
                }
                // The row is hidden when there are no items to choose from.
                liveStreamView.setPrivacyVisible(liveStream.getInfo().getPrivacyItems() != null && !liveStream.getInfo().getPrivacyItems().isEmpty());
            }
            if (liveStream.getFullKeys().contains("broadcast_category") && liveStreamView.hasCategoryRow()) {
                if (liveStream.getInfo().getCategoryItems() != null && !liveStream.getInfo().getCategoryItems().isEmpty()) {
                    liveStreamView.setCategory(liveStream.getInfo().getCategoryItems().get(liveStream.getInfo().getCategory()).getTitle());
                }
                liveStreamView.setCategoryVisible(liveStream.getInfo().getCategoryItems() != null && !liveStream.getInfo().getCategoryItems().isEmpty());
            }
            if (liveStream.getFullKeys().contains("broadcast_resolution") && liveStreamView.hasResolutionRow()) {
                if (liveStream.getInfo().getResolutionItems() != null && !liveStream.getInfo().getResolutionItems().isEmpty()) {
                    liveStreamView.setResolution(liveStream.getInfo().getResolutionItems().get(liveStream.getInfo().getResolution()).getTitle());
                }
                liveStreamView.setResolutionVisible(liveStream.getInfo().getResolutionItems() != null && !liveStream.getInfo().getResolutionItems().isEmpty());
            }
            if (liveStream.getFullKeys().contains("broadcast_degrees") && liveStreamView.hasDegreesRow()) {
                liveStreamView.setDegrees(liveStream.getInfo().isDegrees());
            }
        } else if (mode == LiveMode.SETTING_LIVE) {
            if (liveStream.getBasicKeys().contains("broadcast_title") && liveStreamView.hasTitleRow()) {
                liveStreamView.setTitle(liveStream.getInfo().getTitle());
            }
            if (liveStream.getBasicKeys().contains("broadcast_description") && liveStreamView.hasDescriptionRow()) {
                liveStreamView.setDescription(liveStream.getInfo().getDescription());
            }
            if (liveStream.getBasicKeys().contains("broadcast_privacy") && liveStreamView.hasPrivacyRow()) {
                if (liveStream.getInfo().getPrivacyItems() != null && !liveStream.getInfo().getPrivacyItems().isEmpty()) {
                    liveStreamView.setPrivacy(liveStream.getInfo().getPrivacyItems().get(liveStream.getInfo().getPrivacy()).getTitle());
                }
                liveStreamView.setPrivacyVisible(liveStream.getInfo().getPrivacyItems() != null && !liveStream.getInfo().getPrivacyItems().isEmpty());
            }
            if (liveStream.getBasicKeys().contains("broadcast_category") && liveStreamView.hasCategoryRow()) {
                if (liveStream.getInfo().getCategoryItems() != null && !liveStream.getInfo().getCategoryItems().isEmpty()) {
                    liveStreamView.setCategory(liveStream.getInfo().getCategoryItems().get(liveStream.getInfo().getCategory()).getTitle());
                }
                liveStreamView.setCategoryVisible(liveStream.getInfo().getCategoryItems() != null && !liveStream.getInfo().getCategoryItems().isEmpty());
            }
            if (liveStream.getBasicKeys().contains("broadcast_resolution") && liveStreamView.hasResolutionRow()) {
                if (liveStream.getInfo().getResolutionItems() != null && !liveStream.getInfo().getResolutionItems().isEmpty()) {
                    liveStreamView.setResolution(liveStream.getInfo().getResolutionItems().get(liveStream.getInfo().getResolution()).getTitle());
                }
                liveStreamView.setResolutionVisible(liveStream.getInfo().getResolutionItems() != null && !liveStream.getInfo().getResolutionItems().isEmpty());
            }
            if (liveStream.getBasicKeys().contains("broadcast_degrees") && liveStreamView.hasDegreesRow()) {
                liveStreamView.setDegrees(liveStream.getInfo().isDegrees());
            }
        }
    }

    /**
     * Shows the modal progress dialog from the callbacks' onStart; hideLoading closes it.
     */
    final void showProcessing() {
        ProgressDialogHelper.show(getActivity(), getString(StringRes.fn_live_stream_dialog_title), getString(StringRes.fn_live_stream_dialog_message_process));
    }

    /**
     * CREATE_LIVE builds the start form from the full key set. SETTING_LIVE builds the edit form
     * from the basic key set, with save and delete.
     */
    public enum LiveMode {
        CREATE_LIVE,
        SETTING_LIVE
    }
}
