/*
 * Shows a group's settings menu: avatar, name, and rows that open screens for group info, public
 * info, reporting, removing members, notification settings and leaving. onCreateView refreshes the
 * member and group given to open and shows the manager-only rows to owners and administrators. A
 * picked avatar returns through handleActivityResult, is previewed at once, then compressed and
 * uploaded under a pie progress dialog. Leaving runs through a confirmation, a loading dialog and
 * a remote quit call. Each dialog field is null whenever its dialog is not showing.
 */
package com.alrivel.doweing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.channel.MainTabFragment;
import com.alrivel.doweing.channel.UserAccountFragment;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.data.callback.ModelCallback;
import com.alrivel.doweing.data.callback.ValueModelConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.io.File;
import java.util.ArrayList;

/**
 * Show group setting menu
 */
public class GroupSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Built in onCreate with fixed arguments and applied to the inflated tree in onCreateView.
     */
    private ResponsiveScaler scaler;
    private View groupInfoView;
    private View publicInfoView;
    private View reportView;
    private View removeMemberView;
    private TextView groupNameText;
    private View alertSettingView;
    private TextView removeMemberText;
    private View leaveView;
    private ImageView nextArrow;

    private FNCropImageView avatarView;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    /**
     * Set once the picked file resolves to a Picture; from then on updateAvatar prefers it to the
     * group's cover photo.
     */
    private Picture pendingAvatar = null; // avatar picked from the gallery

    /**
     * Non-null only while its dialog is showing; the show and dismiss helpers keep it that way, so
     * repeated calls neither stack dialogs nor dismiss twice.
     */
    private LoadingDialog loadingDialog;
    private PieProgressDialog uploadProgress;

    /**
     * Set only by open and read in onCreateView without a null check, so the fragment must be
     * created through open.
     */
    private UserItem member;
    private GroupLocation group;

    /**
     * Compresses the picked file, then passes the compressed file's name with the group to
     * GroupApi.fetchGroupUsers. Each callback checks isAdded before touching the UI, since results
     * can arrive after the fragment is detached; while attached, the progress dialog is dismissed
     * on success and on both failure paths.
     */
    private void uploadAvatar(CachedFile cf) {
        Tracker.start();
        FileProcessor.compressFile(requireContext(), cf.getLocalFile(), new FileProgressListener() {
            @Override
            public void onFileReady(ApiError err, final File file, final CachedFile f) {
                Tracker.start();

                if (isAdded()) {
                    if (err == null) {
                        GroupApi.fetchGroupUsers(group, null, null, null, null, f.getFileName(), new ModelCallback<GroupLocation>() {
                            @Override
                            public void onDataReady(ApiError err, GroupLocation model) {
                                Tracker.start();

                                if (isAdded()) {
                                    dismissUploadProgress();

                                    // Reaching here means compression succeeded, so a failure is
                                    // reported as a failed group update rather than with the
                                    // compression message below.
                                    if (err == null) {
                                        AlertDialogs.showInfoDialog(requireContext(),
                                                getString(R.string.group_settings_title),
                                                getString(R.string.msg_group_info_update_successfully));
                                    } else {
                                        AlertDialogs.showApiErrorDialog(requireContext(),
                                                getString(R.string.msg_group_info_update_failed),
                                                err);
                                    }
                                }
                            }
                        });
                    } else {
                        // Compression failed, so no upload is attempted and the dialog uses the
                        // create-group failure message.
                        dismissUploadProgress();
                        AlertDialogs.showApiErrorDialog(requireContext(),
                                getString(R.string.msg_create_group_failed),
                                err);
                    }
                }
            }

            @Override
            public void onProgress(int p) {
                // This can run before showUploadProgress has created the dialog, because
                // handleActivityResult starts the upload first.
                if (uploadProgress != null) {
                    uploadProgress.setPercentage(p);
                }
            }
        });
    }

    /**
     * Confirm dismisses the prompt, shows the loading dialog and then starts leaveGroup, whose
     * callback dismisses that dialog; cancel only closes the prompt.
     */
    private void confirmLeave(final Group contact) {
        Tracker.start();
        final FNAlertDialog pDialog = new FNAlertDialog(requireActivity(), 3);
        pDialog.setTitleText(getString(R.string.dialog_are_you_sure))
                .setContentText(getString(R.string.alert_group_leave_message))
                .setCancelText(getString(R.string.dialog_cancel))
                .setConfirmText(getString(R.string.dialog_ok))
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

                        showLoadingDialog();
                        leaveGroup(contact);
                    }
                })
                .show();
    }

    /**
     * Hands the member and group straight to the instance without arguments, so they are not kept
     * if the system recreates the fragment.
     */
    public static void open(boolean animate, UserItem member, GroupLocation group) {
        final GroupSettingsFragment fragment = new GroupSettingsFragment();
        fragment.member = member;
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    /**
     * Asks the server for the member to quit the group; the loading dialog is dismissed first,
     * then success shows a reminder and opens the main tab screen with the user returned by the
     * call, while failure shows the API error.
     */
    private void leaveGroup(final Group contact) {
        UserRemote.quitUserGroup(member, contact, new ValueModelConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError err, UserItem user, Group leftGroup) {
                Tracker.start();

                // A detached fragment cannot show dialogs, so the result is dropped and the
                // loading dialog is left as it was.
                if (!isAdded()) return;

                dismissLoadingDialog();

                if (err == null) {

                    AlertDialogs.showInfoDialog(requireContext(),
                            getString(R.string.alert_reminder_title),
                            getString(R.string.alert_group_leave_success_message));
                    MainTabFragment.newInstance(true, user, false);
                } else {
                    AlertDialogs.showApiErrorDialog(requireContext(),
                            getString(R.string.dialog_leave_group_failed),
                            err);
                }
            }
        });
    }

    /**
     * Picks the image in the order pending avatar, group cover photo, guest placeholder; the
     * placeholder is also used when the image loader reports it could not display the file. A null
     * group leaves the view untouched.
     */
    private void updateAvatar(Group groupInfo) {
        if (groupInfo != null) {
            // show pending avatar temporary
            Picture avatar = pendingAvatar;
            if (avatar == null) {
                avatar = groupInfo.getCoverPhoto();
            }
            if (avatar != null) {
                if (!imageLoader.displayFile(avatar, avatarView)) {
                    avatarView.setImageResource(R.drawable.group_avatar_guest);
                }
            } else {
                avatarView.setImageResource(R.drawable.group_avatar_guest);
            }
        }
    }

    /**
     * The request code must stay 1 to match the check in handleActivityResult.
     */
    private void pickAvatar() {
        // request code 1, up to 50 files
        GalleryFragment.start(this, 1, 50, GalleryFragment.LayoutType.GRID);
    }

    /**
     * Owners and administrators see the group info row with its arrow and the remove-member row
     * with its label; any other role, including null, hides all four views.
     */
    private void updateManagerVisibility() {
        boolean visible = false;

        MemberRole2 role = group.getRole();

        if (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR) {
            visible = true;
        }

        if (visible) {
            groupInfoView.setVisibility(View.VISIBLE);
            nextArrow.setVisibility(View.VISIBLE);
        } else {
            groupInfoView.setVisibility(View.GONE);
            nextArrow.setVisibility(View.GONE);
        }

        // remove member request
        if (visible) {
            removeMemberView.setVisibility(View.VISIBLE);
            removeMemberText.setVisibility(View.VISIBLE);

        } else {
            removeMemberView.setVisibility(View.GONE);
            removeMemberText.setVisibility(View.GONE);
        }
    }

    /**
     * Only a successful result with request code 1 is handled; a cancelled pick or any other
     * request is ignored.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // upload picked avatar with group info
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The gallery returns the chosen file's path in the EXTRA_MEDIA_PATH extra.
                File pickedAvater = new File(data.getStringExtra("EXTRA_MEDIA_PATH"));

                // Resolves the path into a cached media file; only a Picture is used, so any other
                // file type leaves the avatar and upload untouched.
                FileProcessor.queryFiles(new File[]{ pickedAvater }, new ListKeyCallback() {
                    @Override
                    public void onDataReady(ApiError err, ArrayList<CachedFile> mediaFiles) {
                        // pick first image file
                        if (err == null && mediaFiles.get(0) instanceof Picture) {
                            // Storing the picture before updateAvatar lets the preview show
                            // immediately, before the upload finishes.
                            pendingAvatar = (Picture) mediaFiles.get(0);
                            // refresh avatar
                            updateAvatar(group);
                            uploadAvatar(pendingAvatar);

                            showUploadProgress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Routes each row tap to its screen by view id; the leave row opens a confirmation instead of
     * a screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_groupinfo) {
            CreateGroupFragment2.show(false, group);

        } else if (v.getId() == R.id.ll_public_info) {
            UserAccountFragment.show(false, member);

        } else if (v.getId() == R.id.ll_report) {
            GroupReportFragment.open(false, member, group);

        } else if (v.getId() == R.id.ll_remove_member) {
            GroupRemoveMembersFragment.show(false, member, group);

        } else if (v.getId() == R.id.ll_leave) {
            confirmLeave(group);

        } else if (v.getId() == R.id.ll_alert_setting) {
            GroupNotificationSettingFragment.show(false, group);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Refreshed before the role, cover photo and name are read below.
        member.refresh();
        group.refresh();

        // Forces portrait, but only when another orientation is requested, so an activity already
        // in portrait is not told again.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // lock the drawer closed
        getDrawerLayout().setDrawerLockMode(1);

        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverMode(false);
        bar.setAllowIndicatorShown(false);
        bar.setTitleDefaultColor(getString(R.string.group_settings_title), Gravity.CENTER, null);
        bar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Tracker.start();
                finish();
            }
        });

        bar.show();

        // All views must be found before updateManagerVisibility, which sets their visibility.
        View view = inflater.inflate(R.layout.fragment_group_settings, container, false);
        scaler.scaleTree(view);

        leaveView = view.findViewById(R.id.ll_leave);
        avatarView = (FNCropImageView) view.findViewById(R.id.img_avater);
        groupNameText = (TextView) view.findViewById(R.id.txt_groupname);
        groupInfoView = view.findViewById(R.id.ll_groupinfo);
        publicInfoView = view.findViewById(R.id.ll_public_info);
        reportView = view.findViewById(R.id.ll_report);
        removeMemberView = view.findViewById(R.id.ll_remove_member);
        alertSettingView = view.findViewById(R.id.ll_alert_setting);
        nextArrow = (ImageView) view.findViewById(R.id.image_userinfo_next);
        removeMemberText = (TextView) view.findViewById(R.id.txt_remove_member);

        updateManagerVisibility();

        // The ll_hide_ui section is hidden on this screen for every role.
        view.findViewById(R.id.ll_hide_ui).setVisibility(View.GONE);

        // Crops the avatar view to a circle before any image is set.
        avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

        groupInfoView.setOnClickListener(this);
        publicInfoView.setOnClickListener(this);
        leaveView.setOnClickListener(this);
        reportView.setOnClickListener(this);
        removeMemberView.setOnClickListener(this);
        alertSettingView.setOnClickListener(this);

        // Profile display
        Picture cp = group.getCoverPhoto();
        String groupName = group.getName();
        // Same cover-photo and placeholder fallback as updateAvatar, except that this path ignores
        // pendingAvatar.
        if (cp != null) {
            if (!imageLoader.displayFile(cp, avatarView)) {
                avatarView.setImageResource(R.drawable.group_avatar_guest);
            }
        } else {
            avatarView.setImageResource(R.drawable.group_avatar_guest);
        }
        // A null or empty name leaves whatever text the layout gives the name view.
        if (groupName != null && groupName.length() > 0) {
            groupNameText.setText(groupName);
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAvatar();
            }
        });

        return view;
    }

    /**
     * Creates and shows the pie dialog only if none is showing, so a second call does nothing.
     */
    private void showUploadProgress() {
        Tracker.start();

        if (uploadProgress == null) {
            uploadProgress = new PieProgressDialog(requireContext());
            uploadProgress.show();
        }
    }

    /**
     * Creates and shows the loading dialog only if none is showing, so a second call does nothing.
     */
    private void showLoadingDialog() {
        Tracker.start();

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        }
    }

    /**
     * Clears the field after dismissing, so the next upload creates a fresh dialog and late
     * progress updates are ignored.
     */
    private void dismissUploadProgress() {
        Tracker.start();

        if (uploadProgress != null) {
            uploadProgress.dismiss();
            uploadProgress = null;
        }
    }

    /**
     * Clears the field after dismissing, so the next leave attempt creates a fresh dialog.
     */
    private void dismissLoadingDialog() {
        Tracker.start();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
