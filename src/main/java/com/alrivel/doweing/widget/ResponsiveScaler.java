/*
 * Rescales a view tree laid out for a portrait design size to fit the current screen. The
 * constructor derives width and height ratios from the display, treating the shorter side as the
 * width. scaleTree walks the tree and applies one of those ratios to layout sizes, margins,
 * translations, minimum sizes, padding and text size. Each call multiplies the current values, so
 * scaling the same tree twice compounds.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 相應式尺寸縮放
 */
public class ResponsiveScaler {

    private double widthScale, heightScale;
    private int scaleMode;

    /**
     * 傳入設計稿解析度＆縮放模式(0 to 寬、1 to 高), UI設計稿是直放
     */
    public ResponsiveScaler(Context context, int designWidth, int designHeight, int scaleMode) {
        this.scaleMode = scaleMode;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        // Landscape screens are swapped to portrait so the ratios match the portrait design.
        // Against 1080 by 1920, both 720 by 1280 and 1280 by 720 give 0.667 for each ratio.
        if (widthPixels < heightPixels) {
            widthScale = (double)widthPixels / (double)designWidth;
            heightScale = (double)heightPixels / (double)designHeight;
        } else {
            widthScale = (double)heightPixels / (double)designWidth;
            heightScale = (double)widthPixels / (double)designHeight;
        }
    }

    /**
     * Truncates toward zero but keeps any nonzero value at least 1 in magnitude, so a small size
     * never collapses to 0: 0.4 gives 1, -0.5 gives -1 and 2.9 gives 2.
     */
    private int roundScale(double px) {
        if (px == 0) {
            return 0;
        }

        if (px > 0 && px < 1) {
            return 1;
        } else if (px < 0 && px > -1) {
            return -1;
        } else {
            return (int) px;
        }
    }

    private View scaleView(View view, double scaleX, double scaleY) {
        // Mode 0 uses only scaleX and mode 1 only scaleY for every dimension, which keeps
        // proportions; any other mode leaves the view unchanged.
        if (scaleMode == 0) {
            // LayoutParams
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are
                // negative constants, are kept as they are.
                if (lp.width > 0) {
                    lp.width = roundScale(lp.width * scaleX);
                }
                if (lp.height > 0) {
                    lp.height = roundScale(lp.height * scaleX);
                }
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lpm = (ViewGroup.MarginLayoutParams) lp;
                    lpm.topMargin = roundScale(lpm.topMargin * scaleX);
                    lpm.bottomMargin = roundScale(lpm.bottomMargin * scaleX);
                    lpm.leftMargin = roundScale(lpm.leftMargin * scaleX);
                    lpm.rightMargin = roundScale(lpm.rightMargin * scaleX);
                }
                view.setLayoutParams(lp);
            }

            // translation x & y
            view.setTranslationX(roundScale(view.getTranslationX() * scaleX));
            view.setTranslationY(roundScale(view.getTranslationY() * scaleX));

            // min height & width
            view.setMinimumHeight(roundScale(view.getMinimumHeight() * scaleX));
            view.setMinimumWidth(roundScale(view.getMinimumWidth() * scaleX));

            // padding
            view.setPadding(roundScale(view.getPaddingLeft() * scaleX), roundScale(view.getPaddingTop() * scaleX),
                    roundScale(view.getPaddingRight() * scaleX), roundScale(view.getPaddingBottom() * scaleX));

            // Text View
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // getTextSize returns pixels, so the result is set back in pixels to avoid a
                // second density conversion.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(tv.getTextSize() * scaleX));
            }
        } else if (scaleMode == 1) {
            // LayoutParams
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                if (lp.width > 0) {
                    lp.width = roundScale(lp.width * scaleY);
                }
                if (lp.height > 0) {
                    lp.height = roundScale(lp.height * scaleY);
                }
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lpm = (ViewGroup.MarginLayoutParams) lp;
                    lpm.topMargin = roundScale(lpm.topMargin * scaleY);
                    lpm.bottomMargin = roundScale(lpm.bottomMargin * scaleY);
                    lpm.leftMargin = roundScale(lpm.leftMargin * scaleY);
                    lpm.rightMargin = roundScale(lpm.rightMargin * scaleY);
                }
                view.setLayoutParams(lp);
            }

            // translation x & y
            view.setTranslationX(roundScale(view.getTranslationX() * scaleY));
            view.setTranslationY(roundScale(view.getTranslationY() * scaleY));

            // min height & width
            view.setMinimumHeight(roundScale(view.getMinimumHeight() * scaleY));
            view.setMinimumWidth(roundScale(view.getMinimumWidth() * scaleY));

            // padding
            view.setPadding(roundScale(view.getPaddingLeft() * scaleY), roundScale(view.getPaddingTop() * scaleY),
                    roundScale(view.getPaddingRight() * scaleY), roundScale(view.getPaddingBottom() * scaleY));

            // Text View
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(tv.getTextSize() * scaleY));
            }
        }

        return view;
    }

    /**
     * 調整所有尺寸
     */
    public void scaleTree(View root) {
        // Works depth first, a group before its children, applying scaleView to each view exactly
        // once per call.
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            this.scaleView(vg, widthScale, heightScale);
            for (int i = 0; i < vg.getChildCount(); i++) {
                this.scaleTree(vg.getChildAt(i));
            }
        } else {
            this.scaleView(root, widthScale, heightScale);
        }
    }
}
