/*
 * Clips an EditText's text with a trailing "..." to fit its line limit when it loses focus, and
 * puts the full text back when it regains focus. All of this happens in the inner focus listener.
 * On blur it stores the current text in fullText, applies collapsedLines, measures with
 * StaticLayout and trims. On focus it restores fullText only if the clipped text is still shown,
 * then applies expandedLines. Callers get focus changes through a separate FocusListener, because
 * init uses the view's own OnFocusChangeListener slot.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class EllipsizingEditText extends AppCompatEditText {

    public interface FocusListener {
        void onFocusChange(View v, boolean hasFocus);
    }

    /**
     * The complete text. It is set by setText(String) and saved again from the field on every
     * blur.
     */
    private String fullText = "";
    private boolean ellipsized;
    private int collapsedLines = -1;
    private int expandedLines = -1;
    private FocusListener focusListener;
    /**
     * The text that the last blur put into the field. It is compared on focus so that an external
     * edit is not replaced.
     */
    private String shownText;
    private OnFocusChangeListener innerFocusListener = new OnFocusChangeListener() {

        private float linespacingMultiplier = 1.0f;
        private float linespacingExtra = 0.0f;

        // Measures the text with the field's paint at its content width, so line counts match what
        // the field would show.
        private Layout buildLayout(String text) {
            return new StaticLayout(text,
                    getPaint(),
                    getWidth() - getPaddingLeft() - getPaddingRight(),
                    Layout.Alignment.ALIGN_NORMAL,
                    linespacingMultiplier, linespacingExtra, false);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                // Calls super to skip this class's setText(String), which would overwrite
                // fullText. Only restores when the clipped text set on blur is still shown.
                if (getText() != null && getText().toString().equals(shownText)) {
                    EllipsizingEditText.super.setText(fullText);
                }
                if(expandedLines > 0) {
                    EllipsizingEditText.this.setMinLines(expandedLines);
                    EllipsizingEditText.this.setMaxLines(expandedLines);
                }
            }
            else {
                if(collapsedLines > 0) {
                    EllipsizingEditText.this.setMinLines(collapsedLines);
                    EllipsizingEditText.this.setMaxLines(collapsedLines);
                }

                ellipsized = false;
                fullText = getText() == null ? "" : getText().toString();
                String result = fullText;
                // getMaxLines returns -1 when no line limit is set, and then nothing is clipped.
                int maxLines = EllipsizingEditText.this.getMaxLines();
                if (maxLines != -1) {
                    Layout layout = buildLayout(result);

                    // If the layout exceeds maxLines
                    if (layout.getLineCount() > maxLines) {
                        // Keeps the text up to the end of the last allowed line, trimmed, then
                        // removes one character at a time until the text plus "..." fits. Example:
                        // with a limit of 2 lines ending at index 40, the first 40 characters are
                        // kept, then cut to 39 if "..." spills onto a third line.
                        String readText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                        while (buildLayout(readText + "...").getLineCount() > maxLines) {
                            readText = readText.substring(0, readText.length() - 1);
                        }
                        result = readText + "...";
                    }
                    // Set whenever a line limit exists, whether or not any text was cut.
                    ellipsized = true;
                }
                // Skips setText when nothing changed. super is called so that fullText is not
                // overwritten by the clipped result.
                if (!result.equals(getText().toString())) {
                    EllipsizingEditText.super.setText(result);
                }
                shownText = result;
            }

            if(focusListener != null)
                focusListener.onFocusChange(v, hasFocus);
        }
    };

    public EllipsizingEditText(Context context) {
        super(context);
        init();
    }

    public EllipsizingEditText(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public EllipsizingEditText(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        init();
    }

    private void init() {
        setOnFocusChangeListener(innerFocusListener);
    }

    /**
     * A value of 0 or below (the default is -1) leaves the line settings alone on the matching
     * focus change.
     */
    public void setLineLimits(int collapsedLines, int expandedLines) {
        this.collapsedLines = collapsedLines;
        this.expandedLines = expandedLines;
    }

    public String getFullText() {
        return fullText;
    }

    /**
     * This is an overload with a different parameter type, so it does not replace the inner
     * listener that init installs.
     */
    public void setOnFocusChangeListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setText(String text) {
        fullText = text;
        super.setText(fullText);
    }
}
