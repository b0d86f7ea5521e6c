package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import hani.momanii.supernova_emoji_library.emoji.Emojicon;

/**
 * Stand-in for the supernova emoji library (not served): a popup at the bottom of the root view
 * with a grid of common emoji and a backspace button.
 */
public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private static final int[] CODE_POINTS = {0x1F600, 0x1F602, 0x1F60D, 0x1F60E, 0x1F622, 0x1F621, 0x1F44D,
            0x1F44E, 0x1F697, 0x1F6A8, 0x1F6A7, 0x26A0, 0x1F4F7, 0x1F3C1, 0x2B50, 0x2764, 0x1F389, 0x1F374,
            0x2615, 0x1F3E8, 0x26FD};

    private final View rootView;
    private final OnEmojiconClickedListenerHolder clicked = new OnEmojiconClickedListenerHolder();
    private OnEmojiconBackspaceClickedListener backspaceListener;

    private static class OnEmojiconClickedListenerHolder {
        final EmojiconGridView.OnEmojiconClickedListener[] ref = new EmojiconGridView.OnEmojiconClickedListener[1];
    }

    public EmojiconsPopup(View rootView, Context context, boolean useSystemDefault) {
        super(context);
        this.rootView = rootView;
        Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
        for (int i = 0; i < CODE_POINTS.length; i++)
            emojicons[i] = Emojicon.fromCodePoint(CODE_POINTS[i]);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        Button backspace = new Button(context);
        backspace.setText("\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null)
                    backspaceListener.onEmojiconBackspaceClicked(v);
            }
        });
        layout.addView(backspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.END));
        layout.addView(new EmojiconGridView(context, emojicons, clicked.ref),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        clicked.ref[0] = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }
}
