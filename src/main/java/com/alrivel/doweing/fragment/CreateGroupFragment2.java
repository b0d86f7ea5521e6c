/*
 * Lets the user edit a group handed to show(): the form is filled from that GroupLocation, and the
 * category list is fetched to find the group's current category. The save button checks the name
 * and category before sending anything. Saving with a newly picked avatar takes two asynchronous
 * steps, compressFile and then updateGroup; saving without one calls updateGroup directly. Both
 * paths share the loading dialog that showLoading opens and that the completion callbacks close.
 * The click handlers, text watchers and callbacks all read the privacy, category and
 * selectedAvatar fields, and groupInfo must be set by show() before the view is created, because
 * onCreateView reads it without a null check.
 */
package com.alrivel.doweing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupCategoryPopup;
import com.alrivel.doweing.fragment.group.adapter.ChannelCategory;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.data.callback.ListItemCallback;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.data.callback.ModelCallback;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Edits an existing group passed to show(): its name, description, avatar, privacy and category.
 * Saving can upload a new avatar first.
 */
public class CreateGroupFragment2 extends BaseFragment {

    // Layouts
    private RelativeLayout publicLayout, privateLayout, lockedLayout, categoryLayout;

    // Views
    private EditText nameEdit, descriptionEdit;
    private FNCropImageView avatarImage;
    private LinearLayout avatarAddLayout, privacyLayout;
    private ImageView publicCheck, privateCheck, lockedCheck, coverAddImage;
    private TextView categorySubtitle;
    private TextView nameCount, descriptionCount;

    private PieProgressDialog loadingDialog;
    /**
     * The group being edited; it supplies the initial form values and is passed back to the update
     * request.
     */
    private GroupLocation groupInfo;

    private ResponsiveScaler imageScaler;
    /**
     * Avatar picked from the gallery on this page; null means the group's current cover is kept,
     * so saving skips the compression step.
     */
    private Picture selectedAvatar = null;
    /**
     * Starts as SECRET, but onCreateView replaces it with the group's own type before any save can
     * run.
     */
    private Visibility privacy = Visibility.SECRET;
    /**
     * Stays null until the category list loads and matches the group, or until the user picks one
     * in the popup; a save for a non-SECRET group is refused while it is null.
     */
    private ChannelCategory category = null;

    // Utilities
    private ImageLoaderManager imageUtil = ImageLoaderManager.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 強制直立顯示
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 強制關閉側邊功能表
        getDrawerLayout().setDrawerLockMode(1);

        // 初始化工具列
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                finish();
            }
        });
        actionBar.setEndText(getString(R.string.confirm_save), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                // Checks run in this order: an empty name is reported before a missing category,
                // and a category is required only when privacy is not SECRET.
                if (nameEdit.length() == 0) {
                    ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_name_required), Toast.LENGTH_SHORT).show();
                } else if (privacy == Visibility.SECRET || category != null) { // 確認是否選擇了類別
                    showLoading(); // 顯示轉轉圈圈圈轉

                    // [注意] 儲存由兩個步驟組成，第一步是處理使用者選擇的頭像，第二則是提交所有基本資料
                    if (selectedAvatar != null) {
                        // 步驟1. 處理使用者選擇的頭像
                        createGroupWithAvatar(selectedAvatar);
                    } else {
                        // category.getChannel() runs only when privacy is not SECRET, and the
                        // branch condition guarantees category is non-null in that case; a SECRET
                        // group sends null as its category.
                        updateGroup(groupInfo, nameEdit.getText().toString(), null, descriptionEdit.getText().toString(), privacy != Visibility.SECRET ? category.getChannel() : null);
                    }
                } else {
                    ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_category_required), Toast.LENGTH_SHORT).show();
                }
            }
        });
        actionBar.show();

        View rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
        imageScaler.scaleTree(rootView);

        // 初始化控制項
        nameEdit = rootView.findViewById(R.id.et_group_name);
        descriptionEdit = rootView.findViewById(R.id.et_group_description);
        avatarAddLayout = rootView.findViewById(R.id.ll_add_group_avatar);
        avatarImage = rootView.findViewById(R.id.img_group_avatar);
        coverAddImage = rootView.findViewById(R.id.img_add_cover);
        publicCheck = rootView.findViewById(R.id.img_public_check);
        lockedCheck = rootView.findViewById(R.id.img_locked_check);
        privateCheck = rootView.findViewById(R.id.img_private_check);
        privacyLayout = rootView.findViewById(R.id.ll_privacy);
        publicLayout = rootView.findViewById(R.id.rl_public);
        lockedLayout = rootView.findViewById(R.id.rl_locked);
        privateLayout = rootView.findViewById(R.id.rl_private);
        categoryLayout = rootView.findViewById(R.id.rl_category);
        categorySubtitle = rootView.findViewById(R.id.txt_category_subtitle);
        descriptionCount = rootView.findViewById(R.id.txt_group_description_len);
        nameCount = rootView.findViewById(R.id.txt_group_name_len);

        // The counters start from the fields' current lengths; the watchers refresh them once the
        // group's text is filled in below.
        descriptionCount.setText(String.format(Locale.getDefault(), "%d/%d", descriptionEdit.length(), 200));
        nameCount.setText(String.format(Locale.getDefault(), "%d/%d", nameEdit.length(), 20));

        nameEdit.requestFocus();

        avatarImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        avatarImage.setVisibility(View.VISIBLE);

        /*
         * 以下為事件
         */

        avatarAddLayout.setOnClickListener(clickListener);
        avatarImage.setOnClickListener(clickListener);
        coverAddImage.setOnClickListener(clickListener);
        publicLayout.setOnClickListener(clickListener);
        lockedLayout.setOnClickListener(clickListener);
        privateLayout.setOnClickListener(clickListener);
        categoryLayout.setOnClickListener(clickListener);

        // The watchers are attached before the name and description are filled in, so loading the
        // group's text also updates both counters and cuts stored text longer than 20 or 200
        // characters.
        nameEdit.addTextChangedListener(nameWatcher);
        descriptionEdit.addTextChangedListener(descriptionWatcher);

        // 設定隱私選項
        privacy = groupInfo.getType();
        // The group's stored type becomes the working privacy, so the save button's category rule
        // applies to that type.
        updatePrivacy(privacy);

        // 隱藏隱私選項區塊
        privacyLayout.setVisibility(View.GONE);

        // 設定頭像
        Picture picture = groupInfo.getCoverPhoto();

        // 這裡有可能是空的，一併提供一張預設圖片
        if ((picture != null && imageUtil.displayFile(picture, avatarImage)) == false) {
            avatarImage.setImageResource(R.drawable.group_avatar_guest);
        }

        // 設定群組名稱和描述
        nameEdit.setText(groupInfo.getName());
        descriptionEdit.setText(groupInfo.getDescription());

        // 載入類別，找出目前群組所屬的類別
        CloudApi.queryCategories(categoryLoadCallback);
        return rootView;
    }

    /**
     * One listener serves every tappable row and branches on the view id; each privacy row sets
     * the field and then refreshes the check marks through updatePrivacy.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tracker.start();

            switch (v.getId()) {
                case R.id.ll_add_group_avatar:
                case R.id.img_group_avatar: // 選取群組頭像, 或是使用者想換圖
                    // Request code 1 must match the check in handleActivityResult.
                    GalleryFragment.start(CreateGroupFragment2.this, 1, 50, GalleryFragment.LayoutType.GRID);
                    break;
                case R.id.img_add_cover: // 新增封面（目前無動作）
                    break;
                case R.id.rl_public: // 選取公開社群
                    privacy = Visibility.OPEN;
                    updatePrivacy(privacy);
                    break;
                case R.id.rl_locked: // 選取鎖上社群
                    privacy = Visibility.CLOSED;
                    updatePrivacy(privacy);
                    break;
                case R.id.rl_private: // 選取隱藏社群（預設值）
                    privacy = Visibility.SECRET;
                    updatePrivacy(privacy);
                    break;
                case R.id.rl_category: // 挑選群類別
                    GroupCategoryPopup categoryDialog = new GroupCategoryPopup(CreateGroupFragment2.this.requireContext(), imageScaler, categoryCallback);
                    categoryDialog.show(getView(), category);
                    break;
            }
        }
    };

    /**
     * Replaces the working category and its subtitle text; privacy is left unchanged.
     */
    private GroupCategoryPopup.CategorySelectListener categoryCallback = new GroupCategoryPopup.CategorySelectListener() {
        @Override
        public void onSelect(ChannelCategory selected) {
            categorySubtitle.setText(selected.getTitle());
            category = selected;
        }
    };

    /**
     * Finds the group's category by comparing each id with groupInfo.getCategoryId() through
     * Objects.equals, which also treats two nulls as equal. Only the first match is used; on an
     * error or with no match, category stays null and the subtitle keeps its layout text.
     */
    private ListItemCallback categoryLoadCallback = new ListItemCallback() {
        @Override
        public void onDataReady(ApiError error, ArrayList<AudioCategory> object) {
            Tracker.start();

            if (error == null) {
                for (AudioCategory category : object) {
                    if (Objects.equals(category.getId(), groupInfo.getCategoryId())) {
                        // The subtitle comes from a resource id looked up by the category's
                        // description, not from its title.
                        categorySubtitle.setText(ChannelCategory.getTitleResId(category.getDescription()));

                        CreateGroupFragment2.this.category = new ChannelCategory(
                            category,
                            category.getDescription(),
                            category.getTitle(),
                            true
                        );

                        // 觀察到某筆的 ID 相同，則中斷
                        break;
                    }
                }
            }
        }
    };

    /**
     * Both watchers work in onTextChanged. limitLength may call setText, which fires the watcher
     * again, but that second pass finds the text within the limit and only refreshes the counter.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Tracker.start();

            limitLength(nameEdit, 20);
            nameCount.setText(String.format(Locale.getDefault(), "%d/%d", nameEdit.length(), 20));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Tracker.start();

            limitLength(descriptionEdit, 200);
            descriptionCount.setText(String.format(Locale.getDefault(), "%d/%d", descriptionEdit.length(), 200));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a RESULT_OK result for request code 1 is handled; every other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            String path = data.getStringExtra("EXTRA_MEDIA_PATH");

            // The picked path is turned into a CachedFile, and only a first element that is a
            // Picture becomes the new avatar; an error or a non-picture result leaves the earlier
            // choice in place.
            FileProcessor.queryFiles(new File[] {new File(path)}, new ListKeyCallback() {
                @Override
                public void onDataReady(ApiError error, ArrayList<CachedFile> list) {
                    if (error == null && list.get(0) instanceof Picture) {
                        selectedAvatar = (Picture) list.get(0);
                        updateAvatarView();
                    }
                }
            });
        }
    }

    /**
     * 限制 EditText 的字元長度
     * @param et EditText 物件
     * @param size 最大長度
     */
    private void limitLength(EditText et, int size) {
        Editable editable = et.getText();
        int length = editable.length();

        // Example with a limit of 20: pasting text that reaches 25 characters with the cursor at
        // 25 keeps the first 20, and the saved cursor position 25 is clamped to 20; a cursor at 8
        // stays at 8.
        if (length > size) {
            // 這會將拿到正確的游標停靠位置！
            // 這是由於 setText 之後，Android 提供的 SELECTION_START, SELECTION_END 會被修改，之後就與我們傳送的 position 不一樣。
            int position = Selection.getSelectionEnd(editable);

            // 修正 Edit Text 長度
            et.setText(editable.toString().substring(0, size));

            // 重新設定編輯器游標位置
            editable = et.getText();
            length = editable.length();

            // 接下來我們需要確認游標位置
            // 1. 當有問題時，我們可以捨棄 position 不使用
            // 2. 正常狀態時採用這個 position
            Selection.setSelection(editable, position > length ? length : position);
        }
    }

    /**
     * Compresses the picked file and shows the progress in the loading dialog, then sends the
     * update with the compressed file's name as the avatar value. It relies on showLoading having
     * already created loadingDialog, as the save button does before calling it.
     */
    private void createGroupWithAvatar(CachedFile model) {
        Tracker.start();

        // 先處理要上傳的檔案，完成後再更新群組資訊
        FileProcessor.compressFile(requireContext(), model.getLocalFile(), new FileProgressListener() {
            @Override
            public void onProgress(int progress) {
                loadingDialog.setPercentage(progress);
            }

            @Override
            public void onFileReady(ApiError error, File file, CachedFile model) {
                Tracker.start();

                // Compression finishes later, so the fragment may already have been removed;
                // without this check requireContext would throw.
                if (isAdded()) {
                    if (error == null) {
                        // Name and category are checked again because the user can still edit the
                        // form while compression runs.
                        if (nameEdit.length() == 0) { // 群名不能為空字串
                            ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_name_required), Toast.LENGTH_SHORT).show();
                            hideLoading();
                        } else if (privacy != Visibility.SECRET && category == null) { // 確認是否選擇了類別
                            ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_category_required), Toast.LENGTH_SHORT).show();
                            hideLoading();
                        } else {
                            // 執行更新群組資訊的動作，只有資訊確認符合需求時才允許繼續
                            updateGroup(groupInfo, nameEdit.getText().toString(), model.getFileName(), descriptionEdit.getText().toString(), privacy != Visibility.SECRET ? category.getChannel() : null);
                        }
                    } else {
                        hideLoading();

                        AlertDialogs.showApiErrorDialog(
                            requireContext(),
                            getString(R.string.msg_create_group_failed),
                            error
                        );
                    }
                }
            }
        });
    }

    /**
     * 依隱私選項更新勾選狀態與類別欄位
     */
    private void updatePrivacy(Visibility privacy) {
        Tracker.start();

        switch (privacy) {
            case OPEN:
                publicCheck.setVisibility(View.VISIBLE);
                privateCheck.setVisibility(View.GONE);
                lockedCheck.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.VISIBLE);
                break;
            case CLOSED:
                publicCheck.setVisibility(View.GONE);
                privateCheck.setVisibility(View.GONE);
                lockedCheck.setVisibility(View.VISIBLE);
                categoryLayout.setVisibility(View.VISIBLE);
                break;
            case CHANNEL:
                publicCheck.setVisibility(View.GONE);
                privateCheck.setVisibility(View.GONE);
                lockedCheck.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.VISIBLE);
                break;
            case SECRET:
                publicCheck.setVisibility(View.GONE);
                privateCheck.setVisibility(View.VISIBLE);
                lockedCheck.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /*
     *  執行更新群資訊的網路請求
     */
    private void updateGroup(GroupLocation info, String name, String avatarUrl, String description, AudioCategory category) {
        Tracker.start();

        GroupApi.fetchGroupUsers(info, category, name, null, description, avatarUrl, new ModelCallback<GroupLocation>() {
            @Override
            public void onDataReady(ApiError error, GroupLocation model2) {
                Tracker.start();

                // A reply that arrives after the fragment is removed does nothing, not even hide
                // the dialog.
                if (isAdded()) {
                    hideLoading();

                    if (error == null) {
                        AlertDialogs.showInfoDialog(
                            requireContext(),
                            getString(R.string.group_settings_title),
                            getString(R.string.msg_group_info_update_successfully)
                        );

                        finish();
                    } else {
                        AlertDialogs.showApiErrorDialog(
                            requireContext(),
                            getString(R.string.msg_group_info_update_failed),
                            error
                        );
                    }
                }
            }
        });
    }

    /**
     * 開啟 Add Group 頁面
     * @param animated 是否需要動畫
     */
    public static void show(boolean animated, GroupLocation info) {
        CreateGroupFragment2 dialog = new CreateGroupFragment2();
        dialog.groupInfo = info;

        FragmentNavigator.getInstance().show(dialog, animated);
    }

    /**
     * When an avatar is picked, the image replaces the add-avatar prompt, with the default
     * drawable shown if the picture cannot be displayed; with no avatar, the prompt is shown and
     * the image is hidden.
     */
    private void updateAvatarView() {
        Tracker.start();

        if (selectedAvatar != null) {
            boolean result = imageUtil.displayFile(selectedAvatar, avatarImage);

            if (result == false) {
                avatarImage.setImageResource(R.drawable.group_avatar_guest);
            }

            avatarImage.setVisibility(View.VISIBLE);
            avatarAddLayout.setVisibility(View.GONE);
        } else {
            avatarAddLayout.setVisibility(View.VISIBLE);
            avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * 顯示轉轉圈圈轉轉轉
     */
    private void showLoading() {
        Tracker.start();

        if (loadingDialog == null) {
            PieProgressDialog ld = new PieProgressDialog(requireContext());
            ld.show();

            loadingDialog = ld;
        }
    }

    /**
     * 隱藏轉轉圈圈轉轉轉
     */
    private void hideLoading() {
        Tracker.start();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
