/*
 * Shows a full-screen popup card for one UserLocation with its avatar and name, plus a user-info
 * entry. Tapping that entry opens MemberInfoFragment for the user, closes the popup and then
 * notifies the listener passed to show(). A tap anywhere else on the card closes it. Each show()
 * builds a new view and replaces popupWindow and listener, and dismiss() closes the latest window.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.MemberInfoFragment;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class UserProfilePopup {
    private ResponsiveScaler scaler;
    private ImageLoaderManager imageLoader;
    private PopupWindow popupWindow;
    private Context context;
    private UserProfilePopup.OnUserSelectListener listener;

    public UserProfilePopup(Context mContext, ResponsiveScaler mScaler) {
        imageLoader = ImageLoaderManager.getInstance();
        context = mContext;
        scaler = mScaler;
    }

    public void dismiss() {
        Tracker.start();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void show(View anchor, final UserLocation user, UserProfilePopup.OnUserSelectListener listener) {
        Tracker.start();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View root = inflater.inflate(R.layout.view_group_user_profile, null);
        scaler.scaleTree(root);
        // Stored in the field, and the click handler reads the field when the click happens. A
        // later show() therefore replaces the listener for any popup still open.
        this.listener = listener;

        ImageView avatarView = root.findViewById(R.id.img_user_avatar);
        TextView nameView = root.findViewById(R.id.img_user_name);
        TextView accountView = root.findViewById(R.id.img_user_account);

        View userInfoBtn = root.findViewById(R.id.view_user_info);
        View albumBtn = root.findViewById(R.id.view_album);
        View tracklBtn = root.findViewById(R.id.view_track);

        // Album and track entries are always hidden, so user info is the card's only action.
        albumBtn.setVisibility(View.GONE);
        tracklBtn.setVisibility(View.GONE);
        userInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs in this order: open the member screen, close the popup, then notify. The
                // listener therefore runs after the popup is gone.
                MemberInfoFragment.open(false, user);
                dismiss();

                if (UserProfilePopup.this.listener != null) {
                    UserProfilePopup.this.listener.onUserSelected(user);
                }
            }
        });


        Picture avatar = user.getPicture();
        // Uses the guest avatar when the user has no picture or displayFile returns false. The
        // null check short-circuits, so the loader is never given a null picture.
        if (avatar == null || !imageLoader.displayFile(avatar, avatarView)) {
            avatarView.setImageResource(R.drawable.group_avatar_guest);
        }

        nameView.setText(user.getName());
        // The account line is always blanked.
        accountView.setText("");

        root.setSoundEffectsEnabled(false);
        // The user-info view handles its own click, so only taps that reach the root close the
        // card without notifying.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The final true makes the window focusable, and the background drawable set below lets
        // outside touches dismiss it on older platform releases.
        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public interface OnUserSelectListener {
        void onUserSelected(final UserLocation user);
    }
}
