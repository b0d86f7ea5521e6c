/*
 * Builds the whole chat input in code: a new-message strip, a row with tool, voice, text and send
 * controls, and a hidden tool box with a scrollable row of tool buttons and a row of sticker
 * buttons. Every button only forwards to the OperationListener, if one is set; opening and closing
 * the tool box goes to the ToolBoxListener. The view keeps no message state apart from the typed
 * text, the sticker paths and a voice on/off flag toggled by taps.
 */
package com.alrivel.doweing.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.chat.item.StickerItem;
import com.zenlavik.nv.camera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The input bar of the group chat: a text box with send, voice and tool-box buttons. The tool box
 * holds the camera, the album, the map tools (nv ids: 0 pin, 1 check-in, 2 audio guide, 3 speed
 * camera, 4 drawing, 5 route, 6 post, 9 tracking) and the stickers set with setFaceData.
 */
public class FNChatKeyboard extends LinearLayout {

    /**
     * Told when the tool box opens or closes.
     */
    public interface ToolBoxListener {
        void onToolBoxOpen();

        void onToolBoxClose();
    }

    /**
     * Pairs of {nv id, string resource}; the id, not the array position, is what onNvClick
     * receives, so 9 follows 6 here.
     */
    private static final int[][] TOOLS = {
            {0, R.string.chat_tool_pin}, {1, R.string.chat_tool_check_in}, {2, R.string.chat_tool_audio_guide},
            {3, R.string.chat_tool_speed_cam}, {4, R.string.chat_tool_drawing}, {5, R.string.chat_tool_route},
            {6, R.string.chat_tool_post}, {9, R.string.chat_tool_tracking}};

    private final EditText editText;
    private final TextView newMsgIndicator;
    private final Button voiceButton;
    private final LinearLayout toolBox;
    private final LinearLayout stickerRow;
    /**
     * Own copy of the sticker paths, refilled by setFaceData.
     */
    private final List<String> faceData = new ArrayList<>();
    private OperationListener operationListener;
    private ToolBoxListener toolBoxListener;
    /**
     * Flipped on every voice tap; it is not tied to any real recording, so it only tracks taps
     * since the view was built.
     */
    private boolean recording = false;

    public FNChatKeyboard(Context context) {
        this(context, null);
    }

    public FNChatKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        newMsgIndicator = new TextView(context);
        newMsgIndicator.setText(R.string.chat_new_message);
        newMsgIndicator.setTextColor(Color.WHITE);
        newMsgIndicator.setBackgroundColor(Color.parseColor("#E53935"));
        newMsgIndicator.setGravity(Gravity.CENTER);
        // Hidden until setNewMsgIndicator(true).
        newMsgIndicator.setVisibility(GONE);
        addView(newMsgIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        Button toolButton = button(context, "+");
        // Kept as a field because its label changes with the recording flag.
        voiceButton = button(context, context.getString(R.string.chat_voice));
        editText = new EditText(context);
        editText.setTextColor(Color.parseColor("#222222"));
        Button sendButton = button(context, context.getString(R.string.chat_send));
        inputRow.addView(toolButton);
        inputRow.addView(voiceButton);
        // Zero width with weight 1 gives the text box the space the three buttons leave.
        inputRow.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        inputRow.addView(sendButton);
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        toolBox = new LinearLayout(context);
        toolBox.setOrientation(VERTICAL);
        // Starts closed; the + button and hideToolBox() toggle it, and isToolBoxShown() reads this
        // visibility instead of a separate flag.
        toolBox.setVisibility(GONE);
        LinearLayout tools = new LinearLayout(context);
        tools.setOrientation(HORIZONTAL);
        Button camera = button(context, context.getString(R.string.chat_tool_camera));
        Button album = button(context, context.getString(R.string.chat_tool_album));
        tools.addView(camera);
        tools.addView(album);
        // Each button captures its own row of the table, so the click sends that tool's id.
        for (final int[] tool : TOOLS) {
            Button b = button(context, context.getString(tool[1]));
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operationListener != null) operationListener.onNvClick(tool[0]);
                }
            });
            tools.addView(b);
        }
        HorizontalScrollView toolScroll = new HorizontalScrollView(context);
        toolScroll.addView(tools);
        toolBox.addView(toolScroll);
        stickerRow = new LinearLayout(context);
        stickerRow.setOrientation(HORIZONTAL);
        HorizontalScrollView stickerScroll = new HorizontalScrollView(context);
        stickerScroll.addView(stickerRow);
        toolBox.addView(stickerScroll);
        addView(toolBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        toolButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through hideToolBox() so the close callback fires in one place;
                // opening notifies onToolBoxOpen directly.
                if (isToolBoxShown()) {
                    hideToolBox();
                } else {
                    toolBox.setVisibility(VISIBLE);
                    if (toolBoxListener != null) toolBoxListener.onToolBoxOpen();
                }
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes out as typed, empty or blank included, and the box is cleared
                // afterwards even when no listener is set.
                String content = editText.getText().toString();
                if (operationListener != null) operationListener.onSendText(content);
                editText.setText(null);
            }
        });
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label switches to the stop text while the flag is true, and the listener
                // gets the new flag value.
                recording = !recording;
                voiceButton.setText(recording ? R.string.chat_voice_stop : R.string.chat_voice);
                if (operationListener != null) operationListener.onVoiceSelected(recording);
            }
        });
        camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operationListener != null) operationListener.onCameraClick();
            }
        });
        album.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operationListener != null) operationListener.onAlbumClick();
            }
        });
    }

    private static Button button(Context context, String text) {
        Button b = new Button(context);
        b.setText(text);
        // Labels are shown as written, not forced to upper case.
        b.setAllCaps(false);
        return b;
    }

    public EditText getEditTextBox() {
        // Returns the live box; callers may read or change its text directly.
        return editText;
    }

    public boolean isToolBoxShown() {
        return toolBox.getVisibility() == VISIBLE;
    }

    public void hideToolBox() {
        // Only an open box is hidden, so onToolBoxClose fires once per close.
        if (isToolBoxShown()) {
            toolBox.setVisibility(GONE);
            if (toolBoxListener != null) toolBoxListener.onToolBoxClose();
        }
    }

    public void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Focus is cleared even when no InputMethodManager is returned.
        editText.clearFocus();
    }

    /**
     * Sets the sticker images (file paths) offered in the tool box.
     */
    public void setFaceData(List<String> paths) {
        // The list is copied, so later changes to paths do not show; paths must not be null. Old
        // sticker buttons are removed before the new ones are added.
        faceData.clear();
        faceData.addAll(paths);
        stickerRow.removeAllViews();
        for (final String path : faceData) {
            // The button shows only the file name, e.g. smile.png for /x/stickers/smile.png.
            Button b = button(getContext(), new java.io.File(path).getName());
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap creates a new StickerItem for that path.
                    if (operationListener != null) operationListener.onSendSticker(new StickerItem(path));
                }
            });
            stickerRow.addView(b);
        }
    }

    public void setOnOperationListener(OperationListener listener) {
        this.operationListener = listener;
    }

    public void setOnToolBoxListener(ToolBoxListener listener) {
        this.toolBoxListener = listener;
    }

    public void setNewMsgIndicator(boolean show) {
        newMsgIndicator.setVisibility(show ? VISIBLE : GONE);
    }
}
