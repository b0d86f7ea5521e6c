/*
 * Runs the screen for creating a group: the user types a name and description, picks a privacy
 * level, a category and optionally an avatar from the gallery, then taps the action bar's create
 * text. The choices live in fields (privacy, category, avatarMedia) that the click listeners, the
 * popup callback and the activity result write, and that the create handler reads. With an avatar,
 * the file is compressed first and the group request is sent from the compression callback using
 * the resulting file name; without one, the request is sent directly. Both paths show a progress
 * dialog and close it on every outcome; on success they show a confirmation and leave the screen.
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
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.fragment.group.GroupCategoryPopup;
import com.alrivel.doweing.fragment.group.adapter.ChannelCategory;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.data.callback.ModelLinkConsumer;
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

public class CreateGroupFragment extends BaseFragment {


    /**
     * Built in onCreate, then shared by scaleTree on the inflated layout and by the category
     * popup.
     */
    private ResponsiveScaler layoutHelper;

    private EditText nameInput;
    private EditText descriptionInput;

    private TextView nameCounter;
    private TextView descriptionCounter;

    /**
     * Either this layout or avatarView is visible, never both; updateAvatarView picks one from
     * avatarMedia.
     */
    private LinearLayout avatarAddLayout;

    private FNCropImageView avatarView;

    private ImageView coverAddView;

    /**
     * Check marks for the three privacy rows; updatePrivacy shows at most one of them.
     */
    private ImageView publicCheck;
    private ImageView lockedCheck;
    private ImageView privateCheck;

    private RelativeLayout publicRow;
    private RelativeLayout lockedRow;
    private RelativeLayout privateRow;
    private RelativeLayout categoryRow;

    private TextView categoryText;

    private ImageLoaderManager imageHelper = ImageLoaderManager.getInstance();

    /**
     * Picture chosen in the gallery; null means the group is created without an avatar.
     */
    private Picture avatarMedia = null;

    /**
     * Starts as SECRET, so a new screen needs no category until the user picks another level.
     */
    private Visibility privacy = Visibility.SECRET;

    /**
     * Set only by show before the fragment is displayed, and passed as the first argument of
     * newUserGroup.
     */
    private UserItem group;

    /**
     * Non-null only while a request is in flight; showLoading and hideLoading keep it that way.
     */
    private PieProgressDialog loadingDialog;

    /**
     * Stays null until the popup reports a choice; it is required for every privacy level except
     * SECRET.
     */
    private ChannelCategory category = null;


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tracker.start();
            switch (v.getId()) {
                case R.id.ll_add_group_avatar:
                case R.id.img_group_avatar:
                    // Request code 1 here must match the case in handleActivityResult that reads
                    // the picked path.
                    GalleryFragment.start(CreateGroupFragment.this, 1, 50, GalleryFragment.LayoutType.GRID);
                    break;

                case R.id.img_add_cover:
                    break;

                case R.id.rl_public:
                    // Each privacy row stores its level, then redraws the check marks and the
                    // category row from it.
                    privacy = Visibility.OPEN;
                    updatePrivacy(privacy);
                    break;

                case R.id.rl_locked:
                    privacy = Visibility.CLOSED;
                    updatePrivacy(privacy);
                    break;

                case R.id.rl_private:
                    privacy = Visibility.SECRET;
                    updatePrivacy(privacy);
                    break;

                case R.id.rl_category:
                    // The popup receives the current category, which may be null, and reports the
                    // new one through categoryListener.
                    new GroupCategoryPopup(requireContext(), layoutHelper, categoryListener).show(getView(), category);
                    break;

            }
        }
    };


    private GroupCategoryPopup.CategorySelectListener categoryListener = new GroupCategoryPopup.CategorySelectListener() {
        @Override
        public void onSelect(ChannelCategory cat) {
            // Only stored here; the create handler reads it later through getChannel.
            categoryText.setText(cat.getTitle());
            category = cat;


        }
    };


    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored, so an earlier avatar is kept. BaseFragment may call this
        // from onStart or onResume for a result that arrived while the fragment was not resumed;
        // by then onCreateView has already built the views that updateAvatarView touches.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // avatar picked from the gallery
                    ArrayList<File> files = new ArrayList<File>();
                    files.add(new File(data.getStringExtra("EXTRA_MEDIA_PATH")));

                    // The path is wrapped as a one-element array; only a first result that is a
                    // Picture replaces avatarMedia, so an error or another file type leaves the
                    // old avatar in place.
                    FileProcessor.queryFiles(files.toArray(new File[files.size()]), new ListKeyCallback() {
                        @Override
                        public void onDataReady(ApiError error, ArrayList<CachedFile> items) {
                            if (error == null && items.get(0) instanceof Picture) {
                                avatarMedia = (Picture) items.get(0);
                                updateAvatarView();
                            }
                        }
                    });
                    break;
            }
        }
    }

    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Tracker.start();
            // Truncation runs before the counter, so after pasting 25 characters the counter reads
            // 20/20.
            limitLength(nameInput, 20);
            nameCounter.setText(String.format(Locale.getDefault(), "%d/%d", nameInput.length(), 20));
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
            limitLength(descriptionInput, 200);
            descriptionCounter.setText(String.format(Locale.getDefault(), "%d/%d", descriptionInput.length(), 200));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Cuts the text to limit characters and keeps the cursor where it was, unless it now lies past
     * the end. With limit 20, 23 characters and the cursor at 23 become 20 characters with the
     * cursor at 20, while a cursor at 5 stays at 5. setText fires the text watcher again, but that
     * second pass finds the length equal to limit and does nothing, so recursion stops after one
     * level.
     */
    private void limitLength(EditText editText, int limit) {
        Editable text = editText.getText();
        if (text.length() > limit) {
            int length = Selection.getSelectionEnd(text);
            editText.setText(text.toString().substring(0, limit));
            text = editText.getText();
            Selection.setSelection(text, length > text.length() ? text.length() : length);
        }
    }

    /**
     * Compresses the chosen picture and, once it is ready, runs the same checks as the create
     * button before calling createGroup with the compressed file's name. Every failing branch
     * closes the progress dialog so the user can try again.
     */
    private void uploadAvatarAndCreate(CachedFile avatar) {
        Tracker.start();
        FileProcessor.compressFile(requireContext(), avatar.getLocalFile(), new FileProgressListener() {
            @Override
            public void onFileReady(ApiError error, File localFile, CachedFile cachedFile) {
                Tracker.start();
                // The callback can arrive after the fragment has been removed; requireContext
                // would then throw, so all work is skipped.
                if (isAdded()) {
                    if (error == null) {
                        if (nameInput.length() == 0) {
                            ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_name_required), Toast.LENGTH_SHORT).show();
                            hideLoading();
                        } else if (privacy == Visibility.SECRET || category != null) {
                            // SECRET groups send no category; for the other levels category is
                            // non-null here because the condition just checked it.
                            createGroup(nameInput.getText().toString(), cachedFile.getFileName(), descriptionInput.getText().toString(), privacy == Visibility.SECRET ? null : category.getChannel());
                        } else {
                            ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_category_required), Toast.LENGTH_SHORT).show();
                            hideLoading();
                        }
                    } else {
                        hideLoading();
                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_create_group_failed), error);
                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                // Feeds compression progress into the dialog that showLoading opened before this
                // upload started.
                loadingDialog.setPercentage(progress);

            }
        });
    }

    /**
     * Sets group on the new instance before handing it to the navigator. When isRoot is true the
     * fragment is not added to the back stack, so finish makes goBack close the activity instead
     * of returning to a previous screen.
     */
    public static void show(UserItem g, boolean isRoot) {
        CreateGroupFragment fragment = new CreateGroupFragment();
        fragment.group = g;
        FragmentNavigator.getInstance().show(fragment, isRoot);
    }


    private void updatePrivacy(Visibility privacy) {
        Tracker.start();
        // OPEN, CLOSED and CHANNEL break out and then show the category row. SECRET hides the row
        // with INVISIBLE, which keeps its space in the layout, and returns early.
        switch (privacy) {
            case OPEN:
                publicCheck.setVisibility(View.VISIBLE);
                lockedCheck.setVisibility(View.GONE);
                privateCheck.setVisibility(View.GONE);
                break;

            case CLOSED:
                publicCheck.setVisibility(View.GONE);
                lockedCheck.setVisibility(View.VISIBLE);
                privateCheck.setVisibility(View.GONE);
                break;

            // No row matches CHANNEL, so all three check marks are hidden.
            case CHANNEL:
                publicCheck.setVisibility(View.GONE);
                lockedCheck.setVisibility(View.GONE);
                privateCheck.setVisibility(View.GONE);
                break;

            case SECRET:
                publicCheck.setVisibility(View.GONE);
                lockedCheck.setVisibility(View.GONE);
                privateCheck.setVisibility(View.VISIBLE);

                categoryRow.setVisibility(View.INVISIBLE);
                return;
            default:
                return;
        }
        categoryRow.setVisibility(View.VISIBLE);
    }


    private void createGroup(String name, String avatar, String description, AudioCategory category) {
        Tracker.start();
        // An empty description is sent as null, the fifth argument is always null, and avatar is
        // null when no picture was chosen.
        UserRemote.newUserGroup(group, category, privacy, name, null, description.length() > 0 ? description : null, avatar, new ModelLinkConsumer<UserItem>() {
            @Override
            public void onDataReady(ApiError error, UserItem data, Group model) {
                Tracker.start();
                // Loading is hidden on both outcomes; on success finish leaves this screen through
                // the navigator.
                if (isAdded()) {
                    hideLoading();
                    if (error == null) {
                        AlertDialogs.showInfoDialog(requireContext(), getString(R.string.confirm_create_group), getString(R.string.alert_group_create_success_message));
                        finish();
                    } else {
                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_create_group_failed), error);
                    }
                }
            }
        });
    }

    private void updateAvatarView() {
        Tracker.start();
        if (avatarMedia != null) {
            // When displayImage returns false, the guest placeholder is used, but the image view
            // is still shown because a picture was chosen.
            if (!imageHelper.displayImage(avatarMedia, avatarView)) {
                avatarView.setImageResource(R.drawable.group_avatar_guest);
            }
            avatarView.setVisibility(View.VISIBLE);
            avatarAddLayout.setVisibility(View.GONE);
        } else {
            avatarAddLayout.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        Tracker.start();
        // A dialog is created only when none exists, so repeated calls reuse the open one.
        if (loadingDialog == null) {
            loadingDialog = new PieProgressDialog(requireContext());
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field lets the next showLoading create a fresh dialog.
            loadingDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is scaled against a 1080 by 1920 reference at rotation 0, which matches the
        // portrait lock in onCreateView.
        layoutHelper = new ResponsiveScaler(requireContext(), 1080, 1920, Surface.ROTATION_0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lock Orientation
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Set only when it differs, so an activity that is already portrait is not asked
            // again.
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final FNActionBar actionBar = getActionBar();
        DrawerLayout drawerLayout = getDrawerLayout();

        // The drawer stays locked closed while this screen is shown.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Init ActionBar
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

        actionBar.setEndText(
                getString(R.string.confirm_create),
                getResources().getColor(R.color.dw_primary),

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.start();
                        // Same validation order as the upload callback: first a name, then a
                        // category unless the group is SECRET. The dialog opens only after both
                        // checks pass.
                        if (nameInput.length() == 0) {
                            ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_name_required), Toast.LENGTH_SHORT).show();
                        } else if (privacy == Visibility.SECRET || category != null) {
                            showLoading();
                            // With an avatar, createGroup waits for the compression callback;
                            // otherwise it is sent now with no avatar name.
                            if (avatarMedia != null) {
                                uploadAvatarAndCreate(avatarMedia);
                            } else {
                                createGroup(nameInput.getText().toString(), null, descriptionInput.getText().toString(), privacy == Visibility.SECRET ? null : category.getChannel());

                            }
                        } else {
                            ToastHelper.showToast(requireContext(), requireContext().getString(R.string.status_category_required), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        actionBar.show();
        View view = inflater.inflate(R.layout.fragment_create_group, container, false);
        // Scaling runs before the views are looked up and before the counters are filled.
        layoutHelper.scaleTree(view);
        nameInput = (EditText) view.findViewById(R.id.et_group_name);
        descriptionInput = (EditText) view.findViewById(R.id.et_group_description);
        avatarAddLayout = (LinearLayout) view.findViewById(R.id.ll_add_group_avatar);
        avatarView = (FNCropImageView) view.findViewById(R.id.img_group_avatar);
        coverAddView = (ImageView) view.findViewById(R.id.img_add_cover);

        publicCheck = (ImageView) view.findViewById(R.id.img_public_check);
        lockedCheck = (ImageView) view.findViewById(R.id.img_locked_check);
        privateCheck = (ImageView) view.findViewById(R.id.img_private_check);

        publicRow = (RelativeLayout) view.findViewById(R.id.rl_public);
        lockedRow = (RelativeLayout) view.findViewById(R.id.rl_locked);
        privateRow = (RelativeLayout) view.findViewById(R.id.rl_private);
        categoryRow = (RelativeLayout) view.findViewById(R.id.rl_category);

        categoryText = (TextView) view.findViewById(R.id.txt_category_subtitle);


        descriptionCounter = (TextView) view.findViewById(R.id.txt_group_description_len);
        nameCounter = (TextView) view.findViewById(R.id.txt_group_name_len);

        // Counters start from the current lengths, for example 0/20 for an empty name field.
        descriptionCounter.setText(String.format(Locale.getDefault(), "%d/%d", descriptionInput.length(), 200));
        nameCounter.setText(String.format(Locale.getDefault(), "%d/%d", nameInput.length(), 20));
        coverAddView.setVisibility(View.GONE);

        nameInput.requestFocus();
        avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        avatarAddLayout.setOnClickListener(clickListener);
        avatarView.setOnClickListener(clickListener);

        coverAddView.setOnClickListener(clickListener);
        publicRow.setOnClickListener(clickListener);
        lockedRow.setOnClickListener(clickListener);
        privateRow.setOnClickListener(clickListener);
        categoryRow.setOnClickListener(clickListener);

        nameInput.addTextChangedListener(nameWatcher);
        descriptionInput.addTextChangedListener(descriptionWatcher);

        // The fields outlive the view, so when the view is built again, for example after
        // returning from the back stack, these calls redraw the stored privacy and avatar.
        updatePrivacy(privacy);
        updateAvatarView();

        return view;
    }
}
