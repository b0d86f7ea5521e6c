package com.alrivel.doweing.group.map;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

/**
 * Popup window helper to show channel information (name, picture, description) with Subscribe and Others actions.
 */
public class ChannelInfoPopup {

    private PopupWindow popupWindow;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    private Activity activity;

    private ResponsiveScaler scaler;

    /**
     * Creates a popup helper with the given activity context and responsive scaler.
     */
    public ChannelInfoPopup(Activity activity, ResponsiveScaler scaler) {
        this.activity = activity;
        this.scaler = scaler;
    }

    /**
     * Changes the whole activity window's alpha. Every caller that dims the window must restore
     * 1f, which dismiss does.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    /**
     * Dismisses the popup window if one was created and restores the window alpha.
     */
    public void dismiss() {
        Tracker.start();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Alpha is reset even when no popup was created, so calling dismiss is always enough to
        // undo the dimming.
        setWindowAlpha(1f);
    }

    public interface OnSubscribeClickListener {
        void onSubscribe(Group group);
    }

    /**
     * Shows channel information bound to the given anchor view, using group data and optional subscribe callback.
     */
    public void showChannelInfo(View targetView, final Group group, final OnSubscribeClickListener listener) {
        Tracker.start();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.view_chanel_info, null);
        // Scale all views
        scaler.scaleTree(view);

        FNCropImageView img = view.findViewById(R.id.img_chanel_avatar);
        TextView name = view.findViewById(R.id.text_chanel_name);
        TextView desc = view.findViewById(R.id.text_chanel_description);
        Button subscribeBtn = view.findViewById(R.id.subscribe_button);
        Button othersBtn = view.findViewById(R.id.others_button);

        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed and the window alpha restored before the callback, which
                // then opens the confirm dialog on an undimmed window.
                dismiss();
                if (listener != null) {
                    listener.onSubscribe(group);
                }
            }
        });

        othersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Picture photo = group.getCoverPhoto();

        // The center at 0.5, 0.5 with radius 0.5 are fractions of the view, giving a full
        // inscribed circle.
        img.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        // The default avatar is used when there is no picture or the loader reports it could not
        // display the file.
        if (photo == null || !imageLoader.displayFile(photo, img)) {
            img.setImageResource(R.drawable.group_avatar_guest);
        }

        name.setText(group.getNameOrEmpty());
        desc.setText(group.getDescription() != null ? group.getDescription() : "");

        // A tap anywhere on the backdrop closes the popup without a click sound, and the buttons
        // handle their own clicks.
        view.setSoundEffectsEnabled(false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Darken background
        setWindowAlpha(0.4f);

        popupWindow = new PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background drawable lets outside touches and the back key dismiss the popup.
        // That dismissal bypasses dismiss(), so the dismiss listener restores the window alpha.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });

        // The anchor view only supplies the window token. Placement is centered on screen, not
        // relative to the anchor.
        popupWindow.showAtLocation(targetView, Gravity.CENTER, 0, 0);
    }
}
