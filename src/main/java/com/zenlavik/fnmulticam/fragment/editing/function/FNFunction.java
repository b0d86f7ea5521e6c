/*
 * Builds the function bar of the editing screen. Each constructor inflates one layout into this
 * RelativeLayout, and setupViews binds its child views and fills five horizontal rows with item
 * buttons built from parallel arrays of ids, icons and title strings. Callers reach the bound
 * children through the getters and look up single buttons with findItemView. setOnClickListener
 * hands one listener to every item button, so it only works after setupViews has added them. A
 * static field holds the view last returned by getInstance.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;

public class FNFunction extends RelativeLayout {
    private RelativeLayout functionLl;
    private LinearLayout playerControlLl;
    private RelativeLayout informationControlLl;
    private ImageView playPauseImage;
    private FNRangeSeekBar playBar;
    private HorizontalRangeSeekBar rangeSeekBar;
    private FNHeaderGridView gridView;
    private FNThicknessPreView thicknessPreview;
    private SeekBar thicknessBar;
    private LinearLayout colorBarBorderLl;
    private ColorBarPreview colorBarPreview;
    private ColorBar colorBar;
    private FNTypefacePicker typefacePicker;
    private ImageView maskImage;
    private RelativeLayout controlLl;
    private LinearLayout hsPreviewLl;
    private LinearLayout hsVideoEditingLl;
    private LinearLayout hsPhotoEditingLl;
    private LinearLayout hsTextLl;
    private LinearLayout hsDrawLineLl;

    /**
     * Preview row. The id, icon and title arrays are read at the same index, so entry i of each
     * describes one button; five entries here give five buttons, in order editing, text, image,
     * draw line and music. Each loop is bounded only by the id array, so an icon or title array
     * shorter than its id array would throw ArrayIndexOutOfBoundsException in setupViews.
     */
    private int[] buttonIds = new int[]{IdRes.mc_function_editing, IdRes.mc_function_text, IdRes.mc_function_image,
            IdRes.mc_function_draw_line, IdRes.mc_function_music};
    private int[] buttonIconIds = new int[]{DrawableIds.mc_editing_btn_function_editing, DrawableIds.mc_editing_btn_function_text,
            DrawableIds.mc_editing_btn_function_image, DrawableIds.mc_editing_btn_function_draw_line, DrawableIds.mc_editing_btn_function_music};
    private int[] buttonTitleIds = new int[]{StringRes.fn_function_bar_editing_title,
            StringRes.fn_function_bar_text_title, StringRes.fn_function_bar_image_title, StringRes.fn_function_bar_draw_line_title, StringRes.fn_function_bar_music_title};

    /**
     * The video editing row holds a single mute button.
     */
    private int[] muteIds = new int[]{IdRes.mc_function_mute};
    private int[] muteIconIds = new int[]{DrawableIds.mc_editing_mute};
    private int[] muteTitleIds = new int[]{StringRes.fn_function_bar_editing_mute_title};

    /**
     * The photo row reuses the icons and titles of the preview row's text, image and draw line
     * buttons but has its own ids, so a click handler can tell the two rows apart by view id.
     */
    private int[] photoIds = new int[]{IdRes.mc_function_photo_text,
            IdRes.mc_function_photo_image, IdRes.mc_function_photo_draw_line};
    private int[] photoIconIds = new int[]{DrawableIds.mc_editing_btn_function_text,
            DrawableIds.mc_editing_btn_function_image, DrawableIds.mc_editing_btn_function_draw_line};
    private int[] photoTitleIds = new int[]{StringRes.fn_function_bar_text_title,
            StringRes.fn_function_bar_image_title, StringRes.fn_function_bar_draw_line_title};

    /**
     * The text row has two buttons, one for color and one for typeface.
     */
    private int[] textIds = new int[]{IdRes.mc_function_text_color, IdRes.mc_function_text_typeface};
    private int[] textIconIds = new int[]{DrawableIds.mc_editing_btn_function_text_color, DrawableIds.mc_editing_btn_function_text_typeface};
    private int[] textTitleIds = new int[]{StringRes.fn_function_bar_text_color_title, StringRes.fn_function_bar_text_typeface_title};

    /**
     * The draw line row has three buttons: paint, eraser and clear.
     */
    private int[] drawLineIds = new int[]{IdRes.mc_function_draw_line_paint, IdRes.mc_function_draw_line_eraser,
            IdRes.mc_function_draw_line_clear};
    private int[] drawLineIconIds = new int[]{DrawableIds.mc_editing_btn_function_draw_line_paint,
            DrawableIds.mc_editing_btn_function_draw_line_eraser, DrawableIds.mc_editing_btn_function_draw_line_clear};
    private int[] drawLineTitleIds = new int[]{StringRes.fn_function_bar_draw_line_pen_title,
            StringRes.fn_function_bar_draw_line_eraser_title, StringRes.fn_function_bar_draw_line_clear_title};

    /**
     * Holds the last listener passed to setOnClickListener; the item buttons are the views that
     * actually carry it.
     */
    private OnClickListener clickListener;
    /**
     * A field used as the loop counter by every loop in setupViews and setOnClickListener; after a
     * call it is left equal to the length of the last array looped over.
     */
    private int index;
    /**
     * Shared across all instances; set by each getInstance lookup and cleared in
     * onDetachedFromWindow.
     */
    private static FNFunction instance;
    /**
     * Holds the result of inflate with this view as parent and attachToRoot true, which is this
     * layout itself, so lookups through it search this view's own subtree.
     */
    private View rootView;
    /**
     * All three constructors inflate the same layout and run setupViews, so the children and item
     * buttons exist as soon as construction returns.
     */
    public FNFunction(Context context) {
        super(context);
        rootView=LayoutInflater.from(context).inflate(LayoutRes.mc_ui_editing_function, this, true);
        setupViews(rootView);
    }

    public FNFunction(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView=LayoutInflater.from(context).inflate(LayoutRes.mc_ui_editing_function, this, true);
        setupViews(rootView);
    }

    public FNFunction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rootView=LayoutInflater.from(context).inflate(LayoutRes.mc_ui_editing_function, this, true);
        setupViews(rootView);
    }

    // Looks up the view under the given root and keeps it until it is detached. A new editing
    // page is built before the page it replaces is detached, so a view kept from that page is not
    // reused.
    public static FNFunction getInstance(View rootView) {
        // The class lock guards only the write to the shared static field. The lookup yields null
        // when rootView has no view with that id, and the cast throws ClassCastException if that
        // id belongs to a view of another type.
        synchronized (FNFunction.class) {
            instance = (FNFunction) rootView.findViewById(IdRes.edit_function);
        }
        return instance;
    }

    public FunctionItemView findItemView(int id){
        // Searches the whole inflated tree, not just one row, so any id from the five id arrays
        // works. It returns null for an unknown id and throws ClassCastException if the id names a
        // child that is not a FunctionItemView.
        return (FunctionItemView) rootView.findViewById(id);
    }

    public void setupViews(View view) {
        // In the layout editor's preview, binding and button creation are skipped, so the preview
        // shows only the inflated layout and every field below stays null.
        if (isInEditMode()) {
            return;
        }
        functionLl = (RelativeLayout) view.findViewById(IdRes.function_ll);
        playerControlLl = (LinearLayout) view.findViewById(IdRes.function_information_player_control_ll);
        informationControlLl = (RelativeLayout) view.findViewById(IdRes.function_information_control_ll);
        playPauseImage = (ImageView) view.findViewById(IdRes.function_information_img_play_pause);
        playBar = (FNRangeSeekBar) view.findViewById(IdRes.function_information_play_bar);
        rangeSeekBar = (HorizontalRangeSeekBar) view.findViewById(IdRes.function_information_range_seek_bar);
        gridView = (FNHeaderGridView) view.findViewById(IdRes.function_information_gridview);
        thicknessPreview = (FNThicknessPreView) view.findViewById(IdRes.function_information_thickness_preview);
        thicknessBar = (SeekBar) view.findViewById(IdRes.function_information_thickness);
        colorBarBorderLl = (LinearLayout)view.findViewById(IdRes.function_information_color_bar_border_ll);
        colorBarPreview = (ColorBarPreview) view.findViewById(IdRes.function_information_color_bar_preview);
        colorBar = (ColorBar) view.findViewById(IdRes.function_information_color_bar);
        typefacePicker = (FNTypefacePicker) view.findViewById(IdRes.function_information_typeface_picker);
        maskImage = (ImageView) view.findViewById(IdRes.function_information_mask);
        controlLl = (RelativeLayout) view.findViewById(IdRes.function_control_ll);
        hsPreviewLl = (LinearLayout) view.findViewById(IdRes.function_control_hs_preview_ll);
        hsVideoEditingLl = (LinearLayout) view.findViewById(IdRes.function_control_hs_video_editing_ll);
        hsPhotoEditingLl = (LinearLayout) view.findViewById(IdRes.function_control_hs_photo_editing_ll);
        hsTextLl = (LinearLayout) view.findViewById(IdRes.function_control_hs_text_ll);
        hsDrawLineLl = (LinearLayout) view.findViewById(IdRes.function_control_hs_draw_line_ll);
        
        // Each button gets its id before it is added, which lets findItemView and
        // setOnClickListener find it later. Calling setupViews a second time would append a second
        // set of buttons with the same ids to each row.
        for (index = 0; index < buttonIds.length; index++) {
            FunctionItemView functionItemView = new FunctionItemView(getContext());
            functionItemView.setId(buttonIds[index]);
            functionItemView.setImgRes(buttonIconIds[index]);
            functionItemView.setTxt(getContext().getString(buttonTitleIds[index]));
            hsPreviewLl.addView(functionItemView);
        }
        for (index = 0; index < muteIds.length; index++) {
            FunctionItemView functionItemView = new FunctionItemView(getContext());
            functionItemView.setId(muteIds[index]);
            functionItemView.setImgRes(muteIconIds[index]);
            functionItemView.setTxt(getContext().getString(muteTitleIds[index]));
            hsVideoEditingLl.addView(functionItemView);
        }
        for (index = 0; index < photoIds.length; index++) {
            FunctionItemView functionItemView = new FunctionItemView(getContext());
            functionItemView.setId(photoIds[index]);
            functionItemView.setImgRes(photoIconIds[index]);
            functionItemView.setTxt(getContext().getString(photoTitleIds[index]));
            hsPhotoEditingLl.addView(functionItemView);
        }
        for (index = 0; index < textIds.length; index++) {
            FunctionItemView functionItemView = new FunctionItemView(getContext());
            functionItemView.setId(textIds[index]);
            functionItemView.setImgRes(textIconIds[index]);
            functionItemView.setTxt(getContext().getString(textTitleIds[index]));
            hsTextLl.addView(functionItemView);
        }
        for (index = 0; index < drawLineIds.length; index++) {
            FunctionItemView functionItemView = new FunctionItemView(getContext());
            functionItemView.setId(drawLineIds[index]);
            functionItemView.setImgRes(drawLineIconIds[index]);
            functionItemView.setTxt(getContext().getString(drawLineTitleIds[index]));
            hsDrawLineLl.addView(functionItemView);
        }
    }

    /**
     * These getters return the children bound in setupViews; they return null in edit mode or when
     * the layout lacks a view with the looked-up id.
     */
    public LinearLayout getFunctionControlHsDrawLineLl() {
        return hsDrawLineLl;
    }

    public LinearLayout getFunctionControlHsPhotoEditingLl() {
        return hsPhotoEditingLl;
    }

    public LinearLayout getFunctionControlHsPreviewLl() {
        return hsPreviewLl;
    }

    public LinearLayout getFunctionControlHsTextLl() {
        return hsTextLl;
    }

    public LinearLayout getFunctionControlHsVideoEditingLl() {
        return hsVideoEditingLl;
    }

    public RelativeLayout getFunctionControlLl() {
        return controlLl;
    }

    public ColorBar getFunctionInformationColorBar() {
        return colorBar;
    }

    public LinearLayout getFunctionInformationColorBarBorderLl() {
        return colorBarBorderLl;
    }

    public ColorBarPreview getFunctionInformationColorBarPreview() {
        return colorBarPreview;
    }

    public RelativeLayout getFunctionInformationControlLl() {
        return informationControlLl;
    }

    public FNHeaderGridView getFunctionInformationGridview() {
        return gridView;
    }

    public ImageView getFunctionInformationImgPlayPause() {
        return playPauseImage;
    }

    public ImageView getFunctionInformationMask() {
        return maskImage;
    }

    public FNRangeSeekBar getFunctionInformationPlayBar() {
        return playBar;
    }

    public LinearLayout getFunctionInformationPlayerControlLl() {
        return playerControlLl;
    }

    public HorizontalRangeSeekBar getFunctionInformationRangeSeekBar() {
        return rangeSeekBar;
    }

    public SeekBar getFunctionInformationThickness() {
        return thicknessBar;
    }

    public FNThicknessPreView getFunctionInformationThicknessPreview() {
        return thicknessPreview;
    }

    public FNTypefacePicker getFunctionInformationTypefacePicker() {
        return typefacePicker;
    }

    public RelativeLayout getFunctionLl() {
        return functionLl;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the static field drops the reference to the detached view and the Context it
        // holds. The field is cleared on every detach, whichever instance it points to.
        super.onDetachedFromWindow();
        instance = null;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // super is not called, so this layout itself gets no click listener and the listener goes
        // to each item button instead. Each lookup assumes setupViews has added that button; an id
        // with no view would throw NullPointerException.
        clickListener = l;
        for (index = 0; index < buttonIds.length; index++) {
            rootView.findViewById(buttonIds[index]).setOnClickListener(clickListener);
        }
        for (index = 0; index < muteIds.length; index++) {
            rootView.findViewById(muteIds[index]).setOnClickListener(clickListener);
        }
        for (index = 0; index < photoIds.length; index++) {
            rootView.findViewById(photoIds[index]).setOnClickListener(clickListener);
        }
        for (index = 0; index < textIds.length; index++) {
            rootView.findViewById(textIds[index]).setOnClickListener(clickListener);
        }
        for (index = 0; index < drawLineIds.length; index++) {
            rootView.findViewById(drawLineIds[index]).setOnClickListener(clickListener);
        }

    }
}
