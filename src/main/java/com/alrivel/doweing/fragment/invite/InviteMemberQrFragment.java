/*
 * Finds a user to invite to a group, either from a typed username or from a scanned QR code whose
 * text parses as UserInfo, then opens InviteMemberFragment for the first match with request code
 * 1. Two modes swap the visibility of six views; qrFirst picks the starting mode, but the camera
 * scanner is started in onCreateView whenever the camera permission is granted, in either mode.
 * Without the permission, scanning starts only after the grant reaches onRequestPermissionsResult.
 * qrLocked is shared by onQrCodeRead, the search callback and handleActivityResult so that one
 * scanned code at a time drives a search. A RESULT_OK from the invite screen finishes this
 * fragment as well.
 */
package com.alrivel.doweing.fragment.invite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.api.UserInfo;
import com.alrivel.doweing.data.callback.NodeListConsumer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.view.PointsOverlayView;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.view.orient.QrReaderView;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

/**
 * Also receives decoded QR text from the QrReaderView it creates in startScanner.
 */
public class InviteMemberQrFragment extends BaseFragment implements View.OnClickListener, QrReaderView.OnQrCodeReadListener {
    private static final String TAG = InviteMemberQrFragment.class.getSimpleName();

    private EditText usernameInput;
    private Button confirmButton;
    private Button qrReaderButton;
    private Button usernameButton;
    private Button groupQrButton;
    private ImageView qrSquareView;

    /**
     * Set once a QR code starts a search and cleared when the search finds no user, fails, or the
     * invite screen is cancelled; while set, later codes are ignored.
     */
    private boolean qrLocked = false;
    private ResponsiveScaler screenAdapter;
    private LoadingDialog loadingDialog;
    /**
     * Null until startScanner runs, which is why onPause and onResume check it before touching the
     * camera.
     */
    private QrReaderView qrReader;
    private PointsOverlayView pointsOverlay;

    /**
     * Set only by open and read once in onCreateView to choose the starting mode.
     */
    private boolean qrFirst = false;

    /**
     * Set only by open; onCreateView calls refresh on it and searchMember passes it to
     * InviteMemberFragment, so the fragment must be built through open.
     */
    private GroupLocation account;

    // Qr reader
    private void startScanner(View rootView) {
        // Both containers come from the inflated layout, so rootView must be the view returned by
        // onCreateView.
        ViewGroup qrView = (ViewGroup) rootView.findViewById(R.id.qrdecoderview);
        ViewGroup pointsView = (ViewGroup) rootView.findViewById(R.id.points_overlay_view);
        qrReader = new QrReaderView(requireContext());
        pointsOverlay = new PointsOverlayView(requireContext());
        // Index 0 places the new views beneath any existing children of each container.
        qrView.addView(qrReader, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pointsView.addView(pointsOverlay, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        qrReader.setAutofocusInterval(2000L);
        qrReader.setOnQRCodeReadListener(this);
        // prepareCamera runs before startCamera; onResume later calls only startCamera on the same
        // reader.
        qrReader.prepareCamera();
        qrReader.startCamera();
    }

    /**
     * An empty username returns at once with no loading dialog and no callback, so qrLocked is
     * left as the caller set it.
     */
    private void searchMember(String username) {
        if (username.length() > 0) {
            showLoading();
            CloudApi.searchUsers(new String[] {username}, null, null, null, new NodeListConsumer() {
                @Override
                public void onDataReady(ApiError error, ArrayList<UserItem> list) {
                    if (!isAdded()) {
                        return;
                    }
                    hideLoading();
                    if (error == null) {
                        if (list.size() > 0) {
                            // When several users match, only the first element of the list is
                            // used.
                            UserItem newMember = list.get(0);
                            // Request code 1 must match the check in handleActivityResult.
                            InviteMemberFragment.open(InviteMemberQrFragment.this, 1, account, newMember);
                        } else {
                            // An empty result unlocks scanning so another code can be tried, and
                            // it is reported with an ApiError built from a fixed code.
                            qrLocked = false;
                            AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_invite_failed), ApiError.ofCode(-3001));
                        }
                    } else {
                        qrLocked = false;
                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_invite_failed), error);
                    }
                }

            });
        }
    }

    /**
     * addToStack is passed unchanged to FragmentNavigator.show; qrFirst chooses whether the QR
     * mode or the username mode is shown first.
     */
    public static void open(boolean addToStack, GroupLocation account, boolean qrFirst) {
        InviteMemberQrFragment fragment = new InviteMemberQrFragment();
        fragment.account = account;
        fragment.qrFirst = qrFirst;
        FragmentNavigator.getInstance().show(fragment, addToStack);
    }

    /**
     * Returns an empty array when the camera is granted, otherwise an array holding only the
     * CAMERA permission.
     */
    private String[] getMissingPermissions(Context context) {
        ArrayList<String> permissions = new ArrayList<>();
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * Username mode hides the QR frame image and the two QR-mode buttons; the camera views are
     * left as they are.
     */
    private void showUsernameInput() {
        usernameInput.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        qrReaderButton.setVisibility(View.VISIBLE);
        usernameButton.setVisibility(View.GONE);
        groupQrButton.setVisibility(View.GONE);
        qrSquareView.setVisibility(View.GONE);
    }

    /**
     * QR mode is the mirror of showUsernameInput: each of the same six views is switched to the
     * opposite visibility.
     */
    private void showQrInput() {
        usernameInput.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        qrReaderButton.setVisibility(View.GONE);
        usernameButton.setVisibility(View.VISIBLE);
        groupQrButton.setVisibility(View.VISIBLE);
        qrSquareView.setVisibility(View.VISIBLE);
    }


    private void showLoading() {
        Tracker.start();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Only request code 1, used when opening InviteMemberFragment, is handled. RESULT_OK closes
     * this screen too; any other result unlocks scanning so the next code is read. Other request
     * codes are ignored.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish();
        } else if (requestCode == 1) {
            qrLocked = false;
        }
    }

    @Override
    public void onQrCodeRead(String text, PointF[] points) {
        // Trimming first means a code made only of whitespace fails the length check below.
        text = text.trim();
        UserInfo userInfo = UserInfo.fromJson(text);
        // Detected points are drawn for every frame, whether or not a search starts.
        pointsOverlay.setPoints(points);
        // The lock is checked after parsing, so every frame still parses its text; only a valid
        // code read while unlocked starts a search.
        if(userInfo != null &&text.length() > 0 && !qrLocked){
            // Without a network the lock stays false, so a later frame may try again.
            if (CommonUtils.isNetworkConnected(requireContext())) {
                qrLocked = true;
                searchMember(userInfo.getUsername());
            } else {
                AlertDialogs.showNoNetworkDialog(requireContext());
            }
        }
        // Logged for every frame, including frames that start no search.
        Logger.debug(TAG,"qrcode text:" + text + ", isQRCodelocked = " + qrLocked);
    }

    @Override
    public void onClick(View v) {
        // The typed-username path neither checks nor sets qrLocked, so it can run while a scanned
        // search is pending.
        if (v.getId() == R.id.btn_confirm) {
            String username = usernameInput.getText().toString().trim();
            // The empty-field check uses the EditText itself, and the trimmed text is passed to
            // searchMember.
            if (CommonUtils.hasEmptyField(new EditText[] { usernameInput })) {
                AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_invite_failed), getString(R.string.msg_login_fields_are_miss));
                return;
            }

            searchMember(username);

        } else if (v.getId() == R.id.btn_qrcode_reader) {
            showQrInput();
        } else if (v.getId() == R.id.btn_by_username) {
            showUsernameInput();
        } else if (v.getId() == R.id.btn_group_qrcode) {
            // The group QR code button has no action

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
        // Runs before any view work; the action bar setup below matches InviteMemberFragment so
        // both screens look the same.
        account.refresh();
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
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

        View view = inflater.inflate(R.layout.fragment_invite_member_qrcode, container, false);
        // The tree is scaled before the child views are looked up.
        screenAdapter.scaleTree(view);

        usernameInput = (EditText) view.findViewById(R.id.et_share_username);
        confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        qrReaderButton = (Button) view.findViewById(R.id.btn_qrcode_reader);
        usernameButton = (Button) view.findViewById(R.id.btn_by_username);
        groupQrButton = (Button) view.findViewById(R.id.btn_group_qrcode);
        qrSquareView = (ImageView) view.findViewById(R.id.img_qrcode_square);

        confirmButton.setOnClickListener(this);
        qrReaderButton.setOnClickListener(this);
        usernameButton.setOnClickListener(this);
        groupQrButton.setOnClickListener(this);

        // This only sets visibility; the scanner started below runs in both modes.
        if(qrFirst){
            showQrInput();

        }else {
            showUsernameInput();
        }


        // With the permission already granted the scanner starts here; otherwise it starts from
        // onRequestPermissionsResult after a grant.
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner(view);
        } else {
            final String[] permissions = getMissingPermissions(requireContext());
            if (permissions.length != 0) {
                // Request code 0 is the value onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(requireActivity(), permissions, 0);
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        // The camera is stopped while the fragment is paused and restarted in onResume, once a
        // reader exists.
        super.onPause();
        if (qrReader != null) {
            qrReader.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Only the camera is requested, so grantResults[0] is the camera result.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Good, we have all the permissions
                startScanner(getView());
            } else {
                // The permission is checked again because it may have been granted in the
                // meantime; if it has, no dialog is shown.
                final String[] missingPermissions = getMissingPermissions(requireContext());
                if (missingPermissions.length != 0) {
                    // not all permissions granted show notice

                    FNAlertDialog alertDialog = new FNAlertDialog(requireContext());

                    // Re-request permissions
                    alertDialog.setTitleText(getString(R.string.dialog_title_permission_denied));
                    // The dialog cannot be cancelled, so the user must either request the
                    // permission again or leave.
                    alertDialog.setContentText(getString(R.string.dialog_msg_permission_denied));
                    alertDialog.setCancelable(false);
                    alertDialog.setConfirmText(getString(R.string.confirm_confirm));
                    // Re-requesting with code 0 sends the new result back into this method, which
                    // may show this dialog again after another denial.
                    alertDialog.setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog dialog) {
                            dialog.dismiss();
                            // startScanner runs here only if the camera is already granted;
                            // otherwise the grant result starts it.
                            ActivityCompat.requestPermissions(requireActivity(), missingPermissions, 0);
                            if (getMissingPermissions(requireContext()).length == 0) {
                                startScanner(getView());
                            }
                        }
                    });
                    // Exit finishes the host activity, not only this fragment.
                    alertDialog.setCancelText(getString(R.string.btn_exit));
                    alertDialog.setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(FNAlertDialog dialog) {
                            dialog.dismiss();
                            requireActivity().finish();
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera only after startScanner has created the reader; before the
        // permission is granted nothing runs.
        if (qrReader != null) {
            qrReader.startCamera();
        }
    }
}
