/*
 * Shows a user's account screen: avatar, display name and username, plus rows that open the
 * QR-code invite, user info, an about dialog, the personal favourite group and sign-out.
 * onCreateView binds the views, fills them through refreshUserInfo and starts a query for the
 * user's personal groups, whose first result is cached in favoriteGroup for the favourite row.
 * Every asynchronous callback checks isAdded before it touches views or the context, because
 * results can arrive after the fragment is detached. Sign-out runs in two steps: the Firebase
 * AuthUI sign-out task, then CloudApi.clearLoggedInUser, whose success dialog restarts the app at
 * LaunchActivity.
 */
package com.alrivel.doweing.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.ModelLinkConsumer;
import com.alrivel.doweing.data.callback.NodeEventDispatcher;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.GroupInviteFragment;
import com.alrivel.doweing.fragment.UserInfoFragment;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import com.firebase.ui.auth.AuthUI;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class UserAccountFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set by show or setUser before the view is created; refreshUserInfo reads it without a null
     * check, so it has to be in place before onCreateView runs.
     */
    private UserItem user;
    private FNCropImageView avatarView;
    private TextView fullNameView;
    private TextView userIdView;
    private TextView accountView;
    private View qrCodeItem;
    private View userInfoItem;
    private View logoutItem;
    private View aboutItem;
    private View favoriteItem;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * First PERSONAL-visibility group returned by the query started in onCreateView, or null when
     * the user has none or the query has not answered yet; a non-null value lets the favourite row
     * open the map directly.
     */
    private Group favoriteGroup;
    /**
     * Non-null only while a loading dialog is on screen; showLoading and hideLoading use it to
     * avoid stacking dialogs.
     */
    private LoadingDialog loadingDialog;

    /**
     * Assigns the user before handing the fragment to the navigator, so the user is in place by
     * the time onCreateView runs; bForward is passed through unchanged.
     */
    public static void show(boolean bForward, UserItem user) {
        UserAccountFragment fragment = new UserAccountFragment();
        fragment.user = user;
        FragmentNavigator.getInstance().show(fragment, bForward);
    }

    /**
     * Receives the personal-group query result. On error the cached favourite is left as it was;
     * on success an empty list sets it to null and otherwise the first group is kept, so two
     * groups returned gives groups.get(0).
     */
    private GenericModelListConsumer<UserItem> favoriteCallback = new GenericModelListConsumer<UserItem>() {
        @Override
        public void onDataReady(ApiError error, UserItem owner, ArrayList<Group> groups) {
            Tracker.start();
            // The query may answer after the fragment has been removed; the result is dropped
            // then.
            if (!isAdded())
                return;

            if (error == null) {
                favoriteGroup = groups.size() > 0 ? groups.get(0) : null;
            }
        }
    };

    /**
     * Second sign-out step, run once the AuthUI sign-out task completes: clears the logged-in user
     * through CloudApi, then shows either a success dialog whose dismissal restarts the app or an
     * error dialog carrying the API error.
     */
    private void logout() {
        CloudApi.clearLoggedInUser(new NodeEventDispatcher() {
            @Override
            public void onDataReady(ApiError error, UserItem user) {
                if (isAdded()) {
                    if (error == null) {
                        AlertDialogs.showDialogWithListeners(UserAccountFragment.this.requireContext(), getString(R.string.user_account_title),
                                getString(R.string.msg_logout_successfully),
                                null,
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                            // Restart the app from the launch screen
                                            requireActivity().finish();
                                            Intent intent = new Intent(requireContext(), LaunchActivity.class);
                                            // CLEAR_TOP closes any activities above an existing
                                            // LaunchActivity in the task instead of stacking
                                            // another one on top.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                    }
                                });
                    } else {
                        AlertDialogs.showApiErrorDialog(UserAccountFragment.this.requireContext(),
                                getString(R.string.msg_logout_failed),
                                error);
                    }
                }
            }
        });
    }


    /**
     * Builds a query limited to PERSONAL visibility, the same visibility the favourite row uses
     * when it creates the favourite group.
     */
    private ContentQuery buildPersonalQuery() {
        ContentQuery.Builder builder = new ContentQuery.Builder();
        builder.setVisibilities(Visibility.PERSONAL);
        return builder.build();
    }

    /**
     * The avatar falls back to the guest drawable when there is no picture or displayFile returns
     * false. A null username becomes empty, so the id line is just the title plus a colon and
     * space; a null name falls back to that username, and the account line is always cleared.
     */
    private void refreshUserInfo() {
        Tracker.start();
        Picture avatar = user.getPicture();
        String username = user.getUsername();
        String name = user.getName();

        if (!(avatar != null && imageLoader.displayFile(avatar, avatarView)))
            avatarView.setImageResource(R.drawable.group_avatar_guest);

        username = username != null ? username : "";
        String userIdString = getString(R.string.username_title) + ": " + username;
        userIdView.setText(userIdString);

        name = name != null ? name : username;
        fullNameView.setText(name);
        String email = "";
        accountView.setText(email);
    }

    /**
     * Creates and shows a dialog only when none is showing, so two calls before hideLoading still
     * leave a single dialog.
     */
    private void showLoading() {
        Tracker.start();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        }
    }

    /**
     * Dismisses and forgets the dialog so the next showLoading builds a new one; a call with no
     * dialog does nothing.
     */
    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Stores the new user and redraws the header only while the fragment is added; otherwise
     * onCreateView draws it later from the stored field.
     */
    public void setUser(UserItem user) {
        Tracker.start();
        this.user = user;
        if (!isAdded())
            return;

        refreshUserInfo();
    }

    /**
     * Dispatches on the clicked row's id; onCreateView wires all five rows to this fragment.
     */
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.ll_my_qrcode) {
            GroupInviteFragment.open(false, user);
        } else if (view.getId() == R.id.ll_userinfo) {
            UserInfoFragment.open(false, user);
        } else if (view.getId() == R.id.ll_app_about) {
            // The about dialog has no confirm button; its cancel button, labelled with
            // confirm_gotIt, only dismisses it.
            FNAlertDialog alertDialog = new FNAlertDialog(requireActivity());
            alertDialog
                    .setTitleText(getString(R.string.doweing_about_title))
                    .setContentText(getString(R.string.doweing_about_version_title) + "\n" + "v2.1.2" + "\n\n" + getString(R.string.doweing_about_privacy_title) + "\n" + getString(R.string.text_app_privacy_policy) + "\n\n\n" + getString(R.string.doweing_about_copyright_message))
                    .setContentAutoLink(true)
                    .showConfirmButton(false)
                    .setCancelText(getString(R.string.confirm_gotIt))
                    .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .show();
        } else if (view.getId() == R.id.ll_my_favorite) {
            // With a cached favourite group the map opens at once; otherwise a PERSONAL group
            // titled with title_my_favorite is created first behind a loading dialog. Both paths
            // cast the group to GroupLocation.
            if (favoriteGroup != null) {
                GroupMapFragment.open(false, user, (GroupLocation)favoriteGroup);
            } else {
                showLoading();

                UserRemote.newUserGroup(user, null, Visibility.PERSONAL, getString(R.string.title_my_favorite), null, null, null, new ModelLinkConsumer<UserItem>() {

                    @Override
                    public void onDataReady(ApiError error, UserItem user, Group newGroup) {
                        Tracker.start();

                        // Dropped once the fragment is no longer added, since requireContext would
                        // throw there.
                        if (!isAdded())
                            return;

                        hideLoading();
                        if (error == null) {
                            // Opens the map with the fragment's user field, not the callback's
                            // user parameter.
                            GroupMapFragment.open(false, UserAccountFragment.this.user, (GroupLocation)newGroup);
                        } else
                            AlertDialogs.showApiErrorDialog(UserAccountFragment.this.requireContext(),
                                    getString(R.string.msg_create_group_failed),
                                    error);
                    }
                });
            }
        } else if (view.getId() == R.id.ll_logout) {
            // Confirmation dialog for sign-out; its cancel button only dismisses it.
            new FNAlertDialog(requireActivity(), 3)
                    .setTitleText(getString(R.string.dialog_are_you_sure))
                    .setContentText(getString(R.string.alert_sign_out_message))
                    .setCancelText(getString(R.string.dialog_cancel))
                    .setConfirmText(getString(R.string.confirm_sign_out_space))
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


                            // Sign-out starts only with a network connection; without one a
                            // no-network dialog is shown and this confirmation stays open.
                            if (CommonUtils.isNetworkConnected(requireContext())) {
                                // logout runs in the complete listener, which a Task fires on both
                                // success and failure, so a failed AuthUI sign-out shows its
                                // failure dialog and still goes on to clear the CloudApi user.
                                Task<Void> result = AuthUI.getInstance().signOut(requireActivity());

                                result
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                AlertDialogs.showTextDialog(requireContext(),
                                                        getString(R.string.msg_logout_failed), getString(R.string.msg_logout_failed));

                                            }
                                        }).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        logout();
                                    }
                                });
                                // The confirmation closes right after the task starts, without
                                // waiting for it to finish.
                                sDialog.dismiss();
                            } else {
                                AlertDialogs.showNoNetworkDialog(requireContext());
                            }
                        }
                    }).show();
        }
    }

    /**
     * Scales inflated views against a 1080 by 1920 reference layout; built in onCreate so it
     * exists before onCreateView uses it.
     */
    private ResponsiveScaler screenAdapter;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        screenAdapter = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.user != null)
            this.user.refresh();

        View fragmentView = inflater.inflate(R.layout.fragment_user_account, container, false);
        screenAdapter.scaleTree(fragmentView);

        avatarView = fragmentView.findViewById(R.id.img_avater);
        fullNameView = fragmentView.findViewById(R.id.txt_full_name);
        userIdView = fragmentView.findViewById(R.id.txt_user_id);
        accountView = fragmentView.findViewById(R.id.txt_account);
        qrCodeItem = fragmentView.findViewById(R.id.ll_my_qrcode);
        userInfoItem = fragmentView.findViewById(R.id.ll_userinfo);
        aboutItem = fragmentView.findViewById(R.id.ll_app_about);
        favoriteItem = fragmentView.findViewById(R.id.ll_my_favorite);
        logoutItem = fragmentView.findViewById(R.id.ll_logout);

        avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        qrCodeItem.setOnClickListener(this);
        userInfoItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);
        favoriteItem.setOnClickListener(this);
        logoutItem.setOnClickListener(this);

        // Draws the header from the data already held, then starts the personal-group query that
        // fills favoriteGroup later; until it answers, a tap on the favourite row takes the create
        // path.
        refreshUserInfo();

        UserRemote.queryUserGroups(user, buildPersonalQuery(), favoriteCallback);

        return fragmentView;
    }
}
