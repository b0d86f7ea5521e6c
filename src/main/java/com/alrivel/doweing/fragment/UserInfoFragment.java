/*
 * Shows a user's profile in an editable form and saves only the fields that changed. open hands in
 * the UserItem before the fragment is shown. onCreateView builds the action bar, attaches text
 * watchers and touch-driven pickers, and then bindProfile fills the fields and records the
 * original name values. Edits collect in the edited and selected fields and in pendingAvatar,
 * where null means "unchanged". Save shows the pie progress dialog, then either uploads a picked
 * avatar first through uploadAvatar or goes straight to saveUserInfo, and the server's reply
 * rebinds the form and closes the dialog.
 */
package com.alrivel.doweing.fragment;

import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.api.GenderOption;
import com.alrivel.doweing.api.RegionOption;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.data.callback.ModelConsumer;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfoFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Set by open before the fragment is shown; onCreateView and bindProfile read it. A successful
     * save replaces it with the profile the server returns.
     */
    private UserItem userProfile;
    private ResponsiveScaler scaler;
    private FNCropImageView avatarView;
    private EditText fullNameInput;
    private EditText usernameInput;
    private EditText birthdayInput;
    private EditText genderInput;
    private EditText regionInput;
    /**
     * Non-null while a save is in flight: showLoading creates it, hideLoading clears it, and
     * uploadAvatar's progress callback writes percentages into it.
     */
    private PieProgressDialog loadingDialog;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Both lists are filled by addGenderOptions and addRegionOptions in onCreateView, before
     * bindProfile needs them. Pickers and the code/label helpers read them.
     */
    private List<RegionOption> regionOptions = new ArrayList<>();
    private List<GenderOption> genderOptions = new ArrayList<>();
    /**
     * A picture picked in the gallery but not yet uploaded. Non-null makes Save go through
     * uploadAvatar, and bindProfile shows it instead of the profile's picture.
     */
    private Picture pendingAvatar = null;
    /**
     * For each of these, null means "send nothing for this field". The text watchers set the two
     * name fields, and the pickers set the other three.
     */
    private String editedFullName = null;
    private String editedUsername = null;
    private String selectedGender = null;
    private String selectedBirthday = null;
    private String selectedRegion = null;
    // 原始值：用來判斷 onTextChanged 是否真的有改動
    private String originalFullName = null;
    private String originalUsername = null;


    /**
     * Linear search comparing getLabel and returning the matching option's getCode. A null label
     * or no match gives null, which bindProfile turns into an empty gender field.
     */
    private String toGenderCode(String label){
        if (genderOptions == null || label == null){
            return null;
        }
        for (GenderOption option : genderOptions){
            if (option.getLabel().equals(label)){
                return option.getCode();
            }
        }
        return null;
    }

    /**
     * Compresses and uploads the local file, then chains into saveUserInfo with the uploaded
     * file's name so the profile is saved pointing at the new picture. On error it closes the
     * dialog and shows the API error, and the form keeps its edits.
     */
    private void uploadAvatar(CachedFile pendingAvatar){
        Tracker.start();

        FileProcessor.compressFile(requireContext(), pendingAvatar.getLocalFile(),
                new FileProgressListener() {

                    @Override
                    public void onProgress(int pct) {
                        // Save calls showLoading before uploadAvatar, so the dialog has been
                        // created by the time progress arrives.
                        loadingDialog.setPercentage(pct);
                    }

                    @Override
                    public void onFileReady(ApiError error, File preparedFile, CachedFile remoteFile) {
                        Tracker.start();
                        // The callback can arrive after the fragment has left its activity, where
                        // requireContext and getString would throw IllegalStateException.
                        if (!isAdded()) {
                            return;
                        }
                        if (error == null) {
                            saveUserInfo(userProfile, remoteFile.getFileName());
                        }else{
                            hideLoading();
                            AlertDialogs.showApiErrorDialog(
                                    requireContext(),
                                    getString(R.string.msg_user_info_update_failed),
                                    error);
                        }
                    }
                });
    }

    /**
     * The reply callback is the only place the dialog closes on this path. On success it replaces
     * userProfile and rebinds, so later edits are compared against the saved values. On failure
     * every pending edit stays in place for another try.
     */
    private void saveUserInfo(UserItem user, String avatarPictureName){
        // The form keeps the shown texts (codes); toGenderLabel and toRegionLabel turn them into the
        // values sent ("1", "en_US"), so a text with no matching option is sent as null. Fields
        // still null mean unchanged, for example editedUsername after the user retypes the
        // original name.
        UserRemote.pushUser(user, editedUsername, editedFullName, toGenderLabel(selectedGender)
         , selectedBirthday, toRegionLabel(selectedRegion), avatarPictureName,
                new ModelConsumer<UserItem>() {
                    @Override
                    public void onDataReady(ApiError api, UserItem fetched) {
                        if (!isAdded()){
                            return;
                        }
                        hideLoading();
                        if (api == null){
                            userProfile = fetched;
                            // bindProfile sets the new originals and rewrites the name fields, so
                            // the watchers see equal text and reset editedFullName and
                            // editedUsername to null.
                            bindProfile();
                            AlertDialogs.showInfoDialog(
                                    requireContext(),
                                    getString(R.string.person_info_title),
                                    getString(R.string.alert_person_update_success_message));
                        }else{
                            AlertDialogs.showApiErrorDialog(
                                    requireContext(),
                                    getString(R.string.msg_user_info_update_failed),
                                    api);
                        }

                    }
                });
    }

    /**
     * toTop is passed straight to FragmentNavigator; the profile is put on the instance before it
     * is shown.
     */
    public static void open(boolean toTop, UserItem user) {
        UserInfoFragment f = new UserInfoFragment();
        f.userProfile = user;

        FragmentNavigator.getInstance().show(f, toTop);
    }

    /**
     * Request code 1 pairs with openAvatarPicker. The picked path is looked up through
     * FileProcessor.queryFiles, and only a first result that is a Picture is accepted. An error or
     * another file type is ignored and leaves any earlier pending avatar in place.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != android.app.Activity.RESULT_OK) return;
        if (requestCode != 1) return;
        final String selectedPath = data.getStringExtra("EXTRA_MEDIA_PATH");
        File[] candidates = new File[]{new File(selectedPath)};
        FileProcessor.queryFiles(candidates, new ListKeyCallback() {
            @Override
            public void onDataReady(ApiError err, ArrayList<CachedFile> items) {
                if (err != null || !(items.get(0) instanceof Picture)) {
                    return;
                }
                Picture newAvatar = (Picture) items.get(0);
                // The picked picture is kept only locally until Save is pressed and is shown in
                // place of the profile's own picture; the other fields keep their edits.
                pendingAvatar = newAvatar;
                // displayFile returns false when it cannot show the file, so the guest drawable is
                // used instead.
                if (!imageLoader.displayFile(newAvatar, avatarView)) {
                    avatarView.setImageResource(R.drawable.group_avatar_guest);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here so every onCreateView can apply it to the freshly inflated tree.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userProfile.getUserId();
        FNActionBar fnActionBar = getActionBar();
        fnActionBar.reset();
        fnActionBar.setCoverMode(false);
        fnActionBar.setAllowIndicatorShown(false);
        fnActionBar.setTitleDefaultColor(getString(R.string.person_info_title), Gravity.CENTER, null);
        fnActionBar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                finish();
            }
        });

        // showLoading runs before either branch, so the progress callback and both reply callbacks
        // find a dialog to update or close.
        fnActionBar.setEndText(getString(R.string.confirm_save),
                 getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.start();
                        // 顯示loading ui
                        showLoading();
                        // 檢查avatar是否需要更新

                        if (pendingAvatar != null){
                            // 傳送上傳
                            uploadAvatar(pendingAvatar);
                        }else{
                            // avatar 不需要更新
                            // 傳送儲存
                            saveUserInfo(userProfile, null);
                        }

                    }
                });

        fnActionBar.show();


        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        scaler.scaleTree(view);
        avatarView = view.findViewById(R.id.img_avater);
        fullNameInput = view.findViewById(R.id.txt_full_name);
        usernameInput = view.findViewById(R.id.txt_username);
        birthdayInput = view.findViewById(R.id.txt_birthday);
        genderInput = view.findViewById(R.id.txt_gender);
        regionInput = view.findViewById(R.id.txt_region);


        // Crops the avatar to a circle centred in the view.
        avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        // These must run before bindProfile below, because toGenderCode searches genderOptions to
        // turn the stored gender into display text.
        addGenderOptions();
        addRegionOptions();

        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text also counts as unchanged, so clearing the field never sends an empty
                // name. For example, with original "amy", typing "amyb" sets editedUsername to
                // "amyb", and deleting back to "amy" sets it to null again.
                String t = charSequence.toString();
                // 編輯結果和原始值相同（含退回原文字），就視為「沒改」
                if (t.isEmpty() || t.equals(originalUsername)){
                    editedUsername = null;
                    return;
                }
                editedUsername = t;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        fullNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String txt = charSequence.toString();
                // Same rule as the username watcher: empty text or text equal to originalFullName
                // leaves the full name unsent.
                if (txt.isEmpty() || txt.equals(originalFullName)){
                    editedFullName = null;
                }else{
                    editedFullName = txt;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Returning true consumes every touch, so the EditText never takes focus or opens the
        // keyboard. The picker opens only on ACTION_UP, so one tap opens one picker.
        birthdayInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    showBirthdayPicker();
                }
                return true;
            }
        });

        genderInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    showGenderPicker();
                }
                return true;
            }
        });

        regionInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    showRegionPicker();
                }
                return true;
            }
        });

        // Runs after the watchers are attached; its setText calls pass through them and, because
        // the originals are set first, leave both edited names null.
        bindProfile();
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAvatarPicker();
            }
        });
        return view;
    }

    /**
     * Reverse of toGenderCode: matches getCode and returns getLabel, the value saveUserInfo sends.
     * Null or an unknown code gives null.
     */
    private String toGenderLabel(String code){
        if (genderOptions == null || code == null){
            return null;
        }
        for (GenderOption option : genderOptions){
            if (option.getCode().equals(code)){
                return option.getLabel();
            }
        }
        return null;
    }



    /**
     * Same lookup for regions: the code held in selectedRegion maps to the label that is sent.
     */
    private String toRegionLabel(String code){
        if (regionOptions == null || code == null){
            return null;
        }
        for (RegionOption option : regionOptions){
            if (option.getCode().equals(code)){
                return option.getLabel();
            }
        }
        return null;
    }

    private void addGenderOptions(){
        // The labels "1" and "2" are the values the server keeps (MemberInfoFragment reads them);
        // the codes are the localized texts the form shows and keeps in selectedGender.
        GenderOption male = new GenderOption("1", getString(R.string.person_gender_male));
        GenderOption female = new GenderOption("2", getString(R.string.person_gender_female));
        // The insertion order is the picker order, so picker index 0 selects male and index 1
        // selects female.
        genderOptions.add(male);
        genderOptions.add(female);
    }

    /**
     * Picker indexes 0, 1 and 2 follow this order. bindProfile has its own if-chain for the same
     * three locales, so a new region has to be added in both places.
     */
    private void addRegionOptions(){
        RegionOption region1 = new RegionOption("en_US", getString(R.string.title_region_us_type));
        RegionOption region2 = new RegionOption("zh_TW", getString(R.string.title_region_tw_type));
        RegionOption region3 = new RegionOption("zh_CN", getString(R.string.title_region_cn_type));
        regionOptions.add(region1);
        regionOptions.add(region2);
        regionOptions.add(region3);
    }



    /**
     * Request code 1 is what handleActivityResult checks for.
     */
    private void openAvatarPicker(){
        GalleryFragment.start(this, 1, 50, GalleryFragment.LayoutType.GRID);
    }

    private void showBirthdayPicker(){
        // A new picker is built on every tap. The chosen date is formatted as yyyy-MM-dd (for
        // example 1990-03-05) and kept both as the value to send and as the shown text.
        com.bigkoo.pickerview.view.TimePickerView pvTime = new com.bigkoo.pickerview.builder.TimePickerBuilder(requireContext(), new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        String dateStr = TimeFormatter.formatMillis(date.getTime(), "yyyy-MM-dd");
                        selectedBirthday = dateStr;
                        birthdayInput.setText(dateStr);
                    }
                })
                .build();
        pvTime.show();

    }

    /**
     * The picker rows are the options' getCode values in list order, and the callback's options1
     * indexes the same list. For example, index 1 gives the female option's code.
     */
    private void showGenderPicker(){
        List<String> codeList = new ArrayList<>();
        for (GenderOption option : genderOptions) {
            codeList.add(option.getCode());
        }

        OptionsPickerView<String> pvOptions = new OptionsPickerBuilder(requireContext(), (options1, option2, options3, v) -> {

            selectedGender = codeList.get(options1);

            // The field shows the chosen code, the option's localized text.
            genderInput.setText(codeList.get(options1));

        })
                .build();
        pvOptions.setPicker(codeList);
        pvOptions.show();

    }

    /**
     * Same pattern as the gender picker; toRegionLabel converts selectedRegion when saving.
     */
    private void showRegionPicker(){
        List<String> codeList = new ArrayList<>();
        for (RegionOption option : regionOptions) {
            codeList.add(option.getCode());
        }

        OptionsPickerView<String> pvOptions = new OptionsPickerBuilder(requireContext(), (options1, option2, options3, v) -> {

            selectedRegion = codeList.get(options1);

            regionInput.setText(codeList.get(options1));

        })
                .build();
        pvOptions.setPicker(codeList);
        pvOptions.show();
    }

    /**
     * Calling it again while a dialog is open does nothing, so at most one dialog exists.
     */
    private void showLoading(){
        Tracker.start();
        if (loadingDialog == null){
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    /**
     * Clearing the field lets the next showLoading create a fresh dialog.
     */
    private void hideLoading(){
        Tracker.start();
        if (loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Does nothing when there is no profile. A locale outside the three known ones is shown as
     * stored, and a null locale shows as empty.
     */
    private void bindProfile(){
        if (userProfile == null){
            return;
        }
        // Preferring pendingAvatar keeps a picked picture visible when the form is rebound.
        Picture avatarPic = (pendingAvatar != null)
                ? pendingAvatar : userProfile.getPicture();
        String fullNameShow = userProfile.getName();
        String username = userProfile.getUsername();
        String birthdate = userProfile.getBirthday();
        String region = userProfile.getLocale();
        // toGenderCode matches the stored value against the labels ("1", "2") and gives the text
        // shown; any other value leaves the gender field empty.
        String gender = toGenderCode(userProfile.getGender());

        if (region == null){
            region = "";
        }else{
            if (region.equals("en_US")){
                region = getString(R.string.title_region_us_type);
            }else if (region.equals("zh_TW")){
                region = getString(R.string.title_region_tw_type);
            }else if (region.equals("zh_CN")){
                region = getString(R.string.title_region_cn_type);
            }
        }

        // With no full name, the username is shown and recorded as the original. For example, name
        // null and username "kai" puts "kai" in both fields, and leaving them untouched sends
        // neither.
        if (fullNameShow == null){
            fullNameShow = (username != null) ? username : "";
        }
        if (username == null){
            username = "";
        }
        // 把原始值存起來，供 onTextChanged 比對用
        originalFullName = fullNameShow;
        originalUsername = username;
        // The originals were assigned just above, so the watchers fired by these setText calls
        // compare against the new values, not the previous profile's.
        fullNameInput.setText(fullNameShow);
        usernameInput.setText(username);
        birthdayInput.setText((birthdate == null) ? "" : birthdate);
        regionInput.setText(region);
        genderInput.setText((gender == null) ? "" : gender);
        // Short-circuits, so displayFile is not called when there is no picture and the guest
        // drawable is shown.
        boolean isLoaded = (avatarPic != null) && imageLoader.displayFile(avatarPic, avatarView);
        if (!isLoaded){
            avatarView.setImageResource(R.drawable.group_avatar_guest);
        }
    }

}
