/*
 * Shows one user's name, region, gender icon and avatar, and sends that user an invite to a group
 * when the invite button is tapped. open builds the fragment, records the calling fragment and
 * request code as its target, stores the account and member, and shows it through
 * FragmentNavigator. A tap on the invite button runs sendInvite, which shows a loading dialog and
 * calls GroupApi.inviteGroupUser. On success the callback shows an info dialog and calls
 * markInvited, which sets inviteSent and calls finish. finish reports RESULT_OK or RESULT_CANCELED
 * to the target fragment, so the back arrow, which leaves inviteSent false, always reports a
 * cancel.
 */
package com.alrivel.doweing.fragment.invite;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.PairConsumer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

/**
 * Only the invite button is registered with this listener; the back arrow has its own anonymous
 * listener.
 */
public class InviteMemberFragment extends BaseFragment implements View.OnClickListener  {


    private FNCropImageView avatarView;
    private TextView nameText;
    private TextView regionText;
    private ImageView genderImage;
    private Button inviteButton;

    /**
     * Taken from getInstance when the fragment is constructed.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private ResponsiveScaler screenAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Set only by open and read in onCreateView without a null check, so the fragment must be
     * created through open.
     */
    private GroupLocation account;
    /**
     * Set only by open; onCreateView fills every text and image from it, and sendInvite passes it
     * to the API.
     */
    private UserItem member;
    /**
     * Read only by finish; true only after a successful invite, so it chooses between RESULT_OK
     * and RESULT_CANCELED.
     */
    private boolean inviteSent = false;

    /**
     * The requestCode is returned unchanged to parent through dispatchActivityResult when this
     * screen finishes, so the caller can match it.
     */
    public static void open(BaseFragment parent, int requestCode, GroupLocation account, UserItem member) {
        InviteMemberFragment fragment = new InviteMemberFragment();
        fragment.setTargetFragment(parent, requestCode);
        fragment.account = account;
        fragment.member = member;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Nothing blocks a second tap while a request is pending; showLoading only avoids opening a
     * second dialog.
     */
    private void sendInvite(UserItem member) {
        showLoading();
        GroupApi.inviteGroupUser(account, member, new PairConsumer<GroupLocation, UserItem>() {
            @Override
            public void onDataReady(ApiError error, GroupLocation group, UserItem user) {
                Tracker.start();
                // If the fragment was detached while the request ran, requireContext would throw,
                // so the callback returns early and skips hideLoading and any dialog.
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                if (error == null) {
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.alert_group_invite_success_title)
                            ,getString(R.string.alert_group_invite_success_message));
                    // Must follow the success dialog and set the flag before finish, which reads
                    // inviteSent to choose RESULT_OK.
                    markInvited();
                } else {
                    // On failure inviteSent stays false and the screen stays open, so the user can
                    // tap invite again.
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_invite_failed), error);
                }
            }
        });
    }

    private void markInvited() {
        Tracker.start();
        inviteSent = true;
        finish();
    }

    /**
     * Creates and shows a dialog only when none is held, so repeated calls show one dialog.
     */
    private void showLoading() {
        Tracker.start();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        }
    }

    /**
     * Clearing the field lets the next showLoading create a new dialog instead of reusing a
     * dismissed one.
     */
    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The result is dispatched before super.finish so the target gets it while this fragment is
     * still attached.
     */
    @Override
    public void finish() {
        Tracker.start();
        // instanceof is false for a null target, so a fragment opened without a BaseFragment
        // target reports no result.
        if (getTargetFragment() instanceof BaseFragment) {
            if (inviteSent) {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            } else {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_invite) {
            sendInvite(this.member);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because onCreateView scales the inflated layout with it.
        screenAdapter = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        account.refresh();
        // Orientation is set only when it differs, which avoids a redundant call on the activity.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        // The shared action bar is reset before this screen sets its color, title and back arrow.
        actionBar.reset();
        actionBar.setCoverColor(false, getResources().getColor(R.color.dw_gray1));
        actionBar.setAllowIndicatorShown(false);
        actionBar.setTitle(getString(R.string.title_invite_friend), getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });
        actionBar.show();

        View view = inflater.inflate(R.layout.fragment_invite_member, container, false);
        // The tree is scaled before the child views are looked up and filled.
        screenAdapter.scaleTree(view);

        avatarView = (FNCropImageView) view.findViewById(R.id.img_avater);
        nameText = (TextView) view.findViewById(R.id.text_name);
        regionText = (TextView) view.findViewById(R.id.text_region);
        genderImage = (ImageView) view.findViewById(R.id.img_gender);
        inviteButton = (Button) view.findViewById(R.id.btn_invite);

        nameText.setText(member.getDisplayName());
        regionText.setText(member.getLocale());
        Picture picture = member.getPicture();
        // The placeholder is used when there is no picture or when displayFile returns false.
        if (picture == null || !imageLoader.displayFile(picture, avatarView)) {
            avatarView.setImageResource(R.drawable.group_avatar_guest);
        }
        // Only the string "1" gives the male icon; for example a gender of "2", or null, gives the
        // female icon.
        genderImage.setImageResource((member.getGender() != null) && (member.getGender().equals("1")) ?
                R.drawable.icon_gender_male : R.drawable.icon_gender_female);
        // 1/2f is float division, so each argument is 0.5 rather than the integer 0.
        avatarView.setCircleCrop(1/2f, 1/2f, 1/2f, Path.Direction.CW);

        inviteButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
