/*
 * Custom action bar that inflates a fixed layout and offers setters for a back or left icon,
 * right-side icon/text slots and a title with a message line. Title and spinner-mark clicks reach
 * an ActionBarListener through onClick. A drop-down list opened with showPopup reports the chosen
 * PopupItem back through onItemSelected. Popup rows get either a random light background or a
 * start-to-end color gradient blended in HSV. Cover mode takes effect once setMainLayout supplies
 * the content view, letting that view slide under a semi-transparent bar.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.net.ViewScaler;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;

/**
 * Acts as its own click listener for the back icon, the spinner mark and the title layout, and
 * onClick tells them apart by view identity.
 */
public class FNActionBar extends RelativeLayout implements View.OnClickListener {
    /**
     * Replaced on every showPopup call, so dismissPopup and onClick only reach the most recent
     * popup.
     */
    private ActionPopup popup;

    private LinearLayout titleLayout;
    /**
     * Each wraps one icon/text slot; setIcon1 and setIcon2 hide the wrapper when the slot has
     * neither an image nor text.
     */
    private LinearLayout rightLayout1, rightLayout2, rightLayout3;

    private ImageView backIcon;

    private ImageView icon1, icon2, icon3;
    /**
     * textN sits beside iconN when a slot has both an image and text; textOnlyN is used when the
     * slot has text but no image.
     */
    private TextView text1, text2, text3, textOnly1, textOnly2, textOnly3;
    private ImageView spinnerMark;
    private TextView titleText, msgText;

    private ImageView leftIcon1;
    private ImageView rightIcon1, rightIcon2, rightIcon3;

    /**
     * Receives title clicks and popup choices, and also decides whether the title layout is
     * clickable at all.
     */
    private ActionBarListener listener;

    /**
     * Null when the context is not an Activity, in which case popup rows are left unscaled.
     */
    private ViewScaler screenScaler;

    /**
     * Content view positioned against the bar; setCoverMode changes its RelativeLayout rules.
     */
    private View mainLayout;
    /**
     * Stored even before mainLayout is set, so setMainLayout can apply it later.
     */
    private boolean coverMode = false;

    /**
     * Each constructor inflates the same layout directly into this view and then looks up its
     * children.
     */
    public FNActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_actionbar,
                this, true));
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_actionbar,
                this, true));
    }

    public FNActionBar(Context context) {
        super(context);
        initViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_actionbar,
                this, true));
    }

    /**
     * Linear interpolation: p of 0 gives f1 and p of 1 gives f2, so p of 0.25 between 0 and 100
     * gives 25.
     */
    private float lerp(float f1, float f2, float p) {
        return f1 + p * (f2 - f1);
    }

    /**
     * Blends each HSV component separately instead of the RGB channels. The hue is treated as a
     * plain number, so hues 350 and 10 at ratio 0.5 give 180. The result is fully opaque because
     * alpha is not carried over.
     */
    private int blendColors(int color1, int color2, float ratio) {
        float[] hsv1 = new float[3];
        Color.colorToHSV(color1, hsv1);
        float[] hsv2 = new float[3];
        Color.colorToHSV(color2, hsv2);
        hsv2[0] = lerp(hsv1[0], hsv2[0], ratio);
        hsv2[1] = lerp(hsv1[1], hsv2[1], ratio);
        hsv2[2] = lerp(hsv1[2], hsv2[2], ratio);
        return Color.HSVToColor(hsv2);
    }

    private void initViews(View v) {
        // ViewScaler needs an Activity, so no scaler is created in other contexts.
        if (getContext() instanceof Activity)
            screenScaler = new ViewScaler((Activity) getContext(), 1080, 1920, 0);

        backIcon = (ImageView) v.findViewById(IdRes.img_back);
        leftIcon1 = (ImageView) v.findViewById(IdRes.img_left1);
        rightIcon1 = (ImageView) v.findViewById(IdRes.img_right1);
        rightIcon2 = (ImageView) v.findViewById(IdRes.img_right2);
        rightIcon3 = (ImageView) v.findViewById(IdRes.img_right3);

        icon1 = (ImageView) v.findViewById(IdRes.image_icon1);
        icon2 = (ImageView) v.findViewById(IdRes.image_icon2);
        icon3 = (ImageView) v.findViewById(IdRes.image_icon3);
        text1 = (TextView) v.findViewById(IdRes.txt_icon1);
        text2 = (TextView) v.findViewById(IdRes.txt_icon2);
        text3 = (TextView) v.findViewById(IdRes.txt_icon3);
        textOnly1 = (TextView) v.findViewById(IdRes.txt_icon1_only);
        textOnly2 = (TextView) v.findViewById(IdRes.txt_icon2_only);
        textOnly3 = (TextView) v.findViewById(IdRes.txt_icon3_only);
        spinnerMark = (ImageView) v.findViewById(IdRes.spinner_mark);
        titleLayout = (LinearLayout) v.findViewById(IdRes.ll_title);
        rightLayout1 = (LinearLayout) v.findViewById(IdRes.ll_right_icon_txt1);
        rightLayout2 = (LinearLayout) v.findViewById(IdRes.ll_right_icon_txt2);
        rightLayout3 = (LinearLayout) v.findViewById(IdRes.ll_right_icon_txt3);
        titleText = (TextView) v.findViewById(IdRes.txt_title);
        msgText = (TextView) v.findViewById(IdRes.txt_msg);
        TextView rightText1 = (TextView) v.findViewById(IdRes.txt_right1);

        // The mark starts hidden and only setPopupListener shows it; clicks on it and on the back
        // icon go to onClick.
        spinnerMark.setOnClickListener(this);
        spinnerMark.setVisibility(View.GONE);
        backIcon.setOnClickListener(this);
    }

    public void dismissPopup() {
        if (popup != null)
            popup.dismiss();
    }

    /**
     * A resId of -1 hides both left views. A resId of 0 shows the back icon, whose click is
     * handled in onClick, so listener is ignored. Any other id shows leftIcon1 with that image and
     * listener.
     */
    public void setLeftIcon(int resId, OnClickListener listener) {
        if (resId == -1) {
            leftIcon1.setVisibility(GONE);
            backIcon.setVisibility(GONE);
        } else {
            ImageView view = (resId == 0) ? backIcon : leftIcon1;
            if (resId == 0)
                leftIcon1.setVisibility(GONE);
            else {
                backIcon.setVisibility(GONE);
                leftIcon1.setImageResource(resId);
                leftIcon1.setOnClickListener(listener);
            }
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * Four cases. Image and text show icon1 plus text1; image alone shows only icon1; text alone
     * shows textOnly1; neither hides the whole slot. Views for an unused case keep their old text
     * and listener but are hidden.
     */
    public void setIcon1(int resId, String text, OnClickListener listener) {
        if (resId != 0) {
            icon1.setImageResource(resId);
            icon1.setOnClickListener(listener);
            if (text != null) {
                this.text1.setText(text);
                this.text1.setOnClickListener(listener);
            }
        }
        else if (text != null) {
            textOnly1.setText(text);
            textOnly1.setOnClickListener(listener);
        }
        icon1.setVisibility((resId != 0) ? View.VISIBLE : View.GONE);
        this.text1.setVisibility((resId != 0 && text != null) ? View.VISIBLE : View.GONE);
        textOnly1.setVisibility((resId == 0 && text != null) ? View.VISIBLE : View.GONE);
        rightLayout1.setVisibility((resId == 0 && text == null) ? View.GONE : View.VISIBLE);
    }

    /**
     * The mark appears only with a listener and isShowMark; passing null also removes the title
     * layout's click handler.
     */
    public void setPopupListener(ActionBarListener actionBarListener, boolean isShowMark) {
        listener = actionBarListener;
        spinnerMark.setVisibility(listener != null && isShowMark ? View.VISIBLE : View.GONE);
        titleLayout.setOnClickListener(listener != null ? this : null);
    }

    public void setTitleAndMsg(String title, String message) {
        setTitle(title);
        setMsg(message);
    }

    /**
     * Builds a fresh ActionPopup on each call and anchors it below the bar. The coverMode argument
     * here only picks the row layout and is separate from the coverMode field.
     */
    public void showPopup(final PopupItem[] items, final boolean coverMode) {
        popup = new ActionPopup(getContext(), coverMode);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dropping the adapter on dismiss lets go of the rows and of the captured items
                // array.
                popup.setAdapter((ListAdapter) null);
            }
        });

        popup.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PopupItem item = items[position];

                // convertView is ignored, so every call inflates a new row. In cover mode the row
                // reuses the action bar layout with its bar part hidden.
                View v = LayoutInflater.from(getContext()).
                        inflate(coverMode ? LayoutRes.mc_ui_actionbar : LayoutRes.mc_adapter_multi_function_item, null);
                if (screenScaler != null)
                    screenScaler.scaleViewTree(v);

                RelativeLayout actionbarLayout = (RelativeLayout) v.findViewById(IdRes.rl_actionbar);
                RelativeLayout popupItemLayout = (RelativeLayout) v.findViewById(IdRes.rl_popupitem);
                ImageView imgUpperLeft = (ImageView) v.findViewById(IdRes.img_popup_left1);
                TextView txtTitle = (TextView) v.findViewById(IdRes.txt_popup_title);
                TextView txtMsg = (TextView) v.findViewById(IdRes.txt_popup_msg);

                if (coverMode)
                    actionbarLayout.setVisibility(View.GONE);
                popupItemLayout.setVisibility(View.VISIBLE);

                if (item.imgRes != 0) {
                    imgUpperLeft.setImageResource(item.imgRes);
                    imgUpperLeft.setVisibility(View.VISIBLE);
                } else
                    imgUpperLeft.setVisibility(View.GONE);
                if (item.title != null) {
                    txtTitle.setText(item.title);
                    txtTitle.setVisibility(View.VISIBLE);
                    txtTitle.setSelected(true);
                } else
                    txtTitle.setVisibility(View.GONE);
                if (item.message != null) {
                    txtMsg.setText(item.message);
                    txtMsg.setVisibility(View.VISIBLE);
                    txtMsg.setSelected(true);
                } else
                    txtMsg.setVisibility(View.GONE);

                int bgColor;
                // When both colors are 0, each channel is 200 minus a value from 0 to 49, so it
                // falls between 151 and 200. That always prints as two hex digits and forms a
                // six-digit color. The color is drawn again on every getView call, so a row can
                // change shade when it is rebuilt.
                if (item.bgStartColor == 0 && item.bgEndColor == 0) {
                    int a = 200 - (int) (Math.random() * 50);
                    int b = 200 - (int) (Math.random() * 50);
                    int c = 200 - (int) (Math.random() * 50);
                    bgColor = Color.parseColor("#" + Integer.toHexString(a) + Integer.toHexString(b) + Integer.toHexString(c));
                } else {
                    // Spreads the colors from start at row 0 to end at the last row, e.g. 5 rows
                    // give a step of 0.25. A single row uses the start color.
                    float ratio = getCount() > 1 ? 100f / (getCount() - 1) /100f : 0f;
                    // bgStartColor and bgEndColor are color resource ids resolved here, not packed
                    // color values.
                    bgColor = blendColors(getResources().getColor(item.bgStartColor),
                            getResources().getColor(item.bgEndColor), position * ratio);
                }
                v.setBackgroundColor(bgColor);

                // A color id of 0 leaves the text color from the layout.
                if (item.titleColor != 0)
                    txtTitle.setTextColor(getResources().getColor(item.titleColor));

                if (item.messageColor != 0)
                    txtMsg.setTextColor(getResources().getColor(item.messageColor));

                return v;
            }
        });
        popup.setItemClickListener(new ActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(ActionPopup actionPopup, View itemView, int id) {
                // The index the popup reports is used both to pick the item and as the position
                // passed on.
                listener.onItemSelected(items[id], id);
            }
        });
        popup.showAsDropDown(this);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setIcon2(int resId, String text, OnClickListener listener) {
        if (resId != 0) {
            icon2.setImageResource(resId);
            icon2.setOnClickListener(listener);
            if (text != null) {
                this.text2.setText(text);
                this.text2.setOnClickListener(listener);
            }
        }
        else if (text != null) {
            textOnly2.setText(text);
            textOnly2.setOnClickListener(listener);
        }
        icon2.setVisibility((resId != 0) ? View.VISIBLE : View.GONE);
        this.text2.setVisibility((resId != 0 && text != null) ? View.VISIBLE : View.GONE);
        textOnly2.setVisibility((resId == 0 && text != null) ? View.VISIBLE : View.GONE);
        rightLayout2.setVisibility((resId == 0 && text == null) ? View.GONE : View.VISIBLE);
    }

    public void setRightIcon1(int resId, OnClickListener listener) {
        if (resId != 0) {
            rightIcon1.setImageResource(resId);
            rightIcon1.setOnClickListener(listener);
        }
        rightIcon1.setVisibility((resId != 0) ? View.VISIBLE : View.GONE);
    }

    public void setRightIcon2(int resId, OnClickListener listener) {
        if (resId != 0) {
            rightIcon2.setImageResource(resId);
            rightIcon2.setOnClickListener(listener);
        }
        rightIcon2.setVisibility((resId != 0) ? View.VISIBLE : View.GONE);
    }

    public boolean isCoverMode() {
        return coverMode;
    }

    /**
     * Reports only this view's own visibility, not whether any parent is shown.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Every view of each slot is hidden individually, so a later setIcon call starts from a blank
     * slot. This is the only method here that changes the third slot and rightIcon3.
     */
    public void hideAllItems() {
        rightIcon1.setVisibility(View.GONE);
        rightIcon2.setVisibility(View.GONE);
        rightIcon3.setVisibility(View.GONE);
        rightLayout1.setVisibility(View.GONE);
        rightLayout2.setVisibility(View.GONE);
        rightLayout3.setVisibility(View.GONE);
        icon1.setVisibility(View.GONE);
        icon2.setVisibility(View.GONE);
        icon3.setVisibility(View.GONE);
        text1.setVisibility(View.GONE);
        text2.setVisibility(View.GONE);
        text3.setVisibility(View.GONE);
        textOnly1.setVisibility(View.GONE);
        textOnly2.setVisibility(View.GONE);
        textOnly3.setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public String getMsg() {
        return msgText.getText().toString();
    }

    public String getTitle() {
        return titleText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // A click on the title or the mark calls onTitleClick when a listener exists and no popup
        // is showing. Otherwise it dismisses the popup, so a second click closes an open list.
        if (v == titleLayout || v == spinnerMark) {
            if (listener != null && (popup == null || !popup.isShowing()))
                listener.onTitleClick();
            else
                popup.dismiss();
        } else if (v == backIcon) {
            // Back goes through the static MainActivity instance rather than this view's context.
            MainActivity.instance.onBackPressed();
        }
    }

    /**
     * Cover mode clears the BELOW rule (anchor 0) so the content starts under the bar, and makes
     * the bar 70% opaque. Normal mode puts the content below the view with id actionbar.
     * mainLayout's params must be RelativeLayout params for the cast to succeed.
     */
    public void setCoverMode(boolean coverMode) {
        this.coverMode = coverMode;
        if (mainLayout != null) {
            LayoutParams params = (LayoutParams) mainLayout.getLayoutParams();
            if (coverMode) {
                params.addRule(RelativeLayout.BELOW, 0);
                setAlpha(.7f);
            } else {
                params.addRule(RelativeLayout.BELOW, IdRes.actionbar);
                setAlpha(1f);
            }
            mainLayout.setLayoutParams(params);
        }
    }

    /**
     * Reapplies the stored mode, so a setCoverMode call made before the content view existed takes
     * effect.
     */
    public void setMainLayout(View mainLayout) {
        this.mainLayout = mainLayout;
        setCoverMode(coverMode);
    }

    /**
     * Null hides the line. Non-null text is also selected, which a TextView needs for marquee
     * scrolling when its layout asks for it.
     */
    public void setMsg(String msg) {
        if (msg != null) {
            msgText.setText(msg);
            msgText.setVisibility(View.VISIBLE);
            msgText.setSelected(true);
        } else
            msgText.setVisibility(View.GONE);
    }

    /**
     * Follows the same null and selection rules as setMsg.
     */
    public void setTitle(String title) {
        if (title != null) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
            titleText.setSelected(true);
        } else
            titleText.setVisibility(View.GONE);
    }

    /**
     * Row data for showPopup. An imgRes, titleColor or messageColor of 0 leaves that part unset,
     * and two background colors of 0 give a random background. userInfo carries caller data that
     * this class only prints in toString.
     */
    public static class PopupItem {
        public int imgRes;
        public String title, message;
        public Object[] userInfo;
        public int bgStartColor, bgEndColor, titleColor, messageColor;

        public PopupItem(int imgRes, String title, String message, int bgStartColor, int bgEndColor,
                         int titleColor, int messageColor, Object... userInfo) {
            this.imgRes = imgRes;
            this.title = title;
            this.message = message;
            this.bgStartColor = bgStartColor;
            this.bgEndColor = bgEndColor;
            this.titleColor = titleColor;
            this.messageColor = messageColor;
            this.userInfo = userInfo;
        }

        @Override
        public String toString() {
            String s = "imgRes: " + imgRes + ", title: " + title + ", msg: " + message +
                    ", bgStartColor: " + bgStartColor + ", bgEndColor: " + bgEndColor +
                    ", txtTitleColor: " + titleColor + ", txtMsgColor: " + messageColor;
            for (int i = 0; i < userInfo.length; i++)
                s += ", userInfo[" + i + "]: " + userInfo[i];
            return s;
        }
    }

    /**
     * Callbacks from the bar. onTitleClick fires when the title or mark is clicked with no popup
     * showing. onItemSelected passes the chosen row and its index.
     */
    public interface ActionBarListener {
        public void onItemSelected(PopupItem item, int position);

        public void onTitleClick();
    }
}
