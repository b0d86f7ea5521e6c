/*
 * A popup over the map whose content view holds a container layout. setFlipped swaps that
 * container's background drawable and top padding.
 */
package com.zenlavik.map.widget.mapview;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.map.DrawableRes;
import app.map.res.IdRes;

public class MapPopupWindow extends PopupWindow{

    private Resources resources;
    private LinearLayout container;

    /**
     * bindViews runs before resources is set, but it does not use it. Both are ready before
     * setFlipped can be called.
     */
    public MapPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        bindViews(contentView);
        resources = contentView.getResources();
    }

    private void bindViews(View contentView) {
        // The photo and video buttons are looked up below but not kept.
        container = (LinearLayout) contentView.findViewById(IdRes.pop_container);
        Button photoButton = (Button) contentView.findViewById(IdRes.photo_button);
        Button videoButton = (Button) contentView.findViewById(IdRes.video_button);
    }

    public void setFlipped(boolean flip) {
        // When true, the container uses the plain popup background with no padding. When false, it
        // uses the _180 drawable with 40 pixels of top padding.
        if (flip) {
            container.setBackgroundDrawable(resources.getDrawable(DrawableRes.mc_popupwin));
            container.setPadding(0, 0, 0, 0);
        }
        else {
            container.setBackgroundDrawable(resources.getDrawable(DrawableRes.mc_popupwin_180));
            container.setPadding(0, 40, 0, 0);
        }
    }

}
