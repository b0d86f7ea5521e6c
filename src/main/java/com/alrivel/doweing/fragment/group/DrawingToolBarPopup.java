/*
 * Shows a toolbar popup at the bottom of the screen with undo, redo and five color swatches, and
 * forwards taps to a ToolBarListener. Selecting a swatch shows only that swatch's focus marker and
 * passes its index, 0 to 4, to the listener. show inflates the bar and looks up every button, so
 * setUndoEnabled and setRedoEnabled need show to have run first. The listener may be set before or
 * after show, because it is read at click time.
 */
package com.alrivel.doweing.fragment.group;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class DrawingToolBarPopup{
    private Context context;
    private PopupWindow popupWindow;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView colorButton1;
    private ImageView colorButton2;
    private ImageView colorButton3;
    private ImageView colorButton4;
    private ImageView colorButton5;
    private ImageView colorFocus1;
    private ImageView colorFocus2;
    private ImageView colorFocus3;
    private ImageView colorFocus4;
    private ImageView colorFocus5;
    private ResponsiveScaler scaler;
    private ToolBarListener listener;

    /**
     * Stores only the context and scaler; the listener starts null and is set through setListener.
     */
    public DrawingToolBarPopup (Context context, ResponsiveScaler scaler){
        this.context = context;
        this.scaler = scaler;

    }

    public void dismiss(){
        Tracker.start();
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }

    /**
     * Every call builds a new view tree and popup and rebinds the button fields. The focus markers
     * keep the visibility the layout gives them until a swatch is tapped.
     */
    public void show(View view){
        Tracker.start();
        View drawingToolBarView = LayoutInflater.from(context).inflate(R.layout.view_drawing_tool_bar, null);
        scaler.scaleTree(drawingToolBarView);
        undoButton = drawingToolBarView.findViewById(R.id.img_undo);
        redoButton = drawingToolBarView.findViewById(R.id.img_redo);
        colorButton1 = drawingToolBarView.findViewById(R.id.img_color1);
        colorButton2 = drawingToolBarView.findViewById(R.id.img_color2);
        colorButton3 = drawingToolBarView.findViewById(R.id.img_color3);
        colorButton4 = drawingToolBarView.findViewById(R.id.img_color4);
        colorButton5 = drawingToolBarView.findViewById(R.id.img_color5);
        colorFocus1 = drawingToolBarView.findViewById(R.id.img_color1_focus);
        colorFocus2 = drawingToolBarView.findViewById(R.id.img_color2_focus);
        colorFocus3 = drawingToolBarView.findViewById(R.id.img_color3_focus);
        colorFocus4 = drawingToolBarView.findViewById(R.id.img_color4_focus);
        colorFocus5 = drawingToolBarView.findViewById(R.id.img_color5_focus);
        undoButton.setOnClickListener(toolClickListener);
        redoButton.setOnClickListener(toolClickListener);
        colorButton1.setOnClickListener(toolClickListener);
        colorButton2.setOnClickListener(toolClickListener);
        colorButton3.setOnClickListener(toolClickListener);
        colorButton4.setOnClickListener(toolClickListener);
        colorButton5.setOnClickListener(toolClickListener);

        drawingToolBarView .setSoundEffectsEnabled(false);
        // swallow clicks so they don't reach the views underneath
        drawingToolBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The width fills the parent and the height is a fixed 288 pixels that does not pass
        // through the scaler. setFocusable(false) overrides the true given to the constructor, so
        // the screen behind keeps key focus and receives touches outside the bar.
        popupWindow = new PopupWindow(drawingToolBarView, MATCH_PARENT, 288, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(
                view, Gravity.BOTTOM, 0, 0
        );
    }

    /**
     * Each swatch branch updates the markers before checking the listener, so the highlight moves
     * even when no listener is set. Undo and redo are forwarded regardless of the icons set by
     * setUndoEnabled and setRedoEnabled. Example: tapping img_color3 shows only colorFocus3 and
     * calls setColor(2).
     */
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tracker.start();
            if(v.getId() == R.id.img_color1){
                colorFocus1.setVisibility(VISIBLE);
                colorFocus2.setVisibility(GONE);
                colorFocus3.setVisibility(GONE);
                colorFocus4.setVisibility(GONE);
                colorFocus5.setVisibility(GONE);
                if(listener == null){
                    return;
                }
                listener.setColor(0);
            }else if(v.getId() == R.id.img_color2){
                colorFocus1.setVisibility(GONE);
                colorFocus2.setVisibility(VISIBLE);
                colorFocus3.setVisibility(GONE);
                colorFocus4.setVisibility(GONE);
                colorFocus5.setVisibility(GONE);
                if(listener == null){
                    return;
                }
                listener.setColor(1);
            }else if(v.getId() == R.id.img_color3){
                colorFocus1.setVisibility(GONE);
                colorFocus2.setVisibility(GONE);
                colorFocus3.setVisibility(VISIBLE);
                colorFocus4.setVisibility(GONE);
                colorFocus5.setVisibility(GONE);
                if(listener == null){
                    return;
                }
                listener.setColor(2);
            }else if(v.getId() == R.id.img_color4){
                colorFocus1.setVisibility(GONE);
                colorFocus2.setVisibility(GONE);
                colorFocus3.setVisibility(GONE);
                colorFocus4.setVisibility(VISIBLE);
                colorFocus5.setVisibility(GONE);
                if(listener == null){
                    return;
                }
                listener.setColor(3);
            }else if(v.getId() == R.id.img_color5){
                colorFocus1.setVisibility(GONE);
                colorFocus2.setVisibility(GONE);
                colorFocus3.setVisibility(GONE);
                colorFocus4.setVisibility(GONE);
                colorFocus5.setVisibility(VISIBLE);
                if(listener == null){
                    return;
                }
                listener.setColor(4);
            }else if(v.getId() == R.id.img_undo){
                if(listener != null){
                    listener.undo();
                }
            }else if(v.getId() == R.id.img_redo){
                if(listener != null){
                    listener.redo();
                }
            }
        }
    };

    /**
     * May be called at any time; clicks that arrive while it is null change only the swatch
     * markers.
     */
    public void setListener(ToolBarListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps the icon, and taps on redo still reach the listener either way. Requires show to
     * have assigned redoButton.
     */
    public void setRedoEnabled (boolean enable) {
        redoButton.setImageResource(enable ? R.drawable.icon_step_redo_enable : R.drawable.icon_step_redo_disable);
    }

    /**
     * Works like setRedoEnabled but for the undo icon, and likewise requires show to have run.
     */
    public void setUndoEnabled (boolean enable) {
        undoButton.setImageResource(enable? R.drawable.icon_step_last_enable : R.drawable.icon_step_last_disable);
    }

    /**
     * setColor receives the swatch index, from 0 for the first swatch to 4 for the fifth.
     */
    public interface ToolBarListener {
        void undo ();
        void setColor (int id);
        void redo ();
    }
}
