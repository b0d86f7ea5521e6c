/*
 * Shows the user's QR code and handles group invitations for that user. An invitation arrives
 * either through open() with an inviter and a group, which makes onCreate request the user's
 * groups, or through the local "intent_invite" broadcast received while the page is resumed. Both
 * paths call pullUserGroups with inviteCallback, which finds the group whose id equals groupId and
 * asks the user to accept or reject. The chosen answer shows the loading dialog and calls the
 * matching UserRemote method, whose reply closes that dialog and reports the result. Each
 * broadcast overwrites the shared groupId and inviterId fields.
 */
package com.alrivel.doweing.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.api.UserInfo;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.GenericPairConsumer;
import com.alrivel.doweing.data.callback.ValueModelConsumer;
import com.alrivel.doweing.qrcode.QrCodeEncoder;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import com.google.zxing.WriterException;

import java.util.ArrayList;

/**
 * 使用者被邀請到群時
 *
 */
public class GroupInviteFragment extends BaseFragment {

    /**
     *  載入訊窗
     */
    private LoadingDialog loadingDialog;

    /**
     * 根據螢幕解析度縮放
     */
    private ResponsiveScaler imageScaler;

    /**
     * QRCode產生器
     */
    private QrCodeEncoder qrEncoder;

    /**
     * QRCode圖片物件
     */
    private ImageView qrImageView;

    /**
     * QRCode掃描器按鈕
     */
    private Button readerButton;

    /**
     * Numeric text of the invited group's id; while it is null, the groups reply shows no dialog.
     */
    private String groupId = null;

    /**
     * Inviter text placed into the invitation message.
     */
    private String inviterId = null;

    /**
     * The user whose QR code is drawn and whose groups are fetched, joined or quit.
     */
    private UserItem invite;

    /**
     * 開啟 QR Code 僅顯示頁面
     * @param animated 是否需要動畫
     */
    public static void open(boolean animated, UserItem item) {
        open(animated, item, null, null);
    }

    /**
     * 開啟頁面並顯示點選通知的邀請：邀請者名稱與群組編號
     */
    public static void open(boolean animated, UserItem item, String inviter, String group) {
        GroupInviteFragment dialog = new GroupInviteFragment();
        dialog.invite = item;
        dialog.inviterId = inviter;
        dialog.groupId = group;
        FragmentNavigator.getInstance().show(dialog, animated);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        qrEncoder = QrCodeEncoder.getInstance(requireContext());
        // A tapped invitation brings its inviter and group along, matched as a broadcast's are.
        if (groupId != null) UserRemote.pullUserGroups(invite, null, inviteCallback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment opened with a null item skips the refresh and the QR code.
        if (invite != null) invite.refresh();

        // 初始化標題列
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setTitleDefaultColor(getString(R.string.title_my_qrcode), Gravity.CENTER, null);
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                finish();
            }
        });
        actionBar.show();

        View rootView = inflater.inflate(R.layout.fragment_my_qrcode, container, false);
        imageScaler.scaleTree(rootView);

        // 初始化 QRCode 圖片
        qrImageView = rootView.findViewById(R.id.img_qrcode);

        readerButton = rootView.findViewById(R.id.btn_qrcode_reader);

        // 產生 QRCode
        if (invite != null && invite.getUserId() > 0) {
            UserInfo info = new UserInfo();

            try {
                // 放入會員編號
                info.setUsername(invite.getUsername());

                Bitmap b = qrEncoder.encode(info.toJson()); // 產生

                if (b != null) {
                    qrImageView.setImageBitmap(b);
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        readerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    /**
     * Each broadcast replaces the inviter and group with its "value_inviter" and "value_group"
     * extras, then fetches the user's groups again.
     */
    private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tracker.start();

            inviterId = intent.getStringExtra("value_inviter");
            groupId = intent.getStringExtra("value_group");

            UserRemote.pullUserGroups(invite, null, inviteCallback);
        }
    };

    /**
     * Works only while attached, because showInviteDialog needs the activity. It stops at the
     * first group with a matching id, and nothing is shown on an error. groupId must be numeric
     * text, since Integer.valueOf throws NumberFormatException otherwise.
     */
    private GenericModelListConsumer<UserItem> inviteCallback = new GenericModelListConsumer<UserItem>() {
        @Override
        public void onDataReady(ApiError error, UserItem user, ArrayList<Group> groups) {
            Tracker.start();

            if (!isAdded()) {
                return;
            } else if (error == null) {
                for (Group group : groups) {
                    if (group != null && groupId != null && group.getId() == Integer.valueOf(groupId)) {
                        // 找到受邀的群組時，顯示邀請訊息視窗
                        showInviteDialog(group);
                        break;
                    }
                }
            }
        }
    };

    /**
     * The message template's ${Inviter} and ${Group} placeholders are replaced with inviterId and
     * with the group's name or empty text. Either button dismisses this dialog and shows the
     * loading dialog before its request starts.
     */
    private void showInviteDialog(Group group) {
        Tracker.start();

        new FNAlertDialog(requireActivity(), 3)
            .setTitleText(getString(R.string.dialog_are_you_sure))
            .setContentText(getString(R.string.dialog_invitations_by_someone)
                .replace("${Inviter}", inviterId)
                .replace("${Group}", group.getNameOrEmpty()))
            .setCancelText(getString(R.string.dialog_reject))
            .setConfirmText(getString(R.string.dialog_accept))
            .showCancelButton(true)
            .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(FNAlertDialog alertDialog) {
                    alertDialog.dismiss();

                    // 顯示處理中轉轉圈圈
                    showLoading();

                    // 拒絕邀請
                    rejectInvite(group);
                }
            })
            .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(FNAlertDialog alertDialog) {
                    alertDialog.dismiss();

                    // 顯示加入中轉轉圈圈
                    showLoading();

                    // 接受邀請
                    acceptInvite(group);
                }
            })
            .show();
    }

    /**
     * 接受邀請加入群組
     * @param group 邀請加入的群組物件
     */
    private void acceptInvite(Group group) {
        UserRemote.acceptUserGroup(invite, group, new GenericPairConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError error, UserItem user, Group group) {
                Tracker.start();

                if (!isAdded()) {
                    return;
                }

                hideLoading();

                if (error == null) {
                    AlertDialogs.showDialogWithListeners(
                        requireContext(),
                        getString(R.string.dialog_invitations),
                        getString(R.string.dialog_invitation_accepted),
                        null,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        }
                    );
                } else {
                    AlertDialogs.showApiErrorDialog(
                        requireContext(),
                        getString(R.string.dialog_invitation_accept_failed),
                        error
                    );
                }
            }
        });
    }

    /**
     * 拒絕邀請加入群組
     * @param group 邀請加入的群組物件
     */
    private void rejectInvite(Group group) {
        UserRemote.quitUserGroup(invite, group, new ValueModelConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError error, UserItem user, Group group) {
                Tracker.start();

                if (!isAdded()) {
                    return;
                }

                hideLoading();

                if (error == null) {
                    AlertDialogs.showInfoDialog(
                        requireContext(),
                        getString(R.string.dialog_invitations),
                        getString(R.string.dialog_invitation_rejected)
                    );
                } else {
                    AlertDialogs.showApiErrorDialog(
                        requireContext(),
                        getString(R.string.dialog_invitation_reject_failed),
                        error
                    );
                }
            }
        });
    }

    /**
     * 顯示轉轉圈圈轉轉轉
     */
    private void showLoading() {
        Tracker.start();

        if (loadingDialog == null) {
            LoadingDialog ld = new LoadingDialog(requireContext());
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

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and unregistered on pause, so broadcasts arrive only while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(inviteReceiver, new IntentFilter("intent_invite"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(inviteReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(inviteReceiver);
    }
}
